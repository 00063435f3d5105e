<%--
  The differences between two versions of a GlossaryEntry (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.GlossaryEntry oldVersion = (generated.GlossaryEntry) request.getAttribute("oldVersion");
  generated.GlossaryEntry newVersion = (generated.GlossaryEntry) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
<% if (Objects.deepEquals(oldVersion.getGlossary(), newVersion.getGlossary())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.GlossaryEntry.class, "glossary", true).getLabel(userLang)) %></th><td><% Data oldVersionGlossary = oldVersion.getGlossary(); if (oldVersionGlossary != null) { %><a href="<%= oldVersionGlossary.getDisplayUrl(userLocale) %>"><%= oldVersionGlossary.getDataName(userLang) %></a><% } %></td><td><% Data newVersionGlossary = newVersion.getGlossary(); if (newVersionGlossary != null) { %><a href="<%= newVersionGlossary.getDisplayUrl(userLocale) %>"><%= newVersionGlossary.getDataName(userLang) %></a><% } %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- /j11zv1mMq5LkKILHJF0LQ== --%>