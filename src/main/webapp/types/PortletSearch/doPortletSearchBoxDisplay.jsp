<%--
  The display of a search portlet (PortletSearch): a search form (parameter text) sent to the
  portal's display with this portlet as parameter portlet, then, when a text is sent, the
  publications of its query that match the text and that the member may read.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.QueryHandler, com.daldator.jcms.portlet.PortalManager, generated.PortletSearch" %><%
  PortletSearch box = (PortletSearch) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  String searchText = Util.getString(request.getParameter("text"), "");
  Data searchPortal = (Data) request.getAttribute(PortalManager.PORTAL_PORTAL);
%><form method="get" action="display.jsp">
  <% if (searchPortal != null) { %><input type="hidden" name="portal" value="<%= searchPortal.getId() %>"><% } %>
  <input type="hidden" name="portlet" value="<%= box.getId() %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(searchText) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<% if (Util.notEmpty(searchText) && box.getId().equals(request.getParameter("portlet"))) {
     QueryHandler qh = new QueryHandler(Util.getString(box.getQuery(), ""));
     qh.setLoggedMember(loggedMember);
     qh.setText(searchText);
     Set<Publication> found = qh.getResultSet().getAsSortedSet();
%><ul class="portlet-search-results">
<% for (Publication pub : found) { %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(pub.getDisplayUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a></li>
<% } %>
</ul>
<% if (found.isEmpty()) { %><p><%= JcmsUtil.glp(userLang, "ui.com.lbl.no-result") %></p><% } %>
<% } %>
