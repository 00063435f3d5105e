package com.daldator.jcms.fileprocessor.processingmanagement;

import com.daldator.jcms.JcmsUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Processing status of a file (in a repository)
 */
public enum ProcessingStatus {
  /**
   * Ignored file.
   */
  IGNORED(-1, false),
  /**
   * Successfully processed file
   */
  SUCCESSFUL(0, false),
  /**
   * Deleted file
   */
  DELETED(1, false),
  /**
   * Error while processing the file
   */
  ERROR(2, false),
  
  /**
   * The file was blacklisted for this repository
   */
  PARTIALLY_BLACKLISTED(3, true),
  
  /**
   * The file was blacklisted for all repository
   */
  GLOBALLY_BLACKLISTED(4, true),
  
  /**
   * The file was postponed because of a processing error with recovery time
   */
  POSTPONED(5, false);
  
  /*
   * cache of association : code -> status
   */
  private static final Map<Integer, ProcessingStatus> codeToStatusMap = new HashMap<Integer, ProcessingStatus>();
  static {
    // Built once at class load. Codes must stay distinct: two constants with the same code would
    // leave only the later one reachable through get.
    for (ProcessingStatus status : EnumSet.allOf(ProcessingStatus.class)) {
      codeToStatusMap.put(Integer.valueOf(status.getCode()),
          status);
    }
  }
  
  /**
   * Find the matching status for given code. If none matches, "{@link #IGNORED}" is returned.
   * @param status code
   * @return the associated {@link ProcessingStatus} or "{@link #IGNORED}" if none match
   */
  public static ProcessingStatus get(int status) {
    // Any code not listed, such as 6, falls back to IGNORED, so an unknown code cannot be told
    // apart from the real IGNORED code -1.
    ProcessingStatus processingStatus = codeToStatusMap.get(status);
    return processingStatus == null ? IGNORED : processingStatus;
  }
  
  private final int code;
  private final boolean blacklisted;
  
  ProcessingStatus(int code, boolean blacklisted) {
    this.code = code;
    this.blacklisted = blacklisted;
  }
  
  /**
   * Get the status code
   * 
   * @return the status code
   */
  public final int getCode() {
    return code;
  }
  
  /**
   * Get the status text
   * 
   * @param localeStr the language used for the text
   * @return the status text
   */
  public final String getText(String localeStr) {
    // The key uses the constant name, e.g. "fileprocessor.processing-status.POSTPONED", so
    // renaming a constant needs a matching property.
    return JcmsUtil.glp(localeStr, "fileprocessor.processing-status." + this);
  }
  
  /**
   * Tell whether this status means the file was blacklisted. 
   * 
   * @return <code>true</code> if this status means the file was blacklisted
   *         <code>false</code> if not
   */
  public final boolean isBlacklisted() {
    return blacklisted;
  }
  
  /**
   * Merge all given statuses. Merging is done following that priority : GLOBALLY_BLACKLISTED >
   * ERROR > PARTIALLY_BLACKLISTED > POSTPONED > SUCCESSFUL > DELETED > IGNORED
   * 
   * @param statuses : the different statuses to merge
   * @return the {@link ProcessingStatus} which merges all given statuses
   */
  public static ProcessingStatus mergeStatuses(EnumSet<ProcessingStatus> statuses) {
    // A null or empty set gives the same result as a set holding only IGNORED.
    if(statuses == null || statuses.isEmpty()) {
      return IGNORED;
    }
    
    // Let's create a mapping by status
    ProcessingStatus globallyBlacklisted = null, partiallyBlacklisted = null, error = null,
        successful = null, deleted = null, postponed = null;
    
    // Each status appears at most once in an EnumSet, and iteration order does not matter because
    // the checks below fix the precedence.
    for (ProcessingStatus processingStatus : statuses) {
      switch (processingStatus) {
        case GLOBALLY_BLACKLISTED:
          globallyBlacklisted = processingStatus;
          break;
        case PARTIALLY_BLACKLISTED:
          partiallyBlacklisted = processingStatus;
          break;
        case DELETED:
          deleted = processingStatus;
          break;
        case ERROR:
          error = processingStatus;
          break;
        case SUCCESSFUL:
          successful = processingStatus;
          break;
        case POSTPONED:
          postponed = processingStatus;
          break;
        // IGNORED lands here and wins only when no other status is present.
        default:
      }
    }
    
    // Now determine the priority
    if (globallyBlacklisted != null) {
      return globallyBlacklisted;
    } else if (error != null) {
      return error;
    } else if (partiallyBlacklisted != null) {
      return partiallyBlacklisted;
    } else if (postponed != null) {
      return postponed;      
    } else if (successful != null) {
      return successful;
    } else if (deleted != null) {
      return deleted;
    } else {
      return IGNORED;
    }
  }
}
