package com.daldator.jcms.uicomponent;

import com.daldator.jcms.HttpUtil;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The main purpose of this class is to let developers fill any data attribute in a programmatic way.<br>
 * For an easier developer's intented use of this class, we propose a chained writing :<br>
 * {@code new DataAttribute().addData("data-options", "true").addDaldatorActionData('modal').addData("key2", "val2")} <br>
 * This method will return the same chain of data attributes than the one we wrote or if you were to provide them in our usual
 * jsp files between "<>" tags. But they won't be inserted into "<>" tags because it's meant to be used straight inside a TagOption object or into UIComponent or any tag.  
 */
@SuppressWarnings("unchecked")
public class DataAttribute {
  
  public static final String DATA_ATTR_PREFIX = "data-";
  
  public DataAttribute() {
    super();
  }

  /**
   * Every entry goes through addData, so keys given with a "data-" prefix are stored without it. A
   * null or empty map gives an empty instance.
   */
  public DataAttribute(Map<String, Object> dataAttributesMap) {
    super();
    if (Util.notEmpty(dataAttributesMap)) {
      Iterator<String> itKeys = dataAttributesMap.keySet().iterator();
      while (itKeys.hasNext()) {
        String key = itKeys.next();
        Object val = dataAttributesMap.get(key);
        addData(key, val);
      }
    }
  }
  
  /**
   * Our map that will contain all the different parameters* (data attributes),<br>
   * to be converted latter into data attributes just like we're using them between "<>" tags to pass data in custom elements.<br>
   * *key,value pair
   */
  Map<String, Object> dataAttributesMap = new HashMap<String, Object>(); // NOSONAR Object type is used intentionnaly

  /**
   * Use this method to add a data attribute.<br>
   * Example : {@code dataAttribute.addData('data-options', true).addData('data-value', 'myValue')}.
   * But if you prefer to use the {@code "data-"} prefix, it's up to you.
   * 
   * @param key
   * @param val
   * @return {@link #setData(Map)}
   * @see #addDaldatorActionData(String)
   */
  public DataAttribute addData(String key, Object val) {
    // A null key fails in setData on startsWith. A null value is kept and later rendered as an
    // empty string.
    return setData(Util.getHashMap(key, val));
  }

  /**
   * Use this method to add a "daldator-action" data attribute.<br>
   * For an already known action (used by taglib.action), use this method.
   * 
   * @param val
   * @return {@link #setData(Map)}
   * @see #addData(String, Object)
   */
  public DataAttribute addDaldatorActionData(String val) {
    return setData(Util.getHashMap("daldator-action", val));
  }
  
  /**
   * Use this method to add several data attributes handled by another instance of DataAttribute.<br>
   * (a DataAttribute createad from a mapAttributes for instance...)
   * 
   * @param newDataAttr New instance of DataAttribute containing other parameters you want to add
   * 
   * @return the instance of this class
   * @see #addDataAttributeMap(Map)
   */
  public DataAttribute addDataAttributes(DataAttribute newDataAttr) {
    // Entries go through setData, so the "data-" prefix that getDataAttributeMap adds to every
    // key is stripped.
    setData(newDataAttr.getDataAttributeMap());
    return this;
  }
  
  /**
   * If you have data attribute in a map, this method is for you.<br>
   * Use this method to put all the entries of your mapAttribute into this DataAttribute.
   * @param mapAttribute Your Map object to helps you fill the DataAttribute object within this class
   * @return {@link #addDataAttributeMap(Map)} the instance of this class
   * @see #addDataAttributes(DataAttribute)
   */
  public DataAttribute addDataAttributeMap(Map<String, Object> mapAttribute) {
    // Entries go through setData, so a key given with the "data-" prefix is stored without it.
    return setData(mapAttribute);
  }
  
  /**
   * This is the only setter to add new data attributes to the dataAttributesMap.
   * It's the only place that will handle both "data-xxx" and "xxx" notations
   * The data attribute will always be stored in dataAttributesMap without "data-" prefix
   *
   * @param dataAttributes Map containing the different data attributes that we want to put on the DataAttribute instance
   * 
   * @return The instance of {@link #setData(Map)}
   * @see #addDataAttributes(DataAttribute)
   */
  public DataAttribute setData(Map<String, Object> dataAttributes) {
    if (dataAttributes != null) {
      Iterator i = dataAttributes.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry) i.next();
        String key = (String) e.getKey();
        Object value = e.getValue();
        // Store attribute name without "data-" prefix
        if (key.startsWith(DATA_ATTR_PREFIX)) key = key.substring(DATA_ATTR_PREFIX.length());
        
        // For a duplicate key, the last value put wins.
        dataAttributesMap.put(key, value);
      }
    }
    return this;
  }
  
  /**
   * This method is used to retrieve a map of all data attributes, each key carrying the "data-" prefix. 
   * 
   * @return data attribute map
   */
  public Map<String, Object> getDataAttributeMap() {
    Map<String, Object> hashMap = new HashMap<String, Object>();
    
    // A new map is built on each call, so changes to the result never reach this instance.
    for (String key : dataAttributesMap.keySet()) {
      if (key.startsWith(DATA_ATTR_PREFIX)) {
        hashMap.put(key, dataAttributesMap.get(key));
      }
      else {
        hashMap.put(DATA_ATTR_PREFIX + key, dataAttributesMap.get(key));
      }
    }
    
    return hashMap;
  }
  
  /**
   * Get Data Attributes according to the "data-" prefix to not bug if wrong prefix
   * 
   * @param dataKey
   * @return dataAttributesMap of dataKey
   */
  public Object getData(String dataKey) {
    String key = dataKey;
    // dataKey must not be null. "data-x" and "x" look up the same entry.
    if (dataKey.startsWith(DATA_ATTR_PREFIX)) key = dataKey.substring(DATA_ATTR_PREFIX.length());
    return dataAttributesMap.get(key);
  }
  
  /**
   * Check whether a data attribute is defined, with or without the "data-" prefix
   * 
   * @param value the data attribute name
   * @return true if the data attribute is defined
   */
  public boolean containsData(String value) {
    String key = value;
    // value must not be null. The prefix is stripped as in setData, so both notations find the
    // same key.
    if (value.startsWith(DATA_ATTR_PREFIX)) key = value.substring(DATA_ATTR_PREFIX.length());
    return dataAttributesMap.containsKey(key);
  }
  
  @Override
  public String toString() {
    return formatDataAttributes();
  }

  /**
   * This method is simply a banal String wrapper for all the data attributes.<br>
   * Each attribute is between simple quotes, separated from the others by blank spaces.
   * 
   * @return a simple String of the attributes, ready for "data-xxx=yyy" notation.
   * @see #toString()
   */
  private String formatDataAttributes() {
    StringBuilder sb = new StringBuilder();

    if (this.dataAttributesMap != null) {
      // The map is a HashMap, so attribute order in the output follows hash order, not insertion
      // order.
      for (Map.Entry<String, Object> entry : dataAttributesMap.entrySet()) {
        String strKey = entry.getKey();
        // Only the value is encoded for the HTML attribute context, and null becomes an empty
        // string. The key is appended as is.
        String strVal = HttpUtil.encodeForHTMLAttribute(Util.getString(entry.getValue(), ""));

        // Separation between attributes
        if (sb.length() > 0) {
          sb.append(" ");
        }
        // Appending data attributes with "data-" prefix
        sb.append(!strKey.startsWith(DATA_ATTR_PREFIX) ? DATA_ATTR_PREFIX : "")
          .append(strKey).append("='").append(strVal).append("'");
      }
    }
    return sb.toString();
  }

}
