package com.daldator.jcms.calendar;

import com.daldator.jcms.Data;
import com.daldator.util.DateUtil;

import java.util.Date;

/**
 * To use with DaoHelper to select {@link CalendarEvent} that last more than one day:
 *
 * <pre>
 * new MoreThanOneDayCalendarEventSelector(boundDay, boundDayApres);
 * </pre>
 *
 * @deprecated
 */
@Deprecated
public class MoreThanOneDayCalendarEventSelector extends AbstractCalendarEvent.CalendarEventDateSelector {

  /**
   * Matches only timed calendar events that pass the parent date check and whose end is on a
   * different day from their start, e.g. 23:00 to 01:00.
   */
  public MoreThanOneDayCalendarEventSelector(Date startDate, Date endDate) {
    super(startDate, endDate);
  }

  @Override
  public boolean isSelected(Data d) {

    // Data that is not a calendar event is rejected before the cast.
    if (!(d instanceof CalendarEventInterface)) {
      return false;
    }

    CalendarEventInterface cei = (CalendarEventInterface) d;

    // We get rid of the day events
    if (cei.getDayEventFlag()) {
      return false;
    }

    if (!super.isSelected(d)) {
      return false;
    }

    // Same day => removal
    return !DateUtil.isSameDay(cei.getEndDate(), cei.getStartDate());
  }
}
