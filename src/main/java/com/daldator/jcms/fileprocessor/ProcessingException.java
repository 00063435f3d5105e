package com.daldator.jcms.fileprocessor;

/**
 * Exception thrown by processor that performed a FileProcessing.
 * <p>
 * Most of the time a simple "postponed processing" details (message) is sufficient to notify the system that
 * the processing was not completed.
 * <p>
 * But in some special cases, this exception allows a processor to blacklist a entire FileProcessor repository or even a single component.
 * {@link ProcessingException} can also hide previous exception to prevent logging of facultative exception
 *  
 * @see ProcessingPostponedException
 *
 */
public class ProcessingException extends Exception {
  
  public static final String REVISION = "$Revision: 26564 $";

  /**
   * By default there is no global or component blacklisting, and the stack trace is logged.
   */
  private boolean globalBlacklist = false;
  private Class<? extends FileActionComponent> processorBlackListedClass = null;
  
  private boolean ignoreExceptionInLog = false;

  
  /**
   *  Constructor with a cause
   */
  public ProcessingException(Throwable cause) {
    super(cause);
    globalBlacklist = false;
  }
  
  /**
   *  Usual constructor
   */
  public ProcessingException(String message) {
    super(message);
    globalBlacklist = false;
  }
  
  /**
   * Allow to set the file global blacklist status.
   * 
   * @param cause
   * @param globalBlacklist
   */
  public ProcessingException(Throwable cause, boolean globalBlacklist) {
    super(cause);
    this.globalBlacklist = globalBlacklist;
    // ignoreExceptionInLog is still false here, so the result equals globalBlacklist. A global
    // blacklist leaves the stack trace out of the log.
    this.ignoreExceptionInLog = globalBlacklist || ignoreExceptionInLog;
  }
  
  /**
   * Allow to set the file global blacklist status.
   * 
   * @param message
   * @param globalBlacklist
   */
  public ProcessingException(String message, boolean globalBlacklist) {
    super(message);
    this.globalBlacklist = globalBlacklist;
    this.ignoreExceptionInLog = globalBlacklist || ignoreExceptionInLog;
  }
  
  /**
   * Allow to blacklist file for the current component
   * 
   * @param cause
   * @param processorBlackListedClass (!!!Must not be null!!!)
   */
  public ProcessingException(Throwable cause, Class<? extends FileActionComponent> processorBlackListedClass) {
    super(cause);
    // The class is stored unchecked. A null here makes getProcessorBlackListedClass return null,
    // as if no component were blacklisted.
    this.processorBlackListedClass = processorBlackListedClass;
  }
  
  /**
   * Allow to blacklist file for the current component
   * 
   * @param message
   * @param processorBlackListedClass (!!!Must not be null!!!)
   */
  public ProcessingException(String message, Class<? extends FileActionComponent> processorBlackListedClass) {
    super(message);
    this.processorBlackListedClass = processorBlackListedClass;
  }
  
  /**
   * @return true if the file should be globally blacklisted
   */
  public boolean isGlobalyBlacklisted() {
    return globalBlacklist;
  }
  
  /**
   * Mark the global blacklisted status
   * @param globalBlacklist
   */
  public void setGlobalBlacklist(boolean globalBlacklist) {
    // Unlike the constructors, this does not change ignoreExceptionInLog.
    this.globalBlacklist = globalBlacklist;
  }
  
  /**
   * The FileProcessor component that should blacklist this file
   * (most of the time the component that got this ProcessingException)
   * 
   * @return the blacklisted component class, may be null
   */
  public Class<? extends FileActionComponent> getProcessorBlackListedClass() {
    return processorBlackListedClass;
  }

  /**
   * Set the Processor component to be blacklisted
   * @param processorBlackListedClass
   */
  public void setProcessorBlackListedClass(Class<? extends FileActionComponent> processorBlackListedClass) {
    this.processorBlackListedClass = processorBlackListedClass;
  }

  /**
   * @return true if the stack trace should be ignored in the log
   */
  public boolean isIgnoreExceptionInLog() {
    return ignoreExceptionInLog;
  }

  /**
   * Set if the stack trace should be ignored in the log 
   * @param ignoreExceptionInLog
   */
  public void setIgnoreExceptionInLog(boolean ignoreExceptionInLog) {
    this.ignoreExceptionInLog = ignoreExceptionInLog;
  }
  
  
}
