/*
 * Holds the display data of one breadcrumb entry, set through chained setters that return this and
 * read back through getters. String fields default to empty and attributes defaults to null.
 * getCss adds an "active" class to the active entry.
 */
package com.daldator.jcms.uicomponent;

import org.apache.commons.lang.builder.ToStringBuilder;

public class BreadcrumbItem  {

  protected String label   = "";
  protected String url    = "";
  /**
   * Null by default, unlike the string fields, so callers of getAttributes must handle null.
   */
  protected DataAttribute attributes = null;
  protected String    css        = "";
  protected String labelCss   = "";
  protected String htmlAttributes = "";
  protected String prepend = "";
  protected String append = "";
  /**
   * Read by getCss, which adds the active class when this is true, and shown by toString.
   */
  protected boolean active = false;

  @Override
  public String toString() {
    // Only the label and the active state appear in the string form.
    return new ToStringBuilder(this)
    .append("Label", getLabel())
    .append("Is active", isActive())
    .toString();
  }

  /**
   * 
   * Label CSS class.
   * 
   * @return label CSS class
   */
  public String getLabelCss() {
    return this.labelCss;
  }

  /**
   * 
   * Label CSS class.
   * 
   * @param labelCss label CSS class
   */
  public BreadcrumbItem labelCss(String labelCss) {
    this.labelCss = labelCss;
    return this;
  }

  public String getLabel() {
    return label;
  }

  public BreadcrumbItem label(String label) {
    this.label = label;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public BreadcrumbItem url(String url) {
    this.url = url;
    return this;
  }

  public DataAttribute getAttributes() {
    return attributes;
  }

  public BreadcrumbItem attributes(DataAttribute attributes) {
    this.attributes = attributes;
    return this;
  }

  public String getCss() {

    // Appends rather than replaces: css "crumb" gives "crumb active", and the default empty css
    // gives " active" with a leading space.
    if (isActive()) {
      return css + " active";
    }
    return css;
  }

  public BreadcrumbItem css(String css) {
    this.css = css;
    return this;
  }

  public BreadcrumbItem active(boolean active) {
    this.active = active;
    return this;
  }

  public boolean isActive() {
    return active;
  }

  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  public BreadcrumbItem htmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
    return this;
  }

  public String getPrepend() {
    return prepend;
  }

  public BreadcrumbItem prepend(String prepend) {
    this.prepend = prepend;
    return this;
  }

  public String getAppend() {
    return append;
  }

  public BreadcrumbItem append(String append) {
    this.append = append;
    return this;
  }

}
