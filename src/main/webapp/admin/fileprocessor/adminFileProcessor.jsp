<%--
  The file processor (FileProcessorAdminHandler: repositoryId): the repositories, the settings of
  the chosen one, its start, stop and scan now (opStart, opStop, opExecuteNextAlarmNow), the
  reprocessing of its files (opReProcessNonBlackListedFiles), and the blacklisting, unblacklisting
  or new submission of files (fileShortName, opGlobalBlacklist, opUnBlacklist, opSubmitAgain).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.fileprocessor.ui.FileProcessorAdminHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  // The text input sends one empty name when no file is given: the handler then gets none
  if (Util.isEmpty(request.getParameter("fileShortName"))) {
    formHandler.setFileShortName(null);
  }
  if (formHandler.validate()) {
    return;
  }
  String repositoryId = HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableRepositoryId(), ""));
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.adminFileProcessor") %></h1>
<ul>
<% for (com.daldator.jcms.fileprocessor.repository.Repository repository : formHandler.getAvailableRepositories()) { %>
  <li><a href="admin/fileprocessor/adminFileProcessor.jsp?repositoryId=<%= HttpUtil.encodeForURL(repository.getId()) %>"><%= HttpUtil.encodeForHTML(Util.getString(repository.getName(), repository.getId())) %></a></li>
<% } %>
</ul>
<% if (formHandler.getRepository() != null) { %>
<table class="repository">
  <tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %></th><td><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableName(), "")) %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "fileprocessor.adm.base-directory") %></th><td><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableBaseDirectory(), "")) %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "fileprocessor.adm.alarm-manager") %></th><td><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableAlarmMgrName(), "")) %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "fileprocessor.adm.schedule") %></th><td><%= formHandler.getAvailableSchedulePeriod() %> <%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableScheduleCron(), "")) %></td></tr>
  <tr><th><%= JcmsUtil.glp(userLang, "fileprocessor.adm.indexer") %></th><td><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableIndexerClass(), "")) %></td></tr>
</table>
<form method="post" action="admin/fileprocessor/adminFileProcessor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="repositoryId" value="<%= repositoryId %>">
  <button type="submit" name="opStart" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.start") %></button>
  <button type="submit" name="opStop" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.stop") %></button>
  <button type="submit" name="opExecuteNextAlarmNow" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.scan-now") %></button>
  <button type="submit" name="opReProcessNonBlackListedFiles" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.reprocess") %></button>
</form>
<form method="post" action="admin/fileprocessor/adminFileProcessor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="repositoryId" value="<%= repositoryId %>">
  <label><%= JcmsUtil.glp(userLang, "fileprocessor.adm.file") %> <input type="text" name="fileShortName"></label>
  <button type="submit" name="opSubmitAgain" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.submit-again") %></button>
  <button type="submit" name="opGlobalBlacklist" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.blacklist") %></button>
  <button type="submit" name="opUnBlacklist" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.unblacklist") %></button>
</form>
<p><a href="admin/fileprocessor/importLegacy.jsp?repositoryId=<%= repositoryId %>"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.import-legacy") %></a></p>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
