package com.daldator.jcms.portlet;

import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.TreeNode;

import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Extract of portletInterface Method which are used locally or which needs of alternative implementation
 */
public interface PortalInterface {
  /**
   * The tree methods match those of PortalElement. There getTreeParent() returns null by default,
   * and getTreeParent(TreeNode) searches the children depth-first, returning null when the node is
   * not found. getAllTreeChildren lists descendants in pre-order, each child before its own
   * children. getTreeChildren may return a new empty collection rather than null. getCategorySet
   * reads the stored set directly, so callers that change it change the portal's categories.
   */
  public static final String REVISION = "$Revision: 136261 $";

  /**
   * Returns the title of the portal in the given language.
   *
   * @param lang the language used to get the title
   * 
   * @return a String containing the title of the portal
   */
  public String getTitle(String lang);

  /**
   * Returns the description of the portal in the given language.
   *
   * @param lang the language used to get the description
   * 
   * @return a String containing the description of the portal
   */
  public String getDescription(String lang);

  /**
   * Returns the icon to be used to represent the portal.
   * 
   * @return a String containing the path of the icon to use
   */
  public String getIcon();

  /**
   * Returns the ID of the portal
   * 
   * @return a String containing the ID of the node
   */
  public String getId();

  /**
   * Returns the CategorySet of the portalNode.
   * <p>
   * This directly accesses the <code>categorySet</code> attribute.<br>
   * If you want to get the categories without any side effect, you should use the method <code>getCategories</code>.
   * 
   * @return the Category Set, maybe Empty
   * @see Publication#getCategorySet()
   * @see Publication#getCategories()
   */
  public TreeSet getCategorySet();

  /**
   * Returns a Tree Node Workspace of the projet associated with this portal node
   * <p>
   * This method is same as {@link Data#getWorkspace()}.
   * 
   * @return the workspace for this node
   */
  public com.daldator.jcms.workspace.Workspace getWorkspace();

  /**
   * Returns true if exact category call back is prefered
   *
   * @return true if exact category call back is prefered
   */
  public boolean getExactCategory();

  /**
   * Returns the URL for a content JSP page.
   *
   * @param l the <i>lang</i> parameter
   * 
   * @return a String containing the URL of the JSP page
   */
  public String getDisplayUrl(java.util.Locale l);

  /**
   * Return TreeNode parent for this portal. A portal could be displayed as a tree hierarchy with no specific constraint. It has no instead of null.
   */
  public TreeNode getTreeParent();

  /**
   * Returns the parent TreeNode of the input child.
   * <p>
   * Some PortalElement could have a parent embedded in their children (see PortalMenuPortlet), this method permit to implement a Parent/Children
   * link in this case
   */
  public TreeNode getTreeParent(TreeNode child);

  /**
   * Return the children of a portalElement
   * 
   * this method is equal to iterator but could come in less expensive flavor without sorting and condition (needed in datamanager for example to
   * iterate all sub sub Node)
   * 
   * @return all children IDM on which Portal is conneted
   */
  public Collection getTreeChildren();

  /**
   * Return a colletion of all subnodes children with no specified order
   */
  public Collection getAllTreeChildren();
}
