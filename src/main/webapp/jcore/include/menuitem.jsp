<%--
  The include of MenuItemTag and SubMenuTag (keys menuitem, submenu): an item of a menu, its label
  as a link when it has one, and the items of its body (a sub-menu) as a nested list.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  String link = IncludeTag.getIncludeString(request, "link", null);
  String label = HttpUtil.encodeForHTML(IncludeTag.getIncludeString(request, "label", ""));
  String body = IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "").trim();
  boolean active = Util.toBoolean(IncludeTag.getIncludeObject(request, "active", null), false);
%><li class="<%= HttpUtil.encodeForHTMLAttribute((IncludeTag.getIncludeString(request, "resource", "") + " " + IncludeTag.getIncludeString(request, "css", "") + (active ? " active" : "")).trim()) %>"<%
  String domId = IncludeTag.getIncludeString(request, "id", null);
  if (domId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(domId) %>"<% } %>><%
  if (link != null) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(link) %>" <%= IncludeTag.getIncludeString(request, "htmlAttributes", "") %>><%= label %></a><% } else { %><%= label %><% }
  if (!body.isEmpty()) { %><ul><%= body %></ul><% } %></li>
