<%--
  The groups of the site (GroupQueryHandler: groupText, gid the parent group), with the links to
  edit them and to list their members.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.checkAccess("admin/users/group")) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="queryHandler" scope="page" class="com.daldator.jcms.handler.GroupQueryHandler"><%
  %><jsp:setProperty name="queryHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="queryHandler" property="*"/><%
%></jsp:useBean><%
  if (queryHandler.validate()) {
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.groupList") %></h1>
<p><a href="admin/editGroup.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.grp-list.new") %></a></p>
<form method="get" action="admin/groupList.jsp">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="groupText" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(queryHandler.getGroupText(), "")) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<table>
<% for (Group group : queryHandler.getResultSet()) { %>
<tr>
  <td><a href="admin/editGroup.jsp?id=<%= group.getId() %>"><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></a></td>
  <td><a href="admin/memberList.jsp?gid=<%= group.getId() %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn.memberList") %></a></td>
  <td><a href="admin/groupList.jsp?gid=<%= group.getId() %>"><%= JcmsUtil.glp(userLang, "ui.adm.grp-list.sub-groups") %></a></td>
</tr>
<% } %>
</table>
<%@ include file="/admin/doAdminFooter.jsp" %>
