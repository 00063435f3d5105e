package com.daldator.jcms.analytics.period;

import com.daldator.util.Interval;

import java.util.Date;
import java.util.Locale;

/**
 * This class gives intervals for an abstract period.
 */
public abstract class AbstractPeriod {

  /**
   * Returns an interval that contains referenceDate
   * 
   * @param referenceDate reference date in the returned interval
   * @param locale for start and end value calculation
   * @return an interval that contains referenceDate
   */
  public abstract Interval getInterval(Date referenceDate, Locale locale);

  /**
   * Returns the interval following the reference interval
   * 
   * @param referenceInterval the reference interval
   * @param locale for start and end value calculation
   * @return the following interval
   */
  public abstract Interval getNextInterval(Interval referenceInterval, Locale locale);
}
