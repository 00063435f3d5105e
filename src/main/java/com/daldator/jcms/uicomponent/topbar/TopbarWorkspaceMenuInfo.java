/*
 * Presents one workspace as a childless top-bar menu entry. Its label is the workspace title in
 * the user's language, and it counts as active when the context's current workspace has the same
 * id as the wrapped workspace.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.TreeNode;

import java.util.Collection;

/**
 * DataMenuInfo specialization for workspaces within the top bar.
 */
class TopbarWorkspaceMenuInfo extends DataMenuInfo<Workspace> {
  
  public static final String REVISION = "$Revision: 120095 $";
  
  public TopbarWorkspaceMenuInfo(Workspace ws, MenuInfo active, JcmsJspContext ctx) {
    super(ws, active, ctx);
  }
  
  @Override
  public Collection<MenuInfo> getChildren() {
    // Having no children is signalled by null rather than by an empty collection, here and in
    // getTreeChildren.
    return null;
  }
  
  public boolean isTreeLeaf() {
    return true;
  }
  
  public boolean isTreeNode() {
    return false;
  }
  
  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    return null;
  }
  
  @Override
  public String getLabel() {
    // The title is looked up by the language code of the user's locale, e.g. "fr" for a French
    // locale.
    return getDataNode().getTitle(getContext().getUserLocale().getLanguage());
  }
  
  @Override
  public boolean isActive() {
    return JcmsUtil.isSameId(getContext().getWorkspace(), getDataNode());
  }
  
}
