<%--
  The differences between two versions of a WebPage (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.WebPage oldVersion = (generated.WebPage) request.getAttribute("oldVersion");
  generated.WebPage newVersion = (generated.WebPage) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
<% if (Objects.deepEquals(oldVersion.getUrl(), newVersion.getUrl())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.WebPage.class, "url", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getUrl(), "") %></td><td><%= Util.getString(newVersion.getUrl(), "") %></td></tr>
<% if (Objects.deepEquals(oldVersion.getUrlToShot(), newVersion.getUrlToShot())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.WebPage.class, "urlToShot", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getUrlToShot(), "") %></td><td><%= Util.getString(newVersion.getUrlToShot(), "") %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- GINqL+r113l9xJ1YDtItgw== --%>