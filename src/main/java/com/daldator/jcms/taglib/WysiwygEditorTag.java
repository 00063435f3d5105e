package com.daldator.jcms.taglib;

import com.daldator.jcms.taglib.settings.impl.WysiwygSettings;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Simple tag to include JSPResource with a modified Context The default behavior provide the require
 * files to run the Wysiwyg Editor
 */
public class WysiwygEditorTag extends IncludeTag {

  private static final long serialVersionUID = 1L;
  
  private WysiwygSettings settings;
  
  @Override
  public void clean() {
    super.clean();
    // Cleared so the next use of the tag instance does not inherit settings.
    this.settings = null;
  }
  
  @Override
  public void setContext(Map< String, Object > context, String resource) {
    super.setContext(context, resource);
    // Put after super.setContext, so it replaces any same-named entry that call added.
    context.put("settings", getSettings());
  }
  
  @Override
  public int doStartTag() throws JspException {
    // The default resource applies only when none was set on the tag.
    if (getResource() == null) {
      setResource(getDefaultResource());
    }
    return super.doStartTag();
  }

  protected String getDefaultResource() {
    return "wysiwyg-default";
  }

  public WysiwygSettings getSettings() {
    return settings;
  }

  public void setSettings(WysiwygSettings settings) {
    this.settings = settings;
  }
}
