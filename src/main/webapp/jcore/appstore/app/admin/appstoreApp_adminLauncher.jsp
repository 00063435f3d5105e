<%--
  The default application launcher, included by appStoreApp.jsp (ApplicationAppHandler of the
  request attribute "appstoreHandler"): its tabs and applications for the whole site or for a
  department (departmentGroup); its JSON, saved by applicationLauncherActions.jsp
  (opSaveDefaultPreference); the reset of the launcher shown, the site's or the department's
  (opResetDefaultLauncher), and of members' launchers (resetApplicationLauncherModal.jsp).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*, com.daldator.jcms.application.json.*" %><%
  ApplicationAppHandler appstore = (ApplicationAppHandler) request.getAttribute("appstoreHandler");
  ApplicationManager manager = ApplicationManager.getInstance();
  Group department = appstore.getAvailableDepartmentGroup();
  ApplicationLauncher launcher = department == null ? appstore.getDefaultApplicationLauncher() : manager.getDefaultApplicationLauncher(department);
  if (launcher == null) {
    launcher = manager.getEmptyApplicationLauncher();
  }
%><% if (appstore.isDepartmentLauncherEnabled()) { %>
<form method="get" action="jcore/appstore/app/appStoreApp.jsp">
  <input type="hidden" name="adminPage" value="LAUNCHER">
  <input type="text" name="departmentGroup" value="<%= department == null ? "" : department.getId() %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<% } %>
<% for (ApplicationLauncherTab tab : launcher.getTabs()) { %>
<h3><%= HttpUtil.encodeForHTML(Util.getString(tab.getLangName(userLang), "")) %></h3>
<ul><% for (String id : tab.getShortcutIds()) { Publication app = channel.getPublication(id); %><li><%= app == null ? id : HttpUtil.encodeForHTML(app.getTitle(userLang)) %></li><% } %></ul>
<% } %>
<form method="post" action="jcore/appstore/app/applicationLauncherActions.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (department != null) { %><input type="hidden" name="defaultPreferenceGroupId" value="<%= department.getId() %>"><% } %>
  <textarea name="defaultPreference" rows="6" cols="80"><%= HttpUtil.encodeForHTML(Util.getString(manager.getCleanedApplicationLauncherAsJson(launcher), "")) %></textarea>
  <button type="submit" name="opSaveDefaultPreference" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<form method="post" action="jcore/appstore/app/appStoreApp.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="adminPage" value="LAUNCHER">
  <% if (department != null) { %><input type="hidden" name="departmentGroup" value="<%= department.getId() %>"><% } %>
  <button type="submit" name="opResetDefaultLauncher" value="true"><%= JcmsUtil.glp(userLang, "appstore.admin.launcher.reset-default") %></button>
</form>
<p><a href="jcore/appstore/app/resetApplicationLauncherModal.jsp"><%= JcmsUtil.glp(userLang, "appstore.admin.reset-launcher") %></a>
  <a href="jcore/appstore/app/applicationDefaultApp.jsp"><%= JcmsUtil.glp(userLang, "appstore.admin.launcher.tabs") %></a></p>
