<%--
  The application launcher of the logged member (ApplicationLauncherActionsHandler): its tabs and
  applications; an application added to a tab (shortcutId, tabIndex, opAddApplication) or removed
  (opRemoveApplication, or opRemoveApplicationOnAllTabs); the search of applications (text,
  opSearchApplication), the launcher as JSON (opLoad) and the default launcher saved by its
  administrators (defaultPreference, defaultPreferenceGroupId, opSaveDefaultPreference), whose
  JSON answers are shown.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*, com.daldator.jcms.application.json.*" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.ApplicationLauncherActionsHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.validate();
  if (response.containsHeader("Location")) {
    return;
  }
  String self = "jcore/appstore/app/applicationLauncherActions.jsp";
  List<ApplicationLauncherTab> tabs = ApplicationManager.getInstance().getApplicationLauncher(loggedMember).getTabs();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "appstore.lbl.launcher") %></h1>
<% if (!"{}".equals(formHandler.getJsonResponse())) { %><pre class="launcher-json"><%= HttpUtil.encodeForHTML(formHandler.getJsonResponse()) %></pre><% } %>
<% for (int i = 0; i < tabs.size(); i++) { %>
<h2><%= HttpUtil.encodeForHTML(Util.getString(tabs.get(i).getLangName(userLang), String.valueOf(i + 1))) %></h2>
<ul class="launcher-applications">
<% for (String id : tabs.get(i).getShortcutIds()) {
     Application app = new Application(id); %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(app.getUrl(), "")) %>"><%= HttpUtil.encodeForHTML(Util.getString(app.getName(), id)) %></a>
    <form method="post" action="<%= self %>">
      <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
      <input type="hidden" name="shortcutId" value="<%= id %>">
      <input type="hidden" name="tabIndex" value="<%= i %>">
      <button type="submit" name="opRemoveApplication" value="true"><%= JcmsUtil.glp(userLang, "appstore.lbl.uninstall") %></button>
    </form></li>
<% } %>
</ul>
<% } %>
<form method="post" action="<%= self %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getText(), "")) %>"></label>
  <button type="submit" name="opSearchApplication" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
  <button type="submit" name="opLoad" value="true"><%= JcmsUtil.glp(userLang, "appstore.lbl.load") %></button>
</form>
<p><a href="jcore/appstore/app/appStoreApp.jsp"><%= JcmsUtil.glp(userLang, "appstore.application.label") %></a></p>
<%@ include file="/jcore/doFooter.jsp" %>
