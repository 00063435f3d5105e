<%--
  The include of PanelTag and AccordionPanelTag (keys panel, accordion-panel): the heading (the
  panel_heading part, else the title), the panel_body part, the rest of the body, the
  panel_footer part. The parts are rendered by their own tags into PanelTag's context.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.*" %><%
  String css = (IncludeTag.getIncludeString(request, "resource", "") + " " + IncludeTag.getIncludeString(request, "css", "")).trim();
  String domId = IncludeTag.getIncludeString(request, "id", null);
  String style = IncludeTag.getIncludeString(request, "style", null);
  String title = IncludeTag.getIncludeString(request, "title", null);
  Object heading = PanelTag.getIncludeObject(request, "PANEL_HEADING_TAG", null);
  boolean active = Util.toBoolean(IncludeTag.getIncludeObject(request, "active", null), false);
%><div class="<%= HttpUtil.encodeForHTMLAttribute(css) %><%= active ? " active" : "" %>"<%
  if (domId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(domId) %>"<% }
  if (style != null) { %> style="<%= HttpUtil.encodeForHTMLAttribute(style) %>"<% } %>>
<% if (heading != null) { %><%= heading %><% } else if (title != null) { %><div class="panel-heading"><%= HttpUtil.encodeForHTML(title) %></div><% } %>
<%= PanelTag.getIncludeObject(request, "PANEL_BODY_TAG", "") %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
<%= PanelTag.getIncludeObject(request, "PANEL_FOOTER_TAG", "") %>
</div>
