package com.daldator.jcms.ajax;

/**
 * Contract for the JSON context menu of a category, given its id plus functions and locale
 * strings.
 */
public interface CategoryCtxMenuJSONInterface {

  public static final String REVISION = "$Revision: 19633 $";

  /**
   * Returns the content of the context menu as a JSON string of categoryId.
   *
   * @param categoryId The category ID.
   * @param locale The locale.
   * @return The content of the context menu as a JSON string.
   */
  String getCtxMenu(String categoryId, String functions, String locale);

}
