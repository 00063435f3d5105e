/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map of long values, safe for use by several threads.
 */
public class ObjectLongHashMap extends ConcurrentHashMap<Object, Object> {

  private static final long serialVersionUID = 1L;

  public long getLong(Object key, long defaultValue) {
    Object value = key == null ? null : get(key);
    return value instanceof Number ? ((Number) value).longValue() : defaultValue;
  }
}
