/*
 * Records periodic monitoring measures and restart markers in an append-only file of XML fragments
 * in the channel data path, and reads them back for charts. The lazily created singleton writes a
 * RestartEvent when constructed and registers an alarm entry. On each alarm,
 * handleTransactionalAlarm rotates the file if it exceeds the size threshold, appends a Measure,
 * and zeroes the request counter that monitorRequest increments. Reading wraps the root-less file
 * in an events element and streams it through a SAX handler that keeps events within optional date
 * bounds. File reads and writes run inside synchronized methods, and oldest/latest dates are
 * cached to avoid rereading.
 */
package com.daldator.jcms.monitoring;

import com.daldator.io.IOUtil;
import com.daldator.io.MultiInputStream;
import com.daldator.jcms.Channel;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MonitoringManager extends TransactionalAlarmListener {

  public static final String REVISION = "$Revision: 22248 + JCMS-8645$";

  private static final Logger logger = Logger.getLogger(MonitoringManager.class);
  private static final Channel channel = Channel.getChannel();

  private static final String MONITORING_ALARM = "JCMS AlarmManager MonitoringManager";

  private static final String MONITORING_FILE = "monitor.xml";
  private static final String XML_ROOT = "events";
  /**
   * The file itself has no XML declaration or root element. These wrappers are added around it at
   * read time so the appended fragments parse as one document.
   */
  private static final String XML_OPEN_WRAPPER = "<?xml version='1.0' encoding='UTF-8'?><"+ XML_ROOT +">";
  private static final String XML_CLOSE_WRAPPER = "</"+ XML_ROOT +">";

  // Number of days to keep in the monitoring log
  private int historyDay;

  // Size in byte of the threshold for rotating the monitoring log
  private int fileSizeThreshold;

  // The file used to save the events
  private File monitoringFile = new File(channel.getDataPath(MONITORING_FILE));

  // Singleton design (initialization-on-demand holder)
  private static class MonitoringManagerHolder {
    /**
     * The holder is initialized on the first getMonitoringManager call, and the JVM runs that
     * exactly once even under concurrent calls. The restart marker and alarm registration
     * therefore happen on first use.
     */
    private static final MonitoringManager instance = new MonitoringManager();
  }

  public static MonitoringManager getMonitoringManager() {
    return MonitoringManagerHolder.instance;
  }

  private MonitoringManager() {
    try {
      // Defaults are 7 days of history kept at rotation and a threshold of 5,000,000 bytes.
      historyDay = channel.getIntegerProperty("monitoring.history-day", 7);
      fileSizeThreshold = channel.getIntegerProperty("monitoring.file-size-threshold", 5_000_000);

      // Rotating before the restart marker is written ensures the marker lands in the file that is
      // kept.
      rotateFileIfNeeded();
      saveEvent(new RestartEvent(this), monitoringFile);

      AlarmManager alarmManager = channel.getAlarmManager(MONITORING_ALARM);
      // Clears any alarms already registered under this name so only this entry remains.
      alarmManager.removeAllAlarms();
      alarmManager.addAlarm(new AlarmEntry(1, true, this));

      logger.info("Monitoring started");
    }
    catch (Exception e) {
      // A failure is only logged, and the instance is still handed out with whatever fields were
      // set.
      logger.error("Monitoring could not be started", e);
    }
  }

  @Override
  public void handleTransactionalAlarm(AlarmEntry entry) {
    rotateFileIfNeeded();

    saveEvent(new Measure(this), monitoringFile);

    // After the event is saved, reset the request nbr
    resetRequestNbr();
  }

  /**
   * Counts requests since the last saved measure; atomic updates let concurrent request threads
   * increment it without locking.
   */
  private AtomicLong requestNbr = new AtomicLong();

  public void monitorRequest(HttpServletRequest request) {
    requestNbr.incrementAndGet();
  }

  public long getRequestNbr() {
    return requestNbr.get();
  }

  private void resetRequestNbr() {
    requestNbr.set(0);
  }

  //
  // Date management
  // Stores the oldest and latest event date, so no file read is needed
  //
  
  Date oldestEventDate = null;
  /**
   * Null means unknown. The getters then reread the whole file, and after an empty read they stay
   * null, so every later call reads again.
   */
  Date latestEventDate = null;
  
  public synchronized Date getOldestEventDate() {
    if (oldestEventDate == null) {
      readOldestAndLatestDate();
    }
    return oldestEventDate;
  }
  
  public synchronized Date getLatestEventDate() {
    if (latestEventDate == null) {
      readOldestAndLatestDate();
    }
    return latestEventDate;
  }

  private void readOldestAndLatestDate() {
    // Null bounds make the content handler keep every event.
    List<Event> events = readEvents(null, null);
    updateOldestAndLatestDate(events);
  }

  private void updateOldestAndLatestDate(List<Event> events) {
    if (Util.isEmpty(events)) {
      return;
    }
    // Relies on the file being in time order, which appends and rotation preserve.
    Event oldestEvent = events.get(0);
    oldestEventDate = new Date(oldestEvent.time);
    Event latestEvent = events.get(events.size() - 1);
    latestEventDate = new Date(latestEvent.time);
  }

  //
  // File management
  //

  private synchronized void rotateFileIfNeeded() {
    // File.length() returns 0 for a missing file, so a missing file is never rotated.
    long fileSize = monitoringFile.length();
    if (fileSize < fileSizeThreshold) {
      return;
    }
    logger.info("Rotating monitoring file... [" + MONITORING_FILE + " size: " + Util.formatFileSize(fileSize) + ", threshold size: " + Util.formatFileSize(fileSizeThreshold) + "]");

    // Read previous events to keep
    Date startDate = new Date(System.currentTimeMillis() - ((long) historyDay * 24 * 60 * 60 * 1000));
    Date endDate = new Date();
    List<Event> events;
    try {
      // If the file cannot be read or parsed, rotation is skipped and the file keeps growing.
      events = parseEvents(startDate, endDate);
    }
    catch (IOException | SAXException e) {
      logger.warn("Monitoring file could not be read, rotation skipped", e);
      return;
    }

    // Save events to temp file
    File tempFile = new File(monitoringFile.getParent(), monitoringFile.getName() + ".tmp");
    try {
      writeEvents(events, tempFile);
    }
    catch (IOException e) {
      logger.error("Could not write monitoring events to file '" + tempFile + "'", e);
      return;
    }

    // Replace monitoring file with temp file
    IOUtil.moveFile(tempFile, monitoringFile);

    // If no event fell in the kept window, the update returns early and the previous cached dates
    // remain.
    updateOldestAndLatestDate(events);

    logger.info("Rotating monitoring file done");
  }

  private synchronized void saveEvent(Event event, File txtFile) {
    // Opens the file in append mode, so each call adds one XML fragment after the existing ones.
    try (PrintWriter output = new PrintWriter(new OutputStreamWriter(new FileOutputStream(txtFile, true), "UTF-8"))) {
      output.write(event.getXmlString());
      // The latest-date cache advances only after the write call completes without an exception.
      latestEventDate = new Date(event.time);
    }
    catch (Exception e) {
      logger.error("Could not write monitoring event to file '" + txtFile + "'", e);
    }
  }

  private synchronized void saveEvents(List<Event> events, File txtFile) {
    try (PrintWriter output = new PrintWriter(new OutputStreamWriter(new FileOutputStream(txtFile, true), "UTF-8"))) {
      for (Event e: events) {
        output.write(e.getXmlString());
      }
    }
    catch (Exception e) {
      logger.error("Could not write monitoring events to file '" + txtFile + "'", e);
    }
  }

  private void writeEvents(List<Event> events, File txtFile) throws IOException {
    // Opens the file in overwrite mode. PrintWriter swallows IOExceptions, so checkError, which
    // also flushes, is the only way a failed write is detected here.
    try (PrintWriter output = new PrintWriter(new OutputStreamWriter(new FileOutputStream(txtFile, false), "UTF-8"))) {
      for (Event e: events) {
        output.write(e.getXmlString());
      }
      if (output.checkError()) {
        throw new IOException("Could not write monitoring events to file '" + txtFile + "'");
      }
    }
  }

  /**
   * Never throws for I/O or parse errors: they are logged and an empty list is returned, which
   * callers cannot tell apart from an empty log.
   */
  public synchronized List<Event> readEvents(Date startDate, Date endDate) {
    try {
      return parseEvents(startDate, endDate);
    }
    catch (IOException e) {
      logger.warn("Error while reading the monitoring log file ", e);
    }
    catch (SAXException e) {
      logger.warn("Error while parsing the monitoring log file ", e);
    }
    return new ArrayList<>();
  }

  private List<Event> parseEvents(Date startDate, Date endDate) throws IOException, SAXException {
    MultiInputStream input = null;
    try {
      ByteArrayInputStream open = new ByteArrayInputStream(XML_OPEN_WRAPPER.getBytes("UTF-8"));
      ByteArrayInputStream close = new ByteArrayInputStream(XML_CLOSE_WRAPPER.getBytes("UTF-8"));
      // A missing file throws FileNotFoundException, which readEvents turns into an empty list.
      FileInputStream fileIn = new FileInputStream(monitoringFile);
      BufferedInputStream bufferedIn = new BufferedInputStream(fileIn, 4096);
      input = new MultiInputStream(new InputStream[] { open, bufferedIn, close });

      XMLReader reader = new SAXParser();
      MonitoringFileContentHandler contentHandler = new MonitoringFileContentHandler(this, startDate, endDate);
      reader.setContentHandler(contentHandler);
      // SAX parsing streams the file, so only the events within the bounds are kept in memory.
      reader.parse(new InputSource(input));

      // The list holds restart events as well as measures, in file order.
      return contentHandler.getMeasureList();
    }
    finally {
      if (input != null) {
        try {
          input.close();
        }
        catch (IOException e) {
          // Not an issue
        }
      }
    }
  }

  //
  // Monitoring event utils methods
  //

  public synchronized void generateAndSaveRandomEvent(Date startDate, Date endDate) {
    // Rename monitoring file if exists to *.bak
    if (monitoringFile.exists()) {
      // Any existing log is moved aside to a .bak file, so the generated events start a fresh
      // file.
      File backupFile = new File(monitoringFile.getParent(), monitoringFile.getName() + ".bak");
      IOUtil.moveFile(monitoringFile, backupFile);
    }

    long startTime = startDate.getTime();
    long endTime = endDate.getTime();
    Random random = new Random();
    Measure previousMeasure = null;
    List<Event> events = new ArrayList<>();
    // Generates one measure per minute from the start (inclusive) to the end (exclusive); a 2-hour
    // range yields 120 measures.
    for (long i = startTime; i < endTime; i += 60 * 1000) {
      Measure measure = new Measure(this, i, random, previousMeasure);
      events.add(measure);

      previousMeasure = measure;
      // Generate restart events
      if (random.nextInt(500) == 42) {
        events.add(new RestartEvent(this, i));
        previousMeasure = null;
      }
    }
    // Save events
    saveEvents(events, monitoringFile);
    // Clearing both caches makes the next getter call reread the generated file.
    oldestEventDate = null;
    latestEventDate = null;
  }

  //
  // SAX XML Handler
  //

  private class MonitoringFileContentHandler implements ContentHandler {

    private final MonitoringManager mm;
    private final long startTime;
    private final long endTime;
    private final List<Event> measureList = new ArrayList<>();

    public MonitoringFileContentHandler(MonitoringManager mm, Date startDate, Date endDate) {
      this.mm = mm;
      // A null bound becomes 0, which startElement treats as no bound.
      this.startTime = (startDate != null) ? startDate.getTime() : 0;
      this.endTime = (endDate != null) ? endDate.getTime() : 0;
    }

    public List<Event> getMeasureList() {
      return measureList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

      Event event = null;
      // Elements are matched by local name. The events root and any other element produce no event
      // and are skipped.
      if ("measure".equals(localName)) {
        event = new Measure(mm, atts);
      } else if (RestartEvent.NAME.equals(localName)) {
        event = new RestartEvent(mm, atts);
      }

      if (event == null) {
        return;
      }
      // Both bounds are inclusive: an event exactly at startTime or endTime is kept.
      if (startTime != 0 && event.time < startTime) {
        return;
      }

      if (endTime != 0 && event.time > endTime) {
        return;
      }

      measureList.add(event);
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void endDocument() throws SAXException {
    }

  }
}
