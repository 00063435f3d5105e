package com.daldator.jcms;

import java.io.Serializable;

/**
 * Class for monitoring the progress of a deploy upload or download
 *
 */
public class DeployDownloadMonitor implements Serializable {
  
  
  public static final String REVISION = "$Revision: 27753 $";

  /**
   * setStep accepts any value, so the percentage is 0 to 100 only while 0 <= step <= maxStep.
   */
  int step = 0;
  int maxStep = 0;
  String titleProp, stepPropPrefix;
  boolean isCompleted = false;

  /**
   * Create a new monitor used for the 
   * upload or download of a given deploy object
   * 
   * @param titleProp
   *          the key of the title of this deploy monitor
   * @param stepPropPrefix
   *          the common prefix of the step keys
   * @param maxStep
   *          the maximum steps for this upload/download
   */
  public DeployDownloadMonitor(String titleProp, String stepPropPrefix, int maxStep) {
    this.titleProp = titleProp;
    this.stepPropPrefix = stepPropPrefix;
    this.maxStep = maxStep;
  }
  
  /**
   * Signal that this monitor has been completed
   */
  public void completed() {
    // Only ever sets the flag. Nothing in this class clears it.
    isCompleted = true;
  }
  
  /**
   * @return <code>true</code> if this monitor has been completed,
   *         otherwise <code>false</code>
   */
  public boolean isCompleted() {
    return isCompleted;
  }
  
  /**
   * Set the current step of this monitor
   * 
   * @param step
   *          an integer corresponding to this monitor current step
   */
  public void setStep(int step) {
    this.step = step;
  }
  
  /**
   * @return the title key to be looked in the application properties
   */
  public String getTitleProp() {
    return titleProp;
  }
  
  /**
   * @return the common prefix of the step keys
   */
  public String getStepPropPrefix() {
    return stepPropPrefix;
  }
  
  /**
   * @return the maximum steps for this monitor
   */
  public int getMaxStep() {
    return maxStep;
  }
  
  /**
   * @return the current step of this monitor
   */
  public int getStep() {
    return step;
  }
  
  /**
   * @return the progress percentage of this monitor
   **/
  public double getPercent() {
    // The 100.0 factor forces floating-point division. For example, step 3 of maxStep 4 gives
    // 75.0. With maxStep 0 this yields Infinity, or NaN when step is also 0, rather than an
    // exception.
    return 100.0 * step / maxStep;
  }
}
