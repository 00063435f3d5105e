<%--
  The status of the site, where InitFilter sends the members and addresses that may see it
  (JcmsUtil.isAuthorizedToAccessStatusInfo) while the site is not available: the state of the
  Channel, the version and the explanation of a failed start. Served without a Channel (InitFilter
  lets this page through), so without the page start.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.daldator.jcms.*" %><%
  if (!JcmsUtil.isAuthorizedToAccessStatusInfo(application, request)) {
    response.sendError(HttpServletResponse.SC_FORBIDDEN);
    return;
  }
  Channel channel = Channel.getChannel();
  Object failure = application.getAttribute("failureExplanation");
  String state = channel == null ? "not started" : !channel.isAvailable() ? "not available"
               : channel.isFailSafeMode() ? "available in fail safe mode" : "available";
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Status</title></head>
<body>
<h1>Status of the site</h1>
<dl>
<dt>State</dt><dd><%= state %></dd>
<dt>Version</dt><dd><%= HttpUtil.encodeForHTML(channel != null && channel.getJcmsInfo() != null ? channel.getJcmsInfo().getVersion() : JcmsInfo.RELEASE) %></dd>
<% if (channel != null && channel.isAvailable()) { %>
<dt>Name</dt><dd><%= HttpUtil.encodeForHTML(channel.getName()) %></dd>
<dt>Address</dt><dd><%= HttpUtil.encodeForHTML(channel.getUrl()) %></dd>
<dt>Data write</dt><dd><%= channel.isDataWriteEnabled() ? "enabled" : "disabled" %> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(channel.getProperty("channel.data-write.status", ""))) %></dd>
<% } %>
<% if (failure != null) { %>
<dt>Failure</dt><dd><pre><%= HttpUtil.encodeForHTML(failure.toString()) %></pre></dd>
<% } %>
</dl>
<p><a href="statusXml.jsp">XML</a></p>
</body>
</html>
