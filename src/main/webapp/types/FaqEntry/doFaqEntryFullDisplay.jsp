<%--
  The full display of a FaqEntry: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.FaqEntry obj = (generated.FaqEntry) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="FaqEntry">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.FaqEntry.class, "faq", true).getLabel(userLang)) %></dt><dd><% Data objFaq = obj.getFaq(); if (objFaq != null) { %><a href="<%= objFaq.getDisplayUrl(userLocale) %>"><%= objFaq.getDataName(userLang) %></a><% } %></dd>
</dl>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- K+d41m9lNvl2Q8Uzyn1BxA== --%>