package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.Data;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Wysiwyg rendering options / hints. Following parameter are available: <br/>
 * <br/>
 * <ul>
 * <li>css: default empty CSS style.</li>
 * <li>data: a Data object related to wysiwyg content.</li>
 * <li>field: a field name related to wysiwyg content.</li>
 * <li>editable: Whether or not the content should be editable</li>
 * <li>indexing: Whether the rendering is done for indexing</li>
 * <li>attributes: attributes which can be used to pass information to specific
 * Filter on the Wysiwyg Rendering Process.</li>
 * </ul>
 */
public class WysiwygRenderingHints {
  
	/** The Constant REVISION. */
	public static final String REVISION = "$Revision: 135599 $";
	
	/** The css. */
	private String css = "";
  
	/** attribute for Wysiwyg filters */
	private Map<String, Object> attributeMap;
	
	/** Optional Data */
	private Data data;
	
	/** Optional field */
	private String field;
	
	/** Whether or not the content should be editable */
	private boolean editable;
  
	/** The indexing. */
	private boolean indexing;
	
	/**
	 * Default constructor
	 */
	public WysiwygRenderingHints() {
    super();
  }
  
	/**
	 * Instantiates a new wysiwyg rendering params.
	 *
	 * @param css the css
	 */
  public WysiwygRenderingHints(String css) {
    // css is stored as given, null included, replacing the "" default.
    super();
    this.css = css;
  }
  
  /**
   * Sets the css.
   *
   * @param css the new css
   */
  public void setCss(String css) {
    this.css = css;
  }
  
  /**
   * Gets the css.
   *
   * @return the css
   */
  public String getCss() {
    return css;
  }
  
  /**
   * Sets the data.
   *
   * @param data the new data
   */
  public void setData(Data data) {
    this.data = data;
  }

  /**
   * Gets the data.
   *
   * @return the data
   */
  public Data getData() {
    return data;
  }

  /**
   * Sets the field.
   *
   * @param field the new field
   */
  public void setField(String field) {
    this.field = field;
  }
  
  /**
   * Gets the field.
   *
   * @return the field
   */
  public String getField() {
    return field;
  }
  
  /**
	 * Sets editable.
	 */
  public void setEditable(boolean editable) {
    this.editable = editable;
  }
  
  /**
   * Returns whether or not this rendering is editable.
   */
  public boolean isEditable() {
    return editable;
  }
  
	/**
	 * Checks if is indexing.
	 *
	 * @return true, if is indexing
	 */
  public boolean isIndexing() {
    return indexing;
  }
  
	/**
	 * Sets the indexing.
	 *
	 * @param indexing the indexing to set
	 * @return the wysiwyg rendering params
	 */
  public WysiwygRenderingHints setIndexing(boolean indexing) {
    // Unlike the other setters, returns this so calls can be chained.
    this.indexing = indexing;
    return this;
  }
  
  /**
   * Gets the attribute map.
   *
   * @return the attribute map
   */
  public Map<String, Object> getAttributeMap() {
    // May be null until setAttribute or setAttributeMap is called.
    return attributeMap;
  }

  /**
   * Sets the attribute map.
   *
   * @param attributeMap the attribute map
   */
  public void setAttributeMap(Map<String, Object> attributeMap) {
    // The map is stored by reference, so later setAttribute calls write into the caller's map.
    this.attributeMap = attributeMap;
  }
  
  /**
   * Convenient method to set an attribute in the attribute map.
   */
  public void setAttribute(String key, Object value) {
    // Init attribute map
    if (attributeMap == null) {
      // Created lazily. It is a HashMap, so attribute order is not kept.
      attributeMap = new HashMap<>();
    }
    // Set Attribute
    attributeMap.put(key, value);
  }
  
  /**
   * Returns corresponding attributes
   */
  public Object getAttribute(String key) {
    if (attributeMap == null) {
      return null;
    }
    return attributeMap.get(key);
  }
  
  @Override
  public String toString() {
    // Data is shown by id only; indexing is not included.
    return new ToStringBuilder(this)
             .append("css", css)
             .append("attributeMap", "{"+Util.joinMap(attributeMap, "=>", ",")+"}")
             .append("data", data != null ? data.getId() : "<null>")
             .append("field", field)
             .append("editable", editable)
             .toString();
  }
  
}
