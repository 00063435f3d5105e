<%--
  The include of CardDataTag (keys carddata.default.Publication, .Member, .Data): the card of a
  data, its image, its name linked to its display (as the tag resolves them) and the body of the
  tag.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  Object data = IncludeTag.getIncludeObject(request, "data", null);
  String name = data instanceof Data ? ((Data) data).getDataName(userLang) : Util.getString(data, "");
  String image = IncludeTag.getIncludeString(request, "cardImage", null);
  String link = IncludeTag.getIncludeString(request, "link", null);
  String titleTag = IncludeTag.getIncludeString(request, "titleTag", "div");
%><div class="<%= HttpUtil.encodeForHTMLAttribute(("card card-data " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %>>
<% if (image != null) { %><img src="<%= HttpUtil.encodeForHTMLAttribute(image) %>" alt=""><% } %>
<<%= titleTag %> class="card-title"><% if (link != null) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(link) %>"><%= HttpUtil.encodeForHTML(name) %></a><% } else { %><%= HttpUtil.encodeForHTML(name) %><% } %></<%= titleTag %>>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
</div>
