/*
 * Wraps another MenuInfo to present the 'All My Spaces' entry at the top of the menu. The id,
 * parent, root, depth levels and HTML attributes are all delegated to the wrapped menu. The label,
 * link and icon come from channel properties and the current user's language. The entry reports no
 * children and is never active.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.Collection;

/**
 * Wraps first menu, 'All My Spaces'.
 *
 */
class TopbarAllMySpacesMenuInfo implements MenuInfo {
  
  public static final String REVISION = "$Revision: 118678 $";

  private final static Channel CHANNEL = Channel.getChannel();

  /**
   * Wrapped menu that supplies the entry's position and structure.
   */
  private MenuInfo menuInfo;
  
  public TopbarAllMySpacesMenuInfo(MenuInfo createMenu) {
    menuInfo = createMenu;
  }

  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    // Tree children are the same as getChildren, which returns null here.
    return getChildren();
  }

  @Override
  public String getId() {
    return menuInfo.getId();
  }

  @Override
  public TreeNode getTreeParent() {
    return menuInfo.getTreeParent();
  }
  
  public boolean isTreeLeaf() {
    // Leaf status is derived from getChildren, so it follows whatever that method returns.
    return Util.isEmpty(getChildren());
  }

  public boolean isTreeNode() {
    return !isTreeLeaf();
  }

  @Override
  public TreeNode getTreeRoot() {
    return menuInfo.getTreeRoot();
  }
  
  @Override
  public Data getNode() {
    // The node of the wrapped menu is cast to Data; a node of another type would throw
    // ClassCastException.
    return (Data)menuInfo.getNode();
  }

  @Override
  public Collection<MenuInfo> getChildren() {
    return null;
  }

  @Override
  public MenuInfo getParent() {
    return menuInfo.getParent();
  }

  @Override
  public String getLabel() {
    // The label is looked up in the language of the current user on every call, so it follows
    // language changes without rebuilding the entry.
    return JcmsUtil.glp(CHANNEL.getCurrentUserLang(), "ui.topbar.navigation-portlet.all-my-spaces");
  }

  @Override
  public int getDepthLevel() {
    return menuInfo.getDepthLevel();
  }

  @Override
  public int getMaxDepthLevel() {
    return menuInfo.getMaxDepthLevel();
  }

  @Override
  public String getLink() {
    return CHANNEL.getProperty("shortcut.jcmsplugin.collaborativespace-hub.link");
  }

  @Override
  public String getIcon() {
    // The icon falls back to an empty string when the property is not set.
    return CHANNEL.getProperty("icon.jcmsplugin-collaborativespace-hub", "");
  }

  @Override
  public boolean isActive() {
    return false;
  }

  @Override
  public String getHtmlAttributes() {
    return menuInfo.getHtmlAttributes();
  }
}
