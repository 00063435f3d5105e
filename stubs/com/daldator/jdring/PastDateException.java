/*
 * Replacement, written for this project, for the maker's alarm library: thrown when an alarm
 * would fall in the past and so can never be triggered.
 */
package com.daldator.jdring;

/**
 * Thrown when an {@link AlarmEntry} has no occurrence in the future.
 */
public class PastDateException extends Exception {

  private static final long serialVersionUID = 1L;

  public PastDateException() {
    super("The alarm date is in the past");
  }

  public PastDateException(String message) {
    super(message);
  }
}
