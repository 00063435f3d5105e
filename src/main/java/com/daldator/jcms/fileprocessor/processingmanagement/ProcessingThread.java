package com.daldator.jcms.fileprocessor.processingmanagement;

import com.daldator.io.IOUtil;
import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.fileprocessor.FPUtil;
import com.daldator.jcms.fileprocessor.FileActionComponent;
import com.daldator.jcms.fileprocessor.FileActionComponent.Operation;
import com.daldator.jcms.fileprocessor.FileParser;
import com.daldator.jcms.fileprocessor.FileProcessor;
import com.daldator.jcms.fileprocessor.ProcessingEvent;
import com.daldator.jcms.fileprocessor.ProcessingException;
import com.daldator.jcms.fileprocessor.ProcessingPostponedException;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class ProcessingThread extends Thread {

  public static final String REVISION = "$Revision: 135658 $";

  private static Logger logger = Logger.getLogger(ProcessingThread.class);

  private static Channel channel = Channel.getChannel();

  //
  // Private constructors and initializers
  //

  private static int threadInitNumber;

  static synchronized ProcessingThread getNewInstance() {
    return new ProcessingThread();
  }

  private ProcessingThread() {
    // Names are numbered from 0 through a synchronized counter shared by all instances.
    super(ProcessingThread.class.getSimpleName() + "-" + nextThreadNum());
    // Daemon, so a waiting processing thread never keeps the JVM from exiting.
    setDaemon(true);
  }

  private static synchronized int nextThreadNum() {
    return threadInitNumber++;
  }

  //
  // Private fields and methods
  //

  private AtomicBoolean alive = new AtomicBoolean(false);
  private boolean running = false;

  private ProcessingData lastProcessingData = null;

  private boolean profile = false;
  private ProcessingThreadProfiler profiler = new ProcessingThreadProfiler();

  // Maximum number of throwable that a component must throw before being removed
  public static final int MAX_THROWABLE = 3;

  @Override
  public void run() {
    FileProcessorManager processorMgr = FileProcessorManager.getInstance();
    alive.set(true);

    // The loop ends only when stopProcessing clears alive. The interrupt wakes the wait in
    // getProcessingData, and the catch below then sees alive false.
    while (alive.get()) {
      ProcessingData processingData = null;
      try {
        // Sleep or wait for new processing data
        processingData = processorMgr.getProcessingData();

        // Check whether the profiler is activated
        profile = channel.getBooleanProperty("fileprocessor.processingthread.profile", false);
        if (profile) {
          profiler.startProfiling();
        }

        // If new data has arrived
        if (processingData != null) {
          if (logger.isDebugEnabled()) {
            NDC.push("[" + processingData.getRepository().getId() + "]");
          }
          try {
            // Update running status
            running = true;
            // Update start
            processingData.setStarted();
            // Signal that a scan is running
            if (processingData.getType() == ProcessingData.Type.SCANNER) {
              processorMgr.addRunningDataFromScan(processingData.getRepository().getId());
            }

            // Perform proccessings
            performProcessings(processingData);

          } finally {
            // Signal that a scan has finished
            processorMgr.removeRunningFromScan(processingData.getRepository().getId());
            if (logger.isDebugEnabled()) {
              NDC.pop();
            }
          }
        }
      } catch (Throwable t) {
        // Maybe the thread has been killed voluntarily
        if (!isProcessingAlive()) {
          logger.info("Processing thread was interrupted and stopped.");
          // Continue to the next loop
          continue;
        }

        // Log the throwable and continue
        logger.warn("Exception occured in ProcessingThread", t);

      } finally {
        // Update finished
        running = false;
        if (processingData != null) {
          // The last data is recorded even when its processing failed.
          lastProcessingData = processingData;
          processingData.setFinished();
        }
        profiler.endProfiling();

        // In case of scan, ask the scanner to run a new scan if the last one
        // has reached its limit of scanned files.
        if (processingData != null && processingData.isPartialScan()) {
          logger.debug("Trigger the next directory scan for repository "
              + processingData.getRepository() + " (last scan had reach maximum file number per scan)");
          processingData.getRepository().scanNow();
        }

        // Close connection to the database.
        HibernateUtil.closeSession();

        // Clear threads diagnostic context information
        NDC.clear();
      }
    }
    logger.info("Processing thread terminated.");
  }

  public boolean isProcessingAlive() {
    return alive.get();
  }

  public boolean isProcessingRunning() {
    return running;
  }

  public ProcessingData getLastProcessingData() {
    return lastProcessingData;
  }

  // Increment counter of throwable by given component, called when a throwable is catched
  // Since weak reference is used in throwableCounterMap, while the component drop out of
  // memory the counter is automatically removed...
  private static Map<FileActionComponent, Integer> throwableCounterMap = new WeakHashMap<FileActionComponent, Integer>();

  /**
   * The map is static and shared by every processing thread. An absent or non-positive counter
   * restarts at 1.
   */
  private static synchronized void incThrowableCounter(FileActionComponent component) {
    Integer throwable = throwableCounterMap.get(component);
    if (Util.isEmpty(throwable) || throwable <= 0) {
      throwableCounterMap.put(component, 1);
    } else {
      throwableCounterMap.put(component, throwable + 1);
    }
  }

  // Decrement counter of throwable by given component, called after a successful run
  // This will ensure that a component just throws from time to time cannot be removed
  private static synchronized void decThrowableCounter(FileActionComponent component) {
    Integer throwable = throwableCounterMap.get(component);
    if (Util.isEmpty(throwable) || throwable <= 0) {
      return;
    } else {
      throwableCounterMap.put(component, throwable - 1);
    }
  }

  // Checks whether the component has thrown too many throwables
  // A warning will then be logged and the component removed from the current repository
  private static synchronized boolean hasThrownTooMuchThrowables(FileActionComponent component) {
    Integer throwable = throwableCounterMap.get(component);
    if (Util.isEmpty(throwable) || throwable <= 0) {
      return false;
    } else {
      return throwable >= MAX_THROWABLE;
    }
  }

  public static void resetThrowableCounter() {
    // The map is replaced rather than cleared, so every component starts again from zero.
    throwableCounterMap = new WeakHashMap<FileActionComponent, Integer>();
  }

  //
  // Package methods
  //

  /**
   * Starts processing thread.
   */
  void startProcessing() {
    // Thread.start can be called only once per instance, even after the thread has ended.
    if (!isAlive()) {
      start();
      logger.debug("The processing thread is starting");
    }
  }

  /**
   * Stops processing thread.
   */
  void stopProcessing() {
    // compareAndSet makes only the first stop request interrupt the thread.
    if (alive.compareAndSet(true, false)) {
      logger.debug("Stopping processing thread");
      interrupt();
    }
  }

  //
  // Processing methods
  //

  private void performProcessings(ProcessingData data) {
    Repository repository = data.getRepository();
    long startTime = System.currentTimeMillis();
    // Process each file
    for (File file : data.getFileSet()) {
      if (file == null) {
        continue;
      }
      profiler.incrementFileNbr();
      profiler.startMeasure("0-processings");

      if (logger.isTraceEnabled()) {
        String fileName = repository.getFilenameRelativeToBaseDirectory(file);
        logger.trace("File to process : " + fileName);
      }

      if (logger.isDebugEnabled()) {
        NDC.push("[" + file.getName() + "]");
      }
      try {
        long startFileProcessingTime = System.currentTimeMillis();
        // There is one transaction per file, and it is committed in the finally even when
        // processing throws. The exception then leaves this method, and the remaining files of the
        // set are not processed.
        HibernateUtil.beginTransaction();

        // Handle the case when a file is deleted but has not been processed by the upload
        // repository (e.g. file upload has been canceled)
        if ((!file.exists() || data.getOperation().equals(Operation.FILE_DELETE))
            && repository.getId().equals("JCMSUpload")) {
          logger.trace("Unexisting or deleted file in upload repository : "
              + "delete all existing processing information.");
          String fileName = repository.getFilenameRelativeToBaseDirectory(file);
          repository.deleteFileProcessingInfo(fileName);
          repository.deleteFileProcessingLog(fileName, (String) null);
          // Log the event
          ProcessingEvent event = new ProcessingEvent(repository, null, file, null, data.getType());
          event.updateStatus(ProcessingStatus.DELETED);
          event.finish();
          repository.logProcessingEvent(event);
          data.addFileProcessed(file);
        }

        else {
          // Process the file.
          processFile(file, data);

          if (logger.isTraceEnabled()) {
            long duration = System.currentTimeMillis() - startFileProcessingTime;
            logger.trace("File processed in " + DateUtil.formatDuration(duration));
          }
        }
      }

      finally {
        profiler.startMeasure("7-commitTransaction");
        HibernateUtil.commitTransaction();
        profiler.endMeasure("7-commitTransaction");
        profiler.endMeasure("0-processings");
        if (logger.isDebugEnabled()) {
          NDC.pop();
        }
      }
    }

    // Summary of processed files
    int fileProcessedCount = data.getFileProcessedCount();
    int fileIgnoredCount = data.getFileIgnoredCount();
    int filePostponedCount = data.getFilePostponedCount();
    // Single-file batches and batches with nothing processed produce no summary. The processed
    // count includes postponed files.
    if (fileProcessedCount != 0 && data.getType() != ProcessingData.Type.FILE) {
      long duration = System.currentTimeMillis() - startTime;
      logger.info(fileProcessedCount
          + " files treated"
          + (filePostponedCount > 0 ? " (including " + filePostponedCount + " files postponed)" : "")
          + ", "
          + fileIgnoredCount
          + " files ignored. "
          + DateUtil.formatDuration(duration));
    }
  }

  /* ******************************************* */
  // create a file processing context for current file.

  private void processFile(File file, ProcessingData data) {
    Repository repository = data.getRepository();
    SortedSet<? extends FileProcessor> processors = repository.getFileProcessorSet(IOUtil.getExtension(file));
    SortedSet<? extends FileParser> parsers = repository.getFileParserSet(IOUtil.getExtension(file));

    // The current file is set before the run context is built.
    data.setCurrentFile(file);

    profiler.startMeasure("1-runcontext");
    RunContext ctxt = new RunContext(data, file);
    profiler.endMeasure("1-runcontext");

    // Does the file pass current permission
    if (!ctxt.checkPermission()) {
      logger.trace("File does not pass current permission, skip it");

      // File is ignored, it will not be shown in GUI unless the admin removes filters
      data.addFileIgnored(file);

      // event...
      ProcessingEvent event = new ProcessingEvent(repository, null, file, null, data.getType());
      event.updateStatus(ProcessingStatus.IGNORED);
      event.finish();
      repository.logProcessingEvent(event);

      // Returning here skips the processing-info update, so a file rejected by size leaves no
      // aggregated info behind.
      return;
    }

    // Check if file is globally blacklisted.
    boolean globalBlacklist = false;
    // A global blacklist record from any component skips every component. The processing info is
    // still updated below.
    for (FileProcessingLog log : ctxt.logList) {
      if (log.getStatusEnum() == ProcessingStatus.GLOBALLY_BLACKLISTED) {
        logger.trace("File is globally blacklisted, skip it");

        // Mark the file as ignored.
        data.addFileIgnored(file);

        // Event...
        ProcessingEvent event = new ProcessingEvent(repository, null, file, null, data.getType());
        event.updateStatus(ProcessingStatus.GLOBALLY_BLACKLISTED);
        event.finish();
        repository.logProcessingEvent(event);

        globalBlacklist = true;
        break;
      }
    }
    if (!globalBlacklist) {
      boolean allIgnored = true;

      // If repository has no file processor or parser
      if (!Util.notEmpty(processors) && !Util.notEmpty(parsers)) {
        ProcessingEvent event = new ProcessingEvent(repository, null, file, null, data.getType());
        event.updateStatus(ProcessingStatus.IGNORED);
        event.finish();
        repository.logProcessingEvent(event);
      }

      // Run processors
      else {
        profiler.startMeasure("2-processors");
        allIgnored &= runComponents(processors, ProcessingType.PROCESSING, ctxt);
        profiler.endMeasure("2-processors");

        if (ctxt.isParsingNeeded()) {
          // The parser set is read again after the processors ran, instead of reusing the set read
          // at the start.
          SortedSet<? extends FileParser> currentParsers = repository.getFileParserSet(IOUtil.getExtension(file));
          profiler.startMeasure("4-parsers");
          allIgnored &= runComponents(currentParsers, ProcessingType.PARSING, ctxt);
          profiler.endMeasure("4-parsers");
        } else {
          // Parsing is skipped when the file has not changed since the last successful parse. This
          // does not affect allIgnored.
          ProcessingEvent event = new ProcessingEvent(repository, null, file, ProcessingType.PARSING, data.getType());
          event.updateStatus(ProcessingStatus.IGNORED);
          repository.logProcessingEvent(event);
        }
      }

      // Update global Statistics.
      if (allIgnored) {
        data.addFileIgnored(file);
      } else {
        data.addFileProcessed(file);
      }
    }

    // Update processing information (aggregated global information relative to processing of a file
    profiler.startMeasure("6-info-update");
    // This runs for processed, ignored and blacklisted files alike, but not for files rejected by
    // size.
    FileProcessingInfo info = repository.updateFileProcessingInfo(file, ctxt.logList);
    if (info != null && logger.isTraceEnabled()) {
      info.logTrace();
    }
    profiler.endMeasure("6-info-update");
  }

  private boolean runComponents(SortedSet<? extends FileActionComponent> actionComponents,
                                ProcessingType pType,
                                RunContext ctxt) {
    boolean allIgnored = true;

    if (Util.isEmpty(actionComponents)) {
      return allIgnored;
    }

    // Apply each file processor setup onto the current repository for given file.
    for (FileActionComponent actionComponent : actionComponents) {

      String componentClassId = Util.getClassShortName(actionComponent.getClass());

      if (logger.isDebugEnabled()) {
        NDC.push("[" + componentClassId + "]");
      }

      // -- Profile actionComponent calls

      String profileMeasureKey = pType == ProcessingType.PROCESSING ? "3-processor" : "5-parser";

      if (profile) {
        profiler.startMeasure(profileMeasureKey);
        profiler.startMeasure(profileMeasureKey + "-" + componentClassId);
      }

      // -- Create the event now to keep long run times

      ProcessingEvent event = new ProcessingEvent(ctxt.repository,
                                                  actionComponent,
                                                  ctxt.file,
                                                  pType,
                                                  ctxt.processingData.getType());
      // The event is created and logged before the availability check, so its time covers the
      // whole component call. The same object is updated and finished in the finally.
      ctxt.repository.logProcessingEvent(event);

      try {
        if (logger.isDebugEnabled()) {
          logger.debug(actionComponent.getClass().getName());
        }

        // Can we run current actionComponent
        if (profile) {
          profiler.startMeasure(profileMeasureKey + ".isAvailable");
          profiler.startMeasure(profileMeasureKey + "-" + componentClassId + ".isAvailable");
        }
        try {
          if (!actionComponent.isAvailable()) {
            // Log that component is not available

            // Checks if the repository has overloaded autopostpone properties
            boolean autopostponed = ctxt.repository.getRepositoryProperties()
                                              .getBooleanProperty("component." + componentClassId + ".autopostpone",
                                                                  // Reads default property
                                                                  ctxt.repository.getRepositoryProperties()
                                                                                 .getBooleanProperty("autopostpone", false));

            if (autopostponed) {
              if (logger.isTraceEnabled()) {
                logger.trace("Processor " + actionComponent.getName()
                             + " is not available. Processing postponed for this component.");
              }
              event.updateStatus(ProcessingStatus.POSTPONED);
              // Passing -1 means unavailability does not consume a postponement attempt on an
              // existing log.
              ctxt.updateFileProcessingLog(actionComponent,
                                           pType,
                                           ProcessingStatus.POSTPONED,
                                           0,
                                           new ProcessingPostponedException("Processor not available"),
                                           -1);

              ctxt.processingData.addFilePostponed(ctxt.file);
            }

            else {
              if (logger.isTraceEnabled()) {
                logger.trace("Processor " + actionComponent.getName()
                             + " is not available. Processing will not be performed.");
              }
              // An unavailable component without autopostpone only marks the event. The file's
              // processing log is left as it was.
              event.updateStatus(ProcessingStatus.ERROR);
            }

            // Continue still runs the outer finally, so the event is finished and NDC and profiler
            // measures are closed.
            continue;
          }
        } finally {
          if (profile) {
            profiler.endMeasure(profileMeasureKey + "-" + componentClassId + ".isAvailable");
            profiler.endMeasure(profileMeasureKey + ".isAvailable");
          }
        }

        // Can we run current actionComponent
        if (profile) {
          profiler.startMeasure(profileMeasureKey + ".canRunComponent");
        }
        try {
          if (!ctxt.canRunComponent(actionComponent, pType)) {
            logger.trace("Continue to next processor if any.");
            event.updateStatus(ProcessingStatus.IGNORED);
            // Skipped components keep their previous log status untouched.
            continue;
          }
        } finally {
          if (profile) {
            profiler.endMeasure(profileMeasureKey + ".canRunComponent");
          }
        }

        // Run each file processor setup onto current repository.
        ProcessingStatus processingStatus = runComponent(actionComponent, pType, ctxt);
        event.updateStatus(processingStatus);
        // ERROR, POSTPONED and blacklist statuses all count as activity. Only IGNORED from every
        // component makes the file count as ignored.
        if (ProcessingStatus.IGNORED != processingStatus) {
          allIgnored = false;
        }

        // No need to continue running with other processor...
        if (ProcessingStatus.GLOBALLY_BLACKLISTED == processingStatus) {
          logger.trace("File was blacklisted globally, skip file.");
          break;
        }

        // Stop processing for parsing
        if (pType == ProcessingType.PARSING && processingStatus == ProcessingStatus.SUCCESSFUL) {
          logger.trace("Parsing was successful, interrupting call to other parsers.");
          break;
        }
      }

      catch (Throwable t) {
        event.updateStatus(ProcessingStatus.ERROR);

        logger.warn("Exception during file processing '" + actionComponent.getName() + "' for '"
                    + ctxt.file.getAbsolutePath(), t);
      }

      finally {
        if (profile) {
          profiler.endMeasure(profileMeasureKey + "-" + componentClassId);
          profiler.endMeasure(profileMeasureKey);
        }
        event.finish();
        if (logger.isDebugEnabled()) {
          NDC.pop();
        }
      }

    }
    return allIgnored;
  }

  /** 
   * Run the current component. 
   */
  private ProcessingStatus runComponent(FileActionComponent actionComponent, ProcessingType pType, RunContext ctxt) {
    Repository repository = ctxt.repository;
    String fileRelativePath = ctxt.fileRelativePath;

    long duration = -1;
    long start = System.currentTimeMillis();

    String profileMeasureKey = pType == ProcessingType.PROCESSING ? "3-processor" : "5-parser";
    String componentClassId = Util.getClassShortName(actionComponent.getClass());
    // The default of 0 disables the artificial delay for this component class.
    int processingTimestamp = channel.getIntegerProperty("fileprocessor.processingthread.processingtimestamp."
                                                             + componentClassId,
                                                         0);
    if (processingTimestamp > 0) {
      // Sleep the number of seconds set in properties to simulate a long processing
      if (profile) {
        profiler.startMeasure(profileMeasureKey + ".waittime");
        profiler.startMeasure(profileMeasureKey + "-" + componentClassId + ".waittime");
      }
      try {
        // The property gives seconds, so 5 means a 5000 ms pause. An interrupt here is swallowed,
        // and a stop request only ends the loop after the current batch.
        Thread.sleep(processingTimestamp * 1000);
      } catch (InterruptedException e) {
        // Do nothing
      }
      if (profile) {
        profiler.endMeasure(profileMeasureKey + "-" + componentClassId + ".waittime");
        profiler.endMeasure(profileMeasureKey + ".waittime");
      }
    }

    ProcessingStatus status = ProcessingStatus.IGNORED;
    Exception exception = null;
    boolean success = false;
    FileProcessingLog fileProcLog = ctxt.getLog(actionComponent, pType);
    // A component with no log yet counts as being on its first attempt.
    int numberOfAttempts = fileProcLog != null ? fileProcLog.getAttempt() : 1;

    try {
      switch (pType) {
        case PROCESSING:
          success = process((FileProcessor) actionComponent, ctxt);
          break;
        case PARSING:
          success = parse((FileParser) actionComponent, ctxt);
      }
      duration = System.currentTimeMillis() - start;
      // The processor may return false without any errors so we count only succesful processing for throwable
      if (success) {
        decThrowableCounter(actionComponent);
      }
    } catch (ProcessingException e) {
      duration = System.currentTimeMillis() - start;
      exception = e;

      // Exception can provide a custom status.
      if (e instanceof ProcessingPostponedException) {
        status = ProcessingStatus.POSTPONED;
      } else if (e.getProcessorBlackListedClass() != null) {
        status = ProcessingStatus.PARTIALLY_BLACKLISTED;
      } else if (e.isGlobalyBlacklisted()) {
        status = ProcessingStatus.GLOBALLY_BLACKLISTED;
      } else {
        // Or status is assigned according to execution time.
        if (repository.getProcessingLimitDuration() > 0 && duration > 1000 * repository.getProcessingLimitDuration()) {
          status = ProcessingStatus.PARTIALLY_BLACKLISTED;
        } else {
          status = ProcessingStatus.ERROR;
        }
      }

      // Log the exception ONCE if not equal to previous message.
      if (!ctxt.isAlreadyLogged(actionComponent, pType, e)) {
        Throwable cause = e.getCause();
        if (cause == null) {
          // The cause might be null when the processing failed but without explicit exception
          if (e.isIgnoreExceptionInLog()) {
            logger.debug("An exception occured while processing, it is marked as not important by the processor (file='"
                         + fileRelativePath + "', processor='" + actionComponent.getName() + "', message='"
                         + e.getMessage() + "')");
          } else {
            logger.warn("An exception occured while processing file '" + fileRelativePath
                        + "', with processor '" + actionComponent.getName() + "', with message :\"" + e.getMessage()
                        + "\"");
          }
        } else {
          // The cause is not-null, it means that the exception derive from a ProcessingException
          if (e.isIgnoreExceptionInLog()) {
            logger.debug("An unknown exception occured during processing, it is marked as not important by the processor (file='"
                         + fileRelativePath + "', processor='" + actionComponent.getName() + "')",
                         cause);
          } else {
            logger.warn("Error during file processing of '" + fileRelativePath + "' by '"
                        + actionComponent.getName() + "' : Exception of class '" + cause.getClass().getSimpleName()
                        + "' with message '" + cause.getMessage()
                        + "'. Check file's status in back office.",
                        cause);
          }
        }
      }

    } catch (Exception e) {
      // Only non-ProcessingException failures count here. With MAX_THROWABLE at 3 and a decrement
      // on each success, the sequence fail, success, fail, fail leaves the counter at 2 and the
      // component stays. Three failures with no success between them remove the component class
      // from the repository.
      incThrowableCounter(actionComponent);
      if (hasThrownTooMuchThrowables(actionComponent)) {
        logger.warn("Processor '"
                    + actionComponent.getName()
                    + "' has thrown too many unexceptected throwable : component has been removed from repository "
                    + ctxt.repository.getId()
                    + "! You must edit&save admin properties or restart the site to enable this component again.");
        ctxt.repository.removeActionComponent(actionComponent.getClass());
      }
      duration = System.currentTimeMillis() - start;
      exception = e;

      // Log the exception ONCE if not equal to previous message.
      if (!ctxt.isAlreadyLogged(actionComponent, pType, exception)) {
        logger.warn("Error during file processing of '" + fileRelativePath + "' by '" + actionComponent.getName()
                    + "' :" + e.getMessage() + ". Check file's status in back office.", e);
      }

      // Status is assigned according to execution time.
      if (repository.getProcessingLimitDuration() > 0 && duration > 1000 * repository.getProcessingLimitDuration()) {
        status = ProcessingStatus.PARTIALLY_BLACKLISTED;
      } else {
        status = ProcessingStatus.ERROR;
      }
    }

    // Update all deleted files
    if (Operation.FILE_DELETE.equals(ctxt.processingData.getOperation())) {
      status = ProcessingStatus.DELETED;
    } else if (success) {
      // Mark the status as successful if no exception has occured
      status = ProcessingStatus.SUCCESSFUL;
    }

    // For processor, if status is postponed then check whether the maximum
    // number of attempts has been reached.
    if (pType == ProcessingType.PROCESSING && status == ProcessingStatus.POSTPONED) {
      // With a maximum of 3 attempts, a new log is stored with attempt 1. The next postponement
      // raises it to 2. The one after that sees 2+1 >= 3, so the file is partially blacklisted for
      // this processor and the counter drops back to 0. Without an existing log the count is not
      // incremented, because the new log is created with attempt 1.
      if ((numberOfAttempts + 1) >= repository.getProcessingMaximumAttempts()) {
        numberOfAttempts = 0;
        status = ProcessingStatus.PARTIALLY_BLACKLISTED;
        // The message of this exception is what gets stored in the log.
        exception = new ProcessingException("Maximum postponed attempt ("
                                            + repository.getProcessingMaximumAttempts()
                                            + ") reached.");
      } else {
        if (fileProcLog != null) {
          ++numberOfAttempts;
        }

        ctxt.processingData.addFilePostponed(ctxt.file);
      }
    }

    // Update log.
    if (profile) {
      profiler.startMeasure(profileMeasureKey + ".log-update");
    }
    ctxt.updateFileProcessingLog(actionComponent, pType, status, duration, exception, numberOfAttempts);
    if (profile) {
      profiler.endMeasure(profileMeasureKey + ".log-update");
    }

    return status;
  }

  private boolean process(FileProcessor processor, RunContext ctxt) throws ProcessingException {
    long start = System.currentTimeMillis();

    String componentClassId = Util.getClassShortName(processor.getClass());
    boolean success = false;
    try {
      if (profile) {
        profiler.startMeasure("3-processor.process");
        profiler.startMeasure("3-processor-" + componentClassId + ".process");
      }
      // ctxt.ctxt is one map shared by every component run on this file.
      success = processor.process(ctxt.file, ctxt.ctxt);
    } finally {
      if (profile) {
        profiler.endMeasure("3-processor-" + componentClassId + ".process");
        profiler.endMeasure("3-processor.process");
      }
    }

    if (logger.isTraceEnabled()) {
      long duration = System.currentTimeMillis() - start;
      logger.trace(duration + " millis to process file '" + ctxt.file.getAbsolutePath() + "' with processor '"
                   + processor.getName() + "'");
    }

    return success;
  }

  private boolean parse(FileParser parser, RunContext ctxt) throws ProcessingException {
    Repository repository = ctxt.repository;
    ProcessingData data = ctxt.processingData;
    File file = ctxt.file;

    // For a delete, the file is removed from the index and true is returned. The status is then
    // replaced by DELETED in runComponent.
    if (Operation.FILE_DELETE.equals(data.getOperation())) {
      // Here as the file has been deleted, we must completely remove it from the index
      // not only refresh the index
      profiler.startMeasure("5-parser.lucene.removeFile");
      repository.getIndexer().removeFile(file, ctxt.ctxt);
      profiler.endMeasure("5-parser.lucene.removeFile");

    } else {
      // Shortcircuit for 0-size file
      if (file.length() == 0) {
        // An empty file counts as parsed successfully, with no text file and no index entry.
        return true;
      }

      String componentClassId = Util.getClassShortName(parser.getClass());
      File parserFile = FPUtil.getAssociatedTextFile(file);

      try {
        if (profile) {
          profiler.startMeasure("5-parser.extractText");
          profiler.startMeasure("5-parser-" + componentClassId + ".extractText");
        }

        // Success is judged only by a change in the text file's modification time, with 0 when the
        // file is absent. If the time is unchanged the parser reports false and the next parser is
        // tried.
        long parserFileLastModified = parserFile.exists() ? parserFile.lastModified() : 0;

        parser.extractText(file, parserFile, ctxt.ctxt);

        long parserFileLastModified2 = parserFile.exists() ? parserFile.lastModified() : 0;
        boolean isNewFile = parserFileLastModified2 != parserFileLastModified;

        // Make sure extractText() method of parser has create or updated parserFile
        if (!isNewFile) {
          return false;
        }

        AssociatedFilesManager.getInstance().fireAddEvent(file, parserFile);
      } finally {
        if (profile) {
          profiler.endMeasure("5-parser-" + componentClassId + ".extractText");
          profiler.endMeasure("5-parser.extractText");
        }
      }

      // The text file is still produced and announced for non-indexable repositories. Only the
      // index update is skipped.
      if (repository.isIndexable()) {
        try {
          profiler.startMeasure("5-parser.lucene.addFile");
          repository.getIndexer().addFile(file, parserFile, ctxt.ctxt);
        } finally {
          profiler.endMeasure("5-parser.lucene.addFile");
        }
      }

    }

    return true;
  }

  /* ****************************************************************************************** */
  //                                      Run info
  /* ****************************************************************************************** */

  private static class RunContext {
    final ProcessingData processingData;
    final Repository repository;
    final File file;
    final long fileLastModifiedDate;
    final String fileRelativePath;
    final List<FileProcessingLog> logList;
    final Map<String, FileProcessingLog> processorComponentToLogMap;
    final Map<String, FileProcessingLog> parserComponentToLogMap;
    final Map<String, Object> ctxt = new HashMap<String, Object>();

    RunContext(ProcessingData processingData, File file) {
      this.processingData = processingData;
      this.repository = processingData.getRepository();
      this.file = file;
      this.fileLastModifiedDate = file.lastModified();
      this.fileRelativePath = FPUtil.fromSystemFileSeparatorToInnerFileSeparator(repository.getFilenameRelativeToBaseDirectory(file));
      this.logList = repository.getFileProcessingLogs(file);
      this.processorComponentToLogMap = new HashMap<String, FileProcessingLog>();
      this.parserComponentToLogMap = new HashMap<String, FileProcessingLog>();
      // Logs without a component stay only in logList. The global blacklist check and
      // isParsingNeeded still see them.
      for (FileProcessingLog log : logList) {
        if (log.getComponent() == null) {
          continue;
        }
        if (ProcessingType.PROCESSING.equals(log.getProcessingTypeEnum())) {
          // Maps are keyed by component name and read with the class name in getLog. When a
          // component has several logs, the last one in the list wins.
          processorComponentToLogMap.put(log.getComponent(), log);
        } else {
          parserComponentToLogMap.put(log.getComponent(), log);
        }
      }

      if (repository.getId().equals("JCMSUpload")) {
        // The upload index is looked up with an "upload/" prefix on the inner-separator path.
        String fileRelativeName = "upload/" + fileRelativePath;
        Data uploadFileDoc = (Data) Util.getFirst(Channel.getChannel()
                                                  .getFileIndexManager()
                                                  .getIndexedDataSet(fileRelativeName, true));
        // The file might be deleted in GUI while processing...
        if (uploadFileDoc instanceof FileDocument) {
          ctxt.put("FileActionComponent.CURRENT_FILE_DOCUMENT", (FileDocument) uploadFileDoc);
        }
      }

      ctxt.put("FileActionComponent.CURRENT_REPOSITORY", repository);
      ctxt.put("FileActionComponent.CURRENT_OPERATION", processingData.getOperation());
      ctxt.put("FileActionComponent.PROCESSING_TYPE", processingData.getType());

      // Components can reach this run context through the shared map.
      ctxt.put("ProcessingThread.RUN_CONTEXT", this);
    }

    /**
     * Check the file size against the permissions defined in the repository properties.
     */
    public boolean checkPermission() {

      if (file == null) {
        return false;
      }

      // Size limit lookup: for "application/pdf" the keys tried are
      // permission.size.application/pdf, then permission.size.application, then
      // permission.size.default, and finally no limit. A value of -1 means unset. A type that is
      // empty or has no slash falls back to the key "permission.size.".
      String fileMimeType = FileDocument.getRealContentType(null, IOUtil.getExtension(file));

      // Permission size by type
      JProperties props = repository.getRepositoryProperties();
      long maxFileSize = props.getLongProperty("permission.size." + fileMimeType, -1);

      if (maxFileSize == -1) {
        // Permission size of the top level type
        int pos = Util.isEmpty(fileMimeType) ? -1 : fileMimeType.indexOf("/");
        maxFileSize = props.getLongProperty("permission.size."
                                                + (pos > 0 ? fileMimeType.substring(0, pos) : ""),
                                            -1);

        // Default permission size or no limit
        if (maxFileSize == -1) {
          maxFileSize = props.getLongProperty("permission.size.default", -1);
          if (maxFileSize == -1) {
            maxFileSize = Long.MAX_VALUE;
          }
        }
      }

      long fileSize = file.length();
      // Sizes are in bytes, and a file exactly at the limit passes.
      if (fileSize > maxFileSize) {

        if (logger.isTraceEnabled()) {
          logger.trace("File does not pass file size permission: current size = " + fileSize
                       + ", maximum authorized = "
                       + maxFileSize);
        }

        return false;
      }

      return true;
    }

    private boolean isParsingNeeded() {
      // Get last success
      FileProcessingLog parsingSuccess = null;
      for (FileProcessingLog log : logList) {
        if (log.getProcessingTypeEnum() == ProcessingType.PARSING && log.getStatusEnum() == ProcessingStatus.SUCCESSFUL
            && (parsingSuccess == null || !parsingSuccess.getUdate().after(log.getUdate()))) {
          parsingSuccess = log;
        }
      }
      if (parsingSuccess == null) {
        // First run, parsing is needed.
        return true;
      }

      // A file modified at the same millisecond as the last successful parse, or later, is parsed
      // again.
      if (fileLastModifiedDate < parsingSuccess.getUdate().getTime()) {
        logger.trace("File is older than most recent parsing, parsing not needed.");
        return false;
      }

      return true;
    }

    private boolean canRunComponent(FileActionComponent component, ProcessingType pType) {
      FileProcessingLog log = getLog(component, pType);
      if (log == null) {
        return true;
      }

      // If Processor was blacklisted, processing can't be performed
      if (log.getStatusEnum().isBlacklisted()) {
        logger.trace("File is blacklisted (" + log.getStatusEnum() + "), continue to next processor if any.");
        return false;
      }

      // If Processor was unsuccessful, allow better run than last run.
      if (log.getStatusEnum() != ProcessingStatus.SUCCESSFUL) {
        if (logger.isTraceEnabled()) {
          logger.trace("File was unsuccessful on prior invocation, but not blacklisted (" + log.getStatusEnum()
                       + "), process with component now.");
        }

        return true;
      }

      // If file is older than last successful try then skip the action
      if (fileLastModifiedDate < log.getUdate().getTime()) {
        if (logger.isTraceEnabled()) {
          logger.trace("File is older than last processing ("
                       + fileLastModifiedDate
                       + " vs "
                       + log.getUdate().getTime()
                       + "), processing not needed for current component, continue to next processor if any.");
        }
        return false;
      }

      return true;
    }

    private boolean isAlreadyLogged(FileActionComponent component, ProcessingType pType, Exception e) {
      FileProcessingLog log = getLog(component, pType);
      if (log == null) {
        return false;
      }
      String newMessage = e.getMessage();
      String previousMessage = log.getMessage();

      // Only the message is compared with the stored one. A failure repeating the same message on
      // later passes is therefore logged once, and a null stored message never matches.
      if (previousMessage != null && previousMessage.equals(newMessage)) {
        return true;
      }
      return false;
    }

    public void updateFileProcessingLog(FileActionComponent component,
                                        ProcessingType pType,
                                        ProcessingStatus status,
                                        long duration,
                                        Exception e,
                                        int attempt) {
      FileProcessingLog log = getLog(component, pType);
      if (log == null) {
        // The new log goes into the list and the map, so later lookups in this pass find it
        // instead of creating a duplicate.
        log = repository.addFileProcessingLog(file, component, pType, status, duration, e, attempt);
        logList.add(log);
        if (ProcessingType.PROCESSING.equals(pType)) {
          processorComponentToLogMap.put(log.getComponent(), log);
        } else {
          parserComponentToLogMap.put(log.getComponent(), log);
        }
      } else {
        log.setUdate(HibernateUtil.getCurrentDate());
        log.setStatus(status);
        log.setDuration(duration);
        log.setMessage(e != null ? e.getMessage() : null);
        // A negative attempt leaves the stored attempt count unchanged. Callers pass -1 when
        // unavailability must not count as an attempt.
        if (attempt >= 0) {
          log.setAttempt(attempt);
        }
        log.performUpdate(channel.getDefaultAdmin());
      }
    }

    private FileProcessingLog getLog(FileActionComponent component, ProcessingType pType) {
      String componentClassName = component.getClass().getName();
      FileProcessingLog log;
      if (ProcessingType.PROCESSING.equals(pType)) {
        log = processorComponentToLogMap.get(componentClassName);
      } else {
        log = parserComponentToLogMap.get(componentClassName);
      }
      return log;
    }
  }

  /**
   * There is one profiler per thread. Calls made while not profiling are no-ops, which is why some
   * measures are not guarded by the profile flag.
   */
  static class ProcessingThreadProfiler {

    /**
     * Indicates whether the profiler is currently working or not.
     * Multiple calls to startProfiling() and endProfiling() are handled properly.
     * A call to startMeasure() or endMeasure() before startProfiling() or after endProfiling() is ignored.
     */
    boolean isProfiling                = false;

    /**
     * Time at which profiling has started. Undefined if not profiling.
     */
    long profilingStart                = 0L;

    /**
     * Number of files processed since profiling has started.
     */
    long filesNbr                      = 0L;

    /**
     * Map of measure keys. Each key is associated to the time at which measure has started.
     */
    Map<String, Long> pendingMeasureMap = new LinkedHashMap<String, Long>();

    /**
     * Map of measures. Each key is associated to finish measures.
     */
    Map<String, List<Long>> measuresMap = new TreeMap<String, List<Long>>();

    /**
     * Initialize data structures and set the profiling start time.
     */
    public void startProfiling() {
      isProfiling = true;
      pendingMeasureMap.clear();
      measuresMap.clear();
      profilingStart = System.currentTimeMillis();
      filesNbr = 0L;
    }

    /**
     * Increments number of processed files.
     */
    public void incrementFileNbr() {
      if (!isProfiling)
        return;
      filesNbr++;
    }

    /**
     * Add a measure key to the pending measure map.
     * @param key Key associated to the event to measure.
     */
    public void startMeasure(String key) {
      if (!isProfiling)
        return;
      // Restarting a pending key discards its earlier start time.
      Long pendingMeasureTime = pendingMeasureMap.remove(key);
      if (pendingMeasureTime != null) {
        logger.info("Previous profiling measure " + key + " was not ended properly, its value might not be exact.");
      }
      pendingMeasureMap.put(key, System.currentTimeMillis());
    }

    /**
     * End the associated measure : ignore measures that were not started and are neither
     * in the pending map. Remove the measure from pending map, compute elapsed time
     * and add it in the finished map.
     * @param key Key associated to the event to measure.
     */
    public void endMeasure(String key) {
      if (!isProfiling)
        return;
      Long pendingMeasureTime = pendingMeasureMap.remove(key);
      if (pendingMeasureTime == null) { // capture as endMeasure has been called, but not startMeasure. ignore.
        return;
      }
      List<Long> measureList = measuresMap.get(key);
      if (measureList == null) {
        measureList = new LinkedList<Long>();
        measuresMap.put(key, measureList);
      }
      measureList.add(System.currentTimeMillis() - pendingMeasureTime);
    }

    /**
     * End profiling, and log results of profiling.
     */
    public void endProfiling() {
      if (!isProfiling)
        return;

      isProfiling = false;
      long totalDuration = System.currentTimeMillis() - profilingStart;

      if (pendingMeasureMap.size() != 0) {
        logger.info("Some profiling measures were not ended properly, corresponding values might not be exact : ");
        for (String key : pendingMeasureMap.keySet()) {
          logger.info(" - " + key);
        }
      }

      logger.info("Profiling results for processing of "
                  + filesNbr
                  + " files in "
                  + DateUtil.formatDuration(totalDuration));
      logger.info(" id, measure nbr, total duration, total duration percent, average duration");

      // measuresMap is a TreeMap, so the numeric prefixes "0-" to "7-" print the measures in step
      // order.
      for (Entry<String, List<Long>> measuresSet : measuresMap.entrySet()) {
        String key = measuresSet.getKey();
        List<Long> measures = measuresSet.getValue();
        long complete = 0;
        for (Long measure : measures) {
          complete += measure;
        }
        long nbr = measures.size();
        // Integer percent, for example 250 ms of a 1000 ms run gives 25%.
        long totalDurationPercent = (100 * complete) / totalDuration;
        // A list exists only once a measure was added to it, so nbr is at least 1.
        long averageDuration = complete / nbr;
        logger.info(" "
                    + key
                    + ", "
                    + nbr
                    + ", "
                    + DateUtil.formatDuration(complete)
                    + ", "
                    + totalDurationPercent
                    + "%, "
                    + DateUtil.formatDuration(averageDuration));
      }
      pendingMeasureMap.clear();
      measuresMap.clear();
    }
  }
}
