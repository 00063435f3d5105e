/*
 * Holds the settings of one import source and keeps them and its scheduling and last-import state
 * together. The constructor reads name, URL, schedule and options from the given properties and
 * loads the last import date from a per-source text file under the channel data path.
 * writeProperties writes the settings back under "import.source.<id>." keys. initAlarm registers
 * an ImportAlarmListener for this source on an AlarmManager, using either a cron expression or a
 * frequency in minutes. importData delegates to ImportManager, and setLastImportStatus rewrites
 * the date file from a successful status.
 */
package com.daldator.jcms.mashup;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Helper Class to handle a source of import.
 */
public class ImportSource implements ImportConstants, DaldatorConstants {
  public static final String REVISION = "$Revision: 72474 $";

  private static final Logger logger = Logger.getLogger(ImportSource.class);

  //
  // Misc properties
  //
  private String  id;
  private String  name;
  private String  url;
  private boolean isScheduleEnabled;
  private String  scheduleCron;
  private int     scheduleFrequency;
  private ImportOptions importOptions = new ImportOptions();
  private Date    lastImportDate;

  /**
   * Placeholder used in log messages until setId replaces it with the bracketed id.
   */
  private String logPrefix = "[???] ";
  /**
   * Stays null until initAlarm builds an entry, so getNextImportDate returns null for unscheduled
   * sources.
   */
  private AlarmEntry alarmEntry;
  private ImportStatus lastImportStatus;
  /**
   * Cached result of getHost: null means not yet computed, and an empty string means the URL is
   * empty or malformed.
   */
  private String host;


  public ImportSource() {
  }

  //
  // Constructor
  //
  public ImportSource(String sourceId, JProperties props) {
    if (logger.isDebugEnabled()) {
      logger.debug("props for " + sourceId + ": " + props);
    }

    // Must run first: it builds logPrefix for the messages below, and readLastImportDate needs the
    // id to name the date file.
    setId(sourceId);

    name              = props.getProperty("name", null);
    url               = props.getProperty("url", null);
    isScheduleEnabled = props.getBooleanProperty("schedule.enabled", false);
    scheduleCron      = props.getProperty("schedule.cron", null);
    scheduleFrequency = props.getIntegerProperty("schedule.frequency", 0);

    //
    // Options
    //
    importOptions = new ImportOptions();
    // An absent option keeps its default: files and categories are imported, while importAsLocal
    // and milestone stay off.
    importOptions.setImportFiles(Util.toBoolean(props.getProperty("options.files"), true));
    importOptions.setImportCategories(Util.toBoolean(props.getProperty("options.categories"), true));
    importOptions.setImportAsLocal(Util.toBoolean(props.getProperty("options.importAsLocal"), false));
    importOptions.setAppendMilestone(Util.toBoolean(props.getProperty("options.milestone"), false));

    readLastImportDate();
  }


  //
  // Misc
  //
  void writeProperties(PrintWriter out) {
    out.println("import.source." + id + ".name:                  " + name);
    out.println("import.source." + id + ".url:                   " + url);
    out.println("import.source." + id + ".schedule.enabled:      " + isScheduleEnabled);
    out.println("import.source." + id + ".schedule.cron:         " + scheduleCron);
    out.println("import.source." + id + ".schedule.frequency:    " + scheduleFrequency);
    out.println("import.source." + id + ".options.files:         " + importOptions.isImportFiles());
    out.println("import.source." + id + ".options.categories:    " + importOptions.isImportCategories());
    out.println("import.source." + id + ".options.importAsLocal: " + importOptions.isImportAsLocal());
    out.println("import.source." + id + ".options.milestone:     " + importOptions.isAppendMilestone());
  }

  void initAlarm(AlarmManager alarmManager) {
    // A disabled schedule leaves alarmEntry untouched, so no alarm is added.
    if (!isScheduleEnabled) {
      logger.info(logPrefix + "schedule disabled.");
      return;
    }

    // Scheduling needs a name, a URL, and either a cron expression or a frequency of at least one
    // minute; otherwise the source is only logged and not scheduled.
    if (Util.isEmpty(name) || Util.isEmpty(url) || ((isScheduleEnabled) && Util.isEmpty(scheduleCron) && scheduleFrequency < 1)) {
      logger.info(logPrefix + "Bad scheduleCron import parameter for " + name);
      return;
    }

    try {
      ImportAlarmListener alarmListener = new ImportAlarmListener(this);
      alarmEntry = null;
      String scheduleLog = null;

      // Frequency wins over cron when both are set: with frequency 30 and a cron string, the alarm
      // fires every 30 minutes and the log shows the duration of 1,800,000 ms.
      if (scheduleFrequency < 1) {
        alarmEntry = new AlarmEntry(scheduleCron, alarmListener);
        scheduleLog = "at '" + scheduleCron + "'";
      }
      else {
        alarmEntry = new AlarmEntry(scheduleFrequency, true, alarmListener);
        // frequency is expressed in minutes
        scheduleLog = "every " + DateUtil.formatDuration(scheduleFrequency * 60000L);
      }
      alarmManager.addAlarm(alarmEntry);
      logger.info(logPrefix + "schedule import " + scheduleLog + " for URL " + url);
    }
    catch(Exception ex) {
      // The exception is logged without its stack trace and is not rethrown, so one bad source
      // does not stop the caller.
      logger.error(logPrefix + "An exception occured while scheduling import for " + name);
    }
  }

  void removeAlarm(AlarmManager alarmManager) {
    alarmManager.removeAlarm(alarmEntry);
  }

  /**
   * Import the data from the source.
   */
  public ImportStatus importData() {
    // The result is stored before it is returned, so getLastImportStatus reflects the latest run.
    lastImportStatus = ImportManager.getInstance().importFromSource(this);
    return lastImportStatus;
  }

  private void readLastImportDate() {
    BufferedReader in = null;
    try {
      File importDateFile = getImportDateFile();
      if (!importDateFile.exists()) {
        return;
      }
      in = new BufferedReader(new InputStreamReader(new FileInputStream(importDateFile),
                                                    "UTF-8"));
      // Only the first line is read, matching the single line writeLastImportDate writes; an empty
      // file makes readLine return null, and the resulting exception is caught and logged below.
      String dateStr = in.readLine().trim();
      lastImportDate = DateUtil.parseW3cDate(dateStr);
      // A non-empty string that does not parse leaves lastImportDate null and is reported as a
      // warning.
      if (Util.notEmpty(dateStr) && lastImportDate == null) {
        logger.warn(logPrefix + "readImportDate: Bad date format: '" + dateStr + "'");
      }
      if (logger.isDebugEnabled()) {
        logger.debug(logPrefix + "readLastImportDate: lastImportDate: " + DateUtil.formatW3cDate(lastImportDate));
      }
    }
    catch (Exception e) {
      logger.error(logPrefix + "readImportDate: An exception occured while reading the last import date", e);;
    }
    finally {
      IOUtil.closeQuietly(in);
    }
  }

  private void writeLastImportDate(Date newDate) {
    // A null date, such as from a run that recorded no modification date, keeps both the file and
    // the in-memory date unchanged.
    if (newDate == null) {
      return;
    }

    PrintWriter out = null;
    try {
      File importDateFile = getImportDateFile();
      out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(importDateFile), "UTF-8"));
      out.println(DateUtil.formatW3cDate(newDate));
      // The field is updated only once the file stream has been opened.
      lastImportDate = newDate;
    }
    catch(Exception ex) {
      logger.error(logPrefix + "writeImportDate: An exception occured while writing the last import date for " + url, ex);;
    }
    finally {
      IOUtil.closeQuietly(out);
    }
  }

  public void resetLastImportDate() {
    try {
      File importDateFile = getImportDateFile();
      // The result of delete is ignored, so the in-memory date is cleared even if the file
      // remains.
      importDateFile.delete();
      lastImportDate = null;
    }
    catch(Exception ex) {
      logger.error(logPrefix + "resetLastImportDate: An exception occured while reseting the last import date for " + url, ex);;
    }
  }

  private File getImportDateFile() {
    Channel channel = Channel.getChannel();
    // One file per source, named from Util.buildID(id) plus ".txt"; mkdirs makes sure the
    // directory exists before any read or write.
    String filename = Util.buildID(id) + ".txt";
    File dir = new File(channel.getDataPath("mashup/import/sources/"));
    dir.mkdirs();
    return new File(dir, filename);
  }

  public String getHost() {
    if (host != null) {
      return host;
    }
    if (Util.isEmpty(url)) {
      host = "";
      return host;
    }

    try {
      host = new URL(url).getHost();
    }
    catch(MalformedURLException e) {
      host = "";
      return host;
    }

    return host;
  }

  public Date getNextImportDate() {
    if (alarmEntry == null) {
      return null;
    }
    return alarmEntry.getNextAlarmDate();
  }

  public Date getLastImportDate() {
    return lastImportDate;
  }

  public ImportStatus getLastImportStatus() {
    return lastImportStatus;
  }

  /**
   * Only a successful status advances the stored date, and it does so to the greatest import
   * modification date seen in that run.
   */
  public void setLastImportStatus(ImportStatus importStatus) {
    this.lastImportStatus = importStatus;
    if (this.lastImportStatus.isSuccess()) {
      writeLastImportDate(importStatus.getGreatestMdate());
    }
  }

  @Override
  public String toString() {
    return name;
  }

  //
  // Java Bean
  //
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
    // Drops the cached host so the next getHost call parses the new URL.
    host = null;
  }

  public String getScheduleCron() {
    return scheduleCron;
  }

  public void setScheduleCron(String scheduleCron) {
    this.scheduleCron = scheduleCron;
  }

  public int getScheduleFrequency() {
    return scheduleFrequency;
  }

  public void setScheduleFrequency(int scheduleFrequency) {
    this.scheduleFrequency = scheduleFrequency;
  }

  public boolean isScheduleEnabled() {
    return isScheduleEnabled;
  }

  public void setScheduleEnabled(boolean isScheduleEnabled) {
    this.isScheduleEnabled = isScheduleEnabled;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
    // For an id of "news", messages are prefixed with "[news] ".
    logPrefix = '[' + id + "] ";
  }

  public ImportOptions getImportOptions() {
    return importOptions;
  }

  public void setImportOptions(ImportOptions importOptions) {
    this.importOptions = importOptions;
  }

}
