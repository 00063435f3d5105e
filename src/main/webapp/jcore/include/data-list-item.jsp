<%--
  The include of DataListItemTag (keys data-list-item.default.Publication, .Member, .Data): an
  item of a list, the name of the data linked to its display (as the tag resolves them), its date
  and the body of the tag.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  String link = IncludeTag.getIncludeString(request, "link", null);
  String text = IncludeTag.getIncludeString(request, "text", "");
  Date dataDate = (Date) IncludeTag.getIncludeObject(request, "dataDate", null);
  boolean showDate = Util.toBoolean(IncludeTag.getIncludeObject(request, "showDate", null), true);
%><li class="<%= HttpUtil.encodeForHTMLAttribute(("data-list-item " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %>><%
  if (link != null) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(link) %>" class="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "linkCss", "")) %>" <%= IncludeTag.getIncludeString(request, "linkDataAttribute", "") %>><%= HttpUtil.encodeForHTML(text) %></a><%
  } else { %><%= HttpUtil.encodeForHTML(text) %><% }
  if (showDate && dataDate != null) { %> <span class="date"><%= channel.getDateFormat(userLang).format(dataDate) %></span><% } %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %></li>
