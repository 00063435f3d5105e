package com.daldator.jcms.fileprocessor;

/**
 * Convenience Exception ({@link ProcessingException} extension) to be thrown by
 * a FileProcessor component and notify the system that the Processing is currently postponed.
 *
 */
public class ProcessingPostponedException extends ProcessingException {
  
  public static final String REVISION = "$Revision: 82298 $";

  /**
   *  Constructor with a cause
   */
  public ProcessingPostponedException(Throwable cause) {
    // Never a global blacklist, so the stack trace stays in the log unless set otherwise later.
    super(cause, false);
  }
  
  /**
   *  Usual constructor
   */
  public ProcessingPostponedException(String message) {
    super(message, false);
  }

}
