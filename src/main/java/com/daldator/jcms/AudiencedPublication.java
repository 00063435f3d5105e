package com.daldator.jcms;

/**
 * this interface does NOTHING. It's just used as a marker
 */
public interface AudiencedPublication {

  /**
   * Only a constant; implementing the interface adds no methods.
   */
  public static final String REVISION = "$Revision: 107554 $";
  
}
