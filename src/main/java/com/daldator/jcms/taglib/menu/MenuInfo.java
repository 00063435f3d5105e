/*
 * Declares a read-only view of one menu tree node: the wrapped node, its children and parent, and
 * its label, link, icon, depth and active state.
 */
package com.daldator.jcms.taglib.menu;

import com.daldator.util.TreeNode;

import java.util.Collection;

public interface MenuInfo extends TreeNode {

  String REVISION = "$Revision: 117963 $";
  
  public static final String MENU_INFO_ATTR = "jcms.menuInfo";
 
  <T> T getNode();
  
  Collection<MenuInfo> getChildren();
  
  MenuInfo getParent();
  
  String getLabel();
  
  int getDepthLevel();
  
  int getMaxDepthLevel();
  
  String getLink();
  
  String getIcon();
  
  boolean isActive();
  
  String getHtmlAttributes();
}
