<%--
  The XML export of a data (ExportManager, for the addresses that export-mgr.ipfilter accepts):
  id the data, as the data tool (admin/editDataId.jsp) sends it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.checkAccess("admin/dev") || !com.daldator.jcms.mashup.ExportManager.getInstance().checkIP(request.getRemoteAddr())) {
    jcmsContext.sendForbidden();
    return;
  }
  response.setContentType("text/xml; charset=UTF-8");
  out.clearBuffer();
  out.print(com.daldator.jcms.mashup.ExportManager.getInstance().exportXml(channel.getData(request.getParameter("id")), loggedMember));
%>
