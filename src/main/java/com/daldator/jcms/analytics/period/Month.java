/*
 * Maps a date to the calendar month containing it and steps month by month. Each call uses a fresh
 * Calendar built for the given locale.
 */
package com.daldator.jcms.analytics.period;

import com.daldator.util.DateUtil;
import com.daldator.util.Interval;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Represent month period.
 */
public class Month extends AbstractPeriod {

  @Override
  public Interval getInterval(Date referenceDate, Locale locale) {
    if (referenceDate == null || locale == null) {
      return null;
    }

    Calendar start = Calendar.getInstance(locale);
    start.setTime(referenceDate);
    // Only the day is reset to 1; the time of day from referenceDate stays in the start.
    start.set(Calendar.DAY_OF_MONTH, 1);
    // startDate is read here because end below is the same Calendar object, and the following
    // steps move it.
    Date startDate = start.getTime();

    Calendar end = start;
    DateUtil.rollAndAdd(end, Calendar.MONTH, 1);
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
    // One MONTH step from a start whose day is already 1, then getInterval, yields the following
    // month.
    DateUtil.rollAndAdd(next, Calendar.MONTH, 1);

    return getInterval(next.getTime(), locale);
  }
}
