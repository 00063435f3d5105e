<%--
  The differences between two versions of a FileDocument (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  com.daldator.jcms.FileDocument oldVersion = (com.daldator.jcms.FileDocument) request.getAttribute("oldVersion");
  com.daldator.jcms.FileDocument newVersion = (com.daldator.jcms.FileDocument) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
<% if (Objects.deepEquals(oldVersion.getDescription(userLang), newVersion.getDescription(userLang))) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.FileDocument.class, "description", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getDescription(userLang), "") %></td><td><%= Util.getString(newVersion.getDescription(userLang), "") %></td></tr>
<% if (Objects.deepEquals(oldVersion.getContentType(), newVersion.getContentType())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.FileDocument.class, "contentType", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getContentType(), "") %></td><td><%= Util.getString(newVersion.getContentType(), "") %></td></tr>
<% if (Objects.deepEquals(oldVersion.getRemoteUri(), newVersion.getRemoteUri())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.FileDocument.class, "remoteUri", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getRemoteUri(), "") %></td><td><%= Util.getString(newVersion.getRemoteUri(), "") %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- x/LATGiXH0PQRAW9BcsYYA== --%>