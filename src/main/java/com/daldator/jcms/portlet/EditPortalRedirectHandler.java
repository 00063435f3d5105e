/*
 * Declares the form accessors for a redirecting portal element: status, content, redirect portlet
 * and form, URL, displayed portal and category. All validation and actions come from the inherited
 * element handler.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.Content;

/**
 * The Class EditPortalRedirectHandler.
 */
public abstract class EditPortalRedirectHandler extends EditPortalElementHandler {
  
  public static final String REVISION = "$Revision: 14756 $";
  
  //
  // Fields accessors
  //
  
  public abstract String getAvailableStatus();
  public abstract Content getAvailableContent();
  public abstract PortalElement getAvailableRedirectPortlet();
  public abstract String getAvailableRedirectForm();
  public abstract String getAvailableUrl();
  public abstract PortalElement getAvailableDispPortal();
  public abstract String getAvailableCategory();

}
