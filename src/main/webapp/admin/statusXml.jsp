<%--
  The status of the site in XML: what GET /rest/admin/status forwards to (AdminResource has
  checked the member's rights), also served to the members and addresses that may see the status
  (JcmsUtil.isAuthorizedToAccessStatusInfo). While the Channel is not available (InitFilter lets
  this page through), only the version, the state and the failure explanation; else also the
  Channel, its store, its database (HibernateManager) and the measure of the monitoring (memory,
  data, sessions, threads).
--%><%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" import="com.daldator.jcms.*, com.daldator.jcms.db.HibernateManager, com.daldator.jcms.monitoring.*, com.daldator.util.*"
%><%
  if (request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI) == null && !JcmsUtil.isAuthorizedToAccessStatusInfo(application, request)) {
    response.sendError(HttpServletResponse.SC_FORBIDDEN);
    return;
  }
  Channel channel = Channel.getChannel();
  Object failure = application.getAttribute("failureExplanation");
%><?xml version="1.0" encoding="UTF-8"?>
<status>
<jcms version="<%= HttpUtil.encodeForXMLAttribute(channel != null && channel.getJcmsInfo() != null ? channel.getJcmsInfo().getVersion() : JcmsInfo.RELEASE) %>" release="<%= JcmsInfo.RELEASE %>" build="<%= JcmsInfo.BUILD %>"/>
<% if (channel == null || !channel.isAvailable()) { %>
<channel started="<%= channel != null %>" available="false"/>
<% } else {
  DatabaseInfo db = HibernateManager.getInstance().getDatabaseInfo();
%>
<channel started="true" available="<%= channel.isAvailable() %>" name="<%= HttpUtil.encodeForXMLAttribute(channel.getName()) %>" url="<%= HttpUtil.encodeForXMLAttribute(channel.getUrl()) %>" urid="<%= HttpUtil.encodeForXMLAttribute(channel.getUrid()) %>" failSafeMode="<%= channel.isFailSafeMode() %>" dataWrite="<%= channel.isDataWriteEnabled() %>" dataWriteStatus="<%= HttpUtil.encodeForXMLAttribute(JcmsUtil.unescapeHtml(channel.getProperty("channel.data-write.status", ""))) %>" server="<%= HttpUtil.encodeForXMLAttribute(channel.getAppServerInfo().getServerInfo()) %>"/>
<store size="<%= channel.getStoreSize() %>" created="<%= channel.getStoreCreateCount() %>" updated="<%= channel.getStoreUpdateCount() %>" deleted="<%= channel.getStoreDeleteCount() %>"/>
<database available="<%= db != null %>" product="<%= db == null ? "" : HttpUtil.encodeForXMLAttribute(db.getProductName()) %>" version="<%= db == null ? "" : HttpUtil.encodeForXMLAttribute(db.getProductVersion()) %>" dialect="<%= HttpUtil.encodeForXMLAttribute(HibernateManager.getInstance().getDialect()) %>"/>
<%= new Measure(MonitoringManager.getMonitoringManager()).getXmlString() %>
<% } %>
<% if (failure != null) { %><failureExplanation><%= HttpUtil.encodeForXML(failure.toString()) %></failureExplanation><% } %>
</status>
