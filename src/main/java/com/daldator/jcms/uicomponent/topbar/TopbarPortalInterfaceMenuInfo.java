/*
 * A leaf menu entry for one portal. It returns null for both child accessors, takes its label from
 * the portal title in the language of the user's locale, and counts as active when the context's
 * current portal has the same id.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.util.TreeNode;

import java.util.Collection;

/** Leaf menu entry for a portal (e.g. the member's team portal) */
class TopbarPortalInterfaceMenuInfo extends DataMenuInfo<PortalElement> {
  
  public static final String REVISION = "$Revision: 120095 $";
  
  public TopbarPortalInterfaceMenuInfo(PortalElement menuInfo, MenuInfo root, JcmsJspContext context) {
    super(menuInfo, root, context);
  }

  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    // Null rather than an empty collection, so callers must check for null before iterating.
    return null;
  }

  public boolean isTreeLeaf() {
    return true;
  }

  public boolean isTreeNode() {
    return false;
  }

  @Override
  public Collection<MenuInfo> getChildren() {
    return null;
  }
  
  @Override
  public String getLabel() {
    return getDataNode().getTitle(getContext().getUserLocale().getLanguage());
  }
  
  @Override
  public boolean isActive() {
    PortalElement activePortal = (PortalElement) getContext().getPortal();
    // False when the context has no current portal; the portals are compared by id, not by
    // reference.
    return activePortal != null && JcmsUtil.isSameId(getDataNode(), activePortal);
  }
}
