<%--
  The full display of a PortletJspCollection: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.PortletJspCollection obj = (generated.PortletJspCollection) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
%>
<div class="PortletJspCollection">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "width", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getWidth(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "insetLeft", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetLeft() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "insetTop", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetTop() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "insetRight", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetRight() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "insetBottom", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetBottom() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "cellPadding", true).getLabel(userLang)) %></dt><dd><%= obj.getCellPadding() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "alignTable", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignTable(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "alignH", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignH(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "alignV", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignV(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "border", true).getLabel(userLang)) %></dt><dd><%= obj.getBorder() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "borderColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBorderColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "backColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "backImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackImage(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "condition", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getCondition(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "displayCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "children", true).getLabel(userLang)) %></dt><dd><% for (Data objChildren : obj.getChildren() == null ? new Data[0] : obj.getChildren()) { if (objChildren == null) { continue; } %><a href="<%= objChildren.getDisplayUrl(userLocale) %>"><%= objChildren.getDataName(userLang) %></a> <% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "childrenBindings", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getChildrenBindings(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJspCollection.class, "jsp", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getJsp(), "") %></dd>
</dl>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- gieUXOFzhBa931XSak1stQ== --%>