package com.daldator.jcms.ajax;

/**
 * Interface for outputting JSON context menu for portlet.
 * 
 */
public interface PortletCtxMenuJSONInterface {

  /**
   * Interface constant, inherited by every class that implements this interface, like the other
   * context menu interfaces.
   */
  public static final String REVISION = "$Revision: 22265 $";

  /**
   * Returns the content of the context menu as a JSON string of portletId.
   * 
   * @param portletId The portlet ID.
   * @return The content of the context menu as a JSON string.
   */
  public String getCtxMenu(String portletId, String fillClicked);

}
