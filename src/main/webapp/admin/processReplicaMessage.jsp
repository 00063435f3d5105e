<%--
  Called by the other replicas (ReplicaMessageManager) with the URID of the sender, as the default
  admin through an auth key: processes the new replica messages of the database.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.isAdmin()) {
    jcmsContext.sendForbidden();
    return;
  }
  com.daldator.jcms.replicamessage.ReplicaMessageManager.getInstance().processNewMessages(request.getParameter("sender"));
  response.setContentType("text/plain; charset=UTF-8");
  out.clearBuffer();
  out.print("OK");
%>
