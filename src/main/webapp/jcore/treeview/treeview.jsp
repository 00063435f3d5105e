<%--
  The nodes of a tree, which TreeViewTag and TreeCatViewTag (daldator:tree_view, tree_cat_view)
  include between the <ul> and </ul> they write: the tree of the request (under the prefix of the
  request attribute or parameter "treePrefix"), one <li> for each child of its node, or for each
  node of its collection at the root; each with its link and its input, and a nested tag of the
  same kind for its own children (shown down to the tree's level and along its opened nodes; the
  nested tag puts this tree back when it ends).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.*, com.daldator.jcms.taglib.TreeViewTag.TreeView" %><%
  String prefix = Util.getString((String) request.getAttribute(TreeViewTag.TREE_PREFIX_ATTR), request.getParameter(TreeViewTag.TREE_PREFIX_ATTR));
  TreeView treeView = (TreeView) jcmsContext.getAjaxRequestAttribute(prefix + "." + TreeViewTag.TREEVIEW_ATTR);
  if (treeView == null) {
    return;
  }
  Collection<?> nodes = treeView.getTreeNode() != null ? treeView.getFilteredChildren(treeView.getTreeNode()) : treeView.getTreeCollection();
  if (nodes == null) {
    return;
  }
  boolean categories = treeView instanceof TreeCatViewTag.TreeCatView;
  for (Object node : nodes) {
    if (node == null || treeView.isRemoved(node)) {
      continue;
    }
    String id = node instanceof Data ? ((Data) node).getId() : node instanceof TreeNode ? ((TreeNode) node).getId() : String.valueOf(node);
    String name = node instanceof Category ? ((Category) node).getName(userLang) : node instanceof Data ? ((Data) node).getDataName(userLang) : String.valueOf(node);
    String link = node instanceof Data ? Util.getString(treeView.getTreeLink((Data) node, jcmsContext), ((Data) node).getDisplayUrl(userLocale)) : null;
    boolean checked = node instanceof TreeNode && treeView.isChecked((TreeNode) node);
%><li class="treeview-node ID_<%= HttpUtil.encodeForHTMLAttribute(id) %><%= node instanceof TreeNode ? " " + treeView.getItemCss((TreeNode) node, loggedMember, jcmsContext.getWorkspace()) : "" %>"><%
    if (Util.notEmpty(treeView.getTreeInput())) {
  %><input type="checkbox" name="<%= HttpUtil.encodeForHTMLAttribute(treeView.getTreeInput()) %>" value="<%= HttpUtil.encodeForHTMLAttribute(id) %>"<%= checked ? " checked" : "" %>> <%
    }
    if (link != null) {
  %><a href="<%= HttpUtil.encodeForHTMLAttribute(link) %>"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(name)) %></a><%
    } else {
  %><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(name)) %><%
    }
    if (categories) {
  %><daldator:tree_cat_view node="<%= node %>" prefix="<%= prefix %>"/><%
    } else {
  %><daldator:tree_view node="<%= node %>" prefix="<%= prefix %>"/><%
    }
  %></li>
<%
  }
%>
