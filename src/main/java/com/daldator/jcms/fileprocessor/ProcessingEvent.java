package com.daldator.jcms.fileprocessor;

import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingData;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingStatus;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingType;
import com.daldator.jcms.fileprocessor.repository.Repository;

import java.io.File;
import java.util.Date;

/**
 * Event to be sent to FileProcessorListeners when file processing starts/stops (or
 * errors)
 */
public class ProcessingEvent {
  
  public static final String REVISION = "$Revision: 29009 $";
  private final Repository repository;
  private final Date start;
  private final FileActionComponent component;
  private final File file;
  private final ProcessingType type;
  private final ProcessingData.Type processingDataType;
  /**
   * Only status and end change after construction; they stay null until updateStatus and finish
   * are called.
   */
  private ProcessingStatus status = null;
  private Date end = null;
  
  /**
   * Main Constructor
   * 
   * @param repo Repository
   * @param component Component
   * @param file File
   * @param processingType ProcessingType
   * @param pt type
   */
  public ProcessingEvent(Repository repo, FileActionComponent component, File file, ProcessingType processingType, ProcessingData.Type pt) {
    super();
    // The start date is taken when the event is built, not when processing begins.
    this.start = new Date();
    this.repository = repo;
    this.component = component;
    this.file = file;
    this.type = processingType;
    this.processingDataType = pt;
  }
  
  /**
   * Update status
   * 
   * @param status ProcessingStatus
   */
  public void updateStatus(ProcessingStatus status) {
    // Each call replaces the previous status.
    this.status = status;
  }
  
  /**
   * Mark process as finished
   */
  public void finish() {
    // Each call moves the end date to now.
    this.end = new Date();
  }
  
  /**
   * @return Repository
   */
  public Repository getRepository() {
    return repository;
  }

  /**
   * @return Date
   */
  public Date getStartDate() {
    return start;
  }

  /**
   * @return FileActionComponent
   */
  public FileActionComponent getComponent() {
    return component;
  }
  
  /**
   * @return File
   */
  public File getFile() {
    return file;
  }
  
  /**
   * @return ProcessingType
   */
  public ProcessingType getType() {
    return type;
  }
  
  /**
   * @return ProcessingStatus
   */
  public ProcessingStatus getStatus() {
    return status;
  }
  
  /**
   * @return Date or null if not yet finished
   */
  public Date getEndDate() {
    return end;
  }
  
  /**
   * @return ProcessingData.Type
   */
  public ProcessingData.Type getProcessingDataType() {
    return processingDataType;
  }
}
