/*
 * Constants shared by context menus: the flag characters that select items, the three statuses the
 * add methods return, and the names of the common CSS class and icons.
 */
package com.daldator.jcms.ajax;

public interface CtxMenuConstants {
  
  // Disabled css class
  String DISABLED = "disabled";
  
  // Flags for Ctx Menu
  char FLAG_EDIT           = 'E';
  char FLAG_DELETE         = 'D';
  char FLAG_INSPECT        = 'N';
  char FLAG_CADDY          = 'K';
  char FLAG_EXPORT         = 'B';
  char FLAG_SEPARATOR      = '-';
  
  // Status
  int MENU_SKIPPED         = 0;
  int MENU_ENABLED         = 1;
  int MENU_DISABLED        = 2;
  
  String INFO_ICON = "info";
  String NO_ICON = "s.gif";

}
