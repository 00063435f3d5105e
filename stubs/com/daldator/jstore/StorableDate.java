/*
 * Replacement, written for this project, for the maker's object store library: a date that the
 * store keeps as it is. An update whose new modification date is a StorableDate is written with
 * that date instead of the time of the update (the callers load this class by name).
 */
package com.daldator.jstore;

import java.util.Date;

public class StorableDate extends Date {

  private static final long serialVersionUID = 1L;

  public StorableDate(long time) {
    super(time);
  }
}
