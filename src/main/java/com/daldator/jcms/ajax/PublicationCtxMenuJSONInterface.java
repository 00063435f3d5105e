package com.daldator.jcms.ajax;

/**
 * Interface for outputting JSON context menu for query publication.
 * 
 * 
 */
public interface PublicationCtxMenuJSONInterface {

  /**
   * Interface constant inherited by implementers. The two getCtxMenu overloads differ only by the
   * extra category id in the second.
   */
  public static final String REVISION = "$Revision: 19967 $";

  /**
   * Returns the content of the context menu as a JSON string of pubId.
   * 
   * @param pubId The publication ID.
   * @return The content of the context menu as a JSON string.
   */
  public String getCtxMenu(String pubId, String fillClicked);

  /**
   * Returns the content of the context menu as a JSON string of pubId.
   * 
   * @param pubId The publication ID.
   * @param catId Category ID.
   * @return The content of the context menu as a JSON string.
   */
  public String getCtxMenu(String pubId, String catId, String fillClicked);

}
