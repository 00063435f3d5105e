<%--
  The full display of a Shortcut: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Shortcut obj = (generated.Shortcut) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="Shortcut">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "text", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getText(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "keywords", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getKeywords(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "showInToolsPage", true).getLabel(userLang)) %></dt><dd><%= obj.getShowInToolsPage() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "pub", true).getLabel(userLang)) %></dt><dd><% Data objPub = obj.getPub(); if (objPub != null) { %><a href="<%= objPub.getDisplayUrl(userLocale) %>"><%= objPub.getDataName(userLang) %></a><% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "link", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getLink(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "icon", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getIcon(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "image", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "type", true).getLabel(userLang)) %></dt><dd><% for (Category c : obj.getType(loggedMember) == null ? new TreeSet<Category>() : obj.getType(loggedMember)) { %><%= HttpUtil.encodeForHTML(c.getName(userLang)) %> <% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "openMode", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getOpenMode(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "parameters", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getParameters(), "") %></dd>
</dl>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 9vX+t8Nh36mKLjSXAnHnUA== --%>