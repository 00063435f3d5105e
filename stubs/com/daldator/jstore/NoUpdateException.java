/*
 * Replacement, written for this project, for the maker's object store library: thrown when an
 * update is asked for an object that the store does not hold.
 */
package com.daldator.jstore;

public class NoUpdateException extends Exception {

  private static final long serialVersionUID = 1L;

  public NoUpdateException(String message) {
    super(message);
  }
}
