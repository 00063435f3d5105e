/*
 * Holds the calendar alert domain name and two label-backed enums, all reached statically. The
 * singleton has no state. Periodicity labels are compared case-insensitively when events decide
 * whether they are periodic.
 */
package com.daldator.jcms.calendar;

import com.daldator.jcms.JcmsConstants;

@Deprecated
public class CalendarManager implements JcmsConstants {

  private static final CalendarManager SINGLETON = new CalendarManager();
  public static final String ALERT_DOMAIN = "jcmsplugin-calendar";  
  
  private CalendarManager() {
    // do nothing
  }
  
  public static CalendarManager getInstance() {
    return SINGLETON;
  }
  
  /**
   * Each constant wraps a lowercase label. NONE is treated as non-periodic when picking icons and
   * checking reminders.
   */
  public static enum Periodicity {
    NONE("none"),
    DAY("day"),
    WEEK("week"),
    FORTNIGHT("fortnight"),
    MONTH("month"),
    YEAR("year");

    private String label;

    Periodicity(String label) {
      this.label = label;
    }

    public String getLabel() {
      return this.label;
    }
    
    public boolean equalsIgnoreCase(String periodicityLabel) {
      return this.label.equalsIgnoreCase(periodicityLabel);
    }
    
    /**
     * Returns the first constant whose label matches case-insensitively, or null when none
     * matches, including for a null label.
     */
    public static Periodicity getFromString(String periodicityLabel) {
      for (Periodicity p : Periodicity.values()) {
        if (p.equalsIgnoreCase(periodicityLabel)) {
          return p;
        }
      }
      return null;
    }
  }
  
  /**
   * Label-backed scopes with the same case-insensitive matching and null-on-miss lookup as
   * Periodicity.
   */
  public static enum PeriodicEventModificationScope {
    ALL("all"),
    ONLY("only"),
    FURTHER("further");
    
    private String label;
    
    PeriodicEventModificationScope(String label) {
      this.label = label;
    }
    
    public String getLabel() {
      return label;
    }
    
    public boolean equalsIgnoreCase(String periodicEventModificationScopeLabel) {
      return this.label.equalsIgnoreCase(periodicEventModificationScopeLabel);
    }
    
    public static PeriodicEventModificationScope getFromString(String periodicEventModificationScopeLabel) {
      for (PeriodicEventModificationScope p : PeriodicEventModificationScope.values()) {
        if (p.equalsIgnoreCase(periodicEventModificationScopeLabel)) {
          return p;
        }
      }
      return null;
    }
  }
}
