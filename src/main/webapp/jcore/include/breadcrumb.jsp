<%--
  The include of BreadcrumbTag (key breadcrumb): the items of the tag in order, each a link to its
  URL (the active one as plain text), then the body of the tag.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag, com.daldator.jcms.uicomponent.BreadcrumbItem" %><%
  List<BreadcrumbItem> items = (List<BreadcrumbItem>) IncludeTag.getIncludeObject(request, "items", new ArrayList<BreadcrumbItem>());
%><ol class="<%= HttpUtil.encodeForHTMLAttribute(("breadcrumb " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %> <%= IncludeTag.getIncludeString(request, "htmlAttributes", "") %>>
<% for (BreadcrumbItem item : items) { %>
<li class="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(item.getCss(), "").trim()) %>"><%= Util.getString(item.getPrepend(), "") %><%
  if (Util.notEmpty(item.getUrl()) && !item.isActive()) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(item.getUrl()) %>" <%= Util.getString(item.getAttributes(), "") %> <%= Util.getString(item.getHtmlAttributes(), "") %>><%= HttpUtil.encodeForHTML(item.getLabel()) %></a><%
  } else { %><%= HttpUtil.encodeForHTML(item.getLabel()) %><% } %><%= Util.getString(item.getAppend(), "") %></li>
<% } %>
</ol>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
