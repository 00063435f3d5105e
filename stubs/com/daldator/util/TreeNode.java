/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.Collection;

/**
 * A node of a tree, with an id, a parent and children.
 */
public interface TreeNode {

  String getId();

  TreeNode getTreeParent();

  Collection<? extends TreeNode> getTreeChildren();

  TreeNode getTreeRoot();

  boolean isTreeLeaf();

  boolean isTreeNode();
}
