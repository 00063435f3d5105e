<%--
  The filters of the recommendations of the alert application: received or sent (AlertAppHandler
  of the request).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*" %><%
  AlertAppHandler alertAppHandler = (AlertAppHandler) request.getAttribute("alertAppHandler");
%>
<form method="get" action="jcore/alert/app/alertApp.jsp">
  <input type="hidden" name="alertTab" value="<%= alertAppHandler.getAvailableUITab().getValue() %>">
  <p><% for (AlertAppHandler.SendModeFilter filter : alertAppHandler.getSendModeFilters()) { %>
    <label><input type="radio" name="recoSendMode" value="<%= filter.getFilter().getValue() %>"<%= alertAppHandler.isActive(filter) ? " checked" : "" %>> <%= filter.getLabel(userLang) %></label>
  <% } %></p>
  <button type="submit"><%= JcmsUtil.glp(userLang, "alert-app.btn.filter") %></button>
</form>
