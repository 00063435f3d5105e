/*
 * Menu item tag that takes its default template from the submenu key of MenuTag's request map,
 * falling back to "submenu". Depth and parent handling are inherited.
 */
package com.daldator.jcms.taglib.menu;

public class SubMenuTag extends MenuItemTag {

  private static final long   serialVersionUID = 1L;

  private static final String RESOURCE         = "submenu";

  @Override
  protected String getDefinedResource() {
    return (String) MenuTag.getIncludeObject(pageContext.getRequest(), MenuTag.SUBMENU_RESOURCE_ATTR, RESOURCE);
  }
  
}
