<%--
  The differences between two versions of a SmallNews (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.SmallNews oldVersion = (generated.SmallNews) request.getAttribute("oldVersion");
  generated.SmallNews newVersion = (generated.SmallNews) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
<% if (Objects.deepEquals(oldVersion.getIntro(userLang), newVersion.getIntro(userLang))) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.SmallNews.class, "intro", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getIntro(userLang), "") %></td><td><%= Util.getString(newVersion.getIntro(userLang), "") %></td></tr>
<% if (Objects.deepEquals(oldVersion.getContent(userLang), newVersion.getContent(userLang))) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.SmallNews.class, "content", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getContent(userLang), "") %></td><td><%= Util.getString(newVersion.getContent(userLang), "") %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- GHRiYHj0J3A5tDLoQ4ONgA== --%>