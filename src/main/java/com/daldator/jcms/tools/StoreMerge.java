package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.jcms.tools.storemerge.ConflictManager;
import com.daldator.jcms.tools.storemerge.ConflictResolver;
import com.daldator.jcms.tools.storemerge.StoreMergeParameters;
import com.daldator.jstore.LogException;
import com.daldator.jstore.Stamp;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreConstants;
import com.daldator.jstore.SyncManager;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * This class has been developped to provide a way to merge 2 JSTORE when they have been independently updated before synchronization (XML files).
 */
public class StoreMerge implements StoreConstants {

  /**
   * Shared by every instance and also used by main to decide whether console logging still has to
   * be configured.
   */
  private static final Logger logger = Logger.getLogger(StoreMerge.class);

  private Store               store1;

  private Store               store2;

  private SyncManager         syncMgr1;

  private SyncManager         syncMgr2;

  ConflictManager             conflictManager;
  
  public static final int STATUS_OK = 0;
  
  public static final int STATUS_BAD_PARAMETERS = 1;
  
  public static final int STATUS_ERROR = 2;

  public static final int STATUS_CONFLICTS = 3;
  
  public static final int STATUS_NO_DIFF = 4;
  
  /**
   * Indexed by the STATUS_* values, so the order must stay 0 to 4; getStatus throws for any other
   * index.
   */
  public static final String[] statusTexts = {"OK", "Bad Parameters", "Error", "Conflicts", "No Diff"};


  private static final int BUFFER_SIZE = 16 * 1024;               // 16ko

  /**
   * A stamp begin with : &lt;* stamp="urid_time" ... &gt;
   */
  private final Pattern STAMP_PATTERN = Pattern.compile("<.*stamp=[\"|']([^\"'_]+_\\d+)[\"']");


  /**
   * Merge the store 1 and 2. Update the store 2 so at the end of the merge, the store 2 is the combination of the store 1 and 2 with a
   * common suffix. The returned array is an Object array [STATUS, File] with :
   * <ul>
   * <li>STATUS: An Integer - 0 is OK</li>
   * <li>File: A file that points to the temporary location of the merged store (null if STATUS != 0).</li>
   * </ul>
   * 
   * @param params for the request
   * @return an Object array that is [int status, File mergedFile]
   */
  public Object[] merge(StoreMergeParameters params) {
    try {
      // NIO is the default; classic I/O is used only when asked for.
      boolean nio = !params.useClassicIO;

      if (params.storeFile1 == null || !params.storeFile1.exists()) { // Check store 1
        logger.error("Store file 1 is missing: " + params.storeFile1);
        return getReturnedArray(STATUS_ERROR, null);
      }
      if (params.storeFile2 == null || !params.storeFile2.exists()) { // Check store 2
        logger.error("Store 2 file is missing: " + params.storeFile2);
        return getReturnedArray(STATUS_ERROR, null);
      }
      // The merge works on a copy, so the store 2 file is never modified. The copy is deleted at
      // JVM exit unless main has moved it to the output path.
      File localMergedTmpFile = File.createTempFile("store-merged", ".xml");
      localMergedTmpFile.deleteOnExit();
      IOUtil.copyFile(params.storeFile2, localMergedTmpFile);

      conflictManager = new ConflictManager(params);
      // Diff (try to find out conflicts)
      int diffStatus = diffStore(localMergedTmpFile, params, nio);
      // diffStore never returns STATUS_CONFLICTS when conflicts are ignored, so this only stops a
      // merge that reports conflicts.
      if (diffStatus == STATUS_CONFLICTS && !params.ignoreConflicts) {
        logger.warn(conflictManager.getAllConflictCount() + " conflicts detected on " + conflictManager.getDataConflictCount() + " data. Stop merge.");
        localMergedTmpFile.delete();
        return getReturnedArray(diffStatus, null);
      }
      if(diffStatus == STATUS_NO_DIFF) {
        logger.warn("No diff. Stop merge.");
        localMergedTmpFile.delete();
        return getReturnedArray(diffStatus, null);
      }
      if (diffStatus == STATUS_ERROR) {
        logger.warn("Error while diffing. Stop merge.");
        localMergedTmpFile.delete();
        return getReturnedArray(diffStatus, null);
      }


      // Upgrade (compute new suffixes, update store 2)
      int upgradeStatus = upgradeStore(params);
      if (upgradeStatus == STATUS_ERROR) {
        localMergedTmpFile.delete();
        return getReturnedArray(upgradeStatus, null);
      }
      logger.info("Merge done.");
      return getReturnedArray(STATUS_OK, localMergedTmpFile);

    } catch (Exception e) {
      logger.error("An exception occured", e);
      return getReturnedArray(STATUS_ERROR, null);
    }
  }

  /**
   * Load the divergent suffixes of the 2 stores from the greatest common stamp and compute the difference.
   * 
   * @param mergedCopy the copy of the store 2
   * @param params the merge parameters
   * @param nio true to use NIO, false for the classic I/O
   * @throws IOException if an IO Exception occured
   * @return the status as a constant
   */
  private int diffStore(File mergedCopy, StoreMergeParameters params, boolean nio) throws IOException {
    logger.info("Compute store diff");
    try {
      File masterStoreFile = params.storeFile1;
      boolean ignoreConflicts = params.ignoreConflicts;
      boolean useJStoreSyncOp = params.useJStoreSyncOp;
      // Retrieve greatest common stamp
      Stamp gcs = params.gcs;
      // A stamp given in the parameters wins. Otherwise it comes from the store 1 sync mark, or
      // from a line-by-line comparison of both files.
      if (gcs == null) {
        if (useJStoreSyncOp) gcs = getGreatestCommonStamp(masterStoreFile, nio);
        else gcs = getGreatestCommonStamp(masterStoreFile, mergedCopy);
        if (gcs == null) {
          logger.warn("Error while searching the greatest common stamp." + (useJStoreSyncOp ? " No sync mark in the store 1." : ""));
          return STATUS_ERROR;
        }
      }
      logger.info("Greatest Common Stamp: " + gcs);

      logger.info("Load divergent suffixes...");

      // Retrieve store1 suffixes
      store1 = new Store(masterStoreFile.getAbsolutePath(), false, "deploy", nio);
      store1.setClassLoader(this.getClass().getClassLoader());
      syncMgr1 = store1.getSyncManager();
      // Setting the last sync stamp to the gcs before getDataMap limits each map to the operations
      // after the common point, grouped by data id.
      syncMgr1.setLastSyncStamp(gcs);
      TreeMap<String, List<StorableLogEntry>> dataMap1 = syncMgr1.getDataMap();
      logger.info("Store 1 suffix: " + Util.getSize(dataMap1.values()) + " operations on " + Util.getSize(dataMap1.keySet()) + " data");

      // Retrieve store2 suffixes
      store2 = new Store(mergedCopy.getAbsolutePath(), false, "deploy", nio);
      store2.setClassLoader(this.getClass().getClassLoader());
      syncMgr2 = store2.getSyncManager();
      syncMgr2.setLastSyncStamp(gcs);
      TreeMap<String, List<StorableLogEntry>> dataMap2 = syncMgr2.getDataMap();
      logger.info("Store 2 suffix: " + Util.getSize(dataMap2.values()) + " operations on " + Util.getSize(dataMap2.keySet()) + " data");

      /* Detect conflicts. */
      boolean hasConflicts = false;
      // Conflicts are detected only when they are not ignored. With ignoreConflicts any difference
      // goes straight to the content comparison.
      if (!ignoreConflicts) {
        hasConflicts = conflictManager.detectConflicts(dataMap1, dataMap2);
      }
      
      if (!ignoreConflicts && hasConflicts) {
        return STATUS_CONFLICTS;
      }
      
      // Does the diff
      if (!Util.isSameContent(dataMap1, dataMap2)) {
        return STATUS_OK;
      }
      
      return STATUS_NO_DIFF;
      
    } catch (LogException e) {
      logger.warn("An exception occured while diffing stores", e);
      return STATUS_ERROR;
    }
  }

  /**
   * Upgrade the store. It does the following operations:
   * <ul>
   * <li>compute the new suffix</li>
   * <li>replace the divergent suffix</li>
   * </ul>
   * 
   * @param params the merge parameters
   * @return the status as a constant
   * @throws IOException if an IO Exception occured
   */
  private int upgradeStore(StoreMergeParameters params) throws IOException {
    logger.info("Upgrade the store");

    logger.info("Compute the new suffix");

    // Both sync managers are set only by a successful diffStore, so this method must run after it.
    if (syncMgr1 == null) {
      logger.warn("syncMgr1 is null");
      return STATUS_ERROR;
    }

    if (syncMgr2 == null) {
      logger.warn("syncMgr2 is null");
      return STATUS_ERROR;
    }

    boolean ignoreConflicts = params.ignoreConflicts;
    TreeMap<String, List<StorableLogEntry>> dataMap1 = syncMgr1.getDataMap();
    TreeMap<String, List<StorableLogEntry>> dataMap2 = syncMgr2.getDataMap();
    // A TreeSet orders operations from both stores by the entries' natural order and keeps only
    // one of two entries that compare equal.
    TreeSet<StorableLogEntry> newSuffix = new TreeSet<StorableLogEntry>();
    for (String uri : (Set<String>) Util.unionSet(dataMap1.keySet(), dataMap2.keySet())) { // Scan every data
      List<StorableLogEntry> ds1 = dataMap1.get(uri);
      List<StorableLogEntry> ds2 = dataMap2.get(uri);
      // An id changed on one side only takes that side's operations unchanged.
      if (Util.isEmpty(ds1)) { // Nothing to be done in store 1, add store 2 operations
        newSuffix.addAll(ds2);
        continue;
      }

      if (Util.isEmpty(ds2)) { // Nothing to be done in store 2, add store 1 operations
        newSuffix.addAll(ds1);
        continue;
      }

      // With ignoreConflicts, both sides' operations for an id are interleaved by the set's
      // ordering, with no resolution.
      if (ignoreConflicts) { // Ignore Conflicts, add all operations
        newSuffix.addAll(ds1);
        newSuffix.addAll(ds2);
        continue;
      }

      /* Manage Conflicts */
      String firstOp1 = ((StorableLogEntry) Util.getFirst(ds1)).getOperation();
      String firstOp2 = ((StorableLogEntry) Util.getFirst(ds2)).getOperation();
      String lastOp1 = ((StorableLogEntry) Util.getLast(ds1)).getOperation();
      String lastOp2 = ((StorableLogEntry) Util.getLast(ds2)).getOperation();

      // Nothing to be done if last operations are both deletions
      boolean lastAreDeletion = "delete".equals(lastOp1) && "delete".equals(lastOp2);
      if (lastAreDeletion) {
        newSuffix.addAll(ds1);
        continue;
      }

      // CREATE VS CREATE
      boolean firstAreCreation = "create".equals(firstOp1) && "create".equals(firstOp2);
      // A null resolution adds no operation for this id.
      if (firstAreCreation) {
        List<StorableLogEntry> solutions = conflictManager.resolveCreateCreateConflict(uri, ds1, ds2);
        if (solutions != null) {
          newSuffix.addAll(solutions);
        }
        continue;
      }

      // UPDATE VS UPDATE
      boolean lastAreUpdate = "update".equals(lastOp1) && "update".equals(lastOp2);
      if (lastAreUpdate) {
        if (ds1 != null) {
          newSuffix.addAll(ds1);
        }

        if (ds2 != null) {
          newSuffix.addAll(ds2);
        }
        continue;
      }

      // DELETE VS UPDATE
      boolean deleteVsUpdate = "update".equals(lastOp1) && "delete".equals(lastOp2) || "delete".equals(lastOp1) && "update".equals(lastOp2);
      if (deleteVsUpdate) {
        List<StorableLogEntry> solutions = conflictManager.resolveUpdateDeleteConflict(uri, ds1, ds2);
        if (solutions != null) {
          newSuffix.addAll(solutions);
        }
        continue;

      }
    }

    // Append the conflict resolution operations after the last stamp of the new suffix
    Stamp currentStamp = newSuffix.isEmpty() ? syncMgr1.getGreatestCommonStamp() : newSuffix.last().getStamp();
    List<StorableLogEntry> resolutionOpList = conflictManager.getResolutionOpList("storemerge", currentStamp.getTime() + 1);
    if (Util.notEmpty(resolutionOpList)) {
      logger.info("Append " + resolutionOpList.size() + " operations to resolve conflicts.");
      newSuffix.addAll(resolutionOpList);
    }

    logger.info("Copy the newSuffix in store 2 from " + syncMgr1.getGreatestCommonStamp());
    syncMgr2.getStore().setReplaceSuffixLimit(0);
    syncMgr2.replaceDivergentSuffix(newSuffix);
    
    return STATUS_OK;
  }

  private Object[] getReturnedArray(int status, File mergedFile) {
    // main unboxes this Integer and casts the second slot to File.
    return new Object[] { new Integer(status), mergedFile };
  }

  /**
   * Return the greatest common stamp given by the sync mark of a store.
   * 
   * @param storeFile the store file
   * @param nio true to use NIO, false for the classic I/O
   * @return the greatest common stamp or null if the store has no sync mark
   * @throws IOException if an IO Exception occured
   */
  private Stamp getGreatestCommonStamp(File storeFile, boolean nio) throws IOException {
    // This loads store 1 fully just to read its sync mark. diffStore then creates store1 and
    // syncMgr1 again.
    store1 = new Store(storeFile.getAbsolutePath(), false, "deploy", nio);
    store1.setClassLoader(this.getClass().getClassLoader());
    store1.load(false, true);
    syncMgr1 = store1.getSyncManager();
    // Without a sync mark there is no greatest common stamp, and the merge stops with
    // STATUS_ERROR.
    if (!syncMgr1.isAvailable()) {
      logger.warn("Cannot diff store (no sync mark in the store 1)");
      return null;
    }
    return syncMgr1.getGreatestCommonStamp();
  }

  /**
   * Return the greatest common stamp of two files. This method is not reliable enough because it uses a pattern to find a stamp.
   * 
   * @param file1 the first store file
   * @param file2 the second store file
   * @return the greatest common stamp
   * @throws IOException if an IO Exception occured
   */
  private Stamp getGreatestCommonStamp(File file1, File file2) throws IOException {
    BufferedReader reader1 = null;
    BufferedReader reader2 = null;
    try {
      reader1 = new BufferedReader(new InputStreamReader(new FileInputStream(file1), "UTF-8"), BUFFER_SIZE);
      reader2 = new BufferedReader(new InputStreamReader(new FileInputStream(file2), "UTF-8"), BUFFER_SIZE);
      Stamp gcs = null;
      // Walks both files in step and compares their nth stamps. The gcs is the last stamp that
      // matched before the first mismatch, or before either file ran out. Stamps a,b,c against
      // a,b,d give b. If the first stamps differ, the result is null.
      while (true) {
        Stamp s1 = getNextStamp(reader1);
        Stamp s2 = getNextStamp(reader2);
        if (s1 == null || s2 == null) {
          break;
        }
        if (s1.equals(s2)) {
          gcs = s1;
        } else {
          break;
        }
      }
      return gcs;
    } finally {
      IOUtil.closeQuietly(reader1);
      IOUtil.closeQuietly(reader2);
    }
  }


  /**
   * Read a reader to get a stamp.
   * 
   * @param reader the resource
   * @return a stamp
   * @throws IOException if an IO Exception occured
   */
  private Stamp getNextStamp(BufferedReader reader) throws IOException {
    String line = reader.readLine();
    while (line != null) {
      Stamp stamp = extractStamp(line);
      if (stamp != null) {
        return stamp;
      }
      line = reader.readLine();
    }
    return null;
  }

  /**
   * Return a stamp if the line contains one. Return null otherwise.
   * 
   * @param line to be read
   * @return the stamp from a line Return Stamp object or null
   */
  private Stamp extractStamp(String line) {
    if (line == null) {
      return null;
    }
    String stampStr = Util.getMatch(STAMP_PATTERN, line, 1);
    if (Util.isEmpty(stampStr)) {
      return null;
    }
    Stamp stamp = new Stamp(stampStr);
    // A stamp with an empty urid or a zero time does not count as a stamp.
    if (Util.isEmpty(stamp.getUrid()) || stamp.getTime() == 0) {
      return null;
    } else {
      return stamp;
    }
  }
  

  // ---------------------- STATIC MAIN ----------------------

  static void usage(Options opt) {
    HelpFormatter formatter = new HelpFormatter();
    // No exit code is listed for STATUS_NO_DIFF because main exits with STATUS_OK in that case.
    formatter.printHelp("StoreMerge [options] -output storeMerged.xml store1.xml store2.xml ", "options:", opt, "exit code:\n" + "  " + STATUS_OK + ": Merge done (or no merge to perform)\n" + "  " + STATUS_BAD_PARAMETERS + ": Bad parameter\n" + "  " + STATUS_ERROR + ": Error during the merge\n" + "  " + STATUS_CONFLICTS + ": Conflicts have been detected\n");
  }
  
  
  static String getStatus(int status) {
    return statusTexts[status];
  }


  public static void main(String[] args) throws Exception {
    long start = System.currentTimeMillis();
    
    // Init logs
    if (!Util.hasAppenderDefined(logger)) {
      Logger.getRootLogger().setLevel(Level.WARN);
      logger.setLevel(Level.INFO);
      ConflictManager.initLogger();
      ConflictResolver.initLogger();
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    
    Options opt = new Options();
    opt.addOption("output", true, "the output file.");
    opt.addOption("ignoreConflicts", false, "ignore the conflicts.");
    opt.addOption("strictUpdateConflicts", false, "warn for each update/update conflict whatever the attribute values are.");
    opt.addOption("useJStoreSyncOp", false, "use the <JSTORE:SYNC> mark to find out the store divergence (exclusive with -gcs option).");
    opt.addOption("gcs", true, "provide the Greatest Common Stamp (exclusive with -useJStoreSyncOp option).");
    opt.addOption("classicIO", false, "use the classic I/O (slower but consume less memory).");
    opt.addOption("ruleFile", true, "a file that contains rules for conflict resolution.");
    opt.addOption("resolutionFile", true, "a file that contains a resolution for each conflicting ID.");
    opt.addOption("prepareResolutionFile", true, "a file that will be filled with each conflicting ID.");

    CommandLineParser parser = new GnuParser();
    try {
      StoreMergeParameters params = new StoreMergeParameters();
      CommandLine cmd = parser.parse(opt, args);
      params.ignoreConflicts = cmd.hasOption("ignoreConflicts");
      params.strictUpdateConflicts = cmd.hasOption("strictUpdateConflicts");
      params.useJStoreSyncOp = cmd.hasOption("useJStoreSyncOp");
      params.useClassicIO = cmd.hasOption("classicIO");
      String gcsValue = cmd.getOptionValue("gcs");

      String output = cmd.getOptionValue("output");
      params.ruleFile = cmd.getOptionValue("ruleFile");
      params.resolutionFile = cmd.getOptionValue("resolutionFile");
      params.prepareResolutionFile = cmd.getOptionValue("prepareResolutionFile");

      String[] arguments = cmd.getArgs();
      // Exactly two store files and an -output value are required.
      if (arguments.length != 2 || Util.isEmpty(output)) {
        usage(opt);
        System.exit(STATUS_BAD_PARAMETERS);
        return;
      }

      if (Util.notEmpty(gcsValue)) {
        try {
          // A value that fails to parse leaves gcs null and is rejected just below, the same way
          // as a zero time.
          params.gcs = new Stamp(gcsValue);
        } catch (Exception e) {
        }
        if (params.gcs == null || params.gcs.getTime() == 0L) {
          usage(opt);
          System.exit(STATUS_BAD_PARAMETERS);
          return;
        }
      }

      params.storeFile1 = new File(arguments[0]);
      params.storeFile2 = new File(arguments[1]);

      logger.info("store 1               : " + Util.getString(params.storeFile1, ""));
      logger.info("store 2               : " + Util.getString(params.storeFile2, ""));
      logger.info("ignoreConflicts       : " + params.ignoreConflicts);
      logger.info("strictUpdateConflicts : " + params.strictUpdateConflicts);
      logger.info("useJStoreSyncOp       : " + params.useJStoreSyncOp);
      logger.info("useClassicIO          : " + params.useClassicIO);
      logger.info("gcs                   : " + (params.gcs == null ? "(no gcs)" : params.gcs.toString()));
      logger.info("output                : " + Util.getString(output, ""));
      logger.info("ruleFile              : " + Util.getString(params.ruleFile, ""));
      logger.info("resolutionFile        : " + Util.getString(params.resolutionFile, ""));
      logger.info("prepareResolutionFile : " + Util.getString(params.prepareResolutionFile, ""));

      // ----- DO IT -----
      logger.info("Start merging...");
      Object[] merged = new StoreMerge().merge(params);
      
      
      
      String execTime =  DateUtil.formatDuration(System.currentTimeMillis() - start);
      int status = (Integer) merged[0];
      File mergedFile = (File) merged[1];
      // merge returns a null file for every status other than STATUS_OK.
      if (status != STATUS_OK && mergedFile == null) {
        logger.warn("The stores have not been merged (status: "+ status +" - " + getStatus(status) +").");
        // Identical stores are not a failure for the caller: the process exits 0 and no output
        // file is written.
        if(status == STATUS_NO_DIFF) {
          status = STATUS_OK;
        }
        if(status == STATUS_ERROR) {
          usage(opt);
        }
        logger.info("Total time: " + execTime + ".");
        System.exit(status);
        return;
      }

      // The merged temporary file becomes the output file; nothing is written to output before
      // this point.
      IOUtil.moveFile(mergedFile, new File(output));
      logger.info("Total time: " + execTime + ".");
      System.exit(0);

    } catch (ParseException e) {
      System.out.println(e.getMessage());
      usage(opt);
      System.exit(STATUS_BAD_PARAMETERS);
    }
  }

}
