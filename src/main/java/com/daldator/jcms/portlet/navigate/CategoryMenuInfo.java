/*
 * Wraps a Category as a node of a menu tree. Each node carries its depth, the depth limit, the
 * context categories, an optional filter, the language, the member and the request. getChildren()
 * builds new child nodes on every call. Each child gets the same settings, depth plus one and this
 * node as parent, so the tree is walked on demand and never stored. Child nodes are sorted by
 * category order and kept only if the member can read them and the optional filter accepts them.
 * The request supplies the current category for the active state, and it is used again when links
 * are built.
 */
package com.daldator.jcms.portlet.navigate;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.jcms.taglib.menu.MenuInfoFilter;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CategoryMenuInfo implements MenuInfo {

  public static final String REVISION = "$Revision: 135742 $";

  /** Logger */
  private static final Logger LOGGER = Logger.getLogger(CategoryMenuInfo.class);

  private Category category;

  /**
   * Passed unchanged down the tree and used only to build each node's link.
   */
  private Category[] ctxCategories;

  private boolean navigatePortlet;

  /**
   * Depth of this node. The root's value is whatever the creator passes.
   */
  private int depthLevel;

  /**
   * A negative value means no limit. Otherwise children are built only while depthLevel is below
   * this value.
   */
  private int maxDepthLevel;

  private MenuInfo parent;

  private MenuInfoFilter menuInfoFilter;

  private String lang;

  private Member member;

  private HttpServletRequest request;

  /**
   * Copies every setting. The context-category array and the other references are shared with ref,
   * not duplicated.
   */
  public CategoryMenuInfo(CategoryMenuInfo ref) {
    this(ref.category,
         ref.ctxCategories,
         ref.navigatePortlet,
         ref.maxDepthLevel,
         ref.depthLevel,
         ref.parent,
         ref.menuInfoFilter,
         ref.lang,
         ref.member,
         ref.request);
  }

  public CategoryMenuInfo(Category category,
                          Category[] ctxCategories,
                          boolean navigatePortlet,
                          int maxDepthLevel,
                          int depthLevel,
                          MenuInfo parent,
                          MenuInfoFilter filter,
                          String lang,
                          Member member,
                          HttpServletRequest request) {
    this.category = category;
    this.ctxCategories = ctxCategories;
    this.navigatePortlet = navigatePortlet;
    this.maxDepthLevel = maxDepthLevel;
    this.depthLevel = depthLevel;
    this.parent = parent;
    this.menuInfoFilter = filter;
    this.lang = lang;
    this.member = member;
    this.request = request;
  }

  @Override
  public String getId() {
    return getNode().getId();
  }

  @Override
  public Category getNode() {
    return category;
  }

  @Override
  public TreeNode getTreeRoot() {
    return getNode().getTreeRoot();
  }

  @Override
  public TreeNode getTreeParent() {
    return getNode().getTreeParent();
  }

  @Override
  public Collection<MenuInfo> getChildren() {
    List<MenuInfo> children = new ArrayList<>();
    // For example, with maxDepthLevel 2, a node at depth 1 builds children at depth 2, and those
    // depth-2 nodes return an empty list.
    if (maxDepthLevel < 0 || maxDepthLevel > depthLevel) {
      // Children are sorted with the category order comparator for the node's language.
      Set<Category> childrenCat = new TreeSet<>(Category.getOrderComparator(lang));
      childrenCat.addAll(getNode().getChildrenSet());
      for (Category childCat : childrenCat) {
        // Filter by Member : can read Category
        if (childCat.canBeReadBy(member, true, true)) {
          CategoryMenuInfo menuInfo = new CategoryMenuInfo(childCat,
                                                           ctxCategories,
                                                           navigatePortlet,
                                                           maxDepthLevel,
                                                           depthLevel + 1,
                                                           this,
                                                           menuInfoFilter,
                                                           lang,
                                                           member,
                                                           request);
          // Without a filter every readable child is added. With a filter, only accepted children
          // are added, in the form returned by update(), which may be a different object.
          if (menuInfoFilter == null) {
            children.add(menuInfo);
          } else {
            if (menuInfoFilter.isAccepted(menuInfo)) {
              children.add(menuInfoFilter.update(menuInfo));
            }
          }
        }
      }
    }

    return children;
  }

  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    // Same list as getChildren(), so each call rebuilds the child nodes.
    return this.getChildren();
  }

  @Override
  public MenuInfo getParent() {
    return parent;
  }

  /**
   * All three must hold: depth still under the limit, the category itself is a tree node, and at
   * least one child survives the read and filter checks. The last test calls getChildren(), so it
   * builds every child node each time.
   */
  public boolean isTreeNode() {
    // check depth level
    int maxDepthLevel = this.getMaxDepthLevel();
    boolean isDepthValid = maxDepthLevel < 0 || maxDepthLevel > this.getDepthLevel();
    if (!isDepthValid) {
      return false;
    }

    // check if node respects "isTreeNode" predicate
    if (!this.getNode().isTreeNode()) {
      return false;
    }

    // check children
    return Util.notEmpty(getChildren());
  }

  public boolean isTreeLeaf() {
    // Exact negation of isTreeNode(), so a readable category at the depth limit counts as a leaf.
    return !isTreeNode();
  }

  @Override
  public String getLabel() {
    return getNode().getName(lang);
  }

  @Override
  public String getIcon() {
    // Category nodes carry no icon.
    return null;
  }

  @Override
  public int getMaxDepthLevel() {
    return maxDepthLevel;
  }

  @Override
  public int getDepthLevel() {
    return depthLevel;
  }

  @Override
  public boolean isActive() {
    // A node is active when it is the request's current category or one of its ancestors, which
    // marks the whole path down to that category.
    Category currentCategory = (Category) request.getAttribute("currentCategory");
    return this.category.equals(currentCategory) || this.category.containsDescendant(currentCategory);
  }

  @Override
  public String getLink() {
    // The last flag passed is the inverse of navigatePortlet.
    return PortalManager.getUrlWithUpdateCtxCategories(this.getNode(),
                                                       this.ctxCategories,
                                                       request,
                                                       !navigatePortlet);
  }

  @Override
  public String getHtmlAttributes() {
    // Navigation links open in a new tab only when the category asks for it. All other links get
    // rel nofollow.
    if (navigatePortlet) {
      if (category.getNewTab()) {
        return "target=\"_blank\"";
      } else {
        return "";
      }
    } else {
      return "rel='nofollow'";
    }
  }

}
