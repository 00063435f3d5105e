<%--
  The full display of a GlossaryEntry: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.GlossaryEntry obj = (generated.GlossaryEntry) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="GlossaryEntry">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.GlossaryEntry.class, "glossary", true).getLabel(userLang)) %></dt><dd><% Data objGlossary = obj.getGlossary(); if (objGlossary != null) { %><a href="<%= objGlossary.getDisplayUrl(userLocale) %>"><%= objGlossary.getDataName(userLang) %></a><% } %></dd>
</dl>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- y57DAzOzoyb0/6Jho04hIg== --%>