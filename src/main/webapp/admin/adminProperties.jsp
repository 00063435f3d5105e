<%--
  The site's properties: the main ones through PropertiesHandler (fields named after the
  handler's setters; a field left out keeps its value), and any property through the properties
  editor (PropertiesEditorHandler: filter, then a key and its new value).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.PropertiesHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><jsp:useBean id="editorHandler" scope="page" class="com.daldator.jcms.handler.PropertiesEditorHandler"><%
  %><jsp:setProperty name="editorHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="editorHandler" property="*"/><%
%></jsp:useBean><%
  if (editorHandler.validate()) {
    // The editor saves without a redirect: show its message on this page
    if (request.getAttribute("redirect") == null) {
      response.sendRedirect(ServletUtil.getBaseUrl(request) + "admin/adminProperties.jsp");
    }
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.adminProperties") %></h1>
<form method="post" action="admin/adminProperties.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
<%
  String[][] fields = {
    { "channel_name", formHandler.getChannel_name(), "ui.adm.prop.ch.name" },
    { "channel_description", formHandler.getChannel_description(), "ui.com.lbl.description" },
    { "channel_url", formHandler.getChannel_url(), "ui.adm.prop.ch.url" },
    { "channel_languages", formHandler.getChannel_languages(), "ui.adm.prop.ch.languages" },
    { "channel_default_email", formHandler.getChannel_default_email(), "ui.adm.prop.ch.default-email" },
    { "channel_default_admin", formHandler.getChannel_default_admin(), "ui.adm.prop.mbr.def-adm" },
    { "mail_enabled", formHandler.getMail_enabled(), "ui.adm.prop.ch.mail-enabled" },
    { "mail_smtp_host", formHandler.getMail_smtp_host(), "ui.adm.prop.ch.smtp-host" },
    { "mail_smtp_port", formHandler.getMail_smtp_port(), "ui.adm.prop.ch.smtp-port.h" },
  };
  for (String[] field : fields) {
%>  <p><label><%= JcmsUtil.glp(userLang, field[2]) %>
    <input type="text" name="<%= field[0] %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(field[1], "")) %>"></label></p>
<% } %>
  <table>
    <tr><th></th><th><%= JcmsUtil.glp(userLang, "ui.adm.prop.query.types") %></th><th><%= JcmsUtil.glp(userLang, "ui.adm.prop.query.facet-types") %></th></tr>
<%
  List<String> typeOff = Arrays.asList(formHandler.getTypeOff());
  List<String> facetOff = Arrays.asList(formHandler.getTypeFacetOff());
  List<Class<?>> searchedTypes = new ArrayList<Class<?>>(channel.getSubTypeList(Content.class));
  searchedTypes.addAll(channel.getSubTypeList(UserContent.class));
  for (Class<?> type : searchedTypes) {
%>    <tr><td><%= channel.getTypeLabel(type, userLang) %></td>
      <td><input type="checkbox" name="querytypes_<%= type.getName() %>" value="true"<%= typeOff.contains(type.getName()) ? "" : " checked" %>></td>
      <td><input type="checkbox" name="searchtypes_<%= type.getName() %>" value="true"<%= facetOff.contains(type.getName()) ? "" : " checked" %>></td></tr>
<% } %>
  </table>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>

<h2><%= JcmsUtil.glp(userLang, "ui.adm.prop-editor.title") %></h2>
<form method="post" action="admin/adminProperties.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.prop-editor.key") %> <input type="text" name="propKeys"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.prop-editor.value") %> <input type="text" name="propValues"></label>
  <button type="submit" name="opSave" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button></p>
</form>
<form method="get" action="admin/adminProperties.jsp">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(editorHandler.getText()) %>"></label>
  <label><input type="checkbox" name="onlyModifiedProp" value="true"<%= editorHandler.isOnlyModifiedProp() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.prop-editor.only-modified") %></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<table>
<% for (Map.Entry<String, String> entry : editorHandler.getFilteredProperties().entrySet()) { %>
  <tr><td><%= HttpUtil.encodeForHTML(entry.getKey()) %></td><td><%= HttpUtil.encodeForHTML(Util.getString(entry.getValue(), "")) %></td></tr>
<% } %>
</table>
<%@ include file="/admin/doAdminFooter.jsp" %>
