/*
 * Builds intervals covering nbDay days. getInterval anchors the span at the reference date exactly
 * as given, and getNextInterval shifts the start by nbDay so that consecutive spans follow one
 * another. Week and FortNight extend it with 7 and 14 and first move the date to a Monday.
 */
package com.daldator.jcms.analytics.period;

import com.daldator.util.DateUtil;
import com.daldator.util.Interval;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class represent period of a fixed number of day.
 */
public class FixedDurationPeriod extends AbstractPeriod {

  /**
   * Span length in days. The end is offset nbDay - 1 days from the start, so 7 gives the start day
   * plus six more.
   */
  private int nbDay;

  /**
   * Creates a new period of size nbDay.
   * @param nbDay number of day for the period
   */
  public FixedDurationPeriod(int nbDay) {
    this.nbDay = nbDay;
  }

  @Override
  public Interval getInterval(Date referenceDate, Locale locale) {
    if (referenceDate == null || locale == null) {
      return null;
    }
    Calendar start = Calendar.getInstance(locale);
    start.setTime(referenceDate);
    // Cloned so that moving end leaves start untouched; start keeps referenceDate's time of day.
    Calendar end = (Calendar) start.clone();
    DateUtil.rollAndAdd(end, Calendar.DAY_OF_YEAR, this.nbDay - 1);

    return new Interval(start.getTime(), end.getTime(), null);
  }

  @Override
  public Interval getNextInterval(Interval referenceInterval, Locale locale) {
    if (referenceInterval == null || locale == null) {
      return null;
    }

    Calendar start = Calendar.getInstance(locale);
    start.setTime(referenceInterval.getStartDate());
    // With nbDay 14, the new start is 14 days after the old start and its end 13 days after that.
    DateUtil.rollAndAdd(start, Calendar.DAY_OF_YEAR, this.nbDay);

    Calendar end = (Calendar) start.clone();
    DateUtil.rollAndAdd(end, Calendar.DAY_OF_YEAR, this.nbDay - 1);

    return new Interval(start.getTime(), end.getTime(), null);
  }

}
