/*
 * Holds the count and severity level of a badge shown on the application menu; a new badge has
 * count 0 and level INFO until the setters change them.
 */
package com.daldator.jcms.shortcut;

public class ApplicationMenuBadge {

  /** JCMS Revision Number. */
  public static final String REVISION = "$Revision: 101325 $";
  
  private int badgeCount;
  private BadgeLevel badgeLevel;
  
  /**
   * Instanciates a badge with default values.
   */
  public ApplicationMenuBadge() {
    badgeLevel = BadgeLevel.INFO;
  }
  
  public int getBadgeCount() {
    return this.badgeCount;
  }
  
  public void setBadgeCount(int badgeCount) {
    this.badgeCount = badgeCount;
  }
  
  public BadgeLevel getBadgeLevel() {
    return this.badgeLevel;
  }
  
  public void setBadgeLevel(BadgeLevel badgeLevel) {
    this.badgeLevel = badgeLevel;
  }
}
