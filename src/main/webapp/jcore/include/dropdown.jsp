<%--
  The include of DropdownTag (key dropdown): a disclosure element, the trigger label as its
  summary and the body of the tag (the items) as its menu; it opens without a script.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  String domId = IncludeTag.getIncludeString(request, "dropdownId", null);
  String triggerTitle = IncludeTag.getIncludeString(request, "triggerTitle", null);
%><details class="<%= HttpUtil.encodeForHTMLAttribute(("dropdown " + IncludeTag.getIncludeString(request, "wrapperCss", "")).trim()) %>"<%
  if (domId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(domId) %>"<% } %> <%= IncludeTag.getIncludeString(request, "wrapperHtmlAttributes", "") %>>
<summary class="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "triggerCss", "")) %>"<%
  if (triggerTitle != null) { %> title="<%= HttpUtil.encodeForHTMLAttribute(triggerTitle) %>"<% } %> <%= IncludeTag.getIncludeString(request, "triggerDataAttribute", "") %> <%= IncludeTag.getIncludeString(request, "triggerHtmlAttributes", "") %>><%= HttpUtil.encodeForHTML(IncludeTag.getIncludeString(request, "triggerLabel", IncludeTag.getIncludeString(request, "triggerIconAlt", "..."))) %></summary>
<div class="<%= HttpUtil.encodeForHTMLAttribute(("dropdown-menu " + IncludeTag.getIncludeString(request, "menuCss", "")).trim()) %>" <%= IncludeTag.getIncludeString(request, "menuDataAttribute", "") %>>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
</div>
</details>
