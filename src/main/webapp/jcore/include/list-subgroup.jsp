<%--
  The include of ListSubgroupTag (key list-subgroup): an item of a list holding the title that the
  page put in the LIST_SUBGROUP_TITLE buffer and the list of the items of its body.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag, com.daldator.jcms.taglib.list.ListSubgroupTag" %>
<li class="<%= HttpUtil.encodeForHTMLAttribute(("list-subgroup " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>"><%= IncludeTag.getIncludeString(request, ListSubgroupTag.BUFFER_LIST_SUBGROUP_TITLE, "") %>
<ul><%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %></ul></li>
