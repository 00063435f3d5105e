<%--
  The logged member's part of the top bar (TopbarHandler), included by jcore/doHeader.jsp as the
  resource jcms.resource.topbar: the member's spaces, the application store and launcher, and the
  search, whose answers come from the autocomplete page of TopbarSearchAutocompleteHandler. It
  also registers the context menus of the member's pages on the session's JSON-RPC bridge, under
  their class names.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.ajax.*, com.daldator.jcms.workspace.Workspace, com.daldator.jcms.portlet.PortalManager, com.daldator.jcms.uicomponent.autocomplete.TopbarSearchAutocompleteHandler, org.jabsorb.JSONRPCBridge" %><%
  if (loggedMember == null) {
    return;
  }
%><jsp:useBean id="topbarHandler" scope="page" class="com.daldator.jcms.uicomponent.topbar.TopbarHandler"><%
  %><jsp:setProperty name="topbarHandler" property="pageContext" value="<%= pageContext %>"/><%
%></jsp:useBean><%
  JSONRPCBridge bridge = jcmsContext.getJSONBridge();
  if (bridge != null) {
    bridge.registerObject("PublicationCtxMenu", new PublicationCtxMenu(jcmsContext), PublicationCtxMenuJSONInterface.class);
    bridge.registerObject("PortletCtxMenu", new PortletCtxMenu(jcmsContext), PortletCtxMenuJSONInterface.class);
    bridge.registerObject("MemberCtxMenu", new MemberCtxMenu(jcmsContext), MemberCtxMenuJSONInterface.class);
    bridge.registerObject("CategoryCtxMenu", new CategoryCtxMenu(jcmsContext), CategoryCtxMenuJSONInterface.class);
    bridge.registerObject("WidgetCtxMenu", new WidgetCtxMenu(jcmsContext), WidgetCtxMenuJSONInterface.class);
  }
  Set<Workspace> spaces = new TreeSet<Workspace>(loggedMember.getWorkspaceSet());
  Data searchPortlet = PortalManager.getPortletSearchTopbar();
%><ul class="topbar-spaces">
<% for (Workspace space : spaces) {
     if (space.isClosed() || !space.canBeReadBy(loggedMember)) { continue; } %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(space.getHomeUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(space.getTitle(userLang)) %></a></li>
<% } %>
</ul>
<% if (topbarHandler.showApplicationMenu()) { %>
<a href="jcore/appstore/app/appStoreApp.jsp"><%= JcmsUtil.glp(userLang, "appstore.application.label") %></a>
<a href="jcore/appstore/app/applicationLauncherActions.jsp"><%= JcmsUtil.glp(userLang, "appstore.lbl.launcher") %></a>
<% } %>
<form method="get" action="<%= TopbarSearchAutocompleteHandler.getAutocompleteJsp() %>" class="topbar-search" <%= topbarHandler.getSearchDataAttributes() %>>
  <% if (searchPortlet != null) { %><input type="hidden" name="portletSearchId" value="<%= searchPortlet.getId() %>"><% } %>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="autocomplete"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
