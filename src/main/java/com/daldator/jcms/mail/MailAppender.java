package com.daldator.jcms.mail;

import com.daldator.jcms.tools.LogAppender;

/**
 * Log appender for management of mail accounts.
 */
public class MailAppender extends LogAppender {

  /**
   * Static reference to the appender instance
   */
  private static MailAppender instance = null;

  /**
   * Get the last insistance that was create
   * 
   * @return
   */
  public static MailAppender getLastInstanceCreated() {
    return instance;
  }

  /**
   * Instantiate the current appender
   */
  public MailAppender() {
    // Each new appender replaces the static reference, so getLastInstanceCreated returns the most
    // recent one.
    instance = this;
    prefix = "";
  }

}
