<%--
  The export of the raw statistics of a period (ExportRawStatDataHandler: beginDate, endDate in the
  date format of the language, statWS a workspace, exportHandlerKey one of exportRawData.handlers
  with its own settings, mailNotification; opExport): the export runs in the background under a
  token; with token, this page gives its file once it is done (the address of the mail too).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  String token = request.getParameter("token");
  Map rawExports = (Map) loggedMember.getExtraInfo("rawExportParamsMap");
  com.daldator.jcms.stat.ExportParameters export = token == null || rawExports == null ? null : (com.daldator.jcms.stat.ExportParameters) rawExports.get(token);
  if (export != null && !export.getLinkedExporter().isAlive() && export.getExportedFile().exists()) {
    response.setContentType(export.getExportHandler().isUseCompressStream() ? "application/zip" : export.getExportHandler().getContentType());
    response.setHeader("Content-Disposition", "attachment; filename=\"" + export.getExportedFile().getName() + "\"");
    out.clearBuffer();
    java.nio.file.Files.copy(export.getExportedFile().toPath(), response.getOutputStream());
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.ExportRawStatDataHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (request.getParameter("opExport") != null && formHandler.validate()) {
    if (request.getAttribute("redirect") != null) {
      return;
    }
    formHandler.processExport();
    token = formHandler.getToken();
  }
  java.text.SimpleDateFormat dateFormat = channel.getDateFormat(userLang);
  com.daldator.jcms.stat.RawDataExportHandler exportHandler = formHandler.getAvailableExportHandler();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.exportRawData") %></h1>
<% if (token != null) { %>
<p class="export"><a href="admin/stat/exportRawData.jsp?token=<%= HttpUtil.encodeForURL(token) %>"><%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.download") %></a></p>
<% } %>
<form method="post" action="admin/stat/exportRawData.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.beginDate") %> <input type="text" name="beginDate" value="<%= formHandler.getAvailableBeginDate() == null ? "" : dateFormat.format(formHandler.getAvailableBeginDate()) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.endDate") %> <input type="text" name="endDate" value="<%= formHandler.getAvailableEndDate() == null ? "" : dateFormat.format(formHandler.getAvailableEndDate()) %>"></label>
  (<%= dateFormat.toPattern() %>)</p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="statWS" value="<%= formHandler.getAvailableStatWS() == null ? "" : formHandler.getAvailableStatWS().getId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.exportType") %> <select name="exportHandlerKey">
<% for (String key : com.daldator.jcms.stat.RawDataExportManager.getInstance().getHandlers().keySet()) { %>
    <option value="<%= HttpUtil.encodeForHTMLAttribute(key) %>"<%= key.equals(formHandler.getAvailableExportHandlerKey()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(JcmsUtil.glp(userLang, key)) %></option>
<% } %></select></label>
  <label><input type="checkbox" name="exportHandlerUseCompressedStream" value="on"<%= formHandler.getAvailableExportHandlerUseCompressedStream() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.zip") %></label>
  <label><input type="checkbox" name="mailNotification" value="on"<%= formHandler.getAvailableMailNotification() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.mail") %></label></p>
<%
  for (com.daldator.jcms.stat.RawDataExportHandler handler : com.daldator.jcms.stat.RawDataExportManager.getInstance().getHandlers().values()) {
    request.setAttribute("exportHandler", exportHandler != null && exportHandler.getKey().equals(handler.getKey()) ? exportHandler : handler);
%><jsp:include page="<%= \"/\" + handler.getConfigurationFragmentPath() %>"/><%
  }
%>
  <button type="submit" name="opExport" value="true"><%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.export") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
