package com.daldator.jcms.fileprocessor;

import com.daldator.jcms.fileprocessor.repository.Repository;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class responsible to scan a <tt>Repository</tt> in order to search the files that must be processed
 */
public class DirectoryScanner {
	
  public static final String REVISION = "$Revision: 107554 $";
	
  private static final Logger logger = Logger.getLogger(DirectoryScanner.class);

  private Repository repository;
  // This Set must be iterated in the same order it has been filled
  private Set<File> fileSet = new LinkedHashSet<>();
  private boolean running = false;
  private File lastDirectory = null;
  private boolean scanInterrupted = false;

  // hold last scan info
  Date lastScanEndDate      = null;
  long lastScanDuration     = 0L;
  long lastScanFileCount    = 0L;

  /**
   * Build a <tt>DirectoryScanner</tt> specific to a <tt>Repository</tt>
   * @param repository the <tt>Repository</tt> on which to use this <tt>DirectoryScanner</tt>
   */
  public DirectoryScanner(Repository repository) {
    super();
    this.repository = repository;
  }

  /**
   * Launch the scanning of the <tt>Repository</tt>
   */
  public void scan() {

    long startDate = System.currentTimeMillis();

    try {
      running = true;

      // Locked because getFilesToProcess copies the set while a scan may be filling it.
      synchronized(fileSet) {
        fileSet.clear();
      }

      if (lastDirectory != null) {
        logger.debug("Previous scan was interrupted : this scan will start at the last directory " + lastDirectory);
      }

      // Map to prevent infinite recursion (in case of symbolic links for example)
      scan(repository.getBaseDirectory(), new HashMap<String, File>());

      // An interrupted scan keeps lastDirectory so the next scan resumes there. If the scan was
      // not interrupted and lastDirectory is still set, the walk never reached that directory. No
      // file was collected in that case, so it is reset and the whole tree is walked again.
      if (scanInterrupted) {
        logger.debug("Scan was interrupted : next scan will start in directory " + lastDirectory);
        scanInterrupted = false;
      } else if (lastDirectory != null) {
        logger.debug("Last directory (saved during previous scan) was not found : start a complete iteration.");
        lastDirectory = null;

        // Complete rescan
        scan(repository.getBaseDirectory(), new HashMap<String, File>());
      }

    } finally {
      running = false;

      lastScanEndDate   = new Date();
      lastScanDuration  = System.currentTimeMillis() - startDate;
      // Counts files collected, not files visited.
      lastScanFileCount = fileSet.size();
    }
  }

  /**
   * Recursively scans a directory and collects the files to process
   * @param directory the directory to scan
   * @param scannedDirectories canonical paths of the directories already scanned
   */
  private void scan(File directory, Map<String, File> scannedDirectories) {

    if (!directory.isDirectory() || !directory.canRead()) {
      // the directory was removed or changed, or the process doesn't have
      // the permission to read it.
      if (logger.isDebugEnabled()) logger.debug("Directory '" + directory.getPath() + "' can't be read (or is not a directory)");
      return;
    }

    // Checked only on entering a directory, so the limit can be overshot by a directory's worth of
    // files. For example, with a max of 1000, a scan can stop at 1001 or more.
    if (fileSet.size() > repository.getMaxFilesPerScan()) {
      // max number of items to treat reached for this scan : keep the directory as we will restart from it during the next scan.

      // last directory saved is the current directory
      lastDirectory = directory;
      scanInterrupted = true;

      logger.debug("Maximum number of files per scan was reach (current: " + fileSet.size() + ", max:" + repository.getMaxFilesPerScan() + "). This scan will stop. The next scan will start at directory " + lastDirectory);

      return;
    }

    // Restart at the current directory, which is the one reached during the last interrupted scan
    if (directory.equals(lastDirectory)) {
      // Enable scanning of directories
      lastDirectory = null;
      // From here on files are collected again. Directories walked before reaching this one were
      // only traversed.
      scanInterrupted = false;
    }

    String c14NPath = null;

    // Calculate C14N path to prevent duplicates scanning
    try {
      // Canonical paths resolve symbolic links, so a link back to an ancestor maps to a key that
      // is already recorded. On IOException the directory is scanned without that loop protection.
      c14NPath = directory.getCanonicalPath();
    } catch (IOException e) {
      // will not store directory in scannedDirectories Map...
    }

    if (c14NPath != null) {
      if (scannedDirectories.containsKey(c14NPath)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Skipping directory (already added, prevent recursion): " + directory);
        }
        return;
      }
      scannedDirectories.put(c14NPath, directory);
    }

    // An excluded directory is skipped together with its whole subtree.
    if (repository.directoryIgnored(directory)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Ignoring directory '" + directory.getPath() + "' (exclusion pattern matched : '" + repository.getExcludedDirRegExp() + "')");
      }

      return;
    } 
    
    File[] filesListed = directory.listFiles();

    // listFiles returns null when the directory cannot be listed.
    if (filesListed == null) return;

    // get all the files present in this directory
    for (File file : filesListed) {
      if (file.isDirectory()) {
        scan(file, scannedDirectories);

        // Unwind at once when a nested call hits the limit, so lastDirectory stays on the
        // directory where the scan stopped.
        if (scanInterrupted) return;
      } else if (lastDirectory == null
              && !file.isHidden()
              && file.canRead()
              && !FPUtil.checkIsGeneratedPDF(file)
              && !FPUtil.checkIsGeneratedPlainText(file)) {
        synchronized (fileSet) {
          fileSet.add(file);
        }
      } // if
    } // for
  }

  /**
   * @return <tt>true</tt> if the <tt>Scanner</tt> is running, <tt>false</tt> otherwise
   */
  public boolean isRunning() {
    return running;
  }

  /**
   * @return a <tt>Set</tt> containing the files to treat
   */
  public Set<File> getFilesToProcess() {
    // Callers get a copy, so they iterate without holding the lock while a scan refills the
    // original.
    Set<File> fileSetCopy = new LinkedHashSet<>();
    synchronized(fileSet) {
      fileSetCopy.addAll(fileSet);
    }

    return fileSetCopy;
  }

  public boolean isPartialScan() {
    // True while resuming toward the directory saved by an interrupted scan, or after a scan
    // stopped at the file limit.
    return lastDirectory != null;
  }

  public Date getLastScanEndDate() {
    return lastScanEndDate;
  }

  public long getLastScanDuration() {
    return lastScanDuration;
  }

  public long getLastScanFileCount() {
    return lastScanFileCount;
  }

}
