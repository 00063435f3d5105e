<%--
  A plugin (DisplayPluginHandler: name): its description and packages; a deployed plugin's packaging
  and signature refresh (opPackage, opRefreshSignature), the deployment and the deletion of a
  package (package, opDeploy; opDeletePackage), and its properties through its properties editor
  (by default admin/doEditPluginProperties.jsp). Also receives the upload of a plugin archive
  (archive, opUpload).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.plugin.DisplayPluginHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  com.daldator.jcms.plugin.Plugin plugin = formHandler.getPlugin();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(plugin.getLabel(userLang)) %></h1>
<p><a href="admin/pluginManager.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.mn.pluginManager") %></a></p>
<p><%= HttpUtil.encodeForHTML(Util.getString(plugin.getDescription(userLang), "")) %></p>
<p><%= plugin.getName() %> <%= HttpUtil.encodeForHTML(Util.getString(plugin.getVersion(), "")) %> - <%= HttpUtil.encodeForHTML(Util.getString(plugin.getAuthor(), "")) %></p>
<% if (plugin.isDeployed()) { %>
<form method="post" action="admin/displayPlugin.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="name" value="<%= plugin.getName() %>">
  <button type="submit" name="opPackage" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.plugin.package") %></button>
  <button type="submit" name="opRefreshSignature" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.plugin.refresh-signature") %></button>
</form>
<% } %>
<ul>
<% for (java.io.File file : plugin.getPackageSet()) { %>
  <li><%= HttpUtil.encodeForHTML(file.getName()) %>
  <form method="post" action="admin/displayPlugin.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="name" value="<%= plugin.getName() %>">
    <input type="hidden" name="package" value="<%= HttpUtil.encodeForHTMLAttribute(file.getName()) %>">
    <button type="submit" name="opDeploy" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.plugin.deploy") %></button>
    <button type="submit" name="opDeletePackage" value="<%= HttpUtil.encodeForHTMLAttribute(file.getName()) %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></li>
<% } %>
</ul>
<jsp:include page="<%= \"/\" + plugin.getPropertiesEditor() %>"/>
<%@ include file="/admin/doAdminFooter.jsp" %>
