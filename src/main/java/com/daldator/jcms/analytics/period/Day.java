/*
 * Maps a date to a one-day interval and steps from one day's interval to the next. A null date,
 * interval or locale gives null rather than an exception.
 */
package com.daldator.jcms.analytics.period;

import com.daldator.util.DateUtil;
import com.daldator.util.Interval;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Represent day period.
 */
public class Day extends AbstractPeriod {

  @Override
  public Interval getInterval(Date referenceDate, Locale locale) {
    if (referenceDate == null || locale == null) {
      return null;
    }

    // The end comes from the normalised start, not from referenceDate, so both bounds depend only
    // on the day's start.
    Date start = DateUtil.getDayStartDate(referenceDate, locale);
    Date end = DateUtil.getDayEndDate(start, locale);
    return new Interval(start, end, null);
  }

  @Override
  public Interval getNextInterval(Interval referenceInterval, Locale locale) {
    if (referenceInterval == null || locale == null) {
      return null;
    }

    // Only the reference interval's start is used: it is moved one DAY_OF_YEAR and fed back
    // through getInterval, which rebuilds both bounds.
    Calendar next = Calendar.getInstance(locale);
    next.setTime(referenceInterval.getStartDate());
    DateUtil.rollAndAdd(next, Calendar.DAY_OF_YEAR, 1);

    return getInterval(next.getTime(), locale);
  }

}
