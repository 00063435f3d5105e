<%--
  The upgrade of another web app (DeployManagerUpgradeHandler: webappId): the upload of the
  archive of its new files (DeployManagerUpgradeUploadHandler: file, opUpload), then their
  differences (opDiff), their application to the chosen files (files, replaceStore, opApply), the
  validation, the commit, the rollback or the abort of the upgrade.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (request.getParameter("opUpload") != null) {
%><jsp:useBean id="uploadHandler" scope="page" class="com.daldator.jcms.handler.DeployManagerUpgradeUploadHandler"><%
  %><jsp:setProperty name="uploadHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="uploadHandler" property="*"/><%
%></jsp:useBean><%
    if (uploadHandler.validate()) {
      return;
    }
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.DeployManagerUpgradeHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  WebAppInfo webapp = formHandler.getWebAppInfo();
  String webappId = webapp == null ? "" : HttpUtil.encodeForHTMLAttribute(webapp.getWebappId());
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.dm.upgrade") %> <%= webapp == null ? "" : HttpUtil.encodeForHTML(webapp.getFullName()) %></h1>
<p><a href="admin/deploy/deployMgr.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.mn.deployMgr") %></a></p>
<form method="post" action="admin/deploy/deployMgrUpgrade.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="webappId" value="<%= webappId %>">
  <input type="hidden" name="redirect" value="admin/deploy/deployMgrUpgrade.jsp?webappId=<%= webappId %>">
  <input type="file" name="file">
  <button type="submit" name="opUpload" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.dm.upload") %></button>
</form>
<% if (formHandler.getDeltaDir() != null) { %>
<p><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getFilesStatusMsg(), "")) %></p>
<form method="post" action="admin/deploy/deployMgrUpgrade.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="webappId" value="<%= webappId %>">
<% for (TreeSet set : new TreeSet[] { formHandler.getCreatedFileSet(), formHandler.getUpdatedFileSet(), formHandler.getDeletedFileSet() }) {
     for (Object file : set == null ? new TreeSet() : set) { %>
  <p><label><input type="checkbox" name="files" value="<%= HttpUtil.encodeForHTMLAttribute(String.valueOf(file)) %>" checked> <%= HttpUtil.encodeForHTML(String.valueOf(file)) %></label></p>
<% } } %>
  <label><input type="checkbox" name="replaceStore" value="true"> <%= JcmsUtil.glp(userLang, "ui.adm.dm.replace-store") %></label>
<% for (String op : new String[] { "Diff", "Apply", "Validate", "Commit", "Rollback", "Abort" }) { %>
  <button type="submit" name="op<%= op %>" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.dm.op." + op.toLowerCase()) %></button>
<% } %>
</form>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
