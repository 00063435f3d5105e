/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An iterator over an enumeration.
 */
public class Enumerator<T> implements Iterator<T> {

  private final Enumeration<? extends T> enumeration;

  public Enumerator(Enumeration<? extends T> enumeration) {
    this.enumeration = enumeration;
  }

  @Override
  public boolean hasNext() {
    return enumeration != null && enumeration.hasMoreElements();
  }

  @Override
  public T next() {
    return enumeration.nextElement();
  }
}
