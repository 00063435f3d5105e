package com.daldator.jcms.taglib;

import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.TreeNode;

/**
 * 
 * Interface for decorating an item in the {@link TreeViewTag} 
 * iff this tag has a decorator defined
 * 
 *
 */
public interface TreeViewDecorator {

  /**
   * To force some css when inserting items
   * 
   * @param tn the tree node being inserted
   * @param member the member
   * @param wspace the workspace
   * @return the css to apply to the item
   */
  public String decorate(TreeNode tn, Member member, Workspace wspace);

}
