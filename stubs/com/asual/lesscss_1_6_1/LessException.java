/*
 * Replacement for the repackaged LESS engine com.asual.lesscss_1_6_1, written for this project:
 * the failure of a compilation by the served lesscss-engine 1.5.1 (com.asual.lesscss), under this
 * name.
 */
package com.asual.lesscss_1_6_1;

public class LessException extends Exception {

  private static final long serialVersionUID = 1L;

  public LessException(String message, Throwable cause) {
    super(message, cause);
  }
}
