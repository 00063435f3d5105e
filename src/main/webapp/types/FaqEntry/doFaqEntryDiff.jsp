<%--
  The differences between two versions of a FaqEntry (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.FaqEntry oldVersion = (generated.FaqEntry) request.getAttribute("oldVersion");
  generated.FaqEntry newVersion = (generated.FaqEntry) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
<% if (Objects.deepEquals(oldVersion.getFaq(), newVersion.getFaq())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.FaqEntry.class, "faq", true).getLabel(userLang)) %></th><td><% Data oldVersionFaq = oldVersion.getFaq(); if (oldVersionFaq != null) { %><a href="<%= oldVersionFaq.getDisplayUrl(userLocale) %>"><%= oldVersionFaq.getDataName(userLang) %></a><% } %></td><td><% Data newVersionFaq = newVersion.getFaq(); if (newVersionFaq != null) { %><a href="<%= newVersionFaq.getDisplayUrl(userLocale) %>"><%= newVersionFaq.getDataName(userLang) %></a><% } %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- O8kz/gNA3GnkaJBS399SRg== --%>