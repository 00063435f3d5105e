<%--
  The members kept in the database (DBMemberQueryHandler: text, gid, start), the links to edit
  them and mail them a password, the export of the list and the import of members as CSV.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.checkAccess("admin/users/dbmember")) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MemberListHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><jsp:useBean id="queryHandler" scope="page" class="com.daldator.jcms.handler.DBMemberQueryHandler"><%
  %><jsp:setProperty name="queryHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="queryHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  formHandler.setMemberQueryHandler((com.daldator.jcms.handler.AbstractMemberQueryHandler) queryHandler);
  com.daldator.jcms.db.PageResult<com.daldator.jcms.dbmember.DBMember> result = queryHandler.getPageResult();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.dbmemberList") %></h1>
<p><a href="admin/editMember.jsp?dbMember=true"><%= JcmsUtil.glp(userLang, "ui.adm.mbr-list.new") %></a>
 | <a href="<%= formHandler.getImportCsvUrl(formHandler.getAvailableSelectedGroup(), true) %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn.importCSVMember") %></a>
<% String exportUrl = formHandler.getExportCsvUrl(); if (Util.notEmpty(exportUrl)) { %>
 | <a href="<%= HttpUtil.encodeForHTMLAttribute(exportUrl) %>"><%= JcmsUtil.glp(userLang, "ui.adm.mbr-list.export-csv") %></a>
<% } %></p>
<form method="get" action="admin/dbmemberList.jsp">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(queryHandler.getText(), "")) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<p><%= result.getTotalSize() %></p>
<table>
<% for (com.daldator.jcms.dbmember.DBMember member : result.getResultList()) { %>
<tr>
  <td><a href="admin/editMember.jsp?id=<%= member.getId() %>"><%= HttpUtil.encodeForHTML(member.getFullName()) %></a></td>
  <td><%= HttpUtil.encodeForHTML(Util.getString(member.getLogin(), "")) %></td>
  <td><%= HttpUtil.encodeForHTML(Util.getString(member.getEmail(), "")) %></td>
  <td><a href="admin/mail/adminMailPassword.jsp?mbrId=<%= member.getId() %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn.adminMailPassword") %></a></td>
</tr>
<% } %>
</table>
<% if (queryHandler.getStart() + queryHandler.getPageSize() < result.getTotalSize()) { %>
<p><a href="admin/dbmemberList.jsp?<%= HttpUtil.encodeForHTMLAttribute(queryHandler.getQueryString()) %>&amp;start=<%= queryHandler.getStart() + queryHandler.getPageSize() %>"><%= JcmsUtil.glp(userLang, "ui.com.lbl.next") %></a></p>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
