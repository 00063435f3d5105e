/*
 * Holds merge options as public fields, defaulting to false or null, that callers set directly.
 */
package com.daldator.jcms.tools.storemerge;

import com.daldator.jstore.Stamp;

import java.io.File;

public class StoreMergeParameters {
  
  public File         storeFile1                = null;
  public File         storeFile2                = null;
  public boolean      ignoreConflicts           = false;
  public boolean      strictUpdateConflicts     = false;
  public boolean      useJStoreSyncOp           = false;
  public Stamp        gcs                       = null;
  public boolean      useClassicIO              = false;
  /**
   * Loaded before ruleFile, so its rules are tried first.
   */
  public String       resolutionFile            = null;
  public String       ruleFile                  = null;
  public String       prepareResolutionFile     = null;

}
