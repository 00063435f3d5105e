<%--
  The import of the processing logs of an older file processor from its witness file
  (LegacyWitnessFileImportHandler: repositoryId, witnessFilePath from the web app root,
  renameFileAfterImport, opImport).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.fileprocessor.LegacyWitnessFileImportHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "fileprocessor.adm.import-legacy") %></h1>
<form method="post" action="admin/fileprocessor/importLegacy.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "fileprocessor.adm.repository") %> <input type="text" name="repositoryId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("repositoryId"), "JCMSUpload")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "fileprocessor.adm.witness-file") %> <input type="text" name="witnessFilePath"></label></p>
  <p><label><input type="checkbox" name="renameFileAfterImport" value="true" checked> <%= JcmsUtil.glp(userLang, "fileprocessor.adm.rename-after-import") %></label></p>
  <button type="submit" name="opImport" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.import") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
