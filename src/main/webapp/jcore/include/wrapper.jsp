<%--
  The include of the tags that only wrap their body (accordion, scrollbar, the panel parts, the
  card fronts, backs and blocks, the card collections, app-wrapper, app-main): an element whose
  class is the resource key and the tag's css, with the tag's id, style, data and HTML attributes
  and its title, if any, before the body.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  String css = (IncludeTag.getIncludeString(request, "resource", "") + " " + IncludeTag.getIncludeString(request, "css", "")).trim();
  String domId = IncludeTag.getIncludeString(request, "id", null);
  String style = IncludeTag.getIncludeString(request, "style", null);
  String title = IncludeTag.getIncludeString(request, "title", IncludeTag.getIncludeString(request, "headerTitle", null));
%><div class="<%= HttpUtil.encodeForHTMLAttribute(css) %>"<%
  if (domId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(domId) %>"<% }
  if (style != null) { %> style="<%= HttpUtil.encodeForHTMLAttribute(style) %>"<% }
  %> <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %> <%= IncludeTag.getIncludeString(request, "htmlAttributes", "") %>>
<% if (title != null) { %><div class="title"><%= HttpUtil.encodeForHTML(title) %></div><% } %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
</div>
