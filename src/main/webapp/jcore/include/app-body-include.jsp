<%--
  The include of AppBodyIncludeTag (key app-body-include): the body of an application, the
  publication of the tag in the usage of its template (AppBodyIncludeTag.getPubTemplate), or else
  the page of the tag, then the body of the tag.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag, com.daldator.jcms.taglib.application.AppBodyIncludeTag" %><%
  Publication pub = (Publication) IncludeTag.getIncludeObject(request, "pub", null);
  String jsp = IncludeTag.getIncludeString(request, "jsp", null);
  String body = IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "");
  String usage = AppBodyIncludeTag.getPubTemplate(pub, IncludeTag.getIncludeString(request, "template", null));
%><div class="app-body"><%
  if (pub != null) {
    %><daldator:include pub="<%= pub %>" usage="<%= usage %>"/><%
  } else if (jsp != null) {
    %><daldator:include jsp="<%= jsp %>"/><%
  } %>
<%= body %>
</div>
