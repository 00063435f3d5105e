/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders dates from the oldest to the newest; null dates come last.
 */
public class DateComparator implements Comparator<Date>, Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public int compare(Date d1, Date d2) {
    return compareDate(d1, d2);
  }

  public static int compareDate(Date d1, Date d2) {
    if (d1 == null || d2 == null) {
      return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
    }
    return d1.compareTo(d2);
  }
}
