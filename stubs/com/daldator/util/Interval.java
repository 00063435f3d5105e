/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.io.Serializable;
import java.util.Date;

/**
 * A period between two dates, both included, with an optional name.
 */
public class Interval implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Date startDate;
  private final Date endDate;
  private final String name;

  public Interval(Date startDate, Date endDate, String name) {
    this.startDate = startDate;
    this.endDate = endDate;
    this.name = name;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  /** True when the two periods have at least one instant in common. */
  public boolean overlapWith(Interval other) {
    return other != null && DateUtil.overlapWith(startDate, endDate, other.startDate, other.endDate, false);
  }

  @Override
  public String toString() {
    return "[" + startDate + " - " + endDate + "]" + (name == null ? "" : " " + name);
  }
}
