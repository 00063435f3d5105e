/*
 * Checks that jobs run through alarm managers do their work. Publication and expiry alarms change
 * a publication's status at their date and follow its updates and deletion. The trash purge
 * deletes only items trashed longer ago than the configured delay. The start registers the cookie
 * purge, raw export cleaning, install count and stat report alarms. Most tests fire an alarm at
 * once with executeNextAlarmNow or call a listener directly, then poll in 100 ms steps for work
 * done on other threads; created data is deleted at tear-down and changed properties are restored
 * in finally blocks.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.metric.AccessReportMetric;
import com.daldator.jcms.application.ApplicationManager;
import com.daldator.jcms.authentication.cookie.AuthenticationCookiePurgeAlarmListener;
import com.daldator.jcms.fileprocessor.DirectoryScanner;
import com.daldator.jcms.fileprocessor.FileProcessorAlarmListener;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.stat.CleaningAlarmListener;
import com.daldator.jcms.stat.CleaningThread;
import com.daldator.jcms.stat.StatAlarmListener;
import com.daldator.jcms.stat.StatAnalyser;
import com.daldator.jcms.stat.StatEntry;
import com.daldator.jcms.stat.StatExporter;
import com.daldator.jcms.stat.StatManager;
import com.daldator.jcms.stat.listener.StatSessionListener;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.trash.TrashManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;

import generated.Article;
import generated.PortletStatReport;
import generated.PortletStatistic;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The program's periodic jobs run through the alarm scheduler: the pstatus alarms that the
 * workflow sets from the publication and expiry dates, and the trash purge that TrashManager
 * registers at start.
 */
public class AlarmJobTest extends JcmsTestCase4 {

  /**
   * Creates an article in the default workspace with the given status and dates; these dates
   * decide which status alarms performCreate schedules.
   */
  private static Article create(int pstatus, Date pdate, Date edate) {
    Article art = JcmsTestCaseUtil.getArticle(admin, defaultWorkspace);
    art.setPstatus(pstatus);
    art.setPdate(pdate);
    art.setEdate(edate);
    art.performCreate(admin);
    JcmsTestCaseUtil.deleteOnTearDown(art);
    return art;
  }

  /** Waits (at most 20 s) for the end of the alarm: the status changed, then its entry removed. */
  private static int waitForPstatus(Publication pub, int pstatus) {
    // Each check reads the publication from the channel rather than using pub, so it sees the
    // stored state; returning the status found lets a timed-out assertion show the actual value.
    for (int i = 0; i < 200 && (channel.getPublication(pub.getId()).getPstatus() != pstatus
        || channel.getPublication(pub.getId()).getPstatusAlarmEntry(pstatus) != null); i++) {
      JcmsTestCaseUtil.sleep(100);
    }
    return channel.getPublication(pub.getId()).getPstatus();
  }

  @Test
  public void publicationAndExpiryDatesFallDue() {
    // Four seconds leaves time to create the four articles and change two of them before their
    // alarms fire.
    Date soon = new Date(System.currentTimeMillis() + 4000);
    // Status -10 with a publication date gets an alarm for status 0; status 0 with an expiry date
    // gets an alarm for status 10, as the asserts below check.
    Article planned = create(-10, soon, null);
    Article expiring = create(0, null, soon);
    Article moved = create(0, null, soon);
    Article deleted = create(0, null, soon);
    AlarmManager alarmMgr = channel.getAlarmManager("JCMS AlarmManager WFPublicationListener");
    assertNotNull(planned.getPstatusAlarmEntry(0));
    // The entry is taken before the deletion so the manager can afterwards be shown no longer to
    // hold it.
    AlarmEntry expiryEntry = deleted.getPstatusAlarmEntry(10);
    assertTrue(alarmMgr.containsAlarm(expiryEntry));

    // a later expiry date replaces the alarm, deleting the publication removes it
    Article upd = (Article) moved.getUpdateInstance();
    // An expiry an hour away lies past the end of this test, so moved must still be published with
    // its alarm pending at the end.
    upd.setEdate(new Date(System.currentTimeMillis() + 3600 * 1000L));
    upd.performUpdate(admin);
    deleted.performDelete(admin);
    assertFalse(alarmMgr.containsAlarm(expiryEntry));

    // Both remaining alarms fire about four seconds after creation; waitForPstatus blocks until
    // each has switched status and dropped its entry.
    assertEquals(0, waitForPstatus(planned, 0));
    assertEquals(10, waitForPstatus(expiring, 10));
    assertNull(channel.getPublication(expiring.getId()).getPstatusAlarmEntry(10));
    assertEquals(0, channel.getPublication(moved.getId()).getPstatus());
    assertNotNull(channel.getPublication(moved.getId()).getPstatusAlarmEntry(10));
  }

  @Test
  public void trashPurgeDeletesOnlyOldTrashedPublications() {
    Article trashed = create(0, null, null);
    Article kept = create(0, null, null);
    trashed.performTrash(admin, null);
    trashed = (Article) channel.getPublication(trashed.getId());
    assertTrue(trashed.isTrashed());
    AlarmManager trashAlarmMgr = channel.getAlarmManager("JCMS Trash");

    // with the default delay (15 days) a publication trashed now is kept
    trashAlarmMgr.executeNextAlarmNow();
    assertNotNull(channel.getPublication(trashed.getId()));

    try {
      // A delay of zero days makes every trashed item old enough; the 10 ms sleep puts the trash
      // time strictly before the run.
      JcmsTestCaseUtil.setProperty(TrashManager.PROP_AUTOMATIC_DELETE_DELAY, "0");
      assertEquals(0, TrashManager.getInstance().getAutoDeleteDelay().toDays());
      JcmsTestCaseUtil.sleep(10);
      trashAlarmMgr.executeNextAlarmNow();
    } finally {
      JcmsTestCaseUtil.restoreProperty(TrashManager.PROP_AUTOMATIC_DELETE_DELAY);
    }
    assertNull(channel.getPublication(trashed.getId()));
    assertNotNull(channel.getPublication(kept.getId()));
    // The manager holds exactly one alarm after the two runs: running the purge neither removes
    // nor duplicates it.
    assertEquals(1, trashAlarmMgr.getAllAlarms().size());
  }

  private static AlarmEntry findAlarm(AlarmManager alarmMgr, Class<?> listenerClass) {
    // Returns the first entry whose listener is an instance of listenerClass, or null when there
    // is none, so a caller's assertNotNull fails on a missing job.
    for (AlarmEntry entry : alarmMgr.getAllAlarms()) {
      if (listenerClass.isInstance(entry.listener)) {
        return entry;
      }
    }
    return null;
  }

  /**
   * The jobs find their settings in jcms.prop: the cookie purge is scheduled, the daily analysis
   * of a day writes the report of each agent, display URLs are cleaned.
   */
  @Test
  public void jobsFindTheirSettings() throws Exception {
    assertNotNull(findAlarm(channel.getCommonAlarmManager(), AuthenticationCookiePurgeAlarmListener.class));

    AnalyticsManager analytics = AnalyticsManager.getInstance();
    // Six statistic agents are expected to be configured.
    assertEquals(6, analytics.getAgents().size());
    Date day = new Date();
    // Runs the daily agents for today over the whole site (null workspace); the next loop waits up
    // to 10 s for the analysis listeners to finish.
    analytics.runDayAgent(day, day, (Workspace) null, channel.getUrid(), false, true);
    for (int i = 0; i < 100 && !analytics.getCurrentAnalyzeListener().isEmpty(); i++) {
      JcmsTestCaseUtil.sleep(100);
    }
    // The metric query reads the database, so it runs inside a transaction that is committed
    // whether or not the assertion passes.
    JcmsTestCaseUtil.beginTransaction();
    try {
      assertFalse(AbstractStatisticAgent.getMetricObjectSet(null, DateUtil.getDayStartDate(day, Locale.ENGLISH),
          DateUtil.getDayEndDate(day, Locale.ENGLISH), channel.getUrid(), AccessReportMetric.class).isEmpty());
    } finally {
      JcmsTestCaseUtil.commitTransaction();
    }

    // The descriptive URL text drops accents, punctuation and case and joins words with single
    // hyphens: " Été 2024: the  News!" gives "ete-2024-the-news".
    assertEquals("ete-2024-the-news", DescriptiveURLs.cleanDescriptiveURLText(" \u00C9t\u00E9 2024: the  News!", Locale.ENGLISH));
  }

  /**
   * The start schedules the raw export cleaning and the install count; the install count runs
   * in its own transaction; a stat report schedules its alarm, which generates it: the report of
   * its statistic is written for its workspace.
   */
  @Test
  public void startSchedulesStatAndInstallCountJobsAndStatReports() throws Exception {
    assertNotNull(findAlarm(channel.getCommonAlarmManager(), CleaningAlarmListener.class));

    List<String> warnings = new ArrayList<>();
    // Collects the message of every WARN or higher event logged during the install count run so
    // that none may appear.
    AppenderSkeleton appender = new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        warnings.add(event.getRenderedMessage());
      }
      public void close() {
      }
      public boolean requiresLayout() {
        return false;
      }
    };
    appender.setThreshold(Level.WARN);
    Logger.getRootLogger().addAppender(appender);
    try {
      channel.getAlarmManager(ApplicationManager.INSTALL_RECOMPUTE_ALARM).executeNextAlarmNow();
    } finally {
      // Removed in finally so the appender does not keep collecting during later tests.
      Logger.getRootLogger().removeAppender(appender);
    }
    assertEquals(Collections.emptyList(), warnings);
    assertTrue(ApplicationManager.getInstance().isInstallCountInitialized());

    long now = System.currentTimeMillis();
    PortletStatistic stat = new PortletStatistic();
    stat.setTitle("Sessions");
    stat.setAuthor(admin);
    stat.setWorkspace(defaultWorkspace);
    stat.setStatListener(StatSessionListener.class.getName());
    stat.performCreate(admin);
    JcmsTestCaseUtil.deleteOnTearDown(stat);
    PortletStatReport report = new PortletStatReport();
    report.setChildren(new PortalElement[] { stat });
    report.setTitle("Report");
    report.setAuthor(admin);
    report.setWorkspace(defaultWorkspace);
    report.setStartingDate(new Date(now - 24 * 3600 * 1000L));
    report.setEndingDate(new Date(now));
    report.setScheduleDate(new Date(now + 3600 * 1000L));
    report.setSchedule(24 * 3600);
    report.performCreate(admin);
    JcmsTestCaseUtil.deleteOnTearDown(report);
    AlarmEntry entry = findAlarm(channel.getCommonAlarmManager(), StatAlarmListener.class);
    // The alarm time is the report's schedule date, now + 3 600 000 ms, to the millisecond.
    assertEquals(now + 3600 * 1000L, entry.alarmTime);

    // two requests of one session, an hour apart, in the stat file of the day
    File statFile = new File(channel.getDataPath("stats/" + new SimpleDateFormat(StatManager.STAT_FILE_PATTERN).format(new Date(now))));
    statFile.getParentFile().mkdirs();
    String entry1 = "<stat startDate=\"" + (now - 2 * 3600 * 1000L) + "\" sessionId=\"s1\" workspace=\"" + defaultWorkspace.getId() + "\"/>\n";
    // entry2 is entry1 with its start date moved from two hours ago to one hour ago, so both
    // requests belong to session s1.
    String entry2 = entry1.replace(String.valueOf(now - 2 * 3600 * 1000L), String.valueOf(now - 3600 * 1000L));
    Files.write(statFile.toPath(), (entry1 + entry2).getBytes(StandardCharsets.UTF_8));
    // Turns on the analysis that the report generation runs.
    JcmsTestCaseUtil.setProperty("statreporter.analysis", "true");
    // the reports that an earlier run wrote in this test web app (it is kept until mvn clean)
    for (Object old : StatManager.getAllReport(defaultWorkspace, report)) {
      ((File) old).delete();
    }
    // generate is called directly with the alarm time rather than waiting an hour; the analyser it
    // starts is looked up after each 100 ms sleep, for up to 10 s, until it exists and has stopped
    // working.
    try {
      ((StatAlarmListener) entry.listener).generate(entry.alarmTime);
      StatAnalyser analyser = null;
      for (int i = 0; i < 100 && (analyser == null || analyser.isWorking()); i++) {
        JcmsTestCaseUtil.sleep(100);
        analyser = StatManager.getStatAnalyser(report, false);
      }
      assertFalse(analyser.isWorking());
      // the report written for the workspace shows what the listener of its statistic counted
      Set<?> reports = StatManager.getAllReport(defaultWorkspace, report);
      // Earlier reports were deleted above, so exactly one report means this run wrote it.
      assertEquals(1, reports.size());
      String html = new String(Files.readAllBytes(((File) reports.iterator().next()).toPath()), StandardCharsets.UTF_8);
      assertTrue(html, html.contains("<h3>Sessions</h3>") && html.contains("Requests analysed: 2"));
    } finally {
      JcmsTestCaseUtil.restoreProperty("statreporter.analysis");
      statFile.delete();
    }
  }

  /** The raw export cleaning deletes an expired export past a file of its folder whose name holds no date. */
  @Test
  public void rawExportCleaningGoesPastAFileNameWithoutADate() throws Exception {
    // Both files go into the raw export folder: one with no date in its name, one whose name holds
    // an expired date range.
    File dir = new File(channel.getJcmsWorkPath(StatExporter.RAW_EXPORT_DIR));
    dir.mkdirs();
    File notes = new File(dir, "notes_old.txt");
    File expired = new File(dir, "accessRawData_All_Workspaces_20240101-0000_20240131-2359j_2_1000_123.csv");
    Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
    Files.write(expired.toPath(), "export".getBytes(StandardCharsets.UTF_8));
    try {
      // Calling run directly does the cleaning on this thread, so it is complete when the call
      // returns.
      new CleaningThread(3600).run();
      assertFalse(expired.exists());
      // The dateless file must survive, and must not stop the cleaning before it reaches the
      // expired export.
      assertTrue(notes.exists());
    } finally {
      notes.delete();
      expired.delete();
    }
  }

  /** Three requests of a session, 20 minutes apart: one session, from the first to the last. */
  @Test
  public void aSessionLastsFromItsFirstToItsLastRequest() {
    StatSessionListener listener = new StatSessionListener();
    StatEntry entry = new StatEntry();
    // Starting an hour back keeps all three requests, at 0, 20 and 40 minutes after start, in the
    // past.
    long start = System.currentTimeMillis() - 3600 * 1000L;
    for (int i = 0; i < 3; i++) {
      AttributesImpl attributes = new AttributesImpl();
      attributes.addAttribute("", "", "startDate", "CDATA", String.valueOf(start + i * 20 * 60 * 1000L));
      attributes.addAttribute("", "", "sessionId", "CDATA", "s1");
      // One StatEntry is re-initialised from new attributes for each request.
      entry.init(attributes);
      listener.handleStatEntry(entry);
    }
    listener.handleEndOfStatEntries();
    // The session spans 40 minutes from first to last request, 2 400 000 ms, plus
    // StatManager.getRequestTimeOut().
    assertEquals(40 * 60 * 1000L + StatManager.getRequestTimeOut(), listener.averageSessionDuration);
  }

  /** A scan of a repository that fails does not keep the later alarms of that repository from scanning it. */
  @Test
  public void aFailedScanLetsTheNextAlarmScan() throws Exception {
    // The repository's scanner always throws, standing for an unreadable folder.
    Repository repository = new Repository("failingScan", new JProperties()) {
      @Override
      public DirectoryScanner getDirectoryScanner() {
        return new DirectoryScanner(this) {
          @Override
          public void scan() {
            throw new IllegalStateException("unreadable folder");
          }
        };
      }
    };
    // The test fails if the exception escapes handleAlarm; the check after it requires that the
    // repository is not left marked as running a scan.
    new FileProcessorAlarmListener(repository).handleAlarm(null);
    assertFalse(FileProcessorManager.getInstance().isRunnningDataFromScan("failingScan"));
  }
}
