/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface DaldatorConstants {

  /** Line end of the texts written by the application. */
  String CRLF = "\r\n";
}
