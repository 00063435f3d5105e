package com.daldator.jcms.ajax;

/**
 * Contract for a JSON context menu keyed by pubId, with windowName, locale and context as extra
 * strings.
 */
public interface WidgetCtxMenuJSONInterface {

  public static final String REVISION = "$Revision: 24040 $";

  /**
   * Returns the content of the context menu as a JSON string of pubId.
   *
   * @param pubId The publication ID.
   * @param locale The locale.
   * @return The content of the context menu as a JSON string.
   */
  String getCtxMenu(String pubId, String windowName, String locale, String context);

}
