/*
 * A PrintStream that passes everything written to it to a Log4jOutputStream for the given logger
 * and level, with autoflush on.
 */
package com.daldator.jcms.logging;

import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jPrintStream extends PrintStream {

  public Log4jPrintStream(Logger log, Level level) throws IllegalArgumentException {
    super(new Log4jOutputStream(log, level), true);
  }
}
