/*
 * Configures a search text control and lets callers attach data attributes to its search button,
 * stored as a DataAttribute under the searchButtonDataAttributes option.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextSettings;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

public class SearchSettings extends AbstractTextSettings<SearchSettings> {
  
  public static final String BUTTON_DATA_ATTRIBUTES = "searchButtonDataAttributes";

  @Override
  public ControlType getType() {
    return ControlType.SEARCH;
  }
  
  @Override
  protected SearchSettings getThis() {
    return this;
  }
  
  public SearchSettings buttonDataAttributes(Map<String, Object> dataAttributes) {
    if(dataAttributes != null) {
      Map<String, Object> dataAttributeMap = getOption(BUTTON_DATA_ATTRIBUTES);
      if(dataAttributeMap == null) {
        dataAttributeMap = new HashMap<>();
      }
      for(Map.Entry<String, Object> entry : dataAttributes.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        // Keys lose a leading data- prefix, e.g. data-id becomes id, so callers may pass keys with
        // or without it.
        dataAttributeMap.put(key.startsWith("data-") ? key.substring("data-".length()) : key, value);
      }
      addOption(BUTTON_DATA_ATTRIBUTES, new DataAttribute().addDataAttributeMap(dataAttributeMap));
    }
    return getThis();
  }
  
  public SearchSettings buttonDataAttribute(String key, Object value) {
    // Single-pair form: wraps key and value in a map from Util.getHashMap and goes through the map
    // overload.
    return buttonDataAttributes(Util.getHashMap(key, value));
  }

}
