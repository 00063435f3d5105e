package com.daldator.jcms.taglib.application;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * @jcms.tag name="app_sidebar_section_search"
 *           description="Application Sidebar section search tag. This tag can only be used inside an '<jcms:app_sidebar>' tag."
 *           category="Application"
 *           body-content="JSP"
 *           icon="icon-ui-search"
 * 
 * @jcms.tag.attribute name="buttonName"
 *                     type="String"
 *                     required="false"
 *                     description="Search button name"
 *                     default="search_button"
 * 
 * @jcms.tag.attribute name="placeholder"
 *                     type="String"
 *                     required="false"
 *                     description="Input placeholder"
 
 * @jcms.tag.attribute name="inputCss"
 *                     type="String"
 *                     required="false"
 *                     description="Additional CSS class(es) to add to the search input"
 * @jcms.tag.attribute name="ajaxRefresh"
 *                     type="boolean"
 *                     required="false"
 *                     description="Add request params &lsquo;ajaxRefresh&rsquo; and &lsquo;ajaxRefreshId&rsquo; (ajax feature)"
 *                     default="true"
 * @jcms.tag.attribute name="label"
 *                     type="String"
 *                     required="false"
 *                     description="Display a label before the input"
 * @jcms.tag.attribute name="value"
 *                     type="String"
 *                     required="false"
 *                     description="The default search value"
 * @jcms.tag.attribute name="fieldCss"
 *                     type="String"
 *                     required="false"
 *                     description="Additional CSS class(es) to add to the &lt;wrapper&gt;. (Ex.: fieldCss=&quot;my-search&quot;)"
 * @jcms.tag.attribute name="inputName"
 *                     type="String"
 *                     required="false"
 *                     description="The search field name"
 *                     default="q"
 *                     
 * @jcms.tag.attribute
 *                     name="resource"
 *                     type="String"
 *                     rtexprvalue="false"
 *                     description="Path to the resource (JSP) used by the tag."
 *                     required="false"
 *                     default="app-sidebar-section-search"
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

public class AppSidebarSectionSearchTag extends AppSidebarSectionTag {
  
  /**
   * Unset string attributes stay null and are passed as null. Only ajaxRefresh has a field
   * default, which is true.
   */
  private String buttonName;
  private String placeholder;
  private String inputCss;
  private boolean ajaxRefresh = true;
  private String label;
  private String value;
  private String fieldCss;
  private String inputName;

  private static final String DEFAULT_RESOURCE = "app-sidebar-section-search";

  /**
   * This default is set before super.doStartTag(), so the section tag's "app-sidebar-section"
   * default never applies here. The parent still generates the section DOM ids.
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
   * The section keys (icon, title, url and the rest) are added by super first, and the search keys
   * are added on top. ajaxRefresh is exposed under the key "isAjaxRefresh".
   */
  @Override
  public void setContext(Map<String, Object> context, String resource) {
    super.setContext(context, resource);
    context.put("buttonName", buttonName);
    context.put("inputCss", inputCss);
    context.put("placeholder", placeholder);
    context.put("isAjaxRefresh", ajaxRefresh);
    context.put("label", label);
    context.put("value", value);
    context.put("fieldCss", fieldCss);
    context.put("inputName", inputName);
  }

  /**
   * Section attributes are reset by super first. Then the search attributes go back to null, and
   * ajaxRefresh goes back to true.
   */
  @Override
  public void clean() {
    super.clean();
    buttonName = null;
    placeholder = null;
    inputCss = null;
    ajaxRefresh = true;
    label = null;
    value = null;
    fieldCss = null;
    inputName = null;
  }

  public String getButtonName() {
    return buttonName;
  }

  public void setButtonName(String buttonName) {
    this.buttonName = buttonName;
  }

  public String getPlaceholder() {
    return placeholder;
  }

  public void setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
  }

  public String getInputCss() {
    return inputCss;
  }

  public void setInputCss(String inputCss) {
    this.inputCss = inputCss;
  }

  public boolean isAjaxRefresh() {
    return ajaxRefresh;
  }

  public void setAjaxRefresh(boolean ajaxRefresh) {
    this.ajaxRefresh = ajaxRefresh;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getFieldCss() {
    return fieldCss;
  }

  public void setFieldCss(String fieldCss) {
    this.fieldCss = fieldCss;
  }

  public String getInputName() {
    return inputName;
  }

  public void setInputName(String inputName) {
    this.inputName = inputName;
  }

}
