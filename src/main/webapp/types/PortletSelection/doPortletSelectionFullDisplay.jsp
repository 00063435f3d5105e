<%--
  The full display of a PortletSelection: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.PortletSelection obj = (generated.PortletSelection) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
%>
<div class="PortletSelection">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "width", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getWidth(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "insetLeft", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetLeft() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "insetTop", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetTop() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "insetRight", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetRight() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "insetBottom", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetBottom() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "cellPadding", true).getLabel(userLang)) %></dt><dd><%= obj.getCellPadding() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "alignTable", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignTable(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "alignH", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignH(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "alignV", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignV(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "border", true).getLabel(userLang)) %></dt><dd><%= obj.getBorder() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "borderColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBorderColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "backColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "backImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackImage(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "condition", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getCondition(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "displayCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "children", true).getLabel(userLang)) %></dt><dd><% for (Data objChildren : obj.getChildren() == null ? new Data[0] : obj.getChildren()) { if (objChildren == null) { continue; } %><a href="<%= objChildren.getDisplayUrl(userLocale) %>"><%= objChildren.getDataName(userLang) %></a> <% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletSelection.class, "childrenBindings", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getChildrenBindings(), ", ") %></dd>
</dl>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- EOewTgQbRaxX5Jexh1ckQg== --%>