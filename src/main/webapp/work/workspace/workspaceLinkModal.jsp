<%--
  The choice of the workspace of the work area (the link of the workspace widget, WorkspaceTag):
  the workspaces of the logged member, each leading to urlWorkAreaUpdate (the work area page by
  default) with its id in parameter ws.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  String url = Util.getString(request.getParameter("urlWorkAreaUpdate"), "work/pubBrowser.jsp");
  if (!HttpUtil.isValidHttpUrl(url)) {
    url = "work/pubBrowser.jsp";
  }
  url += url.indexOf('?') < 0 ? "?ws=" : "&ws=";
  TreeSet<Workspace> workspaces = new TreeSet<Workspace>(Workspace.getOrderComparator(userLang));
  workspaces.addAll(loggedMember.getWorkspaceSet());
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.wrkspc.choose") %></h1>
<ul>
<% for (Workspace ws : workspaces) { %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(url + ws.getId()) %>"><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></a></li>
<% } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
