<%--
  The analytics administration (analytics.ui.AdminHandler): an analysis of the events of a period
  (beginDate, endDate in the date format of the language, analyticsWS a workspace, opSubmit), the
  analyses in progress or done, and their deletion (opReportDelete: an id, or "all"). The report
  is on admin/analyticsReport.jsp.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.analytics.ui.AdminHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    // The analysis is started without a redirect: show the list of the analyses
    if (request.getAttribute("redirect") == null) {
      response.sendRedirect(ServletUtil.getBaseUrl(request) + "admin/analyticsAdmin.jsp");
    }
    return;
  }
  java.text.SimpleDateFormat dateFormat = channel.getDateFormat(userLang);
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.analyticsAdmin") %></h1>
<form method="post" action="admin/analyticsAdmin.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.analytics.adminHandler.beginDate") %> <input type="text" name="beginDate" value="<%= formHandler.getAvailableBeginDate() == null ? "" : dateFormat.format(formHandler.getAvailableBeginDate()) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.analytics.adminHandler.endDate") %> <input type="text" name="endDate" value="<%= formHandler.getAvailableEndDate() == null ? "" : dateFormat.format(formHandler.getAvailableEndDate()) %>"></label>
  (<%= dateFormat.toPattern() %>)</p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="analyticsWS"></label></p>
  <button type="submit" name="opSubmit" value="true"><%= JcmsUtil.glp(userLang, "ui.analytics.admin.analyze") %></button>
</form>
<table>
<% for (com.daldator.jcms.analytics.AnalyzeListener analyze : com.daldator.jcms.analytics.AnalyticsManager.getInstance().getCurrentAnalyzeListener()) { %>
<tr class="analyze"><td><%= HttpUtil.encodeForHTML(analyze.getId()) %></td><td><%= analyze.getPercent() %>%</td>
  <td><%= JcmsUtil.glp(userLang, analyze.isRunning() ? "ui.analytics.admin.running" : analyze.isError() ? "ui.analytics.admin.error" : "ui.analytics.admin.done") %></td>
  <td><form method="post" action="admin/analyticsAdmin.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <button type="submit" name="opReportDelete" value="<%= HttpUtil.encodeForHTMLAttribute(analyze.getId()) %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></td></tr>
<% } %>
</table>
<p><a href="admin/analyticsReport.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.mn.analyticsReport") %></a></p>
<%@ include file="/admin/doAdminFooter.jsp" %>
