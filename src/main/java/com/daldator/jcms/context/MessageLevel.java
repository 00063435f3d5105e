/*
 * Pairs each toastr level with the JcmsMessage.Level of the same name, fixed at construction and
 * returned by getJcmsMessageLevel.
 */
package com.daldator.jcms.context;

/**
 * Enumeration to manage level of {@link JcmsMessage}.
 */
public enum MessageLevel {
  SUCCESS(JcmsMessage.Level.SUCCESS), INFO(JcmsMessage.Level.INFO), WARN(JcmsMessage.Level.WARN),
  ERROR(JcmsMessage.Level.ERROR);

  private JcmsMessage.Level level;

  private MessageLevel(JcmsMessage.Level level) {
    this.level = level;
  }

  public JcmsMessage.Level getJcmsMessageLevel() {
    return this.level;
  }

}
