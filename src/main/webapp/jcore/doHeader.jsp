<%--
  The start of an HTML page with the top bar: the site's name, the logged member with the work
  area, the administration and the logout, or a login form for a visitor. After the page start.
  The head links the stylesheets of the jcmsContext (the site's, the accessibility context's and
  those that the page added) and its custom headers; then a stylesheet added later goes to the
  footer (request attribute "doEmptyHeader-done"), which doFooter.jsp links with the scripts.
--%><!DOCTYPE html>
<html lang="<%= userLang %>">
<head>
<meta charset="UTF-8">
<base href="<%= ServletUtil.getBaseUrl(request) %>">
<title><%= Util.getString((String) request.getAttribute("title"), channel.getName()) %></title>
<% for (Map.Entry<String, String> css : jcmsContext.getFinalCSSMap().entrySet()) { %>
<link rel="stylesheet" href="<%= HttpUtil.encodeForHTMLAttribute(css.getKey()) %>"<% if (Util.notEmpty(css.getValue())) { %> media="<%= HttpUtil.encodeForHTMLAttribute(css.getValue()) %>"<% } %>>
<% } for (Object customHeader : jcmsContext.getCustomHeaders()) { %>
<%= customHeader %>
<% } request.setAttribute("doEmptyHeader-done", Boolean.TRUE); %>
</head>
<body>
<div class="topbar">
<a href="index.jsp"><%= channel.getName() %></a>
<% if (com.daldator.jcms.accessibility.AccessibilityContextManager.getInstance().hasManyContexts()) { %><a href="admin/switchAccessibilityContext.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.mn.switchAccessibilityContext") %></a><% } %>
<% if (loggedMember != null) { %>
  <span class="member"><%= HttpUtil.encodeForHTML(loggedMember.getFullName()) %></span>
  <a href="<%= ResourceHelper.getMemberProfile() %>"><%= JcmsUtil.glp(userLang, "ui.com.lbl.my-profile") %></a>
  <a href="jcore/alert/app/alertApp.jsp"><%= JcmsUtil.glp(userLang, "alert-app.title.alert") %></a>
  <a href="work/pubBrowser.jsp"><%= JcmsUtil.glp(userLang, "ui.com.lbl.work-area") %></a>
  <% if (jcmsContext.checkAccess("admin/")) { %><a href="admin/admin.jsp"><%= JcmsUtil.glp(userLang, "ui.com.lbl.admin-area") %></a><% } %>
  <a href="front/logout.jsp"><%= JcmsUtil.glp(userLang, "ui.com.alt.logout") %></a>
  <% String topbarJsp = com.daldator.jcms.uicomponent.topbar.TopbarHandler.getTopbarResource(com.daldator.jcms.uicomponent.topbar.TopbarHandler.Zone.FrontArea); if (Util.notEmpty(topbarJsp)) { %><jsp:include page="<%= \"/\" + topbarJsp %>"/><% } %>
<% } else { %>
  <form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(ServletUtil.getUrl(request, false)) %>" class="login">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="opLogin" value="true">
    <% if (Util.notEmpty(request.getParameter("redirect"))) { %><input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(request.getParameter("redirect")) %>"><% } %>
    <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.login") %> <input type="text" name="login"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %> <input type="password" name="password"></label>
    <label><input type="checkbox" name="persistent" value="true"> <%= JcmsUtil.glp(userLang, "ui.com.lbl.remember-me") %></label>
    <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.login") %></button>
  </form>
  <% if (channel.getBooleanProperty("channel.sign-up", false)) { %><a href="<%= ResourceHelper.getSignUp() %>"><%= JcmsUtil.glp(userLang, "ui.fo.signup.title") %></a><% } %>
  <a href="<%= ResourceHelper.getMailPassword() %>"><%= JcmsUtil.glp(userLang, "ui.fo.resetpass.link") %></a>
<% } %>
</div>
<%@ include file="doMessageBox.jsp" %>
