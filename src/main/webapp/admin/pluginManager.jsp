<%--
  The plugins of the site (EditPluginHandler): each with a link to its page, its start or stop and
  its enabling or disabling, its deletion (name, opStart, opStop, opEnable, opDisable, opDelete);
  the creation of a plugin (name, label, description, version, order, author, license, opSave);
  the upload of a plugin archive (admin/displayPlugin.jsp).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.plugin.EditPluginHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.pluginManager") %></h1>
<table>
<% for (com.daldator.jcms.plugin.Plugin plugin : com.daldator.jcms.plugin.PluginManager.getPluginManager().getPlugins()) { %>
<tr class="plugin"><td><a href="admin/displayPlugin.jsp?name=<%= plugin.getName() %>"><%= HttpUtil.encodeForHTML(plugin.getLabel(userLang)) %></a></td>
  <td><%= HttpUtil.encodeForHTML(Util.getString(plugin.getVersion(), "")) %></td>
  <td><%= plugin.getStatus(userLang) %></td>
  <td><form method="post" action="admin/pluginManager.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="name" value="<%= plugin.getName() %>">
    <button type="submit" name="<%= plugin.isInitialized() ? "opStop" : "opStart" %>" value="true"><%= JcmsUtil.glp(userLang, plugin.isInitialized() ? "ui.adm.plugin.stop" : "ui.adm.plugin.start") %></button>
    <button type="submit" name="<%= plugin.isEnabled() ? "opDisable" : "opEnable" %>" value="true"><%= JcmsUtil.glp(userLang, plugin.isEnabled() ? "ui.adm.plugin.disable" : "ui.adm.plugin.enable") %></button>
    <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></td></tr>
<% } %>
</table>
<h2><%= JcmsUtil.glp(userLang, "ui.adm.plugin.new") %></h2>
<form method="post" action="admin/pluginManager.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> <input type="text" name="name"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.label") %> <input type="text" name="label"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %> <input type="text" name="description"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.plugin.version") %> <input type="text" name="version" value="0.1"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.plugin.order") %> <input type="text" name="order" value="0"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.author") %> <input type="text" name="author"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.plugin.license") %> <input type="text" name="license"></label></p>
  <button type="submit" name="opSave" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
</form>
<h2><%= JcmsUtil.glp(userLang, "ui.adm.plugin.upload") %></h2>
<form method="post" action="admin/displayPlugin.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="file" name="archive">
  <button type="submit" name="opUpload" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.plugin.upload") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
