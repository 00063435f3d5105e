/*
 * Turns a map into a JSON string with Jackson and returns an empty string on empty input or on a
 * serialization error.
 */
package com.daldator.jcms.uicomponent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Util class to lookup UIComponentMap things
 */
public final class UIComponentsUtils {
  
  private static final Logger LOGGER = Logger.getLogger(ThumbnailTag.class);
  
  private UIComponentsUtils() {
    // Not instantiable
  }

  /**
   * Util method to json stringify a map.
   */
  public static String getJsonString(Map<String, Object> map) {
    // A null or empty map gives "" rather than "{}".
    if (Util.isEmpty(map)) {
      return "";
    }
    String json = "";
    try {
      json = new ObjectMapper().writeValueAsString(map);
    } catch (IOException e) {
      // The failure is logged and "" is returned, so callers get no exception.
      LOGGER.warn("JSON parsing error : " + e.getMessage(), e);
    }
    return json;
  }
  
}
