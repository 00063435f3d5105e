/*
 * Configures a duration control: the chosen resolution and the largest resolution allowed, both
 * stored as Resolution constants. Resolution ties each unit to its length in milliseconds, a label
 * key and the short strings that name it. getResolution maps such a string to a constant, and
 * findBestResolution picks the coarsest allowed unit that divides a value exactly.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.BasicSettings;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DurationSettings extends BasicSettings<DurationSettings> {

  public static final String RESOLUTION     = "resolution";
  public static final String MAX_RESOLUTION = "maxResolution";

  /**
   * Constants run from finest to coarsest, and findBestResolution relies on that order through
   * ordinal().
   */
  public enum Resolution {
    /** MILLISECOND */
    MILLISECOND(1, "ui.com.lbl.millis", "millisecond", "ms"),

    /** SECOND */
    SECOND(1000, "ui.com.lbl.sec", "second", "s"),

    /** MINUTE */
    MINUTE(60 * 1000, "ui.com.lbl.min", "minute", "m"),

    /** HOUR */
    HOUR(60 * 60 * 1000, "ui.com.lbl.hour", "hour", "h"),

    /** DAY */
    DAY(24 * 60 * 60 * 1000, "ui.com.lbl.day", "day", "D"),

    /** WEEK */
    WEEK(7 * 24 * 60 * 60 * 1000, "ui.com.lbl.week", "week", "W"),

    /** MONTH (max afforded 31 days) */
    MONTH(31 * 24 * 60 * 60 * 1000l, "ui.com.lbl.month", "month", "M"),

    /** YEAR (max afforded 365 days) */
    YEAR(365 * 24 * 60 * 60 * 1000l, "ui.com.lbl.year", "year", "Y");

    private long               unit;
    private String             label;
    /**
     * Aliases matched by getResolution, case-sensitively, so "m" is MINUTE and "M" is MONTH.
     */
    private List<String>       resolutionStrings = new ArrayList<>();

    Resolution(long unit, String label, String resolutionString1, String resolutionString2, String... resolutionStrings) {
      this.unit = unit;
      this.label = label;
      this.resolutionStrings.add(resolutionString1);
      this.resolutionStrings.add(resolutionString2);
      if (resolutionStrings != null) {
        for (String str : resolutionStrings) {
          this.resolutionStrings.add(str);
        }
      }
    }

    public long getUnit() {
      return unit;
    }

    public String getLabel() {
      return label;
    }

    public static Resolution getResolution(String resolution) {
      for (Resolution res : Resolution.values()) {
        // The first constant whose aliases contain the string wins; no match returns null.
        if (res.resolutionStrings.contains(resolution)) {
          return res;
        }
      }
      return null;
    }

    public static Resolution findBestResolution(long millisOrigin, Resolution roundResolution,
                                                Resolution maxResolution) {
      Resolution currentRound = roundResolution;
      // Scales the count to milliseconds, e.g. 120 at SECOND gives 120000.
      long millis = millisOrigin * roundResolution.getUnit();
      if (millis > 0) {
        Resolution[] resolutions = Resolution.values();
        // Scans from YEAR downward and returns the first unit not above maxResolution that divides
        // millis exactly: with maxResolution HOUR, 120000 skips HOUR (remainder 120000) and
        // returns MINUTE. MILLISECOND divides anything, so a positive millis always returns from
        // the loop; zero or negative returns roundResolution.
        for (int i = resolutions.length - 1; i >= 0; i--) {
          Resolution res = resolutions[i];
          if (res.ordinal() <= maxResolution.ordinal() && millis % res.getUnit() == 0) {
            return res;
          }
        }
      }
      return currentRound;
    }
  }

  @Override
  public ControlType getType() {
    return ControlType.DURATION;
  }

  @Override
  protected DurationSettings getThis() {
    return this;
  }

  @Override
  public void resolveOptions(TypeFieldEntry entry) {
    super.resolveOptions(entry);
    // maxResolution ignores an empty string, keeping any earlier value.
    maxResolution(entry.getMaxResolution());
  }

  public DurationSettings resolution(Resolution resolution) {
    addOption(RESOLUTION, resolution);
    return getThis();
  }

  public DurationSettings resolution(String resolution) {
    return resolution(Resolution.getResolution(resolution));
  }

  public DurationSettings maxResolution(String maxResolution) {
    if (Util.notEmpty(maxResolution)) {
      // A non-empty string that names no resolution stores null.
      addOption(MAX_RESOLUTION, Resolution.getResolution(maxResolution));
    }
    return getThis();
  }

}
