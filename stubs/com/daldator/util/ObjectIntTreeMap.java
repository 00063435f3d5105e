/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * A sorted map that counts: its values are ints (other values may be stored too).
 */
public class ObjectIntTreeMap extends TreeMap<Object, Object> {

  private static final long serialVersionUID = 1L;

  /**
   * Orders keys of any kind: comparable keys of the same class by their own order, the others by
   * class name then text; null keys first.
   */
  public static class ObjectComparator implements Comparator<Object>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compare(Object o1, Object o2) {
      if (o1 == null || o2 == null) {
        return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
      }
      if (o1.getClass() == o2.getClass() && o1 instanceof Comparable) {
        return ((Comparable) o1).compareTo(o2);
      }
      int c = o1.getClass().getName().compareTo(o2.getClass().getName());
      return c != 0 ? c : String.valueOf(o1).compareTo(String.valueOf(o2));
    }
  }

  public ObjectIntTreeMap() {
    super();
  }

  public ObjectIntTreeMap(Comparator<Object> comparator) {
    super(comparator);
  }

  /** The int bound to key, or defaultValue. */
  public int getInt(Object key, int defaultValue) {
    Object value = get(key);
    return value instanceof Number ? ((Number) value).intValue() : defaultValue;
  }

  /** Adds one to the count of key. */
  public void inc(Object key) {
    put(key, getInt(key, 0) + 1);
  }

  /** The sum of the counts. */
  public int getSum() {
    int sum = 0;
    for (Object value : values()) {
      if (value instanceof Number) {
        sum += ((Number) value).intValue();
      }
    }
    return sum;
  }
}
