package com.daldator.jcms.stat;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Alarm listener which generates a scheduled stat report and reschedules it.
 */
public class StatAlarmListener extends TransactionalAlarmListener {
  
  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 72474 $";
  
  /** The logger. */
  private static final Logger logger = Logger.getLogger(StatAlarmListener.class);
  
  /** The logged member. */
  protected Member loggedMember = null;
  
  /** The report. */
  protected StatReport report = null;
  
  /**
   * Instantiates a new stat alarm listener.
   * 
   * @param loggedMember
   *          the logged member
   * @param report
   *          the report
   */
  public StatAlarmListener(Member loggedMember, StatReport report) {
    this.loggedMember = loggedMember;
    this.report = report;
  }
  
  @Override
  public void handleTransactionalAlarm(AlarmEntry alarmEntry) {

    StatReportListener statReportListener = Channel.getChannel().getStatReportListener();
    // The fired alarm is removed before generating. A new one is added afterwards.
    statReportListener.removeAlarm(report);

    // generate catches its own exceptions, so rescheduling is reached even when generation fails
    // or returns early. Adding 1 ms to alarmTime keeps the fired time itself from being picked
    // again.
    generate(alarmEntry.alarmTime);

    // reschedule next execution
    statReportListener.addAlarm(report, new Date(alarmEntry.alarmTime + 1));
  }
  
  /**
   * Generate analyze and render the report.
   * 
   * @param alarmTime
   *          the alarm time
   */
  public void generate(long alarmTime) {
    try {
      
      if (logger.isInfoEnabled() && StatManager.canAnalyze()) {
        logger.info("Generating a Report: " + report);
      }
      
      // A report missing any of its three dates is skipped with a warning and produces no output.
      if (report.getScheduleDate() == null) {
        logger.warn("Missing schedule date");
        return;
      }
      if (report.getStartingDate() == null) {
        logger.warn("Missing starting date");
        return;
      }
      if (report.getEndingDate() == null) {
        logger.warn("Missing ending date");
        return;
      }
      Date analyzeDate = new Date(alarmTime);
      
      // The schedule is given in seconds and converted to milliseconds; 3600 becomes 3600000. d[0]
      // and d[1] bound the analysed period.
      Date[] d = JcmsUtil.getScheduleDate(report.getScheduleDate(), analyzeDate, new Date[] { report.getStartingDate(),
          report.getEndingDate() }, report.getSchedule() * 1000L, true);
      
      StatManager.analyseAndRender(report, loggedMember, d[0].getTime(), d[1].getTime());
    } catch (Exception e) {
      logger.warn("An exception occured while generating a report: " + report, e);
    }
    
  }
}
