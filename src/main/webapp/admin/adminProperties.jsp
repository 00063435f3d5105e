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
  <h2><%= JcmsUtil.glp(userLang, "ui.adm.prop.ldap") %></h2>
<%
  String[][] ldapFields = {
    { "ldap_enabled", formHandler.getLdap_enabled(), "ui.adm.prop.ldap.enabled" },
    { "ldap_server_hostname", formHandler.getLdap_server_hostname(), "ui.adm.prop.ldap.hostname" },
    { "ldap_server_port", formHandler.getLdap_server_port(), "ui.adm.prop.ldap.port" },
    { "ldap_server_ssl", formHandler.getLdap_server_ssl(), "ui.adm.prop.ldap.ssl" },
    { "ldap_server_login", formHandler.getLdap_server_login(), "ui.adm.prop.ldap.login" },
    { "ldap_server_password", formHandler.getLdap_server_password(), "ui.adm.prop.ldap.password" },
    { "ldap_server_suffix", formHandler.getLdap_server_suffix(), "ui.adm.prop.ldap.suffix" },
    { "ldap_server_userfilter", formHandler.getLdap_server_userfilter(), "ui.adm.prop.ldap.userfilter" },
    { "ldap_server_userobjectclass", formHandler.getLdap_server_userobjectclass(), "ui.adm.prop.ldap.userobjectclass" },
    { "ldap_synchronize_enable", formHandler.getLdap_synchronize_enable(), "ui.adm.prop.ldap.synchronize" },
    { "ldap_synchronize_auth_enable", formHandler.getLdap_synchronize_auth_enable(), "ui.adm.prop.ldap.synchronize-auth" },
    { "ldap_synchronize_create_dbmbr", formHandler.getLdap_synchronize_create_dbmbr(), "ui.adm.prop.ldap.create-dbmbr" },
    { "ldap_periodic_sync_enabled", formHandler.getLdap_periodic_sync_enabled(), "ui.adm.prop.ldap.periodic-sync" },
    { "ldap_periodic_sync_schedule", formHandler.getLdap_periodic_sync_schedule(), "ui.adm.prop.ldap.periodic-sync-schedule" },
    { "ldap_mapping_login", formHandler.getLdap_mapping_login(), "ui.adm.prop.ldap.mapping.login" },
    { "ldap_mapping_name", formHandler.getLdap_mapping_name(), "ui.adm.prop.ldap.mapping.name" },
    { "ldap_mapping_firstName", formHandler.getLdap_mapping_firstName(), "ui.adm.prop.ldap.mapping.first-name" },
    { "ldap_mapping_salutation", formHandler.getLdap_mapping_salutation(), "ui.adm.prop.ldap.mapping.salutation" },
    { "ldap_mapping_mail", formHandler.getLdap_mapping_mail(), "ui.adm.prop.ldap.mapping.mail" },
    { "ldap_mapping_organization", formHandler.getLdap_mapping_organization(), "ui.adm.prop.ldap.mapping.organization" },
    { "ldap_mapping_department", formHandler.getLdap_mapping_department(), "ui.adm.prop.ldap.mapping.department" },
    { "ldap_mapping_manager", formHandler.getLdap_mapping_manager(), "ui.adm.prop.ldap.mapping.manager" },
    { "ldap_mapping_jobTitle", formHandler.getLdap_mapping_jobTitle(), "ui.adm.prop.ldap.mapping.job-title" },
    { "ldap_mapping_phone", formHandler.getLdap_mapping_phone(), "ui.adm.prop.ldap.mapping.phone" },
    { "ldap_mapping_mobile", formHandler.getLdap_mapping_mobile(), "ui.adm.prop.ldap.mapping.mobile" },
    { "ldap_mapping_street", formHandler.getLdap_mapping_street(), "ui.adm.prop.ldap.mapping.street" },
    { "ldap_mapping_postalCode", formHandler.getLdap_mapping_postalCode(), "ui.adm.prop.ldap.mapping.postal-code" },
    { "ldap_mapping_poBox", formHandler.getLdap_mapping_poBox(), "ui.adm.prop.ldap.mapping.po-box" },
    { "ldap_mapping_locality", formHandler.getLdap_mapping_locality(), "ui.adm.prop.ldap.mapping.locality" },
    { "ldap_mapping_region", formHandler.getLdap_mapping_region(), "ui.adm.prop.ldap.mapping.region" },
    { "ldap_mapping_country", formHandler.getLdap_mapping_country(), "ui.adm.prop.ldap.mapping.country" },
    { "ldap_mapping_language", formHandler.getLdap_mapping_language(), "ui.adm.prop.ldap.mapping.language" },
    { "ldap_mapping_address", formHandler.getLdap_mapping_address(), "ui.adm.prop.ldap.mapping.address" },
    { "ldap_mapping_info", formHandler.getLdap_mapping_info(), "ui.adm.prop.ldap.mapping.info" },
    { "ldap_synchronizegroups_enable", formHandler.getLdap_synchronizegroups_enable(), "ui.adm.prop.ldap.synchronize-groups" },
    { "ldap_server_groupsuffix", formHandler.getLdap_server_groupsuffix(), "ui.adm.prop.ldap.groupsuffix" },
    { "ldap_server_groupfilter", formHandler.getLdap_server_groupfilter(), "ui.adm.prop.ldap.groupfilter" },
    { "ldap_server_groupobjectclass", formHandler.getLdap_server_groupobjectclass(), "ui.adm.prop.ldap.groupobjectclass" },
    { "ldap_grpmapping_name", formHandler.getLdap_grpmapping_name(), "ui.adm.prop.ldap.grp-mapping.name" },
    { "ldap_grpmapping_member", formHandler.getLdap_grpmapping_member(), "ui.adm.prop.ldap.grp-mapping.member" },
    { "ldap_grpmapping_uuid", formHandler.getLdap_grpmapping_uuid(), "ui.adm.prop.ldap.grp-mapping.uuid" },
  };
  for (String[] field : ldapFields) {
%>  <p><label><%= JcmsUtil.glp(userLang, field[2]) %>
    <input type="<%= field[0].endsWith("_password") ? "password" : "text" %>" name="<%= field[0] %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(field[1], "")) %>"></label></p>
<% } %>
  <h2><%= JcmsUtil.glp(userLang, "ui.adm.prop.audience-rights") %></h2>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.prop.audience-rights.enabled") %>
    <input type="text" name="audience_rights_enabled" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAudience_rights_enabled(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.prop.audience-rights.axes") %>
    <input type="text" name="audience_rights_axes" value="<%= HttpUtil.encodeForHTMLAttribute(Util.join(formHandler.getAudience_rights_axes(), " ")) %>"></label></p>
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
