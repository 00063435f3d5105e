<%--
  The include of IndicatorCardTag (key indicator-card.default): a card of a figure, its number and
  unit and the text that says what it counts, the tooltip as its title, then the body of the tag.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  double number = ((Number) IncludeTag.getIncludeObject(request, "number", 0d)).doubleValue();
  String link = IncludeTag.getIncludeString(request, "link", null);
%><div class="<%= HttpUtil.encodeForHTMLAttribute(("card indicator-card " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" title="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "tooltip", "")) %>" <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %>>
<span class="number"><%= number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number) %> <%= HttpUtil.encodeForHTML(IncludeTag.getIncludeString(request, "unit", "")) %></span>
<% if (link != null) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(link) %>"><% } %><span class="text"><%= HttpUtil.encodeForHTML(IncludeTag.getIncludeString(request, "text", "")) %></span><% if (link != null) { %></a><% } %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
</div>
