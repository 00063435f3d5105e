package com.daldator.jcms.taglib.application;

import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * @jcms.tag name="app_main"
 *  description="Render the application box."
 *  category="Application"
 *  body-content="JSP"
 *  icon="icon-terminal"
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
 * @jcms.tag.attribute name="bodyCss"
 *                     required="false"
 *                     description="Can be used to add custom body css."
 * 
 * @jcms.tag.attribute name="headerTitle"
 *                     required="false"
 *                     description="The title to display in the application header. When no title defined the application name is used."

 * @jcms.tag.attribute
 *                     name="resource"
 *                     type="String"
 *                     rtexprvalue="false"
 *                     description="Path to the resource (JSP) used by the tag."
 *                     required="false"
 *                     default="app-main"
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

public class AppMainTag extends AbstractApplicationTag {
  
  /**
   * String attributes start as empty strings rather than null. clean() restores the same empty
   * values.
   */
  private DataAttribute dataAttribute;
  private String htmlAttributes = "";
  private String css = "";
  private String headerTitle = "";
  private String bodyCss ="";

  private static final String DEFAULT_RESOURCE = "app-main";

  /**
   * The "app-main" resource is used only when no resource attribute was given.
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
   * Adds the box attributes to the context after the parent's entries, under their attribute
   * names. Empty strings are passed for unset values.
   */
  @Override
  public void setContext(Map<String, Object> context, String resource) {
    super.setContext(context, resource);
    context.put("dataAttribute", dataAttribute);
    context.put("htmlAttributes",htmlAttributes);
    context.put("css",css);
    context.put("bodyCss",bodyCss);
    context.put("headerTitle", headerTitle);
  }

  /**
   * The parent cleanup runs first. Then every attribute returns to its initial value, so a reused
   * handler starts blank.
   */
  @Override
  public void clean() {
    super.clean();
    dataAttribute = null;
    htmlAttributes = "";
    css = "";
    bodyCss = "";
    headerTitle = "";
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

  public String getHeaderTitle() {
    return headerTitle;
  }

  public void setHeaderTitle(String headerTitle) {
    this.headerTitle = headerTitle;
  }

  public String getBodyCss() {
    return bodyCss;
  }

  public void setBodyCss(String bodyCss) {
    this.bodyCss = bodyCss;
  }

}
