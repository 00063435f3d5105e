<%--
  The full display of a PortletJsp: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.PortletJsp obj = (generated.PortletJsp) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
%>
<div class="PortletJsp">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "width", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getWidth(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "insetLeft", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetLeft() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "insetTop", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetTop() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "insetRight", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetRight() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "insetBottom", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetBottom() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cellPadding", true).getLabel(userLang)) %></dt><dd><%= obj.getCellPadding() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "alignTable", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignTable(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "alignH", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignH(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "alignV", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignV(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "border", true).getLabel(userLang)) %></dt><dd><%= obj.getBorder() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "borderColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBorderColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "backColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "backImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackImage(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "condition", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getCondition(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "displayCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "displayTitle", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayTitle(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skins", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getSkins(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "popupState", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPopupState(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "expandState", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getExpandState(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderIcon", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderIcon(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderIconColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderIconColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderButtonLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderButtonLink", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderButtonLink(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinFooterButtonLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinFooterButtonLink", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonLink(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinFooterButtonAlign", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonAlign(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderSubText", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderSubText(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinFooter", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooter(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "jsp", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getJsp(), "") %></dd>
</dl>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- epxQEls0LKJxH9ufqIfo8A== --%>