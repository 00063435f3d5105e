<%--
  The upgrade of another web app (DeployManagerUpgradeHandler: webappId): the upload of the
  archive of its new files (DeployManagerUpgradeUploadHandler: file, opUpload), then their
  differences (opDiff: the files that the package changes, in the request attribute diff3Set), their
  application to the chosen files (files, replaceStore, opApply), the validation (the files that the
  upgrade changed), the commit, the rollback or the abort of the upgrade.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.io.SignatureDiff3Entry" %><%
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
<% if (formHandler.getDeltaDir() != null && formHandler.getDeltaDir().isDirectory()) { %>
<form method="post" action="admin/deploy/deployMgrUpgrade.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="webappId" value="<%= webappId %>">
<% Set diffSet = (Set) request.getAttribute("diff3Set");
   if (diffSet != null) { %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.dm.files-status." + formHandler.getFilesStatusMsg()) %></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.dm.store-status." + formHandler.getStoreStatusMsg()) %></p>
<%   // The files that the package changes: those changed in the web app only are not in it
     for (Object item : diffSet) {
       SignatureDiff3Entry entry = (SignatureDiff3Entry) item;
       if (entry.isSourceCreated() || entry.isSourceUpdated()) { %>
  <p><label><input type="checkbox" name="files" value="<%= HttpUtil.encodeForHTMLAttribute(entry.getFile().getPath()) %>"<%= entry.isConflict() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(entry.toString()) %></label></p>
<%     }
     }
   }
   if (formHandler.isValidateStep()) { %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.dm.upgrade-diff") %></p>
  <ul>
<%   for (Object entry : formHandler.getUpgradeDiffSet()) { %>
    <li><%= HttpUtil.encodeForHTML(String.valueOf(entry)) %></li>
<%   } %>
  </ul>
<% } %>
  <label><input type="checkbox" name="replaceStore" value="true"> <%= JcmsUtil.glp(userLang, "ui.adm.dm.replace-store") %></label>
<% for (String op : new String[] { "Diff", "Apply", "Validate", "Commit", "Rollback", "Abort" }) { %>
  <button type="submit" name="op<%= op %>" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.dm.op." + op.toLowerCase()) %></button>
<% } %>
</form>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
