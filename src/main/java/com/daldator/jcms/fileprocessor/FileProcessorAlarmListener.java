package com.daldator.jcms.fileprocessor;

import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingData;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.util.DateUtil;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * <p>
 * This class is a listener used by the JCMS scheduler.<br>
 * In the 'run' method of this class, the JCMS <tt>Repository</tt> related to
 * this listener will be scanned by a <tt>DirectoryScanner</tt> and the
 * corresponding <tt>ProcessingData</tt> will be added to the current
 * <tt>FileProcessorManager</tt>, in order to be processed one by one.
 * </p>
 * 
 * @see com.daldator.jcms.fileprocessor.repository.Repository
 * @see com.daldator.jcms.fileprocessor.DirectoryScanner
 * @see com.daldator.jcms.fileprocessor.processingmanagement.ProcessingData
 * @see com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager
 */
public class FileProcessorAlarmListener implements AlarmListener {

  public static final String REVISION = "$Revision: 27882 $";

  private static Logger logger = Logger.getLogger(FileProcessorAlarmListener.class);

  private Repository repository;
  private DirectoryScanner scanner;

  public FileProcessorAlarmListener(Repository repository) throws IOException {
    super();
    this.repository = repository;

    // Fetched once here, so every alarm on this listener reuses the same scanner and its resume
    // state.
    this.scanner = repository.getDirectoryScanner();
  }

  @Override
  public void handleAlarm(AlarmEntry entry) {
    // After stopScanning, this throws before the repository is marked as scanning.
    interruptIfNeeded();

    FileProcessorManager fileProcessorManager = FileProcessorManager.getInstance();

    // While data from an earlier scan of this repository is still in the manager, the new scan is
    // skipped so it is not queued twice.
    if (fileProcessorManager.isRunnningDataFromScan(repository.getId())) {
      logger.info("[" + repository.getId() + "] A file scan for this repository is already queued for processing : skip this scan.");
      return;
    }
    fileProcessorManager.addRunningDataFromScan(repository.getId());
    try {
      run();
    } catch (Throwable t) {
      // Failures are logged instead of reaching the scheduler. No data was queued to clear the
      // running marker, so it is cleared here. The stop check in finally can still throw.
      fileProcessorManager.removeRunningFromScan(repository.getId());
      logger.warn("A throwable occurred while prossessing files.", t);
    } finally {
      interruptIfNeeded();
    }
  }

  /**
   * The scan runs first so that ProcessingData, built from the scanner, sees the files it has just
   * collected.
   */
  private void run() {
    NDC.push("[scanning]");
    try {
      if (logger.isTraceEnabled()) {
        logger.trace("[" + repository.getId() + "] starting scan");
      }
      scanner.scan();
      if (logger.isTraceEnabled()) {
        logger.trace("[" + repository.getId() + "] " + scanner.getLastScanFileCount() + " files scanned in " + DateUtil.formatDuration(scanner.getLastScanDuration()));
      }
    } finally {
      // Popping in finally keeps the NDC stack balanced even if the scan throws.
      NDC.pop();
    }

    NDC.push("[queueing]");
    try {
      if (logger.isTraceEnabled()) {
        logger.trace("[" + repository.getId() + "] Adding ProcessingData to the queue");
      }
      ProcessingData data = new ProcessingData(repository, scanner);
      FileProcessorManager.getInstance().add(data);
      if (logger.isTraceEnabled()) {
        logger.trace("[" + repository.getId() + "] ProcessingData queued successfully");
      }
    } finally {
      NDC.pop();
    }
  }

  /**
   * Set by stopScanning and checked only before and after a run, never during the scan itself.
   */
  private volatile boolean scanningInterrupted = false;

  public void stopScanning() {
    this.scanningInterrupted = true;
  }

  private void interruptIfNeeded() {
    if (this.scanningInterrupted) {
      throw new RuntimeException("Scanning manually interrupted");
    }
  }

}
