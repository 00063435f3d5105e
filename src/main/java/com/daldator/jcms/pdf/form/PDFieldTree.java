package com.daldator.jcms.pdf.form;

import com.daldator.util.TreeNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * PDFieldTree permet de faciliter le traitement d'un arbre de fieldNode en faisant jouer le role de root
 * 
 *
 */
public class PDFieldTree implements TreeNode {

  private Collection<PDFieldNode>                treeChildren;
  
  
  public PDFieldTree() {
    this.treeChildren = new ArrayList();
  }

  @Override
  public Collection<PDFieldNode> getTreeChildren() {
    return treeChildren;
  }

  @Override
  public String getId() {
    // The virtual root has no id and never matches a field map key.
    return null;
  }

  @Override
  public TreeNode getTreeParent() {
    return null;
  }

  public boolean isTreeLeaf() {
    return false;
  }

  public boolean isTreeNode() {
    return true;
  }

  @Override
  public TreeNode getTreeRoot() {
    // This root has no parent and stands as the root of every tree it holds.
    return this;
  }

}
