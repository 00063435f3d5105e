/*
 * Replacement, written for this project, for the maker's tag library: the cache of the RSS feeds
 * that the feed tags read.
 */
package com.daldator.jtaglib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the feeds read from remote sites, by URL, so that pages do not fetch them on each display.
 */
public final class RssCacheManager {

  private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

  private RssCacheManager() {
  }

  /**
   * Empties the cache: feeds are fetched again on their next display.
   */
  public static void clearAll() {
    CACHE.clear();
  }
}
