/*
 * Checked exception that ProviderManager.addDevice throws when a member already holds the maximum
 * number of device tokens; the servlet answers it with 429 and frees the reserved slot. Each
 * constructor passes its arguments to Exception.
 */
package com.daldator.jcms.push.servlet;

/**
 * Too many device connected specific exception
 *
 */
public class TooManyDeviceException extends Exception {

  public TooManyDeviceException() {
    super();
  }

  public TooManyDeviceException(String message) {
    super(message);
  }

  public TooManyDeviceException(Throwable cause) {
    super(cause);
  }

  public TooManyDeviceException(String message, Throwable cause) {
    super(message, cause);
  }

  public TooManyDeviceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
  
  
}
