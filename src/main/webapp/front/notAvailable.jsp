<%--
  Where InitFilter sends the requests while the site is not available (not started, or stopped):
  served without a Channel, so without the page start.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.daldator.jcms.*, com.daldator.util.Util" %><%
  response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
  response.setHeader("Retry-After", "60");
  String redirect = HttpUtil.getValidHttpUrl(request, "redirect");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Not available</title></head>
<body>
<h1>The site is not available</h1>
<p>It is starting or stopping. Please come back in a moment<% if (Util.notEmpty(redirect)) { %>: <a href="<%= HttpUtil.encodeForHTMLAttribute(redirect) %>"><%= HttpUtil.encodeForHTML(redirect) %></a><% } %>.</p>
</body>
</html>
