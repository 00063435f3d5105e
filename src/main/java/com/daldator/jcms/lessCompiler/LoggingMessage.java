package com.daldator.jcms.lessCompiler;

import org.apache.log4j.Level;

/**
 * A message of a LESS compilation, logged later by the caller at its log4j level, with the
 * exception that caused it if any.
 */
public class LoggingMessage {

  private final Level level;
  private final String message;
  private final Exception exception;

  /**
   * @param level the log level of the message
   * @param message the message
   */
  public LoggingMessage(Level level, String message) {
    this(level, message, null);
  }

  /**
   * @param level the log level of the message
   * @param message the message
   * @param exception the exception that caused the message, may be null
   */
  public LoggingMessage(Level level, String message, Exception exception) {
    this.level = level;
    this.message = message;
    this.exception = exception;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  /**
   * @return the exception that caused the message, or null
   */
  public Exception getException() {
    return exception;
  }

  @Override
  public String toString() {
    return "[" + level + "] " + message;
  }

}
