<%--
  The include of MenuTag (key menu): a navigation list of the items that the body of the tag
  rendered (menu_item, sub_menu).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %>
<ul class="<%= HttpUtil.encodeForHTMLAttribute(("menu " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" id="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "id", "")) %>">
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
</ul>
