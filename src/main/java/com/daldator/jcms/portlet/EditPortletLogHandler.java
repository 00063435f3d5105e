/*
 * Declares the form accessors for the log portlet: listener name and value, result filtering, and
 * crossing parameters with their count.
 */
package com.daldator.jcms.portlet;

/**
 * Handler for log portlet
 */
public abstract class EditPortletLogHandler extends EditPortletSkinableHandler {
  
  public static final String REVISION = "$Revision: 14756 $";

  //
  // Fields accessors
  //

  public abstract String    getAvailableLogListenerName();
  public abstract String    getAvailableLogListener();
  public abstract boolean   getAvailableFilterResults();
  public abstract String [] getAvailableCrossingParameters();
  public abstract int       getCrossingParametersCount();
  
}
