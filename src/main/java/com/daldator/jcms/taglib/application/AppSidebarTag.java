package com.daldator.jcms.taglib.application;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * @jcms.tag name="app_sidebar"
 *           description="Application Sidebar tag. This tag is also used for the breadcrumb."
 *           category="Application"
 *           body-content="JSP"
 *           icon="fa fa-sidebar"
 * 
 * @jcms.tag.attribute
 *                     name="icon"
 *                     type="String"
 *                     required="true"
 *                     description="Application icon (FontAwesome icon)"
 *                     
 * @jcms.tag.attribute name="appUrl"
 *                     type="String"
 *                     required="true"
 *                     description="Application url absolute or relative"
 *                     
 * @jcms.tag.attribute name="iconTitleProp"
 *                     type="String"
 *                     required="false"
 *                     description="iconTitleProp is the path of the property to use for the title of the returned <li>."
 *
 * @jcms.tag.attribute name="formAction"
 *                     type="String"
 *                     required="false"
 *                     description="Form action if sidebar is a search sidebar."
 *                     
 * @jcms.tag.attribute name="formCss"
 *                     type="String"
 *                     required="false"
 *                     description="Additional css to add to the sidebar form."
 * 
 * @jcms.tag.attribute name="css"
 *                     type="String"
 *                     required="false"
 *                     description="Css to add to the sidebar."
 * 
 * @jcms.tag.attribute
 *                     name="resource"
 *                     type="String"
 *                     rtexprvalue="false"
 *                     description="Path to the resource (JSP) used by the tag."
 *                     required="false"
 *                     default="app-sidebar"
 * 
 * @jcms.tag.attribute
 *                     name="enable"
 *                     type="boolean"
 *                     rtexprvalue="false"
 *                     description="To enable the tag or not."
 *                     default="true"
 *  
 * @jcms.tag.fragment
 *                     name="preBody"
 *                     description="fragment before body of tag"
 *  
 * @jcms.tag.fragment
 *                     name="postBody"
 *                     description="fragment after body of tag"
 */

public class AppSidebarTag extends AbstractApplicationTag {

  /**
   * All attributes start as null.
   */
  private String icon;
  private String appUrl;
  private String iconTitleProp;
  private String formAction;
  private String formCss;
  private String css;

  private static final String DEFAULT_RESOURCE = "app-sidebar";

  /**
   * The "app-sidebar" resource is used only when no resource attribute was given.
   */
  @Override
  public int doStartTag() throws JspException {
    if (this.getResource() == null) {
      setResource(DEFAULT_RESOURCE);
    }
    return super.doStartTag();
  }

  @Override
  public int doAfterBody() throws JspException {
    return super.doAfterBody();
  }
  
  /**
   * Adds the sidebar attributes to the context after the parent's entries, under their attribute
   * names.
   */
  @Override
  public void setContext(Map<String, Object> context, String resource) {
    super.setContext(context, resource);
    context.put("icon", icon);
    context.put("appUrl", appUrl);
    context.put("iconTitleProp", iconTitleProp);
    context.put("formAction", formAction);
    context.put("formCss", formCss);
    context.put("css", css);
  }

  /**
   * After cleanup, iconTitleProp, formCss and css hold "", while icon, appUrl and formAction hold
   * null. A reused handler therefore passes "" where a fresh one passes null.
   */
  @Override
  public void clean() {
    super.clean();
    icon = null;
    appUrl = null;
    iconTitleProp = "";
    formAction = null;
    formCss = "";
    css = "";
  }

  public String getIcon() {
    return icon;
  }
  
  public void setIcon(String icon) {
    this.icon = icon;
  }
  
  public String getAppUrl() {
    return appUrl;
  }
  
  public void setAppUrl(String appUrl) {
    this.appUrl = appUrl;
  }

  public String getIconTitleProp() {
    return iconTitleProp;
  }
  
  public void setIconTitleProp(String iconTitleProp) {
    this.iconTitleProp = iconTitleProp;
  }

  public String getFormAction() {
    return formAction;
  }
  
  public void setFormAction(String formAction) {
    this.formAction = formAction;
  }

  public String getFormCss() {
    return formCss;
  }
  
  public void setFormCss(String formCss) {
    this.formCss = formCss;
  }
  
  public String getCss() {
    return css;
  }
  
  public void setCss(String css) {
    this.css = css;
  }

}
