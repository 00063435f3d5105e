<%--
  The database members of a search (DBMemberQueryHandler: the query of admin/dbmemberList.jsp) as a
  CSV file, one line a member.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="queryHandler" scope="page" class="com.daldator.jcms.handler.DBMemberQueryHandler"><%
  %><jsp:setProperty name="queryHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="queryHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null || !loggedMember.canExportMembers(null, channel.getGroup(request.getParameter("gid")))) {
    jcmsContext.sendForbidden();
    return;
  }
  response.setContentType("text/csv; charset=UTF-8");
  response.setHeader("Content-Disposition", "attachment; filename=\"" + com.daldator.jcms.handler.MemberListHandler.getExportCsvFilename("dbmembers") + "\"");
  out.clearBuffer();
  com.daldator.jcms.dbmember.DBMember.exportCSV(queryHandler.getIdResultList(), userLang, out);
%>
