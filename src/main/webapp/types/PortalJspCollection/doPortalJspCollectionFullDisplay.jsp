<%--
  The full display of a PortalJspCollection: its title and its fields, or the publication of the request.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.PortalJspCollection obj = (generated.PortalJspCollection) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
  Publication content = jcmsContext.getContentForm();
%>
<div class="PortalJspCollection">
<h1><%= obj.getTitle(userLang) %></h1>
<% if (content != null) { %>
<daldator:include pub="<%= content %>" usage="full"/>
<% } else { %>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "pageTitle", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPageTitle(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "exactCategory", true).getLabel(userLang)) %></dt><dd><%= obj.getExactCategory() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cssFile", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssFile(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "child", true).getLabel(userLang)) %></dt><dd><% Data objChild = obj.getChild(); if (objChild != null) { %><a href="<%= objChild.getDisplayUrl(userLocale) %>"><%= objChild.getDataName(userLang) %></a><% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "children", true).getLabel(userLang)) %></dt><dd><% for (Data objChildren : obj.getChildren() == null ? new Data[0] : obj.getChildren()) { if (objChildren == null) { continue; } %><a href="<%= objChildren.getDisplayUrl(userLocale) %>"><%= objChildren.getDataName(userLang) %></a> <% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "childrenBindings", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getChildrenBindings(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "jsp", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getJsp(), "") %></dd>
</dl>
<% } %>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- rKE+EF9prEZmZMCcBZhLDQ== --%>