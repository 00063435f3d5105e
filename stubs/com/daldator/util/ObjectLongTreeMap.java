/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.TreeMap;

/**
 * A sorted map of long values.
 */
public class ObjectLongTreeMap extends TreeMap<Object, Object> {

  private static final long serialVersionUID = 1L;

  public long getLong(Object key, long defaultValue) {
    Object value = get(key);
    return value instanceof Number ? ((Number) value).longValue() : defaultValue;
  }

  /** Adds amount to the value of key. */
  public void inc(Object key, long amount) {
    put(key, getLong(key, 0) + amount);
  }
}
