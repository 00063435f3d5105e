<%--
  The differences between two versions of a Article (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Article oldVersion = (generated.Article) request.getAttribute("oldVersion");
  generated.Article newVersion = (generated.Article) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
<% if (Objects.deepEquals(oldVersion.getSummary(userLang), newVersion.getSummary(userLang))) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Article.class, "summary", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getSummary(userLang), "") %></td><td><%= Util.getString(newVersion.getSummary(userLang), "") %></td></tr>
<% if (Objects.deepEquals(oldVersion.getContent(userLang), newVersion.getContent(userLang))) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Article.class, "content", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getContent(userLang), "") %></td><td><%= Util.getString(newVersion.getContent(userLang), "") %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- v8bQxKoAXegGzhpG9eTnTg== --%>