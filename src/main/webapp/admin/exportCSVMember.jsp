<%--
  The members of a member search (MemberQueryHandler: the query of admin/memberList.jsp) as a CSV
  file, one line a member.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="queryHandler" scope="page" class="com.daldator.jcms.handler.MemberQueryHandler"><%
  %><jsp:setProperty name="queryHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="queryHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null || !loggedMember.canExportMembers(null, channel.getGroup(request.getParameter("gid")))) {
    jcmsContext.sendForbidden();
    return;
  }
  response.setContentType("text/csv; charset=UTF-8");
  response.setHeader("Content-Disposition", "attachment; filename=\"" + com.daldator.jcms.handler.MemberListHandler.getExportCsvFilename("members") + "\"");
  out.clearBuffer();
  out.println(Member.getCSVHeader(userLang));
  for (Member member : queryHandler.getResultSet()) {
    out.println(member.toCSV(userLang));
  }
%>
