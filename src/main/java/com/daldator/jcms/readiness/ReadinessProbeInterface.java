package com.daldator.jcms.readiness;

/**
 * To implement if you want a custom readiness probe.
 * 
 */
public interface ReadinessProbeInterface {

  /** 
   * Removes the readiness probe.
   * @throws Exception when an unexpected exception occurs
   */
  void removeReadinessProbe() throws Exception;

  /** 
   * Sets the readiness probe.
   * @throws Exception when an unexpected exception occurs
   */
  void setReadinessProbe() throws Exception;

  /**
   * @param message contains the log message to trace (i.e : stacktrace)
   * @throws Exception when an unexpected exception occurs
   * 
   */
  void setErrorProbe(String message) throws Exception;
}
