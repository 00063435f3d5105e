<%--
  The monitoring of the site (MonitoringChartHandler: startDate, endDate in the date and time
  format of the language): memory, requests, sessions, objects and threads over the period, each
  chart drawn by the chart tag, then its legend (the charts hide their own): the series with the
  colours that drawing the chart gave them.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.monitoring.MonitoringChartHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  // The handler answers true once its charts are built, and after a refusal
  if (formHandler.validate() && request.getAttribute("redirect") != null) {
    return;
  }
  java.text.SimpleDateFormat format = channel.getDateTimeFormat(userLang);
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.monitoringChart") %></h1>
<form method="post" action="admin/monitoringChart.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <label><%= JcmsUtil.glp(userLang, "ui.adm.monitoring.start") %> <input type="text" name="startDate" value="<%= formHandler.getAvailableStartDate() == null ? "" : format.format(formHandler.getAvailableStartDate()) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.monitoring.end") %> <input type="text" name="endDate" value="<%= formHandler.getAvailableEndDate() == null ? "" : format.format(formHandler.getAvailableEndDate()) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<% for (com.daldator.jcms.chart.TimeChart chart : new com.daldator.jcms.chart.TimeChart[] { formHandler.getMemoryChart(), formHandler.getRequestChart(), formHandler.getSessionChart(), formHandler.getObjectChart(), formHandler.getThreadsChart() }) {
     if (chart == null) { continue; } %>
<daldator:chart chart="<%= chart %>"/>
<%= com.daldator.jcms.chart.ChartUtil.writeLegend(chart, userLang) %>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
