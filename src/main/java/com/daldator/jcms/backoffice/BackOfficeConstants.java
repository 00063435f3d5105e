package com.daldator.jcms.backoffice;

/**
 * Constants for back office features.
 */
public final class BackOfficeConstants {

  private BackOfficeConstants() {
    // Forbidden
  }

  /**
   * Written by BackOfficeActionHandler and read by BackOfficeDisplayHandler; both must use this
   * key.
   */
  public static final String SIDEBAR_OPENED_MEMBER_PREF_KEY = "mbrpref.core.backoffice.sidebar-opened";

}
