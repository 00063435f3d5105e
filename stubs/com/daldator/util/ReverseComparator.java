/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders in the reverse order of the given comparator.
 */
public class ReverseComparator<T> implements Comparator<T>, Serializable {

  private static final long serialVersionUID = 1L;

  private final Comparator<T> comparator;

  /** The reverse of the natural order. */
  public ReverseComparator() {
    this(null);
  }

  public ReverseComparator(Comparator<T> comparator) {
    this.comparator = comparator;
  }

  @Override
  @SuppressWarnings("unchecked")
  public int compare(T o1, T o2) {
    return comparator != null ? comparator.compare(o2, o1) : ((Comparable<Object>) o2).compareTo(o1);
  }
}
