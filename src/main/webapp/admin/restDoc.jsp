<%--
  The documentation of the REST API (GET /rest/doc redirects here): its routes as
  RestletApplication attaches them, the standard ones (getStandardResourcesMap) then those that
  plugins add (RestManager), each a URI template under rest/ and the resource that serves it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.rest.*, com.daldator.jcms.plugin.Plugin" %><%
  Map<String, Map<String, ? extends Class<?>>> groups = new LinkedHashMap<String, Map<String, ? extends Class<?>>>();
  groups.put(JcmsUtil.glp(userLang, "ui.adm.rest-doc.standard"), RestletApplication.getStandardResourcesMap());
  for (Map.Entry<Plugin, Map<String, Class<? extends JcmsRestResource>>> plugin : RestManager.getInstance().getExtendedResourcesMap().entrySet()) {
    groups.put(JcmsUtil.glp(userLang, "ui.adm.rest-doc.plugin", plugin.getKey().getName()), plugin.getValue());
  }
  request.setAttribute("title", JcmsUtil.glp(userLang, "ui.adm.rest-doc.title"));
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.rest-doc.title") %></h1>
<p><%= JcmsUtil.glp(userLang, "ui.adm.rest-doc.base", HttpUtil.encodeForHTML(ServletUtil.getBaseUrl(request) + "rest")) %></p>
<% for (Map.Entry<String, Map<String, ? extends Class<?>>> group : groups.entrySet()) { %>
<daldator:panel title="<%= group.getKey() %>">
<daldator:list>
<% for (Map.Entry<String, ? extends Class<?>> route : group.getValue().entrySet()) {
     String template = "rest" + route.getKey(); %>
<daldator:list_item text="<%= template %>"><%= route.getValue().getSimpleName() %></daldator:list_item>
<% } %>
</daldator:list>
</daldator:panel>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
