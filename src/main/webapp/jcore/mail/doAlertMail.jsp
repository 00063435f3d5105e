<%--
  The body of an alert mail (MailAlertChannel, property alert.channel.mail.content.jsp.default),
  rendered outside a request for its recipient (request attributes "jcms.alert" and userLang): the
  alert's title and text, the abstract of its publication when asked, the link to its data and to
  the alert application.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
  Alert alert = (Alert) request.getAttribute(MailAlertChannel.ALERT_ATTR);
  if (alert == null) {
    return;
  }
%><html>
<body>
<h1><%= alert.getTitle() %></h1>
<%= Util.getString(alert.getDescription(), "") %>
<% if (MailAlertChannel.displayAbstract(alert)) { %><p><%= ((Publication) alert.getData()).getAbstract(userLang) %></p><% } %>
<% if (alert.getData() != null) { %><p><%= AlertUtil.getDataLink(alert.getData(), alert.getRecipient()) %></p><% } %>
<p><a href="<%= channel.getUrl() %>jcore/alert/app/alertApp.jsp"><%= JcmsUtil.glp(userLang, "alert-app.title.alert") %></a></p>
</body>
</html>
