/*
 * Builds a tree of the subclasses the channel reports for a class, each placed under its nearest
 * listed superclass. Also renders such a tree as indented text for logging.
 */
package com.daldator.jcms.quota;

import com.daldator.jcms.Channel;
import com.daldator.util.TreeNode;

import java.util.Iterator;

public class QuotaUtil {

  private QuotaUtil() {
  }

  public static <T> ClassTreeNode getSubClassTree(Class<T> clazz) {
    ClassTreeNode root = new ClassTreeNode(clazz);
    for (Class<?> subClass : Channel.getChannel().getSubTypeList(clazz)) {
      addToSubClassTree(root, new ClassTreeNode(subClass));
    }
    return root;
  }

  /**
   * Offers the node to this node's children before this one, so it lands in the deepest fitting
   * place. If this class is a supertype, any existing child that is a subtype of the new node
   * moves under it before the new node is added. Example: with B, a subclass of A, already under
   * the root, adding A gives root->A->B. Returns false when no node accepts it, and the node is
   * then dropped.
   */
  private static boolean addToSubClassTree(ClassTreeNode rootNode, ClassTreeNode showCaseNode) {
    boolean ok = false;
    for (TreeNode child : rootNode.getTreeChildren()) {
      if (addToSubClassTree((ClassTreeNode) child, showCaseNode)) {
        return true;
      }
    }

    // If root can store showCase node
    if (rootNode.getLinkedClass().isAssignableFrom(showCaseNode.getLinkedClass())) {
      // check if one children can contain showCase node
      Iterator<? extends TreeNode> childIt = rootNode.getTreeChildren().iterator();
      while (childIt.hasNext()) {
        ClassTreeNode child = (ClassTreeNode) childIt.next();
        if (addToSubClassTree(showCaseNode, child)) {
          // child can be in showCase in X -> X -> Y case
          childIt.remove();
        }
      }
      // Add child node: X->Y or X->(other Y children)
      rootNode.addChild(showCaseNode);
      ok = true;
    }
    return ok;
  }

  public static String dumpClassTreeNode(ClassTreeNode classTree) {
    StringBuilder sb = new StringBuilder();
    dumpClassTreeNode(sb, classTree, 0);
    return sb.toString();
  }

  /**
   * Writes four spaces per depth level, then "->" and the class name, one line per node, with
   * children in insertion order.
   */
  public static void dumpClassTreeNode(StringBuilder sb, ClassTreeNode classTree, int depth) {
    for (int i = 0; i < depth; i++) {
      sb.append("    ");
    }
    sb.append("->" + classTree.getId()).append("\n");
    for (TreeNode child : classTree.getTreeChildren()) {
      dumpClassTreeNode(sb, (ClassTreeNode) child, depth + 1);
    }
  }
}
