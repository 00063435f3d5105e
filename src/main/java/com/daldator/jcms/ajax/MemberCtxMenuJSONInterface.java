package com.daldator.jcms.ajax;

/**
 * Interface for outputting JSON context menu for query member.
 * 
 */
public interface MemberCtxMenuJSONInterface {

  /**
   * Interface constant, inherited by every class that implements this interface.
   */
  public static final String REVISION = "$Revision: 19638 $";

  /**
   * Returns the content of the context menu as a JSON string of memberId.
   */
  public String getCtxMenu(String memberId, String fillClicked);

}
