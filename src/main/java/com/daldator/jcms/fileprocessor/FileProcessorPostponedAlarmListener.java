package com.daldator.jcms.fileprocessor;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingLog;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingData;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jdring.AlarmEntry;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Cron task to check if postponed Files have been processed and reschedule if not
 * 
 * 
 * @see FileProcessorPostponedAlarmListener
 */
public class FileProcessorPostponedAlarmListener extends TransactionalAlarmListener {
  
  public static final String REVISION = "$Revision: 87478 $";

  private static Logger logger = Logger.getLogger(FileProcessorPostponedAlarmListener.class);
  
  //Repository to check for status
  private Repository repository;
  
  /**
   * Main constructor
   * 
   * @throws IOException
   */
  public FileProcessorPostponedAlarmListener(Repository repo) throws IOException {
    // This task checks only this repository.
    repository = repo;
  }
  
  /**
   * 
   * @see com.daldator.jcms.db.TransactionalAlarmListener#handleTransactionalAlarm(com.daldator.jdring.AlarmEntry)
   */
  @Override
  public void handleTransactionalAlarm(AlarmEntry alarmEntry) {
    // Any throwable is logged and swallowed, so a failing check does not propagate out of the
    // alarm handler.
    try {
      run();
    } catch (Throwable t) {     
      logger.warn("A throwable occurred while prossessing files.", t);
    }
  }
  
  /**
   * Check for postponed repo file and (re)process if necessary
   */
  private void run() {
    try {
      
      if(!FileProcessorManager.isEnabled()) {
        logger.trace("[" + repository.getId() + "] FileProcessor is disabled, skip postponed processing check...");
        return;
      }
      
      if (logger.isTraceEnabled()) {
        logger.trace("[" + repository.getId() + "] starting check for postponed processing...");
      }
      
      //check ProcessingManager queue for any postponed file
      if (FileProcessorManager.getInstance().queueContains(repository, FileActionComponent.Operation.FILE_OPERATION_POSTPONED, null)) {
        // While a postponed job is still queued, no new one is built. The check resumes once that
        // job has run, so postponed files are not queued twice.
        logger.trace("[" + repository.getId() + "] postponed processing are already part of the queue. Check will be performed when currently postponed files have been processed.");
        return;
      }
      
      // Filenames dedupe logs written for the same file by several components. The linked sets
      // keep the order in which the logs were returned.
      Set<String> postponedFilenames = new LinkedHashSet<String>();
      Set<File> postponedFiles = new LinkedHashSet<File>();
      
      //List "current" postponed file from db
      for (FileProcessingLog log : repository.getPostponedProcessingLogs()) {
        
        //Log may have been created by multiple component, skip duplicate
        if (postponedFilenames.contains(log.getFilename())) {
          continue;
        }
        
        // A file already queued by any operation is skipped without recording its name, so a later
        // log for the same name is checked again.
        File postponedFile = repository.getFile(log.getFilename());

        //Check if file is currently part of the processing queue
        if (FileProcessorManager.getInstance().queueContains(repository, null, postponedFile)) {
          logger.trace("[" + repository.getId() + "] " + postponedFile + " is already part of the processing queue, skip it.");
          continue;
        }

        //Everything ok, add postponed file 
        postponedFilenames.add(log.getFilename());
        postponedFiles.add(postponedFile);
        
      }
      
      // An empty set queues nothing.
      if (Util.notEmpty(postponedFiles)) {
        
        if (logger.isTraceEnabled()) {
          logger.trace("[" + repository.getId() + "] Adding " + postponedFiles.size() + " postponed file(s) to the queue");
        }
        
        //add postponed file to the queue
        ProcessingData processingData = new ProcessingData(repository, postponedFiles , FileActionComponent.Operation.FILE_OPERATION_POSTPONED);
        // All postponed files go into a single ProcessingData with the postponed operation, which
        // is what the queue check above looks for on the next run.
        FileProcessorManager.getInstance().add(processingData);
        
      } else {
        if (logger.isTraceEnabled()) {
          logger.trace("[" + repository.getId() + "] No postponed files.");
        }
      }
      
    } finally {
      NDC.pop();
    }
  }
}
