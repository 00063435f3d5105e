<%--
  The body of a notification digest (NotificationThread, property notification.email.html),
  rendered outside a request for its recipient: the count of the publications that match his
  criteria (session attribute PUBCOUNT) and these publications by workspace, the latest changed
  first (CHANGES), with the link to his notification criteria.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.Workspace" %><%
  Map<Workspace, Set<Publication>> changes = (Map<Workspace, Set<Publication>>) session.getAttribute("CHANGES");
  if (changes == null) {
    return;
  }
%><html>
<body>
<p><%= JcmsUtil.glp(userLang, "ui.fo.notification.mail.count", session.getAttribute("PUBCOUNT")) %></p>
<% for (Map.Entry<Workspace, Set<Publication>> change : changes.entrySet()) { %>
<h2><%= HttpUtil.encodeForHTML(change.getKey().getTitle(userLang)) %></h2>
<ul>
<% for (Publication pub : change.getValue()) { %>
  <li><a href="<%= channel.getUrl() + pub.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a> <%= channel.getDateTimeFormat(userLang).format(pub.getMdate()) %></li>
<% } %>
</ul>
<% } %>
<p><a href="<%= channel.getUrl() %>front/editNotification.jsp"><%= JcmsUtil.glp(userLang, "ui.fo.profile.notification") %></a></p>
</body>
</html>
