<%--
  The include of CardImageTag (key cardimage): the image of a card.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  String src = IncludeTag.getIncludeString(request, "src", null);
  if (src != null) {
%><img class="<%= HttpUtil.encodeForHTMLAttribute(("card-image " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" src="<%= HttpUtil.encodeForHTMLAttribute(src) %>" alt="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "alt", "")) %>" <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %>><%
  } %>
