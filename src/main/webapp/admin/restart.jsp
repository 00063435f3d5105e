<%--
  Restarts the site (Channel.restart) when the application server supports it
  (channel.app-server.restart-supported) and the request carries its CSRF token, as the type
  editors send it; else tells that the server is to be restarted by hand. Then the link back to
  redirect.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.isAdmin()) {
    jcmsContext.sendForbidden();
    return;
  }
  String redirect = Util.getString(HttpUtil.validateHttpUrl(request.getParameter("redirect")), "admin/admin.jsp");
  boolean restart = channel.getAppServerInfo().isRestartSupported() && HttpUtil.checkCSRF(request);
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.restart") %></h1>
<p class="restart"><%= JcmsUtil.glp(userLang, restart ? "ui.adm.restart.restarting" : "ui.adm.restart.by-hand", channel.getAppServerInfo().toString()) %></p>
<% if (!restart && channel.getAppServerInfo().isRestartSupported()) { %>
<form method="post" action="admin/restart.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(redirect) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.adm.mn.restart") %></button>
</form>
<% } %>
<p><a href="<%= HttpUtil.encodeForHTMLAttribute(redirect) %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.continue") %></a></p>
<%@ include file="/admin/doAdminFooter.jsp" %>
<%
  if (restart) {
    out.flush();
    channel.restart();
  }
%>
