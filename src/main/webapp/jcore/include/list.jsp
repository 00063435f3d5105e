<%--
  The include of ListTag and DataListTag (keys list, data-list): a list of the items that the body
  of the tag rendered (list_item, list_subgroup, data_list_item).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %>
<ul class="<%= HttpUtil.encodeForHTMLAttribute((IncludeTag.getIncludeString(request, "resource", "") + " " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>">
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
</ul>
