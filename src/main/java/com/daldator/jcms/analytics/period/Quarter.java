/*
 * Maps a date to the three-month quarter holding it, with quarters starting in January, April,
 * July and October, and steps quarter by quarter.
 */
package com.daldator.jcms.analytics.period;

import com.daldator.util.DateUtil;
import com.daldator.util.Interval;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Represent quarter period.
 */
public class Quarter extends AbstractPeriod {

  @Override
  public Interval getInterval(Date referenceDate, Locale locale) {
    if (referenceDate == null || locale == null) {
      return null;
    }

    Calendar start = Calendar.getInstance(locale);
    start.setTime(referenceDate);
    // Day 1 is set before the month changes, so a day such as 31 cannot spill over when it is
    // moved into a shorter month.
    start.set(Calendar.DAY_OF_MONTH, 1);
    Date startDate = start.getTime();
    // Calendar months count from 0, so August (7) gives 3 * floor(7 / 3.0) = 6, which is July.
    start.set(Calendar.MONTH, 3 * (int) Math.floor((start.get(Calendar.MONTH)) / 3.0));
    // This is taken before end, which aliases start, is moved.
    startDate = start.getTime();

    Calendar end = start;
    DateUtil.rollAndAdd(end, Calendar.MONTH, 3);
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
    next.getTime();
    // Three months from a quarter's first day lands in the next quarter, which getInterval then
    // normalises.
    DateUtil.rollAndAdd(next, Calendar.MONTH, 3);

    return getInterval(next.getTime(), locale);
  }
}
