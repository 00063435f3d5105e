<%--
  The workspaces that the logged member may read (workspace.WorkspaceQueryHandler; page of
  jcms.resource.workspaces-list): those that match the text of workspaceQuery, else the recently
  visited ones and the others; for each, its administration and favorite links.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.workspace.WorkspaceQueryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  WorkspaceResult result = formHandler.getResults();
  List<Set<Workspace>> lists = Util.notEmpty(formHandler.getWorkspaceQuery())
      ? Arrays.asList(result.getSearchedWorkspaceSet()) : Arrays.asList(result.getRecentWorkspaceSet(), result.getOtherWorkspaceSet());
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.profile.workspaces") %></h1>
<form method="get" action="work/workspace/workspaceList.jsp">
  <input type="text" name="workspaceQuery" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getWorkspaceQuery(), "")) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<% if (loggedMember.isAdmin() || jcmsContext.checkAccess("admin/work/workspace")) { %>
<p><a href="<%= ResourceHelper.getWorkspaceWizard() %>"><%= JcmsUtil.glp(userLang, "ui.wrkspc-wizard.title") %></a></p>
<% } %>
<% for (Set<Workspace> list : lists) { if (Util.notEmpty(list)) { %>
<ul>
<% for (Workspace ws : list) { %>
  <li><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %>
    <a href="work/workspace/favoriteWorkspace.jsp?ws=<%= ws.getId() %>"><%= JcmsUtil.glp(userLang, "ui.wrkspc.favorite") %></a>
    <% if (loggedMember.isAdmin(ws) || jcmsContext.checkAccess("admin/work/workspace")) { %><a href="work/workspace/adminWorkspace.jsp?id=<%= ws.getId() %>"><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.title") %></a><% } %></li>
<% } %>
</ul>
<% } } %>
<%@ include file="/jcore/doFooter.jsp" %>
