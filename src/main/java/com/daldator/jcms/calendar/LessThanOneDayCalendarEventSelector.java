package com.daldator.jcms.calendar;

import com.daldator.jcms.Data;
import com.daldator.util.DateUtil;

import java.util.Date;

/**
 * To use with DaoHelper to select {@link CalendarEvent} that last less than one day:
 *
 * <pre>
 * new LessThanOneDayCalendarEventSelector(boundDay, boundDayApres);
 * </pre>
 *
 * @deprecated
 */
@Deprecated
public class LessThanOneDayCalendarEventSelector extends AbstractCalendarEvent.CalendarEventDateSelector {

  /**
   * Matches only timed calendar events whose start and end fall on the same day and that pass the
   * parent date check.
   */
  public LessThanOneDayCalendarEventSelector(Date startDate, Date endDate) {
    super(startDate, endDate);
  }

  @Override
  public boolean isSelected(Data d) {

    if (!(d instanceof CalendarEventInterface)) {
      return false;
    }

    CalendarEventInterface cei = (CalendarEventInterface) d;

    // We get rid of the day events
    if (cei.getDayEventFlag()) {
      return false;
    }

    // The parent's date-range check runs only after the type and day-event checks.
    if (!super.isSelected(d)) {
      return false;
    }

    // Same day, we keep the data
    return DateUtil.isSameDay(cei.getEndDate(), cei.getStartDate());
  }
}
