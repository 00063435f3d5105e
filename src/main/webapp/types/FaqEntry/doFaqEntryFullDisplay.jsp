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
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 48bVfms9Wch71PnAsIN0Dw== --%>