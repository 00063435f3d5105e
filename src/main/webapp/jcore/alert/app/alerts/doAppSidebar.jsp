<%--
  The filters of the alerts of the alert application: read mode and levels (AlertAppHandler of
  the request).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
  AlertAppHandler alertAppHandler = (AlertAppHandler) request.getAttribute("alertAppHandler");
%>
<form method="get" action="jcore/alert/app/alertApp.jsp">
  <input type="hidden" name="alertTab" value="<%= alertAppHandler.getAvailableUITab().getValue() %>">
  <p><% for (AlertAppHandler.ReadModeFilter filter : alertAppHandler.getReadModeFilters()) { %>
    <label><input type="radio" name="alertReadMode" value="<%= filter.getFilter().getValue() %>"<%= alertAppHandler.isActive(filter) ? " checked" : "" %>> <%= filter.getLabel(userLang) %></label>
  <% } %></p>
  <p><% for (AlertAppHandler.AlertLevelFilter filter : alertAppHandler.getLevelFilters()) { %>
    <label><input type="checkbox" name="alertLevel" value="<%= filter.getFilter().getValue() %>"<%= alertAppHandler.isActive(filter) ? " checked" : "" %>> <%= filter.getLabel(userLang) %></label>
  <% } %></p>
  <button type="submit"><%= JcmsUtil.glp(userLang, "alert-app.btn.filter") %></button>
</form>
