/*
 * Decides whether a menu node is accepted, and can return an updated node in its place.
 */
package com.daldator.jcms.taglib.menu;

public interface MenuInfoFilter {

  String REVISION = "$Revision: 117963 $";
  
  public static final String MENU_INFO_FILTER_ATTR = "jcms.menuInfoFilter";
  
  boolean isAccepted(MenuInfo info);
  
  MenuInfo update(MenuInfo info);
}
