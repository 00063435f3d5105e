package com.daldator.jcms.widget;

import com.daldator.jcms.Category;

/**
 * Supplies pass-through hooks for building category tree markup. initRoot and resetRoots do
 * nothing. Every String-returning method returns the treeElement it receives, unchanged, and
 * ignores the tree, category and position arguments. Output changes only where a subclass
 * overrides a hook.
 */
public class TreeCatProxy {
  
  public void initRoot(TreeCat tree, Category cat) {    
    // do nothing
    return;
  }
  
  public void resetRoots(TreeCat tree) {    
    // do nothing
    return;
  }
  
  public String getBranch(TreeCat tree, String treeElement, Category cat, int pcur) {    
    // do nothing
    return treeElement;    
  }

  public String getNodeIcon(TreeCat tree, String treeElement, Category cat, int pcur) {    
    // do nothing
    return treeElement;    
  }
  
  public String getWidget(TreeCat tree, String treeElement, Category cat, int pcur) {    
    // do nothing
    return treeElement;    
  }

  /**
   * The link argument is ignored as well; the element comes back as it was given.
   */
  public String getNodeLink(TreeCat tree, String treeElement, String link, Category cat, int pcur) {    
    // do nothing
    return treeElement;    
  }

  public String getNodeName(TreeCat tree, String treeElement, Category cat) {    
    // do nothing
    return treeElement;    
  }
  
  public String getReadablePub(TreeCat tree, String treeElement, Category cat) {    
    // do nothing
    return treeElement;    
  }

  public String getPubCount(TreeCat tree, String treeElement, Category cat, int pcur) {    
    // do nothing
    return treeElement;    
  }

  public String getRights(TreeCat tree, String treeElement, Category cat) {    
    // do nothing
    return treeElement;    
  }

  public String getHelp(TreeCat tree, String treeElement, Category cat) {    
    // do nothing
    return treeElement;    
  }

  public String getPortals(TreeCat tree, String treeElement, Category cat) {    
    // do nothing
    return treeElement;    
  }

  public String getWorkspaces(TreeCat tree, String treeElement, Category cat) {    
    // do nothing
    return treeElement;    
  }

  public String getEdit(TreeCat tree, String treeElement, Category cat) {    
    // do nothing
    return treeElement;    
  }

}
