<%--
  The menu of the alerts in the top bar (AlertTopbarHandler): the latest unread alerts of the
  logged member (pages of alertTopbarPager_pageSize, the next from alertTopbarMoreDate), with
  opRead (parameter alerts) and opReadAll, and the link to the alert application.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.alert.AlertTopbarHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() || request.getAttribute("redirect") != null) {
    return;
  }
  List<Alert> alerts = formHandler.getAlertsPageResult().getResultList();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<form method="post" action="jcore/alert/alertTopbar.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <ul>
  <% for (Alert alert : alerts) { %>
    <li><strong><%= alert.getTitle() %></strong> <%= channel.getDateTimeFormat(userLang).format(alert.getCdate()) %>
      <button type="submit" name="alerts" value="<%= alert.getId() %>"><%= JcmsUtil.glp(userLang, "alert-app.btn.read") %></button></li>
  <% } %>
  </ul>
  <input type="hidden" name="opRead" value="true">
</form>
<% if (Util.notEmpty(alerts)) { %>
<form method="post" action="jcore/alert/alertTopbar.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opReadAll" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.read-all") %></button>
</form>
<% } %>
<% if (formHandler.hasMore()) { Alert last = alerts.get(alerts.size() - 1); %>
<p><a href="jcore/alert/alertTopbar.jsp?alertTopbarMoreDate=<%= last.getCdate().getTime() %>"><%= JcmsUtil.glp(userLang, "alert-app.more") %></a></p>
<% } %>
<p><a href="<%= AlertAppHandler.getAppJsp() %>"><%= JcmsUtil.glp(userLang, "alert-app.title.alert") %></a></p>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
