package com.daldator.jcms.analytics.period;

import com.daldator.util.DateUtil;
import com.daldator.util.Interval;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Represent a week period. Week start's on Monday
 */
public class Week extends FixedDurationPeriod {

  public Week() {
    super(7);
  }

  @Override
  public Interval getInterval(Date referenceDate, Locale locale) {
    if (referenceDate == null || locale == null) {
      return null;
    }

    return super.getInterval(getStartOfWeek(referenceDate, locale).getTime(), locale);
  }

  /**
   * Returns week start's date for the week containing referenceDate
   * @param referenceDate date in the week
   * @param locale for calendar calculation
   * @return week start's date
   */
  protected Calendar getStartOfWeek(Date referenceDate, Locale locale) {
    Calendar ret = Calendar.getInstance(locale);
    ret.setTime(referenceDate);

    if (ret.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
      DateUtil.rollAndAdd(ret, Calendar.DAY_OF_YEAR, 0 - 7);
    }
    DateUtil.rollAndAdd(ret, Calendar.DAY_OF_YEAR, (Calendar.MONDAY - ret.get(Calendar.DAY_OF_WEEK)) % 7);

    return ret;
  }
}
