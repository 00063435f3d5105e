/*
 * Builds a single-level menu entry that lists, in order, the member's readable team portal, the
 * readable open favorite workspaces, and an "all my spaces" entry when the collaborative-space
 * plugin is active. The children are computed once in the constructor and never rebuilt, so later
 * changes to favorites, rights or plugin state need a new instance. Every other MenuInfo method
 * delegates to the wrapped entry, so the result keeps the original id, label, link, depth and tree
 * position; only the children and leaf status differ.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/** This does not represent the Tree of WS, but only one level, composed of TeamPortal, Favorite WS, all my ws */
class TopbarMySpacesMenuInfo implements MenuInfo {
  
  public static final String REVISION = "$Revision: 132282 $";
  
  private static final Logger LOGGER = Logger.getLogger(TopbarMySpacesMenuInfo.class);
  
  /**
   * The wrapped entry; it supplies all delegated values and is passed to each child as its root.
   */
  private MenuInfo                menuInfo;
  private Member                  member;
  private JcmsJspContext          context;

  private Collection<MenuInfo>    children;
  private Collection<Workspace>   favoriteWorkspaces;
  
  public TopbarMySpacesMenuInfo(MenuInfo menuInfo, Member member, JcmsJspContext context) {
      this.menuInfo = menuInfo;
      this.member = member;
      this.context = context;
      this.favoriteWorkspaces = FavoriteWorkspaceManager.getInstance().get(this.member);
      populateChildrens();
    
  }
  
  private void populateChildrens() {
    this.children = new ArrayList<>();
    // Important to write team portal in the first position
    Workspace teamPortalWS = null;
    if (member != null) {
      // The cast assumes the team portal is a PortalElement; any other type throws a
      // ClassCastException.
      PortalElement teamPortal = (PortalElement) member.getTeamPortal();
      // An unreadable team portal is not listed and teamPortalWS stays null, so a favorite
      // pointing to the same workspace is then listed normally.
      if (teamPortal != null && teamPortal.canBeReadBy(member)) {
        teamPortalWS = teamPortal.getWorkspace();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Add teamPortal "+JcmsUtil.dataToString(teamPortal)+" for "+JcmsUtil.dataToString(member));
        }
        children.add(new TopbarPortalInterfaceMenuInfo(teamPortal, menuInfo, context));
      }
    }
    
    // Then the other favoriteWorkspaces
    for (Workspace ws : favoriteWorkspaces) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Add favorite WS "+JcmsUtil.dataToString(ws)+" for "+JcmsUtil.dataToString(member));
      }
      // Closed workspaces are never listed, even when the member can read them.
      if (ws.isClosed()) {
        continue;
      }
      // Prevents a second entry for the team portal's workspace: if the team portal lives in
      // workspace W and W is also a favorite, W appears once, as the portal entry.
      if ((teamPortalWS != null && teamPortalWS.canBeReadBy(member)) && JcmsUtil.isSameId(ws, teamPortalWS)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Skip favorite duplicate with teamPortal "+JcmsUtil.dataToString(ws)+" for "+JcmsUtil.dataToString(member));
        }
        continue;
      }
      if (ws.canBeReadBy(member)) {
        children.add(new TopbarWorkspaceMenuInfo(ws, menuInfo, context));
      }
    }
    
    // And new menu entry at the end : All my spaces (if collaborativeWorkspaces is installed)
    Plugin collabPlugin = PluginManager.getInstance().getPlugin("CollaborativeSpacePlugin");
    // Added last, so it always follows the team portal and the favorites, which keep the iteration
    // order of the favorites collection.
    if(collabPlugin != null && collabPlugin.isActive()) {
      children.add(new TopbarAllMySpacesMenuInfo(menuInfo));
    }
  }

  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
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
    // A leaf only when nothing was added, for example no readable team portal, no readable open
    // favorites, and the plugin inactive.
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
    // The cast requires the wrapped entry's node to be a Data object.
    return (Data) menuInfo.getNode();
  }

  @Override
  public Collection<MenuInfo> getChildren() {
    return children;
  }

  @Override
  public MenuInfo getParent() {
    return menuInfo.getParent();
  }

  @Override
  public String getLabel() {
    return menuInfo.getLabel();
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
    return menuInfo.getLink();
  }

  @Override
  public String getIcon() {
    return menuInfo.getIcon();
  }

  @Override
  public boolean isActive() {
    return menuInfo.isActive();
  }

  @Override
  public String getHtmlAttributes() {
    return menuInfo.getHtmlAttributes();
  }

  
}
