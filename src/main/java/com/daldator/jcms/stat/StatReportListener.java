/*
 * Keeps one alarm per scheduled statistics report in the channel's common alarm manager. The
 * constructor schedules every StatReport already in the channel. After that, store events add an
 * alarm on creation, remove it on deletion, and replace it when an update changes the schedule
 * start or period. reportMap links each report to its AlarmEntry so that the alarm can be found
 * again for removal.
 */
package com.daldator.jcms.stat;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.PastDateException;
import com.daldator.jstore.Storable;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class StatReportListener extends BasicStoreListener {
  
  public static final String REVISION = "$Revision: 27753 $";

  private static final Logger logger = Logger.getLogger(StatReportListener.class);
  
  /**
   * Maps each report to its AlarmEntry. A TreeMap needs report objects that are mutually
   * comparable.
   */
  protected Map reportMap = new TreeMap();
  
  public StatReportListener() {
    super();
    // Rescheduler les taches
    Collection reportList = Channel.getChannel().getAllDataSet(StatReport.class);
    Iterator iReports = reportList.iterator();
    while (iReports.hasNext()) {
      StatReport report = (StatReport)iReports.next();
      addAlarm(report, new Date());
    }
  }
  
  protected void addAlarm(StatReport report, Date date) {
    // Reports with no schedule start or a zero period get no alarm and no reportMap entry.
    if (report.getScheduleDate() == null || report.getSchedule() == 0) {
      return;
    }
    try {
      StatAlarmListener la = new StatAlarmListener(((Data)report).getAuthor(), report);
      // The period is read in seconds and converted to milliseconds before being given to
      // JcmsUtil.getScheduleDate. For example, a schedule of 3600 becomes a step of 3600000 ms.
      // The casts to Data and Publication in this method assume every report is both.
      Date nextDate = JcmsUtil.getScheduleDate(report.getScheduleDate(), date, report.getSchedule() * 1000, true);
      if (logger.isDebugEnabled()) {
        Date[] nextDates = JcmsUtil.getScheduleDate(report.getScheduleDate(), nextDate, new Date[] { report.getStartingDate(), report.getEndingDate() }, report.getSchedule() * 1000, true);
        logger.debug("[StatReport] Add alarm for \"" + ((Publication) report).getTitle() + "\" at " + nextDate);
        logger.debug("[StatReport] Next Start: " + nextDates[0]);
        logger.debug("[StatReport] Next End: " + nextDates[1]);
      }
      AlarmEntry ae = Channel.getChannel().getCommonAlarmManager().addAlarm(nextDate, la);
      reportMap.put(report, ae);
    } catch (PastDateException pde) {
      logger.warn("An exception occured while adding alarm for \"" + ((Publication) report).getTitle() + "\"", pde);
    }
  }
  
  protected void removeAlarm(StatReport report) {
    AlarmEntry ae = (AlarmEntry) reportMap.remove(report);
    Channel.getChannel().getCommonAlarmManager().removeAlarm(ae);
    if (logger.isDebugEnabled()) {
      logger.debug("[StatReport] Remove alarm for \"" + ((Publication) report).getTitle() + "\"");
    }
  }
  
  @Override
  public void handleCreate(Storable data, boolean loading) {
    if (!(data instanceof StatReport)) {
      return;
    }
    addAlarm((StatReport) data, new Date());
  }
  
  @Override
  public void handleDelete(Storable data, boolean loading) {
    if (!(data instanceof StatReport)) {
      return;
    }
    removeAlarm((StatReport) data);
  }

  @Override
  public void handleCommitUpdate(Storable updateData, Storable oldData, boolean loading) {
    // Si c'est une autre donnée que StatReport
    if (!(updateData instanceof StatReport)) {
      return;
    }
    if (!(oldData instanceof StatReport)) {
      return;
    }
    StatReport oldReport = (StatReport) oldData;
    StatReport newReport = (StatReport) updateData;
    
    // Si la schedule a été modifié.
    if (oldReport.getScheduleDate() == newReport.getScheduleDate() && oldReport.getSchedule() == newReport.getSchedule()) {
      return;
    }
    
    // The old alarm is dropped before the new one is added, and both steps go through reportMap.
    removeAlarm(oldReport);
    addAlarm(newReport, new Date());
  }
}
