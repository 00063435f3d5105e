/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.HashMap;

/**
 * A map of float values.
 */
public class ObjectFloatHashMap<K> extends HashMap<K, Float> {

  private static final long serialVersionUID = 1L;

  public float getFloat(K key, float defaultValue) {
    Float value = get(key);
    return value == null ? defaultValue : value;
  }

  /** The highest value, or 0 when the map is empty. */
  public float getMax() {
    float max = 0;
    boolean first = true;
    for (Float value : values()) {
      if (value != null && (first || value > max)) {
        max = value;
        first = false;
      }
    }
    return max;
  }
}
