<%--
  The alerts of the logged member (AlertListHandler), by read mode (alertReadMode: not-read, read,
  all) and level (alertLevel): each marked read (opMarkAsRead) or unread (opMarkAsNotRead) or
  deleted (opDelete) by the parameter alert; all those of the list marked read (opMarkAllAsRead)
  or deleted (opDeleteAll).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.alert.AlertListHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  String readMode = Util.getString(formHandler.getAvailableAlertReadMode(), formHandler.getReadModes()[0]);
  Alert.Level level = formHandler.getAvailableAlertLevel();
  String self = "jcore/alert/alertList.jsp?alertReadMode=" + readMode + (level == null ? "" : "&alertLevel=" + level.getValue());
  if (formHandler.validate()) {
    // The deletion of all the alerts of every level ends the request without a page: the list again
    if (!response.isCommitted()) {
      jcmsContext.sendRedirect(self);
    }
    return;
  }
  List<Alert> alerts = formHandler.getAlertList();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "alert-app.title.alert") %></h1>
<form method="get" action="jcore/alert/alertList.jsp">
  <select name="alertReadMode">
  <% for (String mode : formHandler.getReadModes()) { %>
    <option value="<%= mode %>"<%= mode.equals(readMode) ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "alert.list.lbl.read-mode." + mode) %></option>
  <% } %>
  </select>
  <select name="alertLevel">
    <option value=""></option>
  <% for (Alert.Level alertLevel : formHandler.getAlertLevelList()) { %>
    <option value="<%= alertLevel.getValue() %>"<%= alertLevel == level ? " selected" : "" %>><%= alertLevel.getLabel(userLang) %></option>
  <% } %>
  </select>
  <button type="submit"><%= JcmsUtil.glp(userLang, "alert-app.btn.filter") %></button>
</form>
<p><%= JcmsUtil.glp(userLang, "alert-app.count", alerts.size()) %></p>
<ul>
<% for (Alert alert : alerts) { %>
  <li><strong><%= alert.getTitle() %></strong> <%= alert.getLevel().getLabel(userLang) %> <%= channel.getDateTimeFormat(userLang).format(alert.getCdate()) %>
    <form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
      <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
      <input type="hidden" name="alert" value="<%= alert.getId() %>">
      <button type="submit" name="opMarkAsRead" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.read") %></button>
      <button type="submit" name="opMarkAsNotRead" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.unread") %></button>
      <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
    </form></li>
<% } %>
</ul>
<form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opMarkAllAsRead" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.read-all") %></button>
  <button type="submit" name="opDeleteAll" value="true"><%= JcmsUtil.glp(userLang, "alert-app.btn.delete-all") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
