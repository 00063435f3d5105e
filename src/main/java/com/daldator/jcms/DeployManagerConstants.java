package com.daldator.jcms;

public interface DeployManagerConstants {
  
  
  public static final String REVISION = "$Revision: 14756 $";
  
  /**
   * These step codes and the diff status codes below both use the values 0 to 2, so an int alone
   * does not tell them apart.
   */
  public static final int STEP_UNKNOWN = 0;
  public static final int STEP_DIFF = 1;
  public static final int STEP_VALIDATE = 2;

  /**
   * Name of the file holding the deploy step
   */
  public static final String DEPLOY_STEP_FILE = "deploy_step.txt";

  /**
   * Code for the diff status when there is no conflict and no change
   */
  public static final int NO_CHANGE = 0;
  /**
   * Code for the diff status when there is a change but no conflict
   */
  public static final int NO_CONFLICT = 1;
  /**
   * Code for the diff status when the source and the target have changed
   */
  public static final int CONFLICT = 2;

}
