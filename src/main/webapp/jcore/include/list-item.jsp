<%--
  The include of ListItemTag (key list-item.default): an item of a list, its text as a link when
  the tag has one, then what the page put in the buffers of the item (image, meta, actions) and the
  body of the tag.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag, com.daldator.jcms.taglib.list.ListItemTag" %><%
  String link = IncludeTag.getIncludeString(request, "link", null);
  String text = IncludeTag.getIncludeString(request, "text", "");
  ListItemTag.LinkTarget target = (ListItemTag.LinkTarget) IncludeTag.getIncludeObject(request, "linkTarget", null);
%><li class="<%= HttpUtil.encodeForHTMLAttribute(("list-item " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %>><%= IncludeTag.getIncludeString(request, ListItemTag.BUFFER_LIST_ITEM_IMAGE, "") %><%
  if (link != null) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(link) %>" class="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "linkCss", "")) %>" <%= target != null ? target.getHtmlAttribute() : "" %> <%= IncludeTag.getIncludeString(request, "linkDataAttribute", "") %> <%= IncludeTag.getIncludeString(request, "linkHtmlAttributes", "") %>><%= HttpUtil.encodeForHTML(text) %></a><%
  } else { %><%= HttpUtil.encodeForHTML(text) %><% } %>
<%= IncludeTag.getIncludeString(request, ListItemTag.BUFFER_LIST_ITEM_META_PREPREND, "") %><%= IncludeTag.getIncludeString(request, ListItemTag.BUFFER_LIST_ITEM_META, "") %><%= IncludeTag.getIncludeString(request, ListItemTag.BUFFER_LIST_ITEM_META_APPEND, "") %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
<%= IncludeTag.getIncludeString(request, ListItemTag.BUFFER_LIST_ITEM_ACTIONS_PREPEND, "") %><%= IncludeTag.getIncludeString(request, ListItemTag.BUFFER_LIST_ITEM_ACTIONS, "") %><%= IncludeTag.getIncludeString(request, ListItemTag.BUFFER_LIST_ITEM_ACTIONS_APPEND, "") %></li>
