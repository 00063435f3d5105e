<%--
  Called by the other replicas (DBEventLogManager) with the URID of the sender, as the default
  admin through an auth key: processes the new database event logs.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.isAdmin()) {
    jcmsContext.sendForbidden();
    return;
  }
  com.daldator.jcms.db.DBEventLogManager.getInstance().processNewDBEventLogs(request.getParameter("sender"));
  response.setContentType("text/plain; charset=UTF-8");
  out.clearBuffer();
  out.print("OK");
%>
