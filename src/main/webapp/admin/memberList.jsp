<%--
  The members of the site (MemberQueryHandler: text, gid), with their rights, the links to edit
  them, mail them a password and check their rights; the export of the list and the import of
  members as CSV, and the addition or removal of a member in the group gid (MemberListHandler).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.checkAccess("admin/users/member")) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MemberListHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><jsp:useBean id="queryHandler" scope="page" class="com.daldator.jcms.handler.MemberQueryHandler"><%
  %><jsp:setProperty name="queryHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="queryHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  formHandler.setMemberQueryHandler(queryHandler);
  Group group = formHandler.getAvailableSelectedGroup();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.memberList") %><%= group == null ? "" : " - " + HttpUtil.encodeForHTML(group.getName(userLang)) %></h1>
<p><a href="admin/editMember.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.mbr-list.new") %></a>
 | <a href="<%= formHandler.getImportCsvUrl(group, false) %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn.importCSVMember") %></a>
<% String exportUrl = formHandler.getExportCsvUrl(); if (Util.notEmpty(exportUrl)) { %>
 | <a href="<%= HttpUtil.encodeForHTMLAttribute(exportUrl) %>"><%= JcmsUtil.glp(userLang, "ui.adm.mbr-list.export-csv") %></a>
<% } %></p>
<form method="get" action="admin/memberList.jsp">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(queryHandler.getText(), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.group") %> <input type="text" name="gid" value="<%= group == null ? "" : group.getId() %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<% if (group != null) { %>
<form method="post" action="admin/memberList.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="gid" value="<%= group.getId() %>">
  <label><%= JcmsUtil.glp(userLang, "ui.adm.mbr-list.insert") %> <input type="text" name="insertMember"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.add") %></button>
</form>
<% } %>
<table>
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %></th><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.login") %></th>
<th><%= JcmsUtil.glp(userLang, "ui.com.lbl.email") %></th><th><%= JcmsUtil.glp(userLang, "ui.adm.mbr-list.rights") %></th><th></th></tr>
<% for (Member member : queryHandler.getResultSet()) { %>
<tr>
  <td><a href="admin/editMember.jsp?id=<%= member.getId() %>"><%= HttpUtil.encodeForHTML(member.getFullName()) %></a></td>
  <td><%= HttpUtil.encodeForHTML(Util.getString(member.getLogin(), "")) %></td>
  <td><%= HttpUtil.encodeForHTML(Util.getString(member.getEmail(), "")) %></td>
  <td><%= formHandler.getRights(member) %></td>
  <td><a href="admin/mail/adminMailPassword.jsp?mbrId=<%= member.getId() %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn.adminMailPassword") %></a>
   | <a href="admin/checkRights.jsp?member=<%= member.getId() %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn.checkRights") %></a>
<% if (group != null) { %>
   | <a href="admin/memberList.jsp?gid=<%= group.getId() %>&amp;removeMember=<%= member.getId() %>&amp;csrftoken=<%= csrfToken %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.remove") %></a>
<% } %></td>
</tr>
<% } %>
</table>
<%@ include file="/admin/doAdminFooter.jsp" %>
