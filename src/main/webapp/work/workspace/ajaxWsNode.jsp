<%--
  A node of the tree of workspaces (TreeHelper): parameter wsnode, the workspace, and open. In the
  refresh of a node, the tree of the request gives its settings; alone, the page prints the tree
  under the workspace (all of it without wsnode), with the scripts that its links call.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  Workspace node = channel.getWorkspace(request.getParameter("wsnode"));
  TreeHelper.WSTreeMemo memo = (TreeHelper.WSTreeMemo) jcmsContext.getAjaxRequestAttribute(TreeHelper.AJAXATTRIBUTEKEY_WSTREEMEMO);
  if (memo != null && node != null) {
    TreeHelper.printWSNodeContent(node, memo, jcmsContext, out, Util.toBoolean(request.getParameter("open"), false));
  } else {
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%
    TreeHelper.printWorkspacesTree(node, false, "gid", out, userLang, jcmsContext, loggedMember);
%><%@ include file="/jcore/doEmptyFooter.jsp" %><%
  }
%>
