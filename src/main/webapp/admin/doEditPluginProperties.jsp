<%--
  The default properties editor of a plugin, included by admin/displayPlugin.jsp (request
  attribute "plugin"): its editable properties (propName, propValue), saved by
  DisplayPluginHandler (opUpdateProperties).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  com.daldator.jcms.plugin.Plugin plugin = (com.daldator.jcms.plugin.Plugin) request.getAttribute("plugin");
  if (plugin == null || !jcmsContext.checkAccess("admin/operation/plugin-mgr")) {
    return;
  }
%><form method="post" action="admin/displayPlugin.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="name" value="<%= plugin.getName() %>">
<% for (Map.Entry<String, String> entry : plugin.getEditableProperties().entrySet()) { %>
  <p><label><%= JcmsUtil.glp(userLang, com.daldator.jcms.widget.WidgetUtil.getShortProperty(entry.getKey())) %> <input type="hidden" name="propName" value="<%= HttpUtil.encodeForHTMLAttribute(entry.getKey()) %>">
    <input type="text" name="propValue" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(channel.getProperty(entry.getKey()), "")) %>"></label></p>
<% } %>
  <button type="submit" name="opUpdateProperties" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
