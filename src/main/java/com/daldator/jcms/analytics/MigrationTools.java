/*
 * Migrates daily stat XML files into access events. main parses the two dates and calls doJob,
 * which opens a FileSystemStorage on the event directory, builds a CustomStatHandler with one
 * listener, and SAX-parses one stream that concatenates the day files in range inside a root
 * element. For each "stat" element the handler passes the entry to the listener, which turns it
 * into an "access" EventData and writes it to the storage at once. Errors that stop doJob set the
 * failed flag, which main turns into exit status 1.
 */
package com.daldator.jcms.analytics;

import com.daldator.io.MonitoredInputStream;
import com.daldator.io.MultiInputStream;
import com.daldator.jcms.Member;
import com.daldator.jcms.analytics.storage.StorageException;
import com.daldator.jcms.analytics.storage.impl.FileSystemStorage;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.stat.PortletStat;
import com.daldator.jcms.stat.StatEntry;
import com.daldator.jcms.stat.StatListener;
import com.daldator.jcms.stat.StatManager;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class allows to migrate old Jcms stat system to the new framework :<br/>
 * 
 * @see StatManager
 * 
 */
public class MigrationTools {

  private static Logger logger = Logger.getLogger(MigrationTools.class);

  // Output directory for events write in instant
  private File eventDirectory = null;

  // Writes the events in eventDirectory, in the files of the file system storage
  private FileSystemStorage eventStorage = null;

  // Set when doJob stops on an error, so a command-line run can report it
  private boolean failed = false;

  
  /**
   * Command line launching
   * 
   * <pre>
   * java com.daldator.jcms.analytics.MigrationTools 
   *      &lt;statDirectory&gt; 
   *      &lt;startDate ddMMyyyy&gt; 
   *      &lt;endDate ddMMyyyy&gt;
   *      &lt;eventDirectory&gt; 
   * </pre>
   */
  public static void main(String[] args) {
    // Only when the logger has no appender yet is console logging at INFO set up, so a run from
    // the command line still prints its warnings.
    if (!Util.hasAppenderDefined(logger)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    // Both dates use this day-only format, for example "15032024" for 15 March 2024; a bad value
    // throws ParseException before doJob runs.
    DateFormat sdf = new SimpleDateFormat("ddMMyyyy");

    try {
      MigrationTools tools = new MigrationTools();
      tools.doJob(args[0], sdf.parse(args[1]), sdf.parse(args[2]), args[3]);
      // doJob logs errors instead of throwing them, so this flag is the only way the command line
      // learns that the run stopped.
      if (tools.failed) {
        System.err.println("Migration failed.");
        System.exit(1);
      }
      System.out.println("Migration done.");
    } catch (ParseException e) {
      // An unparsable date is only logged; neither message is printed and the process ends
      // normally.
      logger.warn(e.getMessage(), e);
    }

  }

  /**
   * Set-up errors, including the IllegalArgumentException for a missing directory, fall through to
   * the catch blocks below, which log them and set failed.
   */
  public void doJob(String statDirectory, Date startDate, Date endDate, String eventDirectoryPath) {

    try {

      eventDirectory = new File(eventDirectoryPath);

      if (!eventDirectory.exists()) {
        throw new IllegalArgumentException("Invalid event directory path : " + eventDirectoryPath);
      }
      JProperties storageProperties = new JProperties();
      storageProperties.put("directory", eventDirectory.getAbsolutePath());
      // eventStorage must be ready before the handler is built, because the inner listener writes
      // through this field for every entry.
      eventStorage = new FileSystemStorage();
      eventStorage.init("migration", storageProperties);

      CustomStatHandler statHandler = this.buildMigrationStatHandler(startDate.getTime(), endDate.getTime());

      // The handler is null only when no listener was registered; the listener is keyed by its
      // getName(), which returns null, and a HashMap accepts that key, so the count is 1.
      if (statHandler != null) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        SAXParser saxParser = factory.newSAXParser();

        MonitoredInputStream in = null;
        // An exception while parsing ends the parse but not doJob, so the stream is still closed
        // in finally; an IOException from close reaches the outer catch.
        try {
          in = getStatStream(statDirectory, startDate.getTime(), endDate.getTime());
          saxParser.parse(new InputSource(in), statHandler);
        } catch (Exception e) {
          logger.warn("Exception thrown during parsing", e);
          failed = true;
        } finally {
          if (in != null)
            in.close();
        }
      } else {
        logger.warn("Cannot build StatHandler");
      }
    } catch (ParserConfigurationException pce) {
      logger.warn("Stop StatReport Analyse", pce);
      failed = true;
    } catch (SAXException se) {
      logger.warn("Stop StatReport Analyse", se);
      failed = true;
    } catch (IOException ioe) {
      logger.warn("Stop StatReport Analyse", ioe);
      failed = true;
    } catch (Exception e) {
      logger.warn("Stop StatReport Analyse", e);
      failed = true;
    }

  }

  /**
   * Method that return an InputStream of stat files ; es : it can handle large
   * amount of data size without reading the whole set in memory. The read/begin
   * with the statBeginDate criterion and read/end with the statEndDate
   * criterion. The read stat/file number is depend of days comprised between
   * the two dates.
   */
  public static MonitoredInputStream getStatStream(String statDirectory, long statBeginDate, long statEndDate) {

    Set statFiles = getExistingStatFiles(statDirectory, statBeginDate, statEndDate);
    // Two extra slots hold the header and footer, so for three day files the array has five
    // streams: header, the three files, footer.
    InputStream in[] = new InputStream[statFiles.size() + 2];

    // The header and footer wrap all file contents in one root element, so the parser reads the
    // concatenated files as a single document.
    String headerStr = "<?xml version='1.0' encoding='UTF-8'?><root>";
    String footerStr = "</root>";

    in[0] = new ByteArrayInputStream(headerStr.getBytes());
    in[in.length - 1] = new ByteArrayInputStream(footerStr.getBytes());

    long len = 0;
    Iterator iter = statFiles.iterator();
    int idx = 1;
    while (iter.hasNext()) {
      File f = (File) iter.next();
      if (logger.isDebugEnabled()) {
        logger.debug("getStatStream(): " + f.getName());
      }
      try {
        in[idx] = new FileInputStream(f);
        // len sums only the file sizes; the header and footer bytes are not counted in the total
        // given to MonitoredInputStream.
        len += f.length();
      } catch (FileNotFoundException e) {
        // A file that cannot be opened is logged and its slot is left unfilled, while idx still
        // moves on so the footer stays in the last slot.
        logger.warn("An exception occured while reading stat file " + f, e);
      }
      idx++;
    }

    MultiInputStream mis = new MultiInputStream(in);

    return new MonitoredInputStream(mis, 1024 * 1024, len);
  }

  /**
   * Return the stat files intervening in given date range. See
   * getStatStream().
   */
  public static Set getExistingStatFiles(String statDirectory, long statBeginDate, long statEndDate) {
    Set result = new TreeSet();

    File dir = new File(statDirectory);
    // A missing directory gives an empty set, so getStatStream then builds a stream holding only
    // the header and footer.
    if (!dir.exists()) {
      return result;
    }

    // Strip the hour/min/s using Calendar instance
    Calendar c = Calendar.getInstance();

    // The range is widened to whole days: a begin of 15 March 14:30 becomes 15 March 00:00:00.000,
    // an end of 17 March 09:00 becomes 17 March 23:59:59.000.
    c.setTimeInMillis(statBeginDate);
    c.set(Calendar.HOUR_OF_DAY, 0);
    // Each getTime() call makes the Calendar compute its time from the fields set so far before
    // the next field is changed.
    c.getTime();
    c.set(Calendar.MINUTE, 0);
    c.getTime();
    c.set(Calendar.SECOND, 0);
    c.getTime();
    c.set(Calendar.MILLISECOND, 0);
    long statBeginDate2 = c.getTimeInMillis();

    c.setTimeInMillis(statEndDate);
    c.set(Calendar.HOUR_OF_DAY, 23);
    c.getTime();
    c.set(Calendar.MINUTE, 59);
    c.getTime();
    c.set(Calendar.SECOND, 59);
    c.getTime();
    c.set(Calendar.MILLISECOND, 0);
    long statEndDate2 = c.getTimeInMillis();

    // Names not matching daldatorStats_yyyy_MM_dd.xml fail to parse. They are logged and skipped.
    SimpleDateFormat sdf = new SimpleDateFormat("'daldatorStats_'yyyy_MM_dd'.xml'");

    // Files are kept ordered by StatManager.StatFileComparator built on the same file-name format,
    // which sets the order in which their contents are read.
    Set allStatFiles = new TreeSet(new StatManager.StatFileComparator(sdf));

    File[] statFiles = dir.listFiles();
    // When the directory lists no entries the empty set is returned.
    if (Util.isEmpty(statFiles)) {
      return allStatFiles;
    }

    for (int i = 0; i < statFiles.length; i++) {
      if (statFiles[i].isDirectory()) {
        // Do not consider directories
        continue;
      }
      try {
        // A matching name parses to midnight of its day, so daldatorStats_2024_03_17.xml falls
        // inside the example range above and is kept.
        Date d = sdf.parse(statFiles[i].getName());
        long t = d.getTime();
        if (statBeginDate2 <= t && t <= statEndDate2) {

          allStatFiles.add(statFiles[i]);

          // The debug line shows the widened bounds around each kept file's date.
          if (logger.isDebugEnabled()) {
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy H:mm");
            logger.debug(sdf2.format(new Date(statBeginDate2)) + " <= " + sdf2.format(new Date(t)) + " <= "
                + sdf2.format(new Date(statEndDate2)));
          }
        }
      } catch (ParseException e) {
        logger.warn("An exception occured while parsing date from filename " + statFiles[i], e);
      }
    }

    return allStatFiles;
  }

  private CustomStatHandler buildMigrationStatHandler(long startDate, long endDate) {

    CustomStatHandler statHandler = new CustomStatHandler(startDate, endDate);
    // An analyse time of 0 is stored as is and is not used by the migration.
    statHandler.setAnalyseTime(0L);
    statHandler.addStatListener(new MigrationStatListener());

    if (statHandler.getStatListenerCount() == 0) {
      return null;
    } else {
      return statHandler;
    }
  }

  // ---------------------------------------------------------------------------
  // Converts each stat entry into an access event
  // ---------------------------------------------------------------------------

  private class MigrationStatListener implements StatListener {

    @Override
    public void init(PortletStat elem, PortalElement dataset) {
    }

    /**
     * startDate and endDate are parsed with Long.parseLong, so an entry missing either value
     * throws; CustomStatHandler catches that, logs it and goes on with the next entry.
     */
    @Override
    public boolean handleStatEntry(StatEntry entry) {

      // Convert stat infos to event
      long startDate = Long.parseLong(entry.getStatValue("startDate"));
      Member member = null;
      String mid = entry.getStatValue("mid");
      // A member is attached only when a non-empty mid is present, and it carries just that id.
      if (Util.notEmpty(mid)) {
        member = new Member();
        member.setId(mid);
      }
      // startDate is passed in two argument positions, as the stat entry holds a single start
      // time.
      EventData eventData = new EventData("access", member, null, entry.getStatValue("id"),
          entry.getStatValue("type"), startDate, entry.getStatValue("urid"), startDate,
          Long.parseLong(entry.getStatValue("endDate")));

      // Add context info
      Map<String, String> contextMap = this.generateAccessContextMap(entry, eventData);
      eventData.setContext(contextMap);

      // write in instant
      try {
        // Each event is written as soon as its entry is read, so nothing is buffered and a storage
        // error loses only that one event.
        eventStorage.writeEvent(eventData);
      } catch (StorageException e) {
        logger.warn(e.getMessage(), e);
      }

      // true is returned for every entry, whether or not the write succeeded.
      return true;
    }

    @Override
    public void handleEndOfStatEntries() {
    }

    @Override
    public String getName() {
      // A null name is the key this listener is stored under in the handler's listener map.
      return null;
    }

    @Override
    public void handleStartDocument() {
    }

    /**
     * Copies a fixed list of stat attributes into the context map, each under the same key as its
     * stat attribute name.
     */
    private Map<String, String> generateAccessContextMap(StatEntry e, EventData event) {

      Map<String, String> result = new HashMap<String, String>();

      result.put("method", e.getStatValue("method"));
      result.put("lang", e.getStatValue("lang"));
      result.put("country", e.getStatValue("country"));
      result.put("locale", e.getStatValue("locale"));
      result.put("userAgent", e.getStatValue("userAgent"));
      result.put("ip", e.getStatValue("ip"));
      result.put("X-Forwarded-For", e.getStatValue("X-Forwarded-For"));
      result.put("referer", e.getStatValue("referer"));
      result.put("scheme", e.getStatValue("scheme"));
      result.put("serverName", e.getStatValue("serverName"));
      result.put("port", e.getStatValue("port"));
      result.put("sessionId", e.getStatValue("sessionId"));
      result.put("workspace", e.getStatValue("workspace"));
      result.put("browser", e.getStatValue("browser"));
      result.put("os", e.getStatValue("os"));
      result.put("gids", e.getStatValue("gids"));
      result.put("portal", e.getStatValue("portal"));
      result.put("ccat", e.getStatValue("ccat"));
      result.put("pcat", e.getStatValue("pcat"));
      result.put("ctxtcat", e.getStatValue("ctxtcat"));
      result.put("pub", e.getStatValue("pub"));
      result.put("audiencement", e.getStatValue("audiencement"));
      result.put("uri", e.getStatValue("uri"));
      result.put("zone", e.getStatValue("zone"));
      result.put("memo", e.getStatValue("memo"));
      result.put("name", e.getStatValue("name"));

      result.put("qs", e.getStatValue("qs"));
      result.put("text_s", e.getStatValue("text_s"));
      result.put("cids_s", e.getStatValue("cids_s"));
      result.put("gids_s", e.getStatValue("gids_s"));
      result.put("mids_s", e.getStatValue("mids_s"));
      result.put("types_s", e.getStatValue("types_s"));
      result.put("sort_s", e.getStatValue("sort_s"));

      result.put("hist_s", e.getStatValue("hist_s"));

      return result;
    }

  }
}
