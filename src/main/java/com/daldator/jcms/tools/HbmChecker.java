/*
 * Scans a webapp directory for Hibernate mapping files (*.hbm.xml, skipping names starting with
 * "default_") and checks each parsed document against database naming and caching rules. Each file
 * is parsed with Hibernate's DTDEntityResolver and run through four checks in a fixed order: table
 * name lengths, index name lengths and uniqueness, property name lengths, then cache directives.
 * Every check records at most its first problem in the shared CheckResult through saveError and
 * returns false, which skips the remaining checks for that file. The index-to-file map and the
 * static cache exception set carry state across files, and parse or XPath exceptions are recorded
 * as errors too.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.hibernate.util.DTDEntityResolver;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class HbmChecker extends AbstractChecker {
  public static final String REVISION = "$Revision: 134170 $";

  private static final Logger LOGGER = Logger.getLogger(HbmChecker.class);

  private static final int TABLE_MAX_LENGTH = 30;
  /**
   * Index names share the 30-character limit; property names get 30 minus the two prefix
   * characters, so 28, and a 29-character property name fails.
   */
  private static final int INDEX_MAX_LENGTH = 30;
  // Property columns get a "J_" prefix in the database
  private static final int PROPERTY_NAME_MAX_LENGTH = INDEX_MAX_LENGTH - "J_".length();

  /**
   * These absolute paths only match attributes on elements that are direct children of a top-level
   * class element.
   */
  private static final String XPATH_TABLE = "/hibernate-mapping/class/@table";
  private static final String XPATH_INDEX = "/hibernate-mapping/class/property/@index";
 
  private static final String XPATH_SET_TABLE = "/hibernate-mapping/class/set/@table";
  private static final String XPATH_SET_KEY_INDEX = "/hibernate-mapping/class/set/key/column/@index";
  private static final String XPATH_SET_ELT_INDEX = "/hibernate-mapping/class/set/element/column/@index";
  
  private static final String XPATH_LIST_TABLE = "/hibernate-mapping/class/list/@table";
  private static final String XPATH_LIST_KEY_INDEX = "/hibernate-mapping/class/list/key/column/@index";
  private static final String XPATH_LIST_ELT_INDEX = "/hibernate-mapping/class/list/element/column/@index";
  
  private static final String XPATH_MAP_TABLE = "/hibernate-mapping/class/map/@table";
  private static final String XPATH_MAP_KEY_INDEX = "/hibernate-mapping/class/map/key/column/@index";
  private static final String XPATH_MAP_ELT_INDEX = "/hibernate-mapping/class/map/element/column/@index";
  
  /**
   * The cache paths select elements, not attributes: only whether such an element exists is
   * tested.
   */
  private static final String XPATH_CACHE = "/hibernate-mapping/class/cache";
  private static final String XPATH_CACHE_LIST = "/hibernate-mapping/class/list/cache";
  private static final String XPATH_CACHE_SET = "/hibernate-mapping/class/set/cache";
  private static final String XPATH_CACHE_MAP = "/hibernate-mapping/class/map/cache";
  
  private static final String XPATH_PROPERTY_NAME = "/hibernate-mapping/class/property/@name";
  
  /**
   * Static and shared by every call; initCacheExceptionSet refills it on each check, and repeated
   * adds are no-ops in a HashSet. Entries are matched against the bare file name, so a file with
   * one of these names is exempt in any directory.
   */
  private static Set<String> cacheExceptionSet = new HashSet<String>();

  // ==================================================
  // Check API
  // ==================================================

  /**
   * Check all the *.hbm.xml files found under the given directory
   * 
   * @param webappDirectory the directory to scan
   * @return The check result
   * @throws IOException
   */
  public static CheckResult check(File webappDirectory) throws IOException {
    LOGGER.info("Start checking...");

    long time = System.currentTimeMillis();
    // Must run before the loop, because checkCaches reads the set for every file.
    initCacheExceptionSet();

    File dir = webappDirectory;
    // SuffixFileFilter compares the suffix case-sensitively by default, so a name ending in
    // ".HBM.XML" is not collected.
    List<File> hbmFiles = IOUtil.deepListFiles(dir, new SuffixFileFilter(".hbm.xml"), false);

    // Remove all the 'default_' files
    for (Iterator<File> iterator = hbmFiles.iterator(); iterator.hasNext();) {
      File file = iterator.next();
      if (file.getName().startsWith("default_")) {
        // Removing through the iterator lets the list change while it is traversed; the count
        // logged at the end therefore covers only the files that were actually checked.
        iterator.remove();
      }
    }
    CheckResult result = new CheckResult();
    // Maps each index name to the first file that declared it and lives across all files, so a
    // name reused in a later file is reported against that later file, following the order of
    // hbmFiles.
    Map<String, File> index2fileMap = new HashMap<String, File>();
    for (File hbmFile : hbmFiles) {
      String relativePath = IOUtil.getRelativePath(webappDirectory, hbmFile);
      LOGGER.info("check " + relativePath);
      try {
        // A new builder per file; DOCTYPE entities are resolved through Hibernate's
        // DTDEntityResolver instead of the builder's default.
        SAXBuilder builder = XmlUtil.getBuilder();
        builder.setEntityResolver(new DTDEntityResolver());
        Document document = builder.build(hbmFile);

        // Order matters: when checkTable fails, this file's indices never enter index2fileMap, so
        // a later file using the same index name is not flagged against it.
        if (!checkTable(result, document, hbmFile)) continue;
        if (!checkIndices(result, document, hbmFile, index2fileMap)) continue;
        if (!checkProperties(result, document, hbmFile)) continue;
        if (!checkCaches(result, document, hbmFile)) continue;
      } catch (Exception ex) {
        // Any exception, including a parse failure or a JDOMException from an XPath query, is
        // recorded, and the loop moves on to the next file.
        String errorLog = "An exception occured while parsing " + hbmFile + "\n" + ex;
        saveError(result, errorLog, LOGGER);
        LOGGER.error(errorLog, ex);
      }
    }

    long time2 = System.currentTimeMillis();
    long duration = time2 - time;
    LOGGER.info(hbmFiles.size() + " hbm files in " + duration + " ms");
    return result;
  }
  
  private static void initCacheExceptionSet() {
    cacheExceptionSet.add("DBEventLog.hbm.xml");
    cacheExceptionSet.add("ReaderTracker.hbm.xml");
    cacheExceptionSet.add("ReplicaMessage.hbm.xml");
    cacheExceptionSet.add("ExtraDBData.hbm.xml");
  }

  /**
   * Kinds are checked in the order class, set, list, map; the first kind with a bad name stops the
   * rest.
   */
  private static boolean checkTable(CheckResult result, Document document, File hbmFile) throws JDOMException {
    if (!checkTable(result, document, hbmFile, XPATH_TABLE)) return false;
    if (!checkTable(result, document, hbmFile, XPATH_SET_TABLE)) return false;
    if (!checkTable(result, document, hbmFile, XPATH_LIST_TABLE)) return false;
    if (!checkTable(result, document, hbmFile, XPATH_MAP_TABLE)) return false;

    return true;
  }

  /**
   * Returns false at the first bad table name. An empty name is recorded as an error in the result
   * and stops the remaining checks for that file.
   */
  private static boolean checkTable(CheckResult result, Document document, File hbmFile, String tableXPath)
      throws JDOMException {

    // A null list means the path matched nothing, which counts as a pass.
    List<Attribute> attrs = XmlUtil.getNodeList(document, tableXPath);
    if (attrs == null) {
      // There is no table in this file
      return true;
    }
    for (Attribute attr : attrs) {
      String tableName = attr.getValue();
      
      if (Util.isEmpty(tableName)) {
        saveError(result, "Empty table in HBM " + hbmFile, LOGGER);
        return false;
      // Table max length
      } else if (tableName.length() > TABLE_MAX_LENGTH) {
        // For a 32-character table name the message reads "(32 / 30)".
        String error = MessageFormat.format("Table {0} is too long ({1} / {2}) in HBM {3}", tableName, tableName.length(),
            TABLE_MAX_LENGTH, hbmFile);
        saveError(result, error, LOGGER);
        return false;
      }
    }

    return true;
  }

  private static boolean checkIndices(CheckResult result, Document document, File hbmFile, Map<String, File> index2fileMap)
      throws JDOMException {

    if (!checkIndices(result, document, hbmFile, index2fileMap, XPATH_INDEX)) return false;
    if (!checkIndices(result, document, hbmFile, index2fileMap, XPATH_SET_KEY_INDEX)) return false;
    if (!checkIndices(result, document, hbmFile, index2fileMap, XPATH_SET_ELT_INDEX)) return false;
    if (!checkIndices(result, document, hbmFile, index2fileMap, XPATH_LIST_KEY_INDEX)) return false;
    if (!checkIndices(result, document, hbmFile, index2fileMap, XPATH_LIST_ELT_INDEX)) return false;
    if (!checkIndices(result, document, hbmFile, index2fileMap, XPATH_MAP_KEY_INDEX)) return false;
    if (!checkIndices(result, document, hbmFile, index2fileMap, XPATH_MAP_ELT_INDEX)) return false;
    return true;
  }

  /**
   * Each index value goes through the length check, then the uniqueness check, and is registered
   * only after passing both.
   */
  private static boolean checkIndices(CheckResult result, Document document, File hbmFile, Map<String, File> index2fileMap,
      String indexXPath) throws JDOMException {

    List<Attribute> attrs = XmlUtil.getNodeList(document, indexXPath);
    if (attrs == null) {
      // There is no index in this file
      return true;
    }
    for (Attribute attr : attrs) {

      String index = attr.getValue();

      // Index max length
      if (index.length() > INDEX_MAX_LENGTH) {
        String error = MessageFormat.format("Index {0} is too long ({1} / {2}) in HBM {3}", index, index.length(),
            INDEX_MAX_LENGTH, hbmFile);
        saveError(result, error, LOGGER);
        return false;
      }

      // Unique index in the database
      File otherHbmFile = index2fileMap.get(index);
      // Catches reuse across files and within one file: a name seen twice in the same document
      // fails on its second occurrence, since the first was already put in the map.
      if (otherHbmFile != null) {
        String error = MessageFormat.format("Index {0} in HBM {1} is already used in HBM {2}", index, hbmFile,
            otherHbmFile);
        saveError(result, error, LOGGER);
        return false;
      }

      // Only this path fills the map, so an index rejected for length is never registered.
      index2fileMap.put(index, hbmFile);
    }

    return true;
  }
  
  /**
   * Checks the name attribute of each direct property of a class against the 28-character limit; a
   * 29-character name reports "(29 / 28)" and stops at that first one.
   */
  private static boolean checkProperties(CheckResult result, Document document, File hbmFile) throws JDOMException {
    List<Attribute> attrs = XmlUtil.getNodeList(document, XPATH_PROPERTY_NAME);
    if (attrs == null) {
      // There is no property in this file
      return true;
    }
    for (Attribute attr : attrs) {
      String propertyName = attr.getValue();

      // Property name max length
      if (propertyName.length() > PROPERTY_NAME_MAX_LENGTH) {
        String error = MessageFormat.format("Property name {0} is too long ({1} / {2}) in HBM {3}", propertyName,
            propertyName.length(), PROPERTY_NAME_MAX_LENGTH, hbmFile);
        saveError(result, error, LOGGER);
        return false;
      }
    }
    return true;
  }
  
  private static boolean checkCaches(CheckResult result, Document document, File hbmFile) throws JDOMException {

    // Files of the exception set need no cache directive
    if (cacheExceptionSet.contains(hbmFile.getName())) {
      return true;
    }
      
    // The class must be cached.
    if (XmlUtil.getSingleNode(document, XPATH_CACHE) == null) {
       // The class-level cache element must be present before the collection checks are reached.
       String error = MessageFormat.format("No cache directive in {0}", hbmFile);
       saveError(result, error, LOGGER);
       return false;
    }
    
    // At this point, the root table is cached, so the sub-containers must be cached as well.
    Attribute listTableAtt = (Attribute) XmlUtil.getSingleNode(document, XPATH_LIST_TABLE);
    // Only applies when a list table attribute is found; a list without a table attribute needs no
    // list cache element.
    if (listTableAtt != null && XmlUtil.getSingleNode(document, XPATH_CACHE_LIST) == null) {
      String listTable = listTableAtt.getValue();
      String error = MessageFormat.format("No cache directive in list {0} of {1}", listTable, hbmFile);
      saveError(result, error, LOGGER);
      return false;
    }

    Attribute setTableAtt = (Attribute) XmlUtil.getSingleNode(document, XPATH_SET_TABLE);
    // Same rule as for lists, applied to set tables and their cache elements.
    if (setTableAtt != null && XmlUtil.getSingleNode(document, XPATH_CACHE_SET) == null) {
      String setTable = setTableAtt.getValue();
      String error = MessageFormat.format("No cache directive in set {0} of {1}", setTable, hbmFile);
      saveError(result, error, LOGGER);
      return false;
    }

    Attribute mapTableAtt = (Attribute) XmlUtil.getSingleNode(document, XPATH_MAP_TABLE);
    // Same rule for map tables; a file passing all three collection checks returns true.
    if (mapTableAtt != null && XmlUtil.getSingleNode(document, XPATH_CACHE_MAP) == null) {
      String mapTable = mapTableAtt.getValue();
      String error = MessageFormat.format("No cache directive in map {0} of {1}", mapTable, hbmFile);
      saveError(result, error, LOGGER);
      return false;
    }
 
        
    return true;
  }
  

  // ==================================================
  // Main method
  // ==================================================

  static void usage() {
    // Prints through the logger, so it shows only if INFO output for this class is enabled.
    LOGGER.info("Usage: " + HbmChecker.class.getSimpleName() + " webapp_dir");
  }

  public static void main(String[] args) throws Exception {
    // Logging is set up only when no appender exists: the root logger is held at WARN so other
    // libraries stay quiet, while this class logs its INFO progress to the console.
    if (!Util.hasAppenderDefined(LOGGER)) {
      Logger root = Logger.getRootLogger();
      root.setLevel(Level.WARN);

      LOGGER.setLevel(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }

    if (args.length != 1) {
      usage();
      return;
    }

    // Only a missing path is rejected here; any arguments beyond the first are refused by the
    // length check above.
    File webappDir = new File(args[0]);
    if (!webappDir.exists()) {
      LOGGER.error("Bad webapp directory " + webappDir);
      return;
    }

    check(webappDir).validate();
  }

}
