package com.daldator.jcms.taglib.settings;

import com.daldator.jcms.workspace.Workspace;

import java.util.Map;

/**
 * Text-field counterpart of AbstractChooserSettings, delegating the same way to
 * CommonChooserSettings built before the subclass constructor body.
 */
public abstract class AbstractTextChooserSettings<T extends AbstractTextChooserSettings<T>> extends AbstractTextSettings<T> {

  private CommonChooserSettings<T> settings = new CommonChooserSettings<>(getThis());


  protected AbstractTextChooserSettings() {
    super();
  }
  
  protected abstract String getChooserName();

  protected String getAcChooserName() {
    return settings.getChooserName();
  }

  protected abstract String getChooserOption(Map<String, String[]> ajaxAttributes);

  protected String getAcChooserOption(Map<String, String[]> ajaxAttributes) {
    // Ajax autocomplete reuses the popup chooser parameters unless overridden.
    return getChooserOption(ajaxAttributes);
  }

  protected String getChooserIcon() {
    // The icon is the bare chooser name, without the "chooser-" prefix used for non-text choosers.
    return settings.getChooserName();
  }

  protected String getChooserTitle() {
    return settings.getChooserTitle();
  }

  protected boolean useCurrentWorkspace() {
    return settings.useCurrentWorkspace();
  }

  protected final <V> V superGetOption(String opt) {
    // Exposes the inherited option lookup that the overridden getOption bypasses.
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
