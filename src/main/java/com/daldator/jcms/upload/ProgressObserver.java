package com.daldator.jcms.upload;

/**
 * Receives the cumulative byte count of one uploaded file, not a delta.
 */
public interface ProgressObserver {

  /**
   * Sets the number of bytes that have been read already. This is the only
   * method of this interface.
   * 
   * @param bytesRead The number of bytes, which have been read so far.
   */
  void setProgress(long bytesRead);
  
}
