/*
 * Gathers statistics while JCMS 5 data is loaded. Each incData call raises a total count and a
 * per-class counter keyed by the short class name. The loader records the duration through
 * package-private setters. save writes the date, the duration, the per-class counts and the given
 * id map as properties to jcms5dataLoader_report.txt, in the channel's data directory.
 */
package com.daldator.jcms.db;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.util.DateUtil;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Report of the loading of jstore file.
 */
public class Jcms5DataLoadReport {

  public static final String REVISION = "$Revision: 27502 $";
  private final static Logger logger = Logger.getLogger(Jcms5DataLoadReport.class);

  /**
   * Keys are short class names, so two classes with the same short name in different packages
   * share one counter.
   */
  private ObjectIntTreeMap map = new ObjectIntTreeMap();
  private int count;
  private File reportFile;
  private long duration;

  void setReportFile(File reportFile) {
    this.reportFile = reportFile;
  }

  public File getReportFile() {
    return reportFile;
  }

  public void incData(Object data) {
    count++;
    map.inc(Util.getClassShortName(data.getClass()));
  }

  public ObjectIntTreeMap getMap() {
    return map;
  }

  /**
   * Return the number of {@link DBData} corresponding to the given class.
   */
  public int getCount(Class clazz) {
    // Uses the same short-name key as incData and returns 0 for a class that was never counted.
    return map.getInt(Util.getClassShortName(clazz), 0);
  }

  /**
   * Return the total number of {@link DBData}.
   */
  public int getCount() {
    return count;
  }

  void setDuration(long duration) {
    this.duration = duration;
  }

  public long getDuration() {
    return duration;
  }

  public void save(Properties idMap) {
    File fDataCheck = new File(Channel.getChannel().getDataPath("jcms5DataLoader"));
    fDataCheck.mkdirs();

    File report = new File(fDataCheck, "jcms5dataLoader_report.txt");
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(report));

      PrintStream ps = new PrintStream(os);
      ps.println("Date: " + new Date());
      ps.println("Duration: " + DateUtil.formatDuration(duration));
      ps.println("");
      // The raw key set is cast to strings, which matches incData, since incData only inserts
      // short class names.
      for (String key : (Set<String>) (Set) map.keySet()) {
        ps.println(key + " : " + map.getInt(key, 0));
      }
      ps.println("");

      // The PrintStream passes each printed line on to os at once, so the properties are written
      // after the counts in the same file.
      idMap.store(os, "ID map (JStore -> DBData)");

      // The report file is recorded only after everything has been written; after an IOException
      // it keeps its earlier value, which starts as null.
      setReportFile(report);
    } catch (IOException e) {
      logger.error("An exception occured while saving the id map (" + report + ")", e);
      return;
    } finally {
      IOUtil.closeQuietly(os);
    }
  }
}
