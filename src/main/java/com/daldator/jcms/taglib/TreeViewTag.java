package com.daldator.jcms.taglib;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * The TreeViewTag class represent the treeview tag
 * 
 * This tag includes the jsp /jcore/treeview/treeview.jsp
 * The parent treeview is available to the children via {@link TreeView#getParent()}.
 * 
 * 
 * Parameters:
 * 
 * ajax: boolean, use ajax data to refresh tree
 * 
 * level: numerical value. level of sub tree, negative values are handled as 0.
 * 
 * node: object, root node of tree.
 * 
 * hint : the name of the bean to use
 * 
 * collection: collection of nodes of the tree, marks the tag as root tree tag.
 * 
 * opened : collection, node's child to load (according to the level).
 * 
 * checked : collection, node to be highlighted with given styles.
 * 
 * disable: numerical value (NONE, ASCENDANT or DESCENDANT), how disabled nodes are matched.
 * 
 * disabled: collection, disabled node.
 * 
 * highlight : numerical value (NONE, ASCENDANT or DESCENDANT), how highlighted nodes are matched.
 * 
 * highlighted : collection, highlighted node.
 * 
 * link : template of URL with fields _DISPLAY_URL_ (link target) and _NODE_ID_  (node attribute id)
 * and _CURRENT_URL_
 * 
 * removed : collection, remove node from tree.
 * 
 * retains : collection, retain node in tree
 * 
 * memo : a Map of object (author, category, any kind of information), passed through tree hierarchy
 * so that to object may be found in descendants.
 * 
 * dragdrop: boolean, activate drag and drop feature.
 * 
 * css: css classes applied to the tree.
 * 
 * @category Taglib
 * @see com.daldator.jcms.taglib.IncludeTag
 */
public class TreeViewTag extends IncludeTag {

  public static final String REVISION = "$Revision: 35802 $";

	private static final long serialVersionUID = 1L;

  private static final Logger LOG = Logger.getLogger(TreeViewTag.class);
  
  /** No match, 0 */
  public static final int NONE       =  0;
  /** Match parent and above, -1 */
  public static final int ASCENDANT  = -1;
  /** Match child and sub-children, 1 */
  public static final int DESCENDANT =  1;
	
  public static final String TREE_PREFIX_ATTR = "treePrefix";
  
  public static final String TREE_ID_ATTR = "treeId";
  
  public static final String TREEVIEW_ATTR = "treeview";
  
  public static final String MEMO_ORIGINAL_QUERY_STRING = "originalQueryString";
  
  public static final String MEMO_ORIGINAL_QUERY_STRING_JSON = "originalQueryStringJson";
  
  private static final String TREEVIEW_WRAPPER_ORIGINAL_QS_HTML_ATTR = "data-daldator-treeview-original-qs"; 
  
  // Regular expressions
  public static final String RXP_DISPLAY     =  "display\\.jsp";
  public static final String RXP_DISPLAY_URL =  "_DISPLAY_URL_";
  public static final String RXP_NODE_ID     =  "_NODE_ID_";
  public static final String RXP_CURRENT_URL =  "_CURRENT_URL_";
  public static final String RXP_PORTAL_ID   =  "_PORTAL_ID_";
  public static final String RXP_CURRENT_CID =  "_CURRENT_CID_";
  public static final String RXP_PORTAL_CID  =  "_PORTAL_CID_";
  public static final String RXP_WORKSPACE_ID=  "_WORKSPACE_ID_";
  
  // Default constructor, isRootTag = false 
  private boolean isRootTag = false;
  
  // Default Tag query string
  private String querystring = "";
  
  private String originalQueryString;
  
  private TreeView treeview = null;

  private DataAttribute dataAttribute; // Cf TreeView#dataAttribute 
  private DataAttribute treeDataAttribute; // Cf TreeView#treeDataAttribute
  
  @Override
  public int doStartTag() throws JspException {
    initTag();
    return super.doStartTag();
  }
  
  @Override
  public int doEndTag() {
    try {
      TreeView t = getTreeView();
      JspWriter out = pageContext.getOut();
      // Header always printed
      out.print(getHeader(t));
      // The superclass call includes treeview.jsp, which renders the children.
      if (isDisplayTreeNodeChildren(t)) super.doEndTag();
      else {
        // Wrapper without displayed children gets an empty node
        if (t.isWrapper()) out.print("<li></li>");
      }
      // Footer always printed
      out.print(getFooter(t));
    } catch (IOException ex) {
      LOG.warn(ex.getMessage(), ex);
      return EVAL_PAGE;
    } finally {
      clean();
    }
    return EVAL_PAGE;
  }
  
  /**
   * Children are rendered when the node is in the opened set or is an ancestor of an opened node.
   * They are also rendered while the configured depth has not been passed; for example, level 2
   * renders depths 0, 1 and 2, and depth 3 only along opened paths.
   */
  private static boolean isDisplayTreeNodeChildren(TreeView t) {
    Collection<?> opened = t.getTreeOpened();
    int level = t.getTreeLevel();
    int currentLevel = t.getCurrentLevel();
    // 0 <= treeLevel and treeLevel >= currentLevel
    return isMatchCollection(t.getTreeNode(), opened, false, true)
        || (level >= currentLevel);
  }


  /**
   * Order matters: the prefix must be resolved first because handleTreeView keys the stored
   * TreeView by it. The original query string is read before the merge, so only memo entries given
   * on this tag are seen there.
   */
  protected void initTag() {
    ServletRequest request = pageContext.getRequest();
    
    handleTreePrefix();
    
    handleOriginalQueryString();
    
    handleTreeView();
    
    // Set TreeId and HintId
    TreeView treeView = getTreeView();
    Object node = treeView.getTreeNode();
    if (null != node) {
      String treeId = "";
      if (node instanceof Data) {
        treeId = ((Data) node).getId();
      } else if (node instanceof TreeNode) {
        treeId = ((TreeNode) node).getId();
      }
      request.setAttribute(TREE_ID_ATTR, treeId);
      querystring += TREE_ID_ATTR+"="+treeId+"&amp;";
      querystring += (treeView.getTreeHint()!=null?"treeHint="+treeView.getTreeHint()+"&amp;":"");
    }
    setJsp("/jcore/treeview/treeview.jsp");
  }
  
  /**
   * The TreeView is published under "<prefix>.treeview" so that nested tags with the same prefix
   * find it as their parent. A root tag, marked by setCollection, ignores any TreeView already
   * stored there.
   */
  private void handleTreeView() {
    TreeView currentTreeView = getTreeView();
    String prefix = currentTreeView.getTreePrefix();
    JcmsJspContext jContext = (JcmsJspContext) Channel.getChannel().getCurrentJcmsContext();
    
    // Get a parent Tree if one is already there
    TreeView treeViewParent = (TreeView) jContext.getAjaxRequestAttribute(prefix + "." + TREEVIEW_ATTR);

    // Merge with the parent tree, unless this is a root tag
    currentTreeView.merge(isRootTag ? null : treeViewParent);
    jContext.setAjaxRequestAttribute(prefix + "." + TREEVIEW_ATTR, currentTreeView);
  }
  
  
  protected void handleTreePrefix() {
    ServletRequest request = pageContext.getRequest();
    
    // A nested tag usually has no prefix of its own. It picks up the one its parent put in the
    // request attribute, and that attribute wins over the request parameter. Without either, a
    // time-based prefix is generated.
    String prefix = getTreeView().getTreePrefix();
    
    if (Util.isEmpty(prefix)) {
      prefix = Util.getString(request.getParameter(TREE_PREFIX_ATTR), prefix);
      prefix = Util.getString(request.getAttribute(TREE_PREFIX_ATTR), prefix);
      
      if(Util.isEmpty(prefix)) {
        prefix = "tview_"+System.currentTimeMillis();
      }
      
      getTreeView().setTreePrefix(prefix);
    }
    
    request.setAttribute(TREE_PREFIX_ATTR, prefix);
    // Built with "&amp;" because the query string ends up inside an HTML attribute in getHeader.
    querystring += TREE_PREFIX_ATTR+"="+HttpUtil.encodeForHTMLAttribute(prefix)+"&amp;";
  }
  
  /**
   * Handles the original query string of the page in order to propagate the GET parameters to all tree nodes. It is fetched from the TreeView memo.
   */
  private void handleOriginalQueryString() {
    // Null when the memo is empty. A non-String value under the key gives "", and getHeader then
    // skips the attribute just as it does for null.
    originalQueryString = null;
    TreeView t = getTreeView();
    Map<?,?> memo = t.getMemoMap();
    if (Util.notEmpty(memo)) {
      Object o = memo.get(MEMO_ORIGINAL_QUERY_STRING);
      originalQueryString = o instanceof String ? (String) o : "";
    }
    
    if (LOG.isTraceEnabled()) {
      LOG.trace(MessageFormat.format("handleOriginalQueryString: return: ''{0}''", querystring));
    }
  }

  /**
   * Returns a header ready to be flushed. It includes
   * <ul>
   * <li> open tag ul
   * <li> class name
   * <li> ID of concerned node
   * <li> ID of concerned node removed
   * <li> drag and drop attributes
   * <li> tree input correspond to checkbox selector
   * </ul>
   * 
   * @return The string
   */
  public String getHeader(TreeView treeview) {
    if (!treeview.isWrapper()) return "";
    
    StringBuilder header = new StringBuilder();
    header.append("<ul class='treeview no-focus");
    header.append(treeview.getParent() == null ? " treeview-root" : "");
    header.append(Util.notEmpty(treeview.getTreeType()) ? " treeview-"+treeview.getTreeType() : "");
    // The retained set, when given, takes precedence over the collection for the ID_ classes.
    appendIdClass(header, Util.notEmpty(treeview.getTreeRetained()) ? treeview.getTreeRetained() : treeview.getTreeCollection(), " ID_");
    appendIdClass(header, treeview.getTreeRemoved(), " RM_");
    header.append(treeview.isDragdrop() ? " dragdrop" : "");
    header.append(treeview.getTreeInput() != null  ? " treeinput" : "");
    header.append(Util.notEmpty(treeview.getTreeCSS()) ? " "+treeview.getTreeCSS().trim() : "");
    header.append("'");
    if(Util.notEmpty(querystring)) {
      header.append(" data-daldator-ajax-refresh-url=\"jcore/treeview/treeview.jsp?").append(querystring).append("\"");
    }
    if (Util.notEmpty(originalQueryString)) {
      Map<?, ?> originalQSMap = URLUtils.parseUrlQueryString(originalQueryString);
      ObjectMapper mapper = new ObjectMapper();
      try {
        // The JSON is encoded for an HTML attribute. If serialization fails, the error is logged
        // and the attribute is left out.
        String originalQueryStringJSON = HttpUtil.encodeForHTMLAttribute(mapper.writeValueAsString(originalQSMap));
        header.append(MessageFormat.format(" {0}=\"{1}\"", TREEVIEW_WRAPPER_ORIGINAL_QS_HTML_ATTR, originalQueryStringJSON));
      } catch (JsonProcessingException e) {
        LOG.error(e, e);
      }
    }
    if(null != treeview.getTreeHint()) {
      header.append(" data-daldator-treeview-hint=\"").append(treeview.getTreeHint()).append("\"");
    }
    
    if (null != treeview.getTreeDataAttribute()) {
      // Add only for current tree data attribute  
      header.append(" "+treeview.getTreeDataAttribute());
    }
    header.append(">");

    return header.toString();
  }
  
  /**
   * Returns a footer ready to be flushed. 
   * 
   * @return the closing tag
   */
  public String getFooter(TreeView treeview) {
    if (!treeview.isWrapper()) return "";
    // Append drop input for selector checkbox
    StringBuilder footer = new StringBuilder("</ul>");
    // The hidden input is only written by the root tag. The header's "treeinput" class, by
    // contrast, appears for any non-null input, even an empty one.
    if (isRootTag && Util.notEmpty(treeview.getTreeInput())) {
      footer.append("<input type='hidden' name='"+treeview.getTreeInput()+"' value='' />");
    }
    return footer.toString();
  }

  private static void appendIdClass(StringBuilder sb, Collection<?> ids, String prefix) {
    if (Util.isEmpty(ids)) return;
    List<String> idStrings = new ArrayList<>();
    for (Object obj : ids) {
      String id = "";
      if (obj instanceof TreeNode)    id = ((TreeNode) obj).getId();
      else if(obj instanceof Data) id = ((Data) obj).getId();
      idStrings.add(id);
    }
    // Each id gets the prefix, for example ids a and b with " ID_" give " ID_a ID_b". Objects that
    // are neither TreeNode nor Data add the bare prefix.
    sb.append(prefix).append(Util.join(idStrings, prefix));
  }
  
  //
  // Tag attributes
  //
  
  public void setDataAttribute(DataAttribute dataAttribute) {
    getTreeView().setDataAttribute(dataAttribute);
  }
  
  public void setTreeDataAttribute(DataAttribute treeDataAttribute) {
    getTreeView().setTreeDataAttribute(treeDataAttribute);
  }
  
	public void setPrefix(String prefix) {
		getTreeView().setTreePrefix(prefix);
	}
	
  public void setNode(Object o) {
    getTreeView().setTreeNode(o);
  }
	
	public void setHint(String hint) {
		getTreeView().setTreeHint(hint);
	}
	
	public String getCss() {
    return getTreeView().getTreeCSS();
  }
	
	public void setCss(String css) {
		getTreeView().setTreeCSS(css);
	}
	
	public void setWrapper(boolean wrapper) {
	  getTreeView().setWrapper(wrapper);
	}
	
	public void setLevel(int level) {
    getTreeView().setTreeLevel(level);
  }
	
	public void setDragdrop(boolean dragdrop) {
		getTreeView().setDragdrop(dragdrop);
	}
	
	/**
	 * Giving a collection makes this the root tag, which then ignores any parent TreeView in
	 * handleTreeView.
	 */
	public void setCollection(Collection<?> collection) {
	  // Set the tag as root tree tag
	  isRootTag = true;
		getTreeView().setTreeCollection(collection);
	}
	
	public void setLink(String link) {
		getTreeView().setTreeLink(link);
	}
	
	/**
	 * Set to true to make link as ajax.
	 * Must be associated with {@link #setLink(String)}
	 */
	public void setAjax(boolean ajax) {
	  getTreeView().setAjaxLink(ajax);
	}
	
	public void setInput(String input) {
		getTreeView().setTreeInput(input);
	}
	
	public void setType(String type) {
		getTreeView().setTreeType(type);
	}
	
	public void setChecked(Collection<?> checked) {
		getTreeView().setTreeChecked(checked);
	}
	
	public void setDisabled(Collection<?> disabled) {
	  getTreeView().setTreeDisabled(disabled);
	}
	
	public void setDisable(int disable) {
	  getTreeView().setTreeDisable(disable);
	}
	
	public void setHighlighted(Collection<?> highlighted) {
	  getTreeView().setTreeHighlighted(highlighted);
	}
	
	public void setHighlight(int highlight) {
	  getTreeView().setTreeHighlight(highlight);
	}
	
	public void setRemoved(Collection<?> removed) {
	  getTreeView().setTreeRemoved(removed);
	}
	
	public void setRetains(Collection<?> retained) {
	  getTreeView().setTreeRetained(retained);
	}
	
	public void setOpened(Collection<?> opened){
	  getTreeView().setTreeOpened(opened);
	}
	
	@SuppressWarnings("unchecked")
  public void setMemo(Object memo){
	  // Map entries are added one by one. Any other object is stored under the key "memo",
	  // replacing a previous one.
	  if (memo instanceof Map<?,?>) {
	    getTreeView().getMemoMap().putAll((Map<? extends String,? extends Object>) memo);
	  } else {
	    getTreeView().getMemoMap().put("memo", memo);
	  }
	}
	
	public void setDecorator(TreeViewDecorator decorator) {
	  getTreeView().setDecorator(decorator);
	}
	
	/**
	 * Reset request and attributes to their default values
	 */
	@Override
	public void clean(){
    // Runs after every doEndTag, even on an IOException. The parent is put back under the prefix
    // key so that sibling tags merge with it rather than with this finished child. The tag's
    // TreeView and query string are dropped so a reused tag instance starts empty.
    ServletRequest request = pageContext.getRequest();

    request.removeAttribute(TREE_ID_ATTR);
    // Restore parent tree 
    TreeView treeView = getTreeView();
    TreeView parent = treeView.getParent();
    if (null != parent) {
      JcmsJspContext jContext = (JcmsJspContext) Channel.getChannel().getCurrentJcmsContext();
      jContext.setAjaxRequestAttribute(treeView.getTreePrefix()+"."+TREEVIEW_ATTR, parent);
      request.setAttribute(TREEVIEW_ATTR, parent);
    } else {
      // The root TreeView stays in the request attribute, so its level is reset to the unset
      // sentinel.
      treeView.setTreeLevel(Integer.MIN_VALUE);
    }
    querystring = "";
    treeview = null;
  }
	
  /**
   * check if the given <var>node</var> matches the <var>collection</var>. Matching
   * ancestors and/or descendants of an element of the <var>collection</var> is optional (see
   * {@code matchAncestors} and {@code matchDescendants}).
   * 
   * @param node
   *          The TreeNode, {@link Group} or {@link Workspace} to find in the <var>c</var>
   * @param c
   *          Collection of elements to compare the node to.
   * @param matchAncestors
   *          If true, the node is matched too when one of its ancestors is in the <var>collection</var>.
   * @param matchDescendants
   *          If true, the node is matched too when one of its descendants is in the <var>collection</var>.
   * @return
   *         <p>
   *         True if <var>node</var> is contained in the <var>collection</var>, <br>
   *         OR {@code matchAncestors} is true and the <var>node</var> is a descendant of a node
   *         of the <var>collection</var>, <br>
   *         OR {@code matchDescendants} is true and the <var>node</var> is an ancestor of a
   *         node of the <var>collection</var>, <br>
   *         otherwise false.
   *         </p>
   *         <p>
   *         If <var>node</var> or <var>collection</var> are null or empty (see {@link Util#isEmpty(Collection)}), then
   *         this method returns false .
   *         </p>
   */
  public static boolean isMatchCollection(Object node, 
                                          Collection c, 
                                          boolean matchAncestors,
                                          boolean matchDescendants) {
    // The direct contains check is tried first. Ancestor and descendant matching then walks every
    // element, each through isNodeChild.
    if (node == null || Util.isEmpty(c)) return false;
    if (c.contains(node)) return true;
    for (Object treeNode : c) {
      if (matchDescendants && isNodeChild(node, treeNode)) return true;
      if (matchAncestors && isNodeChild(treeNode, node)) return true;
    }
    return false;
  }
  

  /**
   * Checks if the given parent node is an ancestor of the child node.
   *<p>
   * The method uses {@link Util#isNodeChild(TreeNode, TreeNode)} for tree nodes and
   * 
   * <pre>
   * Group g = (Group) childTreeNode;
   * Set parentGroup = g.getParentSet();
   * if (parentGroup != null) {
   *   for (Iterator it = parentGroup.iterator(); it.hasNext();) {
   *     Group n = (Group) it.next();
   *     if (n.equals(node)) return true;
   *     if (isNodeChild(n, node)) return true;
   *   }
   * }
   * </pre>
   * 
   * for {@link Group}. The will works with {@link Workspace} too.
   * </p>
   * <br/>
   * <p>
   * The comparisons relies on {@link Object#equals(Object)} !
   * </p>
   * 
   * @param parentNode
   *          The node to test if contains as ancestor of child node. Can be null
   * @param childNode
   *          The node to check as child of parent node. Can be null
   * @return True if parentNode is an ancestor of childNode. Always false if one of them is null
   */
  private static boolean isNodeChild(Object parentNode, Object childNode) {
      if (parentNode == null || childNode == null) {
          return false;
      }

      // Only the same kinds of node, or a Group under a Workspace, can be related. Any other
      // pairing, such as a TreeNode with a Group, logs a warning and counts as unrelated.
      if (parentNode instanceof TreeNode && childNode instanceof TreeNode) {
          return Util.isNodeChild((TreeNode) parentNode, (TreeNode) childNode);
      } else if (parentNode instanceof Group && childNode instanceof Group) {
          Group n = (Group) parentNode;
          // A group may have several parents; each branch is searched depth-first until the given
          // parent is found.
          HashSet parentGroup = ((Group) childNode).getParentSet();
          if (parentGroup != null) {
              for (Iterator it = parentGroup.iterator(); it.hasNext();) {
                  Group n2 = (Group) it.next();
                  if (n.equals(n2)) {
                      return true;
                  }
                  if (isNodeChild(n, n2)) {
                      return true;
                  }
              }
          }

      } else if (parentNode instanceof Workspace && childNode instanceof Group) {
          Workspace n = (Workspace) parentNode;
          // A group belongs to a workspace if its own workspace is that workspace or lies below it
          // in the workspace hierarchy.
          Workspace p = ((Group) childNode).getWorkspace();
          if (p != null) {
              if (n.equals(p)) {
                  return true;
              } else {
                  return isNodeChild(n, p);
              }
          }
      } else if (parentNode instanceof Workspace && childNode instanceof Workspace) {
          Workspace n = (Workspace) parentNode;
          Workspace p = ((Workspace) childNode).getParent();
          if (p != null) {
              if (n.equals(p)) {
                  return true;
              } else {
                  return isNodeChild(n, p);
              }
          }

      } else {
          String parentNodeClassName = parentNode.getClass().getCanonicalName();
          String nodeClassName = childNode.getClass().getCanonicalName();
          LOG.warn("Types of the parent node and the node are differents: parent node="
                  + parentNodeClassName + ", child node=" + nodeClassName);
      }
      return false;
  }
  
  //
  // TREEVIEW TAGS
  //
  
  public TreeView getTreeView() {
    if (treeview == null) {
      try {
        // A custom TreeView class needs a no-argument constructor that can be invoked. On failure,
        // a plain TreeView is used and the subclass behaviour is lost silently apart from the log.
        treeview = getTreeViewClass().getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        LOG.warn(e.getMessage(), e);
        treeview = new TreeView();
      }
    }
    return treeview;
  }
  
  /**
   * Overwrite if you want to use a custom TreeView
   * @return the Class of the TreeView
   */
  protected Class<? extends TreeView> getTreeViewClass() {
    return TreeView.class;
  }
  
  /**
   * This Class contains all information for the tree rendering
   */
  public static class TreeView {

    private static final int MIN_LEVEL = Integer.MIN_VALUE;
    
    private String treePrefix;

    /**
     * MIN_VALUE marks the level as unset, so merge inherits the parent's level; passing MIN_VALUE
     * to setLevel has the same effect.
     */
    private int treeLevel = MIN_LEVEL;
    private String treeHint;
    private String treeCSS;

    /**
     * Boolean rather than boolean so that null means "not set" and merge can inherit the parent's
     * value. The wrapper flag is never merged, so each nested tag renders its own list unless it
     * is set to false.
     */
    private Boolean wrapper;
    private Boolean dragdrop;
    private String treeLink;
    private Boolean ajaxLink;
    private String treeInput;
    private String treeType;

    private int treeDisable = NONE;
    private int treeHighlight = NONE;

    private DataAttribute dataAttribute;
    private DataAttribute treeDataAttribute;
    
    private Object treeNode;
    private Set<? super Object> treeCollection;
    private Set<? super Object> treeOpened = Util.emptyTreeSet();
    private Set<? super Object> treeChecked = Util.emptyTreeSet();
    private Set<? super Object> treeDisabled = Util.emptyTreeSet();
    private Set<? super Object> treeHighlighted = Util.emptyTreeSet();
    private Set<? super Object> treeRemoved = Util.emptyTreeSet();
    private Set<? super Object> treeRetained = Util.emptyTreeSet();
    
    private TreeView parent;
    
    private Map memo = new HashMap();
    
    private TreeViewDecorator decorator;
    
    // Set to 0 for the root tree by merge
    private int currentLevel = MIN_LEVEL; 
    
    public String getTreePrefix() {
      return treePrefix;
    }

    public void setTreePrefix(String treePrefix) {
      this.treePrefix = treePrefix;
    }
    
    public void setDataAttribute(DataAttribute dataAttribute) {
      this.dataAttribute = dataAttribute;
    }
    
    public void setTreeDataAttribute(DataAttribute treeDataAttribute) {
      this.treeDataAttribute = treeDataAttribute;
    }
    
    public DataAttribute getDataAttribute() {
      return dataAttribute;
    }

    public DataAttribute getTreeDataAttribute() {
      return treeDataAttribute;
    }

    public int getTreeLevel() {
      return treeLevel;
    }
    
    public void setTreeLevel(int treeLevel) {
      this.treeLevel = treeLevel;
    }
    
    public String getTreeHint() {
      return treeHint;
    }

    public void setTreeHint(String treeHint) {
      this.treeHint = treeHint;
    }
        
    public String getTreeCSS() {
      return treeCSS;
    }

    public void setTreeCSS(String treeCSS) {
      this.treeCSS = treeCSS;
    }
    
    public boolean isWrapper() {
      return wrapper != null ? wrapper : true;
    }

    public void setWrapper(boolean wrapper) {
      this.wrapper = Boolean.valueOf(wrapper);
    }
    
    public boolean isDragdrop() {
      return dragdrop != null ? dragdrop : false;
    }

    public void setDragdrop(boolean dragdrop) {
      this.dragdrop = Boolean.valueOf(dragdrop);
    }
    
    public String getTreeLink() {
      return treeLink;
    }

    public void setTreeLink(String treeLink) {
      this.treeLink = treeLink;
    }
    
    public boolean isAjaxLink() {
      return ajaxLink != null ? ajaxLink : false;
    }

    public void setAjaxLink(boolean ajaxLink) {
      this.ajaxLink = Boolean.valueOf(ajaxLink);
    }
    
    public String getTreeInput() {
      return treeInput;
    }

    public void setTreeInput(String treeInput) {
      this.treeInput = treeInput;
    }
    
    public String getTreeType() {
      return treeType;
    }

    public void setTreeType(String treeType) {
      this.treeType = treeType;
    }
    
    public int getTreeDisable() {
      return treeDisable;
    }

    public void setTreeDisable(int treeDisable) {
      this.treeDisable = treeDisable;
    }
    
    public int getTreeHighlight() {
      return treeHighlight;
    }

    public void setTreeHighlight(int treeHighlight) {
      this.treeHighlight = treeHighlight;
    }
    
    public Object getTreeNode() {
      return treeNode;
    }

    public void setTreeNode(Object treeNode) {
      this.treeNode = treeNode;
    }
    
    public Collection getTreeCollection() {
      return treeCollection;
    }

    public void setTreeCollection(Collection collection) {
      this.treeCollection = toSet(collection);
    }
    
    public Collection<?> getTreeOpened() {
      return treeOpened;
    }

    public void setTreeOpened(Collection<?> collection) {
      this.treeOpened = toSet(collection);
    }
    
    public Collection<?> getTreeChecked() {
      return treeChecked;
    }

    public void setTreeChecked(Collection<?> collection) {
      this.treeChecked = toSet(collection);
    }
    
    public Collection<?> getTreeDisabled() {
      return treeDisabled;
    }

    public void setTreeDisabled(Collection<?> collection) {
      this.treeDisabled = toSet(collection);
    }
    
    public Collection<?> getTreeHighlighted() {
      return treeHighlighted;
    }

    public void setTreeHighlighted(Collection<?> collection) {
      this.treeHighlighted = toSet(collection);
    }
    
    public Collection<?> getTreeRemoved() {
      return treeRemoved;
    }

    public void setTreeRemoved(Collection<?> collection) {
      this.treeRemoved = toSet(collection);
    }
    
    public Collection<?> getTreeRetained() {
      return treeRetained;
    }

    public void setTreeRetained(Collection<?> collection) {
      this.treeRetained = toSet(collection);
    }
    
    public TreeView getParent() {
      return parent;
    }

    public void setParent(TreeView parent) {
      this.parent = parent;
    }

    public int getCurrentLevel() {
      return currentLevel;
    }

    public void setCurrentLevel(int currentLevel) {
      this.currentLevel = currentLevel;
    }

    public Map getMemo() {
      return memo;
    }
    
    public void setMemo(Map memo) {
      this.memo = memo;
    }
    
    public TreeViewDecorator getDecorator(){
      return decorator;
    }
    
    public void setDecorator(TreeViewDecorator decorator){
      this.decorator = decorator;
    }
    


    public Collection addTreeCollection(Collection collection) {
      // An empty or null argument leaves the field untouched and may return null when no
      // collection was ever set.
      if (Util.isEmpty(collection)) return treeCollection;
      treeCollection = toSet(treeCollection);
      for (Object o : collection) {
        if (!treeCollection.contains(o)) {
          treeCollection.add(o);
        }
      }
      return treeCollection;
    }

    public void addTreeRetained(Collection collection) {
      if (Util.notEmpty(collection)) {
        treeRetained = toSet(treeRetained);
        for (Object o : collection) {
          if (!treeRetained.contains(o)) {
            // Data that is not persisted is skipped, so it never counts as retained in isRemoved
            // or isDisabled.
            if(o instanceof Data && !((Data)o).isPersisted()) {
              // Unpersisted data is not retained
            } else {
              treeRetained.add(o);
            }
          }
        }
      }
    }

    /**
     * Null gives a new empty set. A Set is kept as the same instance, not copied, so later add
     * calls write into the caller's set. Any other collection is copied in iteration order, with
     * duplicates dropped.
     */
    private static <R> Set<R> toSet(Collection<?> collection) {
      if (collection == null) {
        return new LinkedHashSet<>();
      } else if (collection instanceof Set) {
        return (Set<R>) collection;
      } else {
        return new LinkedHashSet<R>((Collection<? extends R>) collection);
      }
    }
    
   /**
    * Merge parent TreeView with current TreeView. Keep parent's properties if current property is {@code null}.
    * This method also increments level or sets it to 0.
    * 
    * @param parent Parent TreeView. Can be <code>null</code> if current TreeView is root TreeView.
    */
    protected void merge(TreeView parent) {
      if (parent != null) {
        if (treePrefix == null) treePrefix = parent.treePrefix;
        
        if (treeLevel == MIN_LEVEL) treeLevel = parent.treeLevel;
        if (treeHint == null) treeHint = parent.treeHint;
        if (dragdrop == null) dragdrop = parent.dragdrop;
        if (treeLink == null) treeLink = parent.treeLink;
        if (ajaxLink == null) ajaxLink = parent.ajaxLink;
        
        if (treeInput == null) treeInput = parent.treeInput;
        
        if (treeType == null) treeType = parent.treeType;
  
        // NONE doubles as "unset", so a child cannot switch its parent's DESCENDANT or ASCENDANT
        // mode back to NONE.
        if (treeDisable == NONE) treeDisable = parent.treeDisable;
        if (treeHighlight == NONE) treeHighlight = parent.treeHighlight;
  
        if (treeCollection == null) treeCollection = parent.treeCollection;
  
        // Compared by identity, so only a field still holding its initializer's default inherits
        // the parent's set. A null or a non-Set passed to a setter becomes a new LinkedHashSet
        // through toSet, so it is kept even when empty.
        if (treeOpened == Util.<Object>emptyTreeSet()) treeOpened = parent.treeOpened;
        if (treeChecked == Util.<Object>emptyTreeSet()) treeChecked = parent.treeChecked;
        if (treeDisabled == Util.<Object>emptyTreeSet()) treeDisabled = parent.treeDisabled;
        
        if (treeHighlighted == Util.<Object>emptyTreeSet()) treeHighlighted = parent.treeHighlighted;
        if (treeRemoved == Util.<Object>emptyTreeSet()) treeRemoved = parent.treeRemoved;
        if (treeRetained == Util.<Object>emptyTreeSet()) treeRetained = parent.treeRetained;
        
        currentLevel = parent.currentLevel;
        this.parent = parent;
        
        // Parent entries are copied first and this tag's entries after them, so a key given on the
        // child overrides the same key from the parent. The parent's map itself is not modified.
        Map newMemo = new HashMap();
        newMemo.putAll(parent.memo);
        newMemo.putAll(memo);
        memo = newMemo;
        
        if(decorator == null) decorator = parent.decorator;
      }
      
      // A negative or unset level is clamped to 0. With level 0, only the root's children, and
      // those of opened nodes, are rendered.
      treeLevel = treeLevel < 0 ? 0 : treeLevel;
      // The root, or a tag with no parent in the request, starts at MIN_VALUE and becomes 0. A
      // child copies its parent's level and adds one, so the depth is 0, 1, 2 going down.
      currentLevel = currentLevel < 0 ? 0 : currentLevel + 1;
      
      if (LOG.isTraceEnabled()) {
        LOG.trace(treePrefix + ": " + treeNode + " [current level: " + currentLevel + ", treeLevel: " + treeLevel + "]");
      }
    }
    
    public Map getMemoMap(){
      return memo;
    }
    
    /**
     * Same mapping as isDisabled: DESCENDANT highlights the descendants of listed nodes and
     * ASCENDANT their ancestors. NONE only matches the listed nodes themselves.
     */
    public boolean isHighlighted(TreeNode t) {
      return isMatchCollection(t, getTreeHighlighted(), getTreeHighlight() == DESCENDANT, getTreeHighlight() == ASCENDANT);
    }
    
    /**
     * DESCENDANT mode disables a node whose ancestor is listed, and ASCENDANT mode one whose
     * descendant is listed, because the local names feed isMatchCollection's matchAncestors and
     * matchDescendants in that order. A node matching the retained set in the same way stays
     * enabled even when it is in the disabled set.
     */
    public boolean isDisabled(TreeNode t) {
      boolean ascendant = getTreeDisable() == DESCENDANT;
      boolean descendant = getTreeDisable() == ASCENDANT;
      boolean isRetained = isMatchCollection(t, getTreeRetained(), ascendant, descendant);
      boolean isDisabled = isMatchCollection(t, getTreeDisabled(), ascendant, descendant);
      boolean isDisabledAndNotRetained = isDisabled && !isRetained;
      return isDisabledAndNotRetained;
    }
    
    public boolean isChecked(TreeNode t) {
      return getTreeChecked() != null && getTreeChecked().contains(t);
    }
    
    /**
     * Is the given node removed from the current treeView (cf {@link #addTreeRetained(Collection)}
     * @param t the node being checked
     * @return true if the node is not retained
     * @deprecated Use the {@link #isRemoved(Object)} method instead.
     */
    @Deprecated
    public boolean isRemoved(TreeNode t) {
      return isRemoved((Object) t);
    }
    
    
    /**
     * Is the given object removed from the current treeView (cf {@link #addTreeRetained(Collection)}
     *
     * @param node,
     *          a treeNode or a ({@link Group} for example), the node being checked
     * @return true if the node is not retained
     */
    public boolean isRemoved(Object node) {
      // A node is removed when it is listed in the removed set or descends from a listed node.
      // When a retained set is given, a node is also removed unless it is a retained node, one of
      // their ancestors, or one of their descendants.
      if (Util.notEmpty(getTreeRemoved()) && getTreeRemoved().contains(node)) return true;
      if (isMatchCollection(node, getTreeRemoved(), true, false)) return true;
      
      // Is retained behavior : An element is removed if it is neither a retained node
      // nor an ancestor or a descendant of a retained node
      if (Util.isEmpty(getTreeRetained())) return false;
      if (!isMatchCollection(node, getTreeRetained(), true, true)) return true;
      
      // Retained nodes, their ancestors and descendants return false
      return false;
    }
    
    /**
     * Returns children that are not removed according to current {@link TreeView}
     * @param node the node from which extracting the filtered children
     * @return a collection of children that aren't removed according to current {@link TreeView}
     */
    public Collection getFilteredChildren(Object node) {
        // Only TreeNode and Group children are known. Any other node returns null, not an empty
        // collection.
        Collection childSet = null;
        if(node instanceof TreeNode) {
          childSet = ((TreeNode)node).getTreeChildren();
        } else if(node instanceof Group) {
          childSet = ((Group)node).getChildrenSet();
        }
        
        if(childSet == null) {
          return null;
        }
        // Return LinkedHashSet to guarantee to keep the initial children order
        Set filteredChildren = new LinkedHashSet();
        for (Iterator it = childSet.iterator(); it.hasNext();) {
          Object child = it.next();
          // Remove the child if it's marked as removed for the tree view
          if(!isRemoved(child)) {
              filteredChildren.add(child);
          }
        }
        return filteredChildren;
    }
  
    /**
     * Retrieve template of URL.
     * 
     * @return null if no URL is available otherwise the template with display url replaced.
     */
    public String getTreeLink(Data element, JcmsJspContext ctx) {
      String templateUrl = treeLink;
      if (null == templateUrl) return null;

      String displayUrl;
      // The display page name is replaced before the _DISPLAY_URL_ placeholder. Only the first
      // occurrence of each is replaced.
      displayUrl = templateUrl.replaceFirst(RXP_DISPLAY, element.getDisplayUrl(ctx.getUserLocale()));
      displayUrl = displayUrl.replaceFirst(RXP_DISPLAY_URL, element.getDisplayUrl(ctx.getUserLocale()));
      String id;
      if (getTreeHighlighted() != null && getTreeHighlighted().contains(element)) {
        id = displayUrl.replaceAll(RXP_NODE_ID, "");
        
        // For a highlighted element, the node-id placeholder is removed and the element's id is
        // cut out of a comma list, keeping the separators around it. For example, with id c1,
        // "cids=a,c1&x=1" becomes "cids=a,&x=1". Encoded commas (%2C) are matched as well.
        String regexp = "((?:[=,])|(?:%2C))";
        String select = element.getId();
        regexp = regexp + select + "((?:[,&])|(?:%2C)|(?:$))";
        displayUrl = id.replaceAll(regexp, "$1$2");
      } else {
        // Not highlighted: every placeholder occurrence gets the element id, unlike the other
        // placeholders, which are replaced only once.
        displayUrl = displayUrl.replaceAll(RXP_NODE_ID, element.getId());
      }

      return getTreeLink(displayUrl, ctx);
    }
    
    /**
     * A null template falls back to the tree's own link, and null is returned if neither is set.
     * Each context placeholder is replaced at its first occurrence only.
     */
    public String getTreeLink(String templateUrl, JcmsJspContext jContext) {
      String dispUrl = templateUrl;
      if(null == dispUrl) {
        dispUrl = treeLink;
      }
      if(null == dispUrl) return null;
           
      dispUrl = dispUrl.replaceFirst(RXP_CURRENT_URL, Matcher.quoteReplacement(ServletUtil.getUrl(jContext.getRequest())));
      dispUrl = dispUrl.replaceFirst(RXP_PORTAL_ID, jContext.getPortal().getId());
      dispUrl = dispUrl.replaceFirst(RXP_CURRENT_CID, jContext.getCurrentCategory().getId());
      dispUrl = dispUrl.replaceFirst(RXP_PORTAL_CID, jContext.getPortalCategory().getId());
      dispUrl = dispUrl.replaceFirst(RXP_WORKSPACE_ID, jContext.getWorkspace().getId());
      return dispUrl;
    }
    
    
    public String getItemCss(TreeNode t, Member m, Workspace ws){
      StringBuilder css = new StringBuilder();
      TreeViewDecorator decorator = getDecorator();
      // No decorator, or an empty result, gives an empty string, never null.
      String css2 = decorator != null ? decorator.decorate(t,m,ws) : null;
      css.append(Util.notEmpty(css2)?css2:"");
      return css.toString();
    }

    
  }
  
}
