<%--
  The alerts of the logged member (AlertHandler): filters alertReadMode (not-read, read, all) and
  alertLevel, pages (start, pageSize); operations opRead and opUnread (parameter alerts) and
  opReadAll.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.alert.AlertHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String self = "jcore/alert/alertList.jsp?alertReadMode=" + formHandler.getAvailableAlertReadMode().getValue();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "alert-app.title.alert") %></h1>
<p><% for (AlertQueryBuilder.ReadMode mode : AlertQueryBuilder.ReadMode.values()) { %>
  <a href="jcore/alert/alertList.jsp?alertReadMode=<%= mode.getValue() %>"><%= mode.getLabel(userLang) %></a>
<% } %></p>
<p><%= JcmsUtil.glp(userLang, "alert-app.count", formHandler.getResultsCount()) %></p>
<form method="post" action="<%= self %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <ul>
  <% for (Alert alert : formHandler.getAlertsPageResult().getResultList()) { %>
    <li><label><input type="checkbox" name="alerts" value="<%= alert.getId() %>"> <strong><%= alert.getTitle() %></strong></label>
      <%= alert.getLevel().getLabel(userLang) %> <%= channel.getDateTimeFormat(userLang).format(alert.getCdate()) %></li>
  <% } %>
  </ul>
  <button type="submit" name="opRead" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.read") %></button>
  <button type="submit" name="opUnread" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.unread") %></button>
  <button type="submit" name="opReadAll" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.read-all") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
