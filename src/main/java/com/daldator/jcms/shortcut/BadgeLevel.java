/*
 * Ordered badge severities, each with a lowercase key and a numeric weight. Lookups by key
 * (case-insensitive) or by weight return null when nothing matches, and isGreaterThan compares the
 * weights.
 */
package com.daldator.jcms.shortcut;

public enum BadgeLevel {
  
  INFO("info", 1),WARNING("warning",2),DANGER("danger",3);
  
  /** JCMS Revision Number. */
  public static final String REVISION = "$Revision: 101325 $";
  
  private String key;
  private int value;
  
  BadgeLevel(String key, int value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public int getValue() {
    return value;
  }
  
  public boolean equalsIgnoreCase(String paramKey) {
    return this.key.equalsIgnoreCase(paramKey);
  }
  
  public static BadgeLevel getFromKey(String paramKey) {
    for (BadgeLevel e : BadgeLevel.values()) {
      if(e.equalsIgnoreCase(paramKey)) {
        return e;
      }
    }
    return null;
  }
  
  public static BadgeLevel getFromValue(int paramValue) {
    for (BadgeLevel e : BadgeLevel.values()) {
      if(e.getValue() == paramValue) {
        return e;
      }
    }
    return null;
  }
  
  /**
   * A null level counts as lower than any level, so INFO.isGreaterThan(null) is true.
   * DANGER.isGreaterThan(WARNING) compares 3 > 2 and is true.
   */
  public boolean isGreaterThan(BadgeLevel compareLevel) {
    if(compareLevel == null) {
      return true;
    }
    return value > compareLevel.getValue();
  }
}
