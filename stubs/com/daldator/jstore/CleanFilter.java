/*
 * Replacement, written for this project, for the maker's object store library: tells the log
 * cleaner which entries it may remove or merge.
 */
package com.daldator.jstore;

import java.util.Map;

public interface CleanFilter {

  /** True if the entry of an object of class cl may be removed (an update is merged). */
  boolean isCleanable(StorableLogEntry entry, Class cl);

  /** True if the store's own entry (a milestone) may be removed. */
  boolean isCleanable(InnerLogEntry entry);

  /** Last look at the merged updates still pending, by object id, before they are written. */
  void cleanMergeMap(Map map);
}
