package com.daldator.jcms.readiness;

/**
 * Default implementation which is doing nothing.
 *
 */
public abstract class AbstractBasicReadinessProbe implements ReadinessProbeInterface {

  /**
   * Every hook is a no-op, so subclasses override only those they need.
   */
  @Override
  public void removeReadinessProbe() throws Exception {
    // Nothing
  }

  @Override
  public void setReadinessProbe() throws Exception {
    // Nothing
  }

  @Override
  public void setErrorProbe(String message) throws Exception {
    // Nothing
  }

}
