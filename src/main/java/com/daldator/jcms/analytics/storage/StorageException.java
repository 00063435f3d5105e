package com.daldator.jcms.analytics.storage;

/**
 * Checked exception for storage failures. Callers of writeEvent, close and provider creation must
 * handle it or declare it. Each constructor only passes its arguments to Exception.
 */
public class StorageException extends Exception {

  /**
   * Constructs a new {@code StorageException} with {@code null}
   * as its detail message
   */
  public StorageException() {
  }

  /**
   * Constructs a new {@code StorageException} with the specified detail
   * message, cause, suppression enabled or disabled, and writable stack
   * trace enabled or disabled.
   *
   * @param  message the detail message.
   * @param cause the cause.  (A {@code null} value is permitted,
   * and indicates that the cause is nonexistent or unknown.)
   * @param enableSuppression whether or not suppression is enabled
   *                          or disabled
   * @param writableStackTrace whether or not the stack trace should
   *                           be writable
   */
  public StorageException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    // As defined by Throwable, false for enableSuppression drops suppressed exceptions, and false
    // for writableStackTrace skips stack capture.
    super(message, cause, enableSuppression, writableStackTrace);
  }

  /**
   * Constructs a new {@code StorageException} with the specified detail message and cause.
   *
   * @param message The detail message
   * @param cause The cause (which is saved for later retrieval by the {@link #getCause()} method).
   */
  public StorageException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs a new {@code StorageException} with the specified detail message.
   *
   * @param message The detail message
   */
  public StorageException(String message) {
    super(message);
  }

  /**
   * Constructs a new {@code StorageException} with the specified cause and a detail message of
   * {@code (cause==null ? null : cause.toString())} (which typically contains the class and detail message of cause).
   *
   * @param cause The cause (which is saved for later retrieval by the {@link #getCause()} method).
   */
  public StorageException(Throwable cause) {
    super(cause);
  }

}
