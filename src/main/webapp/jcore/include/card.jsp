<%--
  The include of CardTag (key card.default): a card holding the body of the tag (its image, its
  blocks...), the whole body a link when the tag has one.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  String wrapper = IncludeTag.getIncludeString(request, "htmlTagWrapper", "div");
  String link = IncludeTag.getIncludeString(request, "link", null);
%><<%= wrapper %> class="<%= HttpUtil.encodeForHTMLAttribute(("card " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %> <%= IncludeTag.getIncludeString(request, "htmlAttributes", "") %>><%
  if (link != null) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(link) %>"><% } %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
<% if (link != null) { %></a><% } %></<%= wrapper %>>
