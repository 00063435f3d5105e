<%--
  The full display of a Review: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Review obj = (generated.Review) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="Review">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "rating", true).getLabel(userLang)) %></dt><dd><%= obj.getRating() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "comment", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getComment(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "reviewedPublication", true).getLabel(userLang)) %></dt><dd><% Data objReviewedPublication = obj.getReviewedPublication(); if (objReviewedPublication != null) { %><a href="<%= objReviewedPublication.getDisplayUrl(userLocale) %>"><%= objReviewedPublication.getDataName(userLang) %></a><% } %></dd>
</dl>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- bC52e75SUNHNQzDdkcjQDg== --%>