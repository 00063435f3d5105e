<%--
  The deployment manager (DeployManagerDownloadHandler): the other web apps of this server, each
  with its copy for development, its full copy or its copy for a replica (the files to take with
  it), its signature and its restart (webappId, opDevCopy, opFullCopy, opJsyncCopy, opSign,
  opRestart; save keeps the result on the server instead of downloading it), and its upgrade
  (admin/deploy/deployMgrUpgrade.jsp).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.DeployManagerDownloadHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Map webapps = new WebAppManager(application).getWebAppInfoMap();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.deployMgr") %></h1>
<p><%= JcmsUtil.glp(userLang, "ui.adm.dm.save-dir") %> <%= HttpUtil.encodeForHTML(String.valueOf(DeployManager.getSaveDir())) %></p>
<table>
<% for (Object value : webapps.values()) { WebAppInfo webapp = (WebAppInfo) value; %>
<tr class="webapp"><td><%= HttpUtil.encodeForHTML(webapp.getFullName()) %></td><td><%= webapp.getStatusLabel(userLang) %></td>
  <td><form method="post" action="admin/deploy/deployMgr.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="webappId" value="<%= HttpUtil.encodeForHTMLAttribute(webapp.getWebappId()) %>">
    <label><input type="checkbox" name="save" value="true"> <%= JcmsUtil.glp(userLang, "ui.adm.dm.save") %></label>
<% for (String dir : new String[] { "Upload", "Doc", "Stat", "Log", "Lucene", "Archive" }) { %>
    <label><input type="checkbox" name="copy<%= dir %>Dir" value="true"> <%= dir %></label>
<% } %>
    <button type="submit" name="opDevCopy" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.dm.dev-copy") %></button>
    <button type="submit" name="opFullCopy" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.dm.full-copy") %></button>
    <button type="submit" name="opJsyncCopy" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.dm.jsync-copy") %></button>
    <button type="submit" name="opSign" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.dm.sign") %></button>
    <button type="submit" name="opRestart" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.mn.restart") %></button>
  </form>
  <a href="admin/deploy/deployMgrUpgrade.jsp?webappId=<%= HttpUtil.encodeForURL(webapp.getWebappId()) %>"><%= JcmsUtil.glp(userLang, "ui.adm.dm.upgrade") %></a></td></tr>
<% } %>
</table>
<%@ include file="/admin/doAdminFooter.jsp" %>
