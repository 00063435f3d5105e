/*
 * Wraps one PDFBox form field as a tree node whose id is the field's fully qualified name. The
 * children collection starts empty and is filled by whoever builds the tree, while the parent link
 * lets getTreeRoot climb to the top.
 */
package com.daldator.jcms.pdf.form;

import com.daldator.util.TreeNode;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;

/**
 * Class représentant une variable de saisie d'un formulaire PDF
 * Cette classe implemente TreeNode afin que se soit un noeud d'un arbre
 */
public class PDFieldNode implements TreeNode {

  private PDField                  field;
  private TreeNode                 parent;
  private  Collection<PDFieldNode> treeChildren;
  
  public PDFieldNode(PDField field, TreeNode parent) {
    this.field = field;
    treeChildren = new ArrayList();
    this.parent = parent;
  }

  public PDField getField() {
    return field;
  }

  @Override
  public Collection<PDFieldNode> getTreeChildren() {
    return treeChildren;
  }

  @Override
  public String getId() {
    return field.getFullyQualifiedName();
  }

  @Override
  public TreeNode getTreeParent() {
    return parent;
  }

  /**
   * Leaf status comes from the field type, not from the children collection, so a non-terminal
   * field without children still counts as a node.
   */
  public boolean isTreeLeaf() {
    return !isTreeNode();
  }

  public boolean isTreeNode() {
    return field instanceof PDNonTerminalField;
  }
  
  @Override
  public TreeNode getTreeRoot() {
    // A node with a null parent is its own root; otherwise the call goes up the parent chain.
    if(parent == null) {
      return this;
    }
    
    return parent.getTreeRoot();
  }

}
