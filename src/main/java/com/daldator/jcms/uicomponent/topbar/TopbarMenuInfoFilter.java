/*
 * Filters and rewrites topbar menu entries. isAccepted hides the favorite-workspace root entry for
 * a visitor with no member, at or beyond the maximum depth, or when the collaborative-space plugin
 * is inactive and the member has neither favorite workspaces nor a team portal; it also drops
 * category entries whose label contains the literal "$NAME$". update swaps the favorite-workspace
 * root entry for a TopbarMySpacesMenuInfo, or for that entry's only child. The root category and
 * the member's favorites are read once in the constructor, so a filter reflects the state at the
 * moment it was built.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.navigate.CategoryMenuInfo;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.jcms.taglib.menu.MenuInfoFilter;
import com.daldator.jcms.workspace.FavoriteWorkspaceManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Collection;

import org.apache.log4j.Logger;

public class TopbarMenuInfoFilter implements MenuInfoFilter {
  
  public static final String REVISION = "$Revision: 119349 $";
  
  private static final Logger LOGGER = Logger.getLogger(TopbarMenuInfoFilter.class);
 
  
  private Member                 member;
  private Category               favoriteWorkspaceCat;
  private JcmsJspContext         context;
  /**
   * Starts as an empty set so that with a null member the later Util.notEmpty check sees an empty
   * collection rather than null.
   */
  private Collection<Workspace>  favoriteWorkspaces    = Util.EMPTY_TREESET;
  
  public TopbarMenuInfoFilter(Member member, JcmsJspContext context) {
    this.member = member;
    this.context = context;
    // This lookup can return null; then isFavoriteSpaceEntry is always false and the filter only
    // removes "$NAME$" categories.
    this.favoriteWorkspaceCat = Channel.getChannel().getCategory("$id.favorite-ws-root");
    if (member != null) {
      favoriteWorkspaces = FavoriteWorkspaceManager.getInstance().get(member);
    }
  }
  
  @Override
  public boolean isAccepted(MenuInfo bean) {
    if (isFavoriteSpaceEntry(bean)) {
      if(member == null) {
        return false;
      }
      
      // Only entries strictly shallower than the maximum are shown; for example, depth 2 with a
      // maximum of 2 is refused.
      boolean canDisplay = bean.getDepthLevel() < bean.getMaxDepthLevel();
      if(!canDisplay) {
        return false;
      }
      
      Plugin collabPlugin = PluginManager.getInstance().getPlugin("CollaborativeSpacePlugin");
      // With the plugin active, the entry is kept even with no favorites and no team portal,
      // because TopbarMySpacesMenuInfo then always adds its "all my spaces" child.
      if(collabPlugin != null && collabPlugin.isActive()) {
        return true;
      }
      
      boolean canDisplayEntry = Util.notEmpty(favoriteWorkspaces);
      boolean canDisplayTeamPortal = member != null &&  member.getTeamPortal() != null;
      if(canDisplayEntry || canDisplayTeamPortal) {
        return true;
      }
      else {
        return false;
      }
    }
    if (isDollarNameCategory(bean)) {
      return false;
    }
    return true;
  }

  @Override
  public MenuInfo update(MenuInfo bean) {
    if (isFavoriteSpaceEntry(bean)) {
      TopbarMySpacesMenuInfo myWorkspacesMenuInfo = new TopbarMySpacesMenuInfo(bean, member, context);
      // With a single child, display that child directly instead of the "my spaces" entry
      Collection<MenuInfo> children = myWorkspacesMenuInfo.getChildren();
      // With exactly one child, for example a team portal and no favorites with the plugin
      // inactive, that child's link is shown directly; with zero children the wrapper itself is
      // returned.
      if (children != null && children.size() == 1) {
        return children.iterator().next();
      }
      return myWorkspacesMenuInfo;
    } else {
      return bean;
    }
  }

  private boolean isFavoriteSpaceEntry(MenuInfo bean) {
    // The node is cast to Data, so a non-Data node throws here; entries are matched by id, not by
    // reference.
    return favoriteWorkspaceCat != null && JcmsUtil.isSameId((Data) bean.getNode(), favoriteWorkspaceCat);
  }
  
  private static boolean isDollarNameCategory(MenuInfo bean) {
    if (bean instanceof CategoryMenuInfo) {
      String categoryLabel = ((CategoryMenuInfo)bean).getLabel();
      if (Util.notEmpty(categoryLabel) && categoryLabel.contains("$NAME$")) {
        return true;
      }
    }
    return false;
  }
}
