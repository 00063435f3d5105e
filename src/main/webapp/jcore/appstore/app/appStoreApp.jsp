<%--
  The application store (ApplicationAppHandler): the applications (shortcuts shown in the tools
  page) by mode (ALL, INSTALLED, MY_DEPARTMENT), type (cids), text (appstoreSearch) and sort
  (sortMode); one application (displayedApplication) with its installation, recommendation and
  deployment; and for its administrators the pages of adminPage (SETUP, STATS, LAUNCHER), which
  find this handler in the request attribute "appstoreHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*, com.daldator.jcms.application.json.*, com.daldator.jcms.shortcut.AbstractShortcut" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.ApplicationAppHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.validate();
  if (response.containsHeader("Location")) {
    return;
  }
  request.setAttribute("appstoreHandler", formHandler);
  request.setAttribute("title", formHandler.getAppTitle());
  String self = "jcore/appstore/app/appStoreApp.jsp";
  AbstractShortcut displayed = formHandler.getAvailableDisplayedApplication();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(formHandler.getAppTitle()) %></h1>
<p>
<% for (ApplicationFetcher.Mode mode : ApplicationFetcher.Mode.values()) {
     if (mode == ApplicationFetcher.Mode.SUGGESTIONS || (mode == ApplicationFetcher.Mode.MY_DEPARTMENT && !formHandler.isDepartmentLauncherEnabled())) { continue; } %>
  <a href="<%= self %>?mode=<%= mode.name() %>"><%= JcmsUtil.glp(userLang, "appstore.mode." + mode.name()) %></a>
<% } %>
  <a href="jcore/appstore/app/applicationLauncherActions.jsp"><%= JcmsUtil.glp(userLang, "appstore.lbl.launcher") %></a>
<% if (formHandler.canAccessAdminPage()) {
     for (ApplicationAppHandler.AdminPage adminPage : ApplicationAppHandler.AdminPage.values()) { %>
  <a href="<%= self %>?adminPage=<%= adminPage.name() %>"><%= HttpUtil.encodeForHTML(adminPage.getLabel(userLang)) %></a>
<%   }
   } %>
</p>
<% if (formHandler.isAdminPageDisplayed() && formHandler.getAvailableAdminPage() != null) {
     if (formHandler.canAccessAdminPage()) { %>
<jsp:include page="<%= \"/\" + formHandler.getAvailableAdminPage().getUrl() %>"/>
<%   }
   } else if (displayed != null) { %>
<h2><%= HttpUtil.encodeForHTML(displayed.getTitle(userLang, true)) %></h2>
<p><%= HttpUtil.encodeForHTML(Util.getString(displayed.getAbstractAsText(userLocale), "")) %></p>
<p><a href="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(displayed.getUrl(userLocale), "")) %>"><%= JcmsUtil.glp(userLang, "appstore.lbl.open") %></a>
  <a href="jcore/appstore/app/recommendApplication.jsp?shortcut=<%= displayed.getId() %>"><%= JcmsUtil.glp(userLang, "appstore.lbl.recommend") %></a></p>
<form method="post" action="jcore/appstore/app/applicationLauncherActions.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="shortcutId" value="<%= displayed.getId() %>">
  <label><%= JcmsUtil.glp(userLang, "appstore.lbl.tab") %> <select name="tabIndex">
<% List<ApplicationLauncherTab> tabs = formHandler.getTabs();
   for (int i = 0; tabs != null && i < tabs.size(); i++) { %>
    <option value="<%= i %>"><%= HttpUtil.encodeForHTML(Util.getString(tabs.get(i).getLangName(userLang), String.valueOf(i + 1))) %></option>
<% } %>
  </select></label>
  <button type="submit" name="opAddApplication" value="true"><%= JcmsUtil.glp(userLang, "appstore.lbl.install") %></button>
</form>
<% if (formHandler.canDeployApplication()) { %>
<p><a href="jcore/appstore/app/applicationDeploy.jsp?application=<%= displayed.getId() %>"><%= JcmsUtil.glp(userLang, "appstore.lbl.deploy") %></a></p>
<% } %>
<% } else { %>
<form method="get" action="<%= self %>">
  <input type="hidden" name="mode" value="<%= formHandler.getAvailableMode() == null ? "ALL" : formHandler.getAvailableMode().name() %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="appstoreSearch" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAppstoreSearch(), "")) %>"></label>
  <select name="sortMode"><% for (ApplicationFetcher.SortMode sort : ApplicationFetcher.SortMode.values()) { %><option<%= sort == formHandler.getAvailableSortMode() ? " selected" : "" %>><%= sort.name() %></option><% } %></select>
<% if (formHandler.displayTypeChooser()) { %>
  <select name="cids"><option value=""><%= JcmsUtil.glp(userLang, "appstore.mode.ALL") %></option>
<% for (Category type : ApplicationManager.getInstance().getTypeRoot().getDescendantSet()) { %><option value="<%= type.getId() %>"><%= HttpUtil.encodeForHTML(type.getName(userLang)) %></option><% } %>
  </select>
<% } %>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul class="appstore-applications">
<% for (Application app : formHandler.getApplications()) { %>
  <li><a href="<%= ApplicationAppHandler.getApplicationLink(app) %>"><%= HttpUtil.encodeForHTML(Util.getString(app.getName(), app.getShortcutId())) %></a>
    <%= formHandler.isApplicationInstalled(app) ? JcmsUtil.glp(userLang, "appstore.lbl.installed") : "" %>
    (<%= formHandler.getInstallCount(app) %>)</li>
<% } %>
</ul>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
