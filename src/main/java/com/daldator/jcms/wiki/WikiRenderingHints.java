package com.daldator.jcms.wiki;

import com.daldator.jcms.Data;
import com.daldator.jcms.wysiwyg.WysiwygRenderingHints;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Class used to provide hints for the wiki rendering
 *
 * <p>
 * It handles css, edition, fields, data
 *
 */
public class WikiRenderingHints {


  public static final String REVISION = "$Revision: 124679 $";

  /** The super block wiki css class. Default: wiki */
 private String css       = "wiki";
  /** Generate span block only. This block isn't inline */
 private boolean isSpan    = false;
 /** The base url. It's used by render context only  */
 private String baseURL   = null;
 /** The underlying map */
 private Map<String,Object> attributeMap;

 // Flag that indicates that the wiki2jhtml conversion is used
 // for a regular jhtml field (wysiwyg is disabled)
 private boolean isWiki2JHTML = false;

 private Data data;
 private String field;
 private boolean editable;

  /**
   * Empty Constructor
   */
  public WikiRenderingHints() {
  }


  /**
   * Constructor with css and isSpan
   */
  public WikiRenderingHints(String css, boolean isSpan) {
    this.css = css;
    this.isSpan = isSpan;
  }


  /**
   * Constructor with css, isSpan, baseURL
   */
  public WikiRenderingHints(String css, boolean isSpan, String baseURL) {
    this.css = css;
    this.isSpan = isSpan;
    this.baseURL = baseURL;
  }


  /**
   * Set the super block wiki css class
   * @param css the css block class name
   */
  public void setCss(String css) {
    this.css = css;
  }

  /**
   * Get the super block wiki css class
   */
  public String getCss() {
    return this.css;
  }

  /**
   * Generates a span block instead of a div block.
   * @param isSpan <code>true</code> isSpan <code>false</code> not isSpan (default)
   */
  public void setSpan(boolean isSpan) {
    this.isSpan = isSpan;
  }

  /**
   * Tells if the super block wiki should be enclosed in a span block instead of div block.
   */
  public boolean isSpan() {
    return this.isSpan;
  }

  /**
   * Set baseURL attribute. This is used by IRenderContext only
   * @param baseURL Define base URL
   */
  public void setBaseUrl(String baseURL) {
    this.baseURL = baseURL;
  }

  /**
   * Get baseURL attribute. This is used by IRenderContext only
   * @return Return base URL
   */
  public String getBaseUrl() {
    return this.baseURL;
  }

  /**
   * Set the data
   * @param data the data
   */
  public void setData(Data data) {
    this.data = data;
  }

  /**
   * Get the data
   */
  public Data getData() {
    return data;
  }

  /**
   * Set the field name
   * @param field the field name
   */
  public void setField(String field) {
    this.field = field;
  }

  /**
   * Get the field name
   */
  public String getField() {
    return field;
  }

  /**
   * Set editable
   * @param editable the edition mode
   */
  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  /**
   * Is editable ?
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * Get the underlying attribute map
   */
  public Map<String,Object> getAttributeMap() {
    return this.attributeMap;
  }

  /**
   * Set the underlying attribute map
   */
  public void setAttributeMap(Map<String,Object> map) {
    // The given map is stored as is, so later setAttribute calls write into the caller's map.
    this.attributeMap = map;
  }

  /**
   * Set an attribute
   * @param name the attribute name
   * @param value the attribute value
   */
  public void setAttribute(String name, Object value) {
    // The map is created on the first write only, so a hints object with no attributes keeps a
    // null map.
    if (this.attributeMap == null) {
      this.attributeMap = new HashMap<String,Object>();
    }
    this.attributeMap.put(name, value);
  }

  /**
   * Get an attribute
   */
  public Object getAttribute(String name) {
    // With no map yet, every name reads as null, just like a name that was never set.
    if (this.attributeMap == null) {
      return null;
    }
    return this.attributeMap.get(name);
  }

  public boolean isWiki2JHTML() {
     return this.isWiki2JHTML;
  }

  /**
   * Set the wiki2jhtml rendering flag
   * @param isWiki2JHTML
   */
  public void setWiki2JHTML(boolean isWiki2JHTML) {
     this.isWiki2JHTML = isWiki2JHTML;
  }

  /**
   * Return a WysiwygRenderingHints object according to this wrapper
   * @return the wysiwyg rendering hints
   */
  public WysiwygRenderingHints toWysiwygRenderingHints() {

    // Every "wiki" in the css class becomes "wysiwyg". For example, "wiki big-wiki" gives "wysiwyg
    // big-wysiwyg", and a null css gives an empty class. Only css, data, field, editable and the
    // attribute map are carried over; isSpan, baseURL and isWiki2JHTML are dropped.
    WysiwygRenderingHints hints = new WysiwygRenderingHints();

    // Adapt css ...
    hints.setCss(this.css != null ? this.css.replaceAll("wiki", "wysiwyg") : "");
    hints.setData(this.data);
    hints.setField(this.field);
    hints.setEditable(this.editable);

    // Reuse the attribute map
    hints.setAttributeMap(this.attributeMap);

    return hints;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Data is shown only by its id, so the output stays short whatever the data holds.
    return new ToStringBuilder(this)
        .append("css", this.css)
        .append("isSpan", this.isSpan)
        .append("baseURL", this.baseURL)
        .append("attributeMap", "{" + Util.joinMap(this.attributeMap, "=>", ",") + "}")
        .append("isWiki2JHTML", this.isWiki2JHTML)
        .append("data", this.data != null ? this.data.getId() : "<null>")
        .append("field", this.field)
        .append("editable", this.editable)
        .toString();
  }

}
