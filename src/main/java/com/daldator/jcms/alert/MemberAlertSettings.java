package com.daldator.jcms.alert;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Helper class to store user's Settings regarding alerts
 * 
 */
public class MemberAlertSettings {
  
  // Revision
  @SuppressWarnings("hiding")
  public static final String REVISION = "$Revision: 119374 $";
  
  private static final Logger LOGGER = Logger.getLogger(MemberAlertSettings.class);
  
  /**
   * Property that indicates if the list is reverse (descending or ascending date order)
   */
  public static final boolean ALERT_LIST_DEFAULT_REVERSE = true;
  
  // Fields
  
  /**
   * Map that indicates for each alert level whether it should be automatically
   * checked as read on view.
   */
  protected Map<String, Boolean> topbarAutoRead = new HashMap<>();
  
  /**
   * True if alert list should be reverse (descending date order)
   */
  protected Boolean reverse = ALERT_LIST_DEFAULT_REVERSE;

  // Setters/Getters
  
  public boolean isTopbarAutoRead(Alert.Level level) {
    if (level == null || topbarAutoRead == null || !topbarAutoRead.containsKey(level.getKey())) {
      return false;
    } 
    
    return topbarAutoRead.get(level.getKey());
  }
  
  public Map<String, Boolean> getTopbarAutoRead() {
    return topbarAutoRead;
  }
  
  public void setTopbarAutoRead(Map<String, Boolean> topbarAutoRead) {
    this.topbarAutoRead = topbarAutoRead;
  }
  
  /**
   * Store the {@link #reverse} setting
   * 
   * @param reverse
   */
  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }
  
  /**
   * @return The {@link #reverse} setting
   */
  public Boolean getReverse() {
    return reverse;
  }
  
  // Utils
  
  public String toJSON() {
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      return mapper.writeValueAsString(this);
    } catch (Exception e) {
      LOGGER.warn("An exception occurred while converting " + this + " to JSON", e);
      return null;
    }
  }
  
  @Override
  public String toString() {
    return "[topbarAutoRead:" + topbarAutoRead + ", reverse=" + reverse + "]";
  }
  
}
