package com.daldator.jcms.taglib.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * @jcms.tag
 *           name="app_wrapper"
 *           description="Application wrapper tag. (Applications Hub)"
 *           category="Application"
 *           body-content="JSP"
 *           icon="icon-ui-layout-wrapper"
 * 
 * @jcms.tag.attribute name="name"
 *                     type="String"
 *                     required="true"
 *                     description="Name of the application"
 * 
 * @jcms.tag.attribute name="dataAttribute"
 *                     rtexprvalue="false"
 *                     description="Object to add data attributes."
 *                     type="com.daldator.jcms.uicomponent.DataAttribute"
 * 
 * @jcms.tag.attribute name="htmlAttributes"
 *                     required="false"
 *                     description="Can be used to add custom HTML attributes."
 * 
 * @jcms.tag.attribute name="css"
 *                     required="false"
 *                     description="Can be used to add custom css."
 * 
 * 
 * @jcms.tag.attribute name="collapsableSidebar"
 *                     required="false"
 *                     description="Open with or without small sidebar"
 * 
 * @jcms.tag.attribute name="collapsedSidebar"
 *                     required="false"
 *                     description="Open with or without small sidebar"
 *                     
 * @jcms.tag.attribute
 *                     name="resource"
 *                     type="String"
 *                     rtexprvalue="false"
 *                     description="Path to the resource (JSP) used by the tag."
 *                     required="false"
 *                     default="app-wrapper"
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

public class AppWrapperTag extends AbstractApplicationTag {

  /**
   * name, htmlAttributes and css are passed as given. Both sidebar flags start as false, and
   * clean() restores every value shown here.
   */
  private String       name;
  private DataAttribute dataAttribute;
  private String       htmlAttributes     = "";
  private String       css                = "";
  private static final String DEFAULT_RESOURCE  = "app-wrapper";
  private boolean collapsedSidebar = false;
  private boolean collapsableSidebar = false;

  /**
   * The "app-wrapper" resource is used only when no resource attribute was given.
   */
  @Override
  public int doStartTag() throws JspException {
    if (this.getResource() == null) {
      setResource(DEFAULT_RESOURCE);
    }

    // Sidebar state is written to the request only when collapsableSidebar is true;
    // collapsedSidebar alone sets nothing there. The request comes from the channel's current
    // JcmsContext, not from pageContext. Both attributes are set before the parent tag starts.
    if (collapsableSidebar) {
      JcmsContext jcmsContext = Channel.getChannel().getCurrentJcmsContext();
      jcmsContext.getRequest().setAttribute("jcms.app.collapsable", true);
      jcmsContext.getRequest().setAttribute("jcms.app.collapsed", collapsedSidebar);
    }
    
    return super.doStartTag();
  }

  @Override
  public int doAfterBody() throws JspException {
    return super.doAfterBody();
  }

  /**
   * Both sidebar flags are also passed in the context, even when they were not written to the
   * request.
   */
  @Override
  public void setContext(Map<String, Object> context, String resource) {
    super.setContext(context, resource);
    context.put("name", name);
    context.put("dataAttribute", dataAttribute);
    context.put("htmlAttributes", htmlAttributes);
    context.put("css", css);
    context.put("collapsableSidebar", collapsableSidebar);
    context.put("collapsedSidebar", collapsedSidebar);
  }
  
  /**
   * The parent cleanup runs first. Then both sidebar flags return to false and the strings return
   * to their initial values.
   */
  @Override
  public void clean() {
    super.clean();
    name = null;
    dataAttribute = null;
    htmlAttributes = "";
    css = "";
    collapsableSidebar = false;
    collapsedSidebar = false;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DataAttribute getDataAttribute() {
    return dataAttribute;
  }

  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }

  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public boolean isCollapsedSidebar() {
    return collapsedSidebar;
  }

  public void setCollapsedSidebar(boolean collapsedSidebar) {
    this.collapsedSidebar = collapsedSidebar;
  }

  public boolean isCollapsableSidebar() {
    return collapsableSidebar;
  }

  public void setCollapsableSidebar(boolean collapsableSidebar) {
    this.collapsableSidebar = collapsableSidebar;
  }

}
