/*
 * Replacement, written for this project, for the maker's object store library: thrown when the
 * store log cannot be read or parsed.
 */
package com.daldator.jstore;

public class LogException extends java.io.IOException {

  private static final long serialVersionUID = 1L;

  public LogException(String message) {
    super(message);
  }

  public LogException(String message, Throwable cause) {
    super(message, cause);
  }
}
