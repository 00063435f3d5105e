/*
 * Renders a breadcrumb through an included template, defaulting to the breadcrumb resource. It
 * exposes its items, css, data attribute and raw HTML attributes to the template under keys of the
 * same names.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.uicomponent.BreadcrumbItem;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

public class BreadcrumbTag extends IncludeTag {
  private static final long serialVersionUID = 1L;

  private static final String DEFAULT_RESOURCE = "breadcrumb";

  // -- protected --

  protected List<BreadcrumbItem> items;
  protected String css;
  protected DataAttribute dataAttribute;
  protected String htmlAttributes;

  @Override
  public int doStartTag() throws JspException {
    // A resource set on the tag is kept; only a missing one falls back to breadcrumb.
    if (getResource() == null) {
      setResource(DEFAULT_RESOURCE);
    }
    return super.doStartTag();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setContext(Map<String, Object> itemMap, String itemName) {
    // These keys are put after the superclass context is set, so they replace any entries of the
    // same name it added.
    super.setContext(itemMap, itemName);

    itemMap.put("css", css);
    itemMap.put("items", items);
    itemMap.put("dataAttribute", dataAttribute);
    itemMap.put("htmlAttributes", htmlAttributes);
  }

  @Override
  public int doAfterBody() throws JspException {
    return super.doAfterBody();
  }

  @Override
  public void clean() {
    // Clears all four attributes after the superclass reset, so a reused instance starts empty.
    super.clean();
    css = null;
    items = null;
    dataAttribute = null;
    htmlAttributes = null;
  }

  // -- get/set --

  /**
   * the breadcrumb items
   */
  public List<BreadcrumbItem> getItems() {
    return items;
  }

  public void setItems(List<BreadcrumbItem> items) {
    this.items = items;
  }

  /**
   * the breadcrumb css
   */
  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

  /**
   * the breadcrumb dataAttribute. Default: none
   */
  public DataAttribute getDataAttribute() {
    return dataAttribute;
  }

  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }

  /**
   * the breadcrumb HTML attributes. Default: none
   */
  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }
}
