<%--
  The alerts of the logged member in the alert application (AlertAppHandler of the request), each
  with its operation opRead or opUnread; opReadAll marks them all as read. The link to the list
  that deletes them (alertList.jsp).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
  AlertAppHandler alertAppHandler = (AlertAppHandler) request.getAttribute("alertAppHandler");
  List<Alert> alerts = alertAppHandler.getAlertsPageResult().getResultList();
  String self = "jcore/alert/app/alertApp.jsp?alertReadMode=" + alertAppHandler.getAvailableAlertReadMode().getValue();
%>
<p><a href="jcore/alert/alertList.jsp?alertReadMode=all"><%= JcmsUtil.glp(userLang, "alert-app.btn.delete") %></a></p>
<% if (Util.isEmpty(alerts)) { %>
<p><%= alertAppHandler.getNoResultsMessage() %></p>
<% } else { %>
<p><%= JcmsUtil.glp(userLang, "alert-app.count", alertAppHandler.getResultsCount()) %></p>
<form method="post" action="<%= self %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opReadAll" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.read-all") %></button>
</form>
<ul class="alerts">
<% for (Alert alert : alerts) { %>
  <li class="alert-<%= alert.getLevel().getKey() %>">
    <strong><%= alert.getTitle() %></strong>
    <span><%= alert.getLevel().getLabel(userLang) %></span>
    <span><%= channel.getDateTimeFormat(userLang).format(alert.getCdate()) %></span>
    <% if (alert.getAuthor() != null) { %><span><%= HttpUtil.encodeForHTML(alert.getAuthor().getFullName()) %></span><% } %>
    <div><%= Util.getString(alert.getDescription(), "") %></div>
    <% if (alert.getData() != null) { %><a href="<%= alert.getData().getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(alert.getData().getDataName(userLang)) %></a><% } %>
    <form method="post" action="<%= self %>">
      <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
      <input type="hidden" name="alerts" value="<%= alert.getId() %>">
      <% if (alert.isRead()) { %>
      <button type="submit" name="opUnread" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.unread") %></button>
      <% } else { %>
      <button type="submit" name="opRead" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.read") %></button>
      <% } %>
    </form>
  </li>
<% } %>
</ul>
<% } %>
