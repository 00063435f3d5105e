/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.TreeMap;

/**
 * A sorted map of double values.
 */
public class ObjectDoubleTreeMap extends TreeMap<Object, Object> {

  private static final long serialVersionUID = 1L;

  public double getDouble(Object key, double defaultValue) {
    Object value = get(key);
    return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
  }

  /** Adds amount to the value of key. */
  public void inc(Object key, double amount) {
    put(key, getDouble(key, 0) + amount);
  }
}
