/*
 * Models one class in a tree of class-hierarchy nodes and carries the work gathered for that
 * class. That work is a set of file documents and a map of open database scrolls keyed by mapped
 * class. The tree is walked through its TreeNode view, with the class name as id.
 */
package com.daldator.jcms.quota;

import com.daldator.jcms.FileDocument;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.ScrollableResults;

class ClassTreeNode implements TreeNode {
  private ClassTreeNode parent;
  private Class<?> clazz;

  /**
   * An ArrayList with no duplicate check, so linking the same child twice lists it twice.
   */
  private Collection<ClassTreeNode> children = new ArrayList<>();

  private Set<FileDocument> docSet = new HashSet<>();
  private Map<Class<?>, ScrollableResults> scrollableResultMap = new HashMap<>();

  public ClassTreeNode(Class<?> clazz) {
    this.clazz = clazz;
  }

  public Class<?> getLinkedClass() {
    return clazz;
  }

  public Set<FileDocument> getDocSet() {
    return docSet;
  }

  public Map<Class<?>, ScrollableResults> getScrollableResultMap() {
    return scrollableResultMap;
  }

  /**
   * Links both ways, whereas addChild sets no parent on the added node. A null node leaves the
   * current parent unchanged.
   */
  public void setParentNode(ClassTreeNode node) {
    if (node == null) {
      return;
    }
    this.parent = node;
    node.addChild(this);
  }

  public void addChild(ClassTreeNode node) {
    if (node == null) {
      return;
    }
    this.children.add(node);
  }

  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    return children;
  }

  @Override
  public String getId() {
    return clazz.getName();
  }

  @Override
  public TreeNode getTreeParent() {
    return parent;
  }

  public boolean isTreeLeaf() {
    return Util.isEmpty(children);
  }

  public boolean isTreeNode() {
    return true;
  }

  @Override
  public TreeNode getTreeRoot() {
    // Climbs parent links recursively, so a node whose parent was never set is its own root.
    return (parent == null) ? this : parent.getTreeRoot();
  }

}
