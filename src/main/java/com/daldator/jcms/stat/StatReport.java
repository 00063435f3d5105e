/*
 * Declares the schedule of a statistics report and the start and end dates it covers.
 */
package com.daldator.jcms.stat;

import java.util.Date;

/**
 * <p>
 * Stats Reports are Publications type
 * </p>
 * 
 */
public interface StatReport {
  
  public static final String REVISION = "$Revision: 14756 $";

  public Date getScheduleDate();

  public void setScheduleDate(Date date);

  public Date getStartingDate();

  public void setStartingDate(Date date);

  public Date getEndingDate();

  public void setEndingDate(Date date);

  /**
   * Period in seconds; StatReportListener multiplies it by 1000.
   */
  public long getSchedule();

  public void setSchedule(long schedule);
}
