<%--
  The differences between two versions of a Media (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Media oldVersion = (generated.Media) request.getAttribute("oldVersion");
  generated.Media newVersion = (generated.Media) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
<% if (Objects.deepEquals(oldVersion.getMediaWidth(), newVersion.getMediaWidth())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaWidth", true).getLabel(userLang)) %></th><td><%= oldVersion.getMediaWidth() %></td><td><%= newVersion.getMediaWidth() %></td></tr>
<% if (Objects.deepEquals(oldVersion.getMediaHeight(), newVersion.getMediaHeight())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaHeight", true).getLabel(userLang)) %></th><td><%= oldVersion.getMediaHeight() %></td><td><%= newVersion.getMediaHeight() %></td></tr>
<% if (Objects.deepEquals(oldVersion.getMediaDuration(), newVersion.getMediaDuration())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaDuration", true).getLabel(userLang)) %></th><td><%= oldVersion.getMediaDuration() %></td><td><%= newVersion.getMediaDuration() %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- ZAiAOIzyKI68kic3pK9NHg== --%>