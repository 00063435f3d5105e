/*
 * Describes one unit of file-processing work for a repository: a directory scan, an explicit file
 * set, or a single file, together with the operation to apply. It also records which files ended
 * up processed, ignored or postponed. FileProcessorManager queues these objects, and its
 * queueContains skips finished ones. Each object moves through a fixed order: files may be added
 * only before setStarted, outcomes only between setStarted and setFinished, and each of those two
 * calls is allowed once. setFinished may drop the file sets and keep only their sizes, and it
 * wakes any thread blocked in waitFinished.
 */
package com.daldator.jcms.fileprocessor.processingmanagement;

import com.daldator.jcms.fileprocessor.DirectoryScanner;
import com.daldator.jcms.fileprocessor.FileActionComponent;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.util.Util;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * File Processing Data Object
 */
public class ProcessingData {

  public static final String REVISION = "$Revision: 82298 $";

  public enum Type {
    SCANNER, FILESET, FILE
  }

  /**
   * Taken at construction, so it marks creation time rather than the moment work begins.
   */
  private final Date creationDate;
  private final Repository repository;
  private final Type type;
  private final FileActionComponent.Operation operation;

  /**
   * Not final because the scanner constructor replaces it and setFinished may set it to null.
   */
  private Set<File> fileSet;
  private Set<File> fileProcessedSet;
  private Set<File> fileIgnoredSet;
  private Set<File> filePostponedSet;
  
  /**
   * -1 means no snapshot has been taken. The count getters return the live set size while the set
   * exists and fall back to these values after setFinished releases the sets.
   */
  private int fileCount = -1;
  private int fileProcessedCount = -1;
  private int fileIgnoredCount = -1;
  private int filePostponedCount = -1;

  private Date processingStartDate = null;
  private Date processingEndDate = null;

  private File currentFile;
  /**
   * Set only by setInterrupted, which also finishes the processing.
   */
  private boolean interrupted = false;
  /**
   * Can only become true for SCANNER data, since setPartialScan ignores other types.
   */
  private boolean partialScan = false;

  /**
   * A non-null repository is required because setFinished reads its properties.
   */
  private ProcessingData(final Repository repository, final Type type, final FileActionComponent.Operation operation) {
    if (repository == null) {
      throw new IllegalArgumentException("repository must not be null");
    }

    this.creationDate = new Date();
    this.repository = repository;
    this.type = type;
    this.fileSet = new LinkedHashSet<File>();
    this.fileProcessedSet = new LinkedHashSet<File>();
    this.fileIgnoredSet = new LinkedHashSet<File>();
    this.filePostponedSet = new LinkedHashSet<File>();
    this.operation = operation;
  }
  
  public ProcessingData(final Repository repository, final DirectoryScanner directoryScanner) {
    this(repository, Type.SCANNER, FileActionComponent.Operation.FILE_CREATE_OR_UPDATE);
    // Scanner data always uses FILE_CREATE_OR_UPDATE. It holds the scanner's own file set
    // reference in place of the empty set built by the private constructor.
    this.fileSet = directoryScanner.getFilesToProcess();
    if (directoryScanner.isPartialScan()) {
      setPartialScan();
    }
  }
  
  public ProcessingData(final Repository repository, Set<File> fileSet, final FileActionComponent.Operation operation) {
    this(repository, Type.FILESET, operation);
    // Copies the given files into this object's ordered set, so the caller's set is not kept.
    this.fileSet.addAll(fileSet);
  }
  
  public ProcessingData(final Repository repository, File file, final FileActionComponent.Operation operation) {
    this(repository, Type.FILE, operation);
    this.addFile(file);
  }
  
  public Repository getRepository() {
    return this.repository;
  }
  
  public Type getType() {
    return this.type;
  }
  
  public Date getCreationDate() {
    return this.creationDate;
  }
 
  /**
   * @return the operation to do on the ProcessingData's fileSet
   */
  public FileActionComponent.Operation getOperation() {
    return this.operation;
  }

  public void addFile(File file) {
    // Files can be added only before setStarted, which keeps the work list fixed once processing
    // begins.
    if (isStarted() || isFinished()) {
      throw new IllegalStateException("File cannot be added to the file to be processed once the processing has already started/finished.");
    }
    this.fileSet.add(file);
  }
  
  public Set<File> getFileSet() {
    return this.fileSet;
  }
  
  public int getFileCount() {
    // For example, a FILESET of 5 files has a live size of 5. After setFinished releases the set,
    // fileSet is null and the snapshot 5 is returned instead.
    return fileSet == null ? fileCount : fileSet.size();
  }
  
  /**
   * Synchronized with the other outcome adders and the start/finish transitions. Outcomes are
   * accepted only after setStarted and before setFinished.
   */
  public synchronized void addFileProcessed(File file) {
    if (isFinished()) {
      throw new IllegalStateException("File cannot be added to the file processed after the processing is finished.");
    }
    if (!isStarted()) {
      throw new IllegalStateException("File cannot be added to the file processed if the processing is not started/finished.");
    }
    this.fileProcessedSet.add(file);
  }
  
  public Set<File> getFileProcessedSet() {
    return this.fileProcessedSet;
  }
  
  public int getFileProcessedCount() {
    return this.fileProcessedSet == null ? fileProcessedCount : this.fileProcessedSet.size();
  }
  
  public synchronized void addFileIgnored(File file) {
    if (isFinished()) {
      throw new IllegalStateException("File cannot be added to the file ignored after the processing is finished.");
    }
    if (!isStarted()) {
      throw new IllegalStateException("File cannot be added to the file ignored if the processing is not started/finished.");
    }
    this.fileIgnoredSet.add(file);
  }
  
  public Set<File> getFileIgnoredSet() {
    return this.fileIgnoredSet;
  }
  
  public int getFileIgnoredCount() {
    return this.fileIgnoredSet == null ? fileIgnoredCount : this.fileIgnoredSet.size();
  }
  
  public synchronized void addFilePostponed(File file) {
    if (isFinished()) {
      throw new IllegalStateException("File cannot be added to the file postponed after the processing is finished.");
    }
    if (!isStarted()) {
      throw new IllegalStateException("File cannot be added to the file postponed if the processing is not started/finished.");
    }
    this.filePostponedSet.add(file);
  }
  
  public Set<File> getFilePostponedSet() {
    return this.filePostponedSet;
  }
  
  public int getFilePostponedCount() {
    return this.filePostponedSet == null ? filePostponedCount : this.filePostponedSet.size();
  }
  
  public Date getProcessingStartDate() {
    return this.processingStartDate;
  }
  
  public Date getProcessingEndDate() {
    return this.processingEndDate;
  }
  
  public File getCurrentFile() {
    return this.currentFile;
  }
  
  public void setCurrentFile(File currentFile) {
    this.currentFile = currentFile;
  }
  
  public boolean isInterrupted() {
    return this.interrupted;
  }
  
  public void setInterrupted() {
    // The interrupted flag is set before setFinished runs, so it stays true even if setFinished
    // throws because the data was already finished.
    this.interrupted = true;
    setFinished();
  }
  
  public boolean isStarted() {
    return this.processingStartDate != null;
  }
  
  /**
   * Synchronized so that two threads cannot both pass the started check.
   */
  public synchronized void setStarted() {
    if (isStarted()) {
      throw new IllegalStateException(
          "The processing of this Data has already been started. Method setStarted() cannot be invoked twice.");
    }
    
    this.processingStartDate = new Date();
  }
  
  public boolean isFinished() {
    return this.processingEndDate != null;
  }
  
  public synchronized void setFinished() {
    if (isFinished()) {
      throw new IllegalStateException(
          "The processing of this Data has already been ended. Method setFinished() cannot be invoked twice.");
    }
    
    // Unless configured otherwise, release the file sets and only keep their sizes
    if (!Util.toBoolean(repository.getRepositoryProperties().getProperty("keepProcessingDataFileSet", ""), false) && Type.FILE != type) {
      this.fileCount = fileSet.size();
      this.fileProcessedCount = fileProcessedSet.size();
      this.fileIgnoredCount = fileIgnoredSet.size();
      this.filePostponedCount = filePostponedSet.size();
      
      this.fileSet = null;
      this.fileProcessedSet = null;
      this.fileIgnoredSet = null;
      this.filePostponedSet = null;
    }

    this.processingEndDate = new Date();
    // Clears the current file so a finished object no longer reports one in progress.
    this.currentFile = null;
    
    // Wakes the threads blocked in waitFinished on this object's monitor.
    notifyAll();
  }
  
  public synchronized void waitFinished() throws InterruptedException {
    // Loops so that a wakeup before the end date is set sends the caller back to waiting.
    while (this.processingEndDate == null) {
      wait();
    }
  }

  public void setPartialScan() {
    // Any type other than SCANNER is ignored silently, so only scans can be flagged as partial.
    if (this.type != Type.SCANNER) {
      return;
    }

    this.partialScan = true;
  }

  public boolean isPartialScan() {
    return this.partialScan;
  }

}
