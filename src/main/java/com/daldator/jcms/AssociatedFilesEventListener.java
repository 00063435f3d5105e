package com.daldator.jcms;

/**
 * Receives events about changes to a file's associated files.
 */
public interface AssociatedFilesEventListener {

  /**
   * Called when an event occurs on a File AssociatedFiles
   * 
   * @see AssociatedFileEvent
   */
  public void associatedFileEventFired(AssociatedFileEvent event);

}
