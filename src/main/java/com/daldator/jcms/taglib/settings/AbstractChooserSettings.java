package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.workspace.Workspace;

import java.util.Map;

/**
 * Chooser behaviour is delegated to CommonChooserSettings. getOption goes through it, and
 * superGetOption exposes the inherited lookup that getOption bypasses.
 */
public abstract class AbstractChooserSettings<T extends AbstractChooserSettings<T>> extends SelectorSettings<T> {

  /**
   * Built in a field initializer, so getThis() runs before the subclass constructor body.
   */
  private CommonChooserSettings<T> settings = new CommonChooserSettings<>(getThis());


  protected AbstractChooserSettings() {
    super();
  }
  
  protected abstract String getChooserName();

  protected String getAcChooserName() {
    return settings.getChooserName();
  }

  protected abstract String getChooserOption(Map<String, String[]> ajaxAttributes);

  /**
   * Ajax autocomplete uses the same parameters as the popup chooser unless overridden.
   */
  protected String getAcChooserOption(Map<String, String[]> ajaxAttributes) {
    return getChooserOption(ajaxAttributes);
  }

  protected String getChooserIcon() {
    // The icon is "chooser-" plus the chooser name; the text variant uses the bare name.
    return "chooser-" + settings.getChooserName();
  }

  protected String getChooserTitle() {
    return settings.getChooserTitle();
  }

  protected boolean useCurrentWorkspace() {
    return settings.useCurrentWorkspace();
  }

  protected final <V> V superGetOption(String opt) {
    return super.getOption(opt);
  }

  @Override
  public <V> V getOption(String name) {
    return settings.getOption(name);
  }

  /**
   * Adds a parameter (optionName -> value(s)) to chooser query string.
   */
  public T addChooserOption(String optionName, String... values) {
    return settings.addChooserOption(optionName, values);
  }

  /**
   * Adds a parameter (optionName -> value(s)) to Ajax autocomplete chooser query string.
   */
  public T addAcChooserOption(String optionName, String... values) {
    return settings.addAcChooserOption(optionName, values);
  }

  /**
   * Sets the id of the workspace to be used by the chooser
   */
  public T workspace(String workspaceId) {
    return settings.workspace(workspaceId);
  }

  /**
   * Sets the workspace to be used by the chooser
   */
  public T workspace(Workspace w) {
    return settings.workspace(w);
  }

  public T popupWidth(int width) {
    return settings.popupWidth(width);
  }

  public T popupHeight(int height) {
    return settings.popupHeight(height);
  }


}
