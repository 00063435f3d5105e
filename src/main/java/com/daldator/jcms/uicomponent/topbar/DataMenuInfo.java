/*
 * Adapts one Data object into a menu entry within a tree of MenuInfo nodes; the class is abstract,
 * so concrete menu types extend it. Position in the tree comes from the parent: root and maximum
 * depth are both read from the parent, and depth is one more than the parent's.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.Data;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.util.TreeNode;

/**
 * Base menu info for Data tree.
 *
 */
abstract class DataMenuInfo<T extends Data> implements MenuInfo {

  public static final String REVISION = "$Revision: 107554 $";

  private T  data;
  private MenuInfo parent;
  private JcmsJspContext context;

  public DataMenuInfo(T data, MenuInfo parent, JcmsJspContext context) {
    this.data    = data;
    this.parent  = parent;
    this.context = context;
  }
  
  @Override
  public String getId() {
    return data.getId();
  }
  
  @Override
  public TreeNode getTreeParent() {
    return getParent();
  }
  
  @Override
  public TreeNode getTreeRoot() {
    // Finds the root by asking the parent, which in turn asks its own parent, so this requires a
    // non-null parent.
    return getParent().getTreeRoot();
  }
  
  @Override
  public Data getNode() {
    return data;
  }

  /**
   * Returns the same object as getNode, but typed as T so callers need no cast.
   */
  @SuppressWarnings("unchecked")
  public T getDataNode() {
    return data;
  }
  
  @Override
  public MenuInfo getParent() {
    return parent;
  }

  @Override
  public int getDepthLevel() {
    // Depth is counted from the parent: for example, a parent at depth 2 gives this node depth 3.
    return getParent().getDepthLevel()+1;
  }

  @Override
  public int getMaxDepthLevel() {
    return getParent().getMaxDepthLevel();
  }

  @Override
  public String getLink() {
    // The link is built for the locale of the user held in the JSP context.
    return data.getDisplayUrl(context.getUserLocale());
  }

  @Override
  public String getIcon() {
    return data.getDataIcon();
  }

  @Override
  public String getHtmlAttributes() {
    return null;
  }

  public JcmsJspContext getContext() {
    return context;
  }
}
