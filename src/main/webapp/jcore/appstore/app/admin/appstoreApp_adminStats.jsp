<%--
  The statistics of the application store, included by appStoreApp.jsp (ApplicationAppHandler of
  the request attribute "appstoreHandler"): the install count of each application.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*, com.daldator.jcms.application.json.*" %><%
  ApplicationAppHandler appstore = (ApplicationAppHandler) request.getAttribute("appstoreHandler");
  ApplicationManager manager = ApplicationManager.getInstance();
%><p><%= JcmsUtil.glp(userLang, "appstore.admin.stats.total", manager.getTotalInstallCount(), manager.getAverageInstallCount()) %></p>
<table>
<% for (Application app : new ApplicationFetcher().member(loggedMember).getApplications()) { %>
  <tr><td><%= HttpUtil.encodeForHTML(Util.getString(app.getName(), app.getShortcutId())) %></td><td><%= appstore.getInstallCount(app) %></td></tr>
<% } %>
</table>
