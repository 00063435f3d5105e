<%--
  The analytics report (analytics.ui.ReportHandler): the metrics that the analyses stored for a
  period (beginDate and endDate in the date format of the language, or predefinedPeriod; the last
  7 days by default) and a workspace (analyticsWS), kind by kind, each metric with the figures of its getters.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.analytics.ui.ReportHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  // The handler answers true both when it refused the request and when the report is to be shown
  if (formHandler.validate() && !formHandler.isReportProcessed()) {
    return;
  }
  java.text.SimpleDateFormat dateFormat = channel.getDateFormat(userLang);
  com.daldator.jcms.workspace.Workspace workspace = channel.getWorkspace(formHandler.getAnalyticsWS());
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.analyticsReport") %></h1>
<form method="post" action="admin/analyticsReport.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.analytics.reportHandler.beginDate") %> <input type="text" name="beginDate" value="<%= formHandler.getAvailableBeginDate() == null ? "" : dateFormat.format(formHandler.getAvailableBeginDate()) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.analytics.reportHandler.endDate") %> <input type="text" name="endDate" value="<%= formHandler.getAvailableEndDate() == null ? "" : dateFormat.format(formHandler.getAvailableEndDate()) %>"></label>
  (<%= dateFormat.toPattern() %>)
  <select name="predefinedPeriod"><option value=""></option>
<% for (com.daldator.jcms.analytics.ui.ReportHandler.PredefinedPeriod period : com.daldator.jcms.analytics.ui.ReportHandler.PredefinedPeriod.values()) { %>
    <option value="<%= period.getId() %>"><%= JcmsUtil.glp(userLang, period.getLabel()) %></option>
<% } %></select></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="analyticsWS" value="<%= workspace == null ? "" : workspace.getId() %>"></label></p>
  <button type="submit" name="opSubmit" value="true"><%= JcmsUtil.glp(userLang, "ui.analytics.report.show") %></button>
</form>
<% if (formHandler.isReportProcessed()) {
     for (Class metricClass : new Class[] { com.daldator.jcms.analytics.metric.AccessReportMetric.class, com.daldator.jcms.analytics.metric.AccountReportMetric.class,
         com.daldator.jcms.analytics.metric.WriteReportMetric.class, com.daldator.jcms.analytics.metric.SearchReportMetric.class,
         com.daldator.jcms.analytics.metric.AdminReportMetric.class, com.daldator.jcms.analytics.metric.TechnicalReportMetric.class }) {
       Set<com.daldator.jcms.analytics.metric.AbstractReportMetric> metrics = com.daldator.jcms.analytics.AbstractStatisticAgent.getMetricObjectSet(workspace,
           formHandler.getAvailableBeginDate(), formHandler.getAvailableEndDate(), channel.getUrid(), metricClass); %>
<h2 class="report"><%= JcmsUtil.glp(userLang, "ui.analytics.report." + metricClass.getSimpleName()) %></h2>
<table>
<% for (com.daldator.jcms.analytics.metric.AbstractReportMetric metric : metrics == null ? new HashSet<com.daldator.jcms.analytics.metric.AbstractReportMetric>() : metrics) { %>
  <tr class="metric"><td><%= metric.getStartDate() == null ? "" : dateFormat.format(metric.getStartDate()) %></td><td><%
       for (java.beans.PropertyDescriptor figure : java.beans.Introspector.getBeanInfo(metricClass, Data.class).getPropertyDescriptors()) {
         if (figure.getReadMethod() != null) { %><span class="<%= figure.getName() %>"><%= figure.getName() %>=<%= HttpUtil.encodeForHTML(String.valueOf(figure.getReadMethod().invoke(metric))) %></span> <% }
       } %></td></tr>
<% } %>
</table>
<% } } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
