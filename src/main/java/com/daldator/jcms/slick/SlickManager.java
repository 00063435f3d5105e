/*
 * Serializes a SlickConfiguration to a JSON string with Jackson, leaving out every null property
 * so that only options that were set appear. A single shared instance serves all callers.
 */
package com.daldator.jcms.slick;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.log4j.Logger;

public class SlickManager {
  
  private static final SlickManager SINGLETON = new SlickManager();
  private static final Logger LOGGER = Logger.getLogger(SlickManager.class);
  
  public static final String SLICK_CONFIGURATION_JSON_ATTRIBUTE = "slick-config-json";
  public static final String SLICK_CONFIGURATION_ATTRIBUTE = "slick-config";
  
  private SlickManager() {}
  
  public static SlickManager getInstance() {
    return SINGLETON;
  }

  /**
   * A new ObjectMapper is built on each call. A configuration with only autoplay set to true gives
   * {"autoplay":true}. A failure returns null and is logged only at debug level, so callers must
   * handle a null result.
   */
  public String getJsonSlickConfiguration(SlickConfiguration configuration) {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    try {
      return objectMapper.writeValueAsString(configuration);
    } catch (JsonProcessingException e) {
      LOGGER.debug(e.getMessage());
      return null;
    }
  }

}
