/*
 * Maps a date to the calendar year containing it and steps year by year, returning null for a null
 * date, interval or locale.
 */
package com.daldator.jcms.analytics.period;

import com.daldator.util.DateUtil;
import com.daldator.util.Interval;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Represent year period.
 */
public class Year extends AbstractPeriod {

  @Override
  public Interval getInterval(Date referenceDate, Locale locale) {
    if (referenceDate == null || locale == null) {
      return null;
    }

    Calendar start = Calendar.getInstance(locale);
    start.setTime(referenceDate);
    // Day 1 of the year already puts the calendar in month 0; the time of day from referenceDate
    // is kept.
    start.set(Calendar.DAY_OF_YEAR, 1);
    Date startDate = start.getTime();
    start.set(Calendar.MONTH, 0);
    // startDate is captured before end, which aliases start, is moved one YEAR forward and one
    // DAY_OF_YEAR back.
    startDate = start.getTime();

    Calendar end = start;
    DateUtil.rollAndAdd(end, Calendar.YEAR, 1);
    DateUtil.rollAndAdd(end, Calendar.DAY_OF_YEAR, -1);

    return new Interval(startDate, end.getTime(), null);
  }

  @Override
  public Interval getNextInterval(Interval referenceInterval, Locale locale) {
    if (referenceInterval == null || locale == null) {
      return null;
    }

    Calendar next = Calendar.getInstance(locale);
    next.setTime(referenceInterval.getStartDate());
    // One YEAR step from the start is enough, because getInterval resets it to the first day of
    // that year.
    DateUtil.rollAndAdd(next, Calendar.YEAR, 1);

    return getInterval(next.getTime(), locale);
  }
}
