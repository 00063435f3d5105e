package com.daldator.jcms.taglib.card;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.uicomponent.DataAttribute;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The LinkOptions class is used to generate card links.
 */
public class LinkOptions {

  private static final Logger LOG = Logger.getLogger(LinkOptions.class);

  /**
   * LinkedHashMap keeps insertion order, so the JSON keys follow the order of add() calls. A
   * repeated key overwrites its value but keeps its first position.
   */
  private Map<String, Object> optionsMap = new LinkedHashMap<>();

  /**
   * False for a new instance. CardTag creates its defaults with hrefLink(true).
   */
  private boolean hrefLink = false;
  
  private DataAttribute dataAttribute = new DataAttribute();

  /**
   * Add the key/value pair to the list of options
   * 
   * @param key The option key
   * @param value The object holding data for the card
   * @return <code>this</code> class
   */
  public LinkOptions add(String key, Object value) {
    optionsMap.put(key, value);
    return this;
  }

  /**
   * Serialize the LinkOptions map in JSON String.
   * 
   * @return The JSON string representation of the attributes map or null if a problem occurred
   */
  public String toJSON() {
    String json = null;
    try {
      json = new ObjectMapper().writeValueAsString(getOptionsMap());
    } catch (Exception ex) {
      LOG.warn("Could not serialize the LinkOptions map to JSON String: " + ex.getMessage(), ex);
    }
    return json;
  }

  public boolean isHrefLink() {
    return hrefLink;
  }

  public LinkOptions hrefLink(boolean hrefLink) {
    this.hrefLink = hrefLink;
    return this;
  }

  /**
   * Returns the internal map itself, so changes made through it change these options.
   */
  public Map<String, Object> getOptionsMap() {
    return optionsMap;
  }
  
  /**
   * Convenient method to add a link data
   * @param key The key name
   * @param value The value name
   * @return <code>this</code> class
   */
  public LinkOptions addData(String key, Object value) {
    dataAttribute.addData(key, value);
    return this;
  }
  
  /**
   * @return The DataAttribute object containing the data to generate the link
   * @see #addData(String, Object)
   */
  public DataAttribute getDataAttribute() {
    return dataAttribute;
  }
}
