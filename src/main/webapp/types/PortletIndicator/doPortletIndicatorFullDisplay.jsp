<%--
  The full display of a PortletIndicator: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.PortletIndicator obj = (generated.PortletIndicator) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
%>
<div class="PortletIndicator">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "width", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getWidth(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "insetLeft", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetLeft() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "insetTop", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetTop() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "insetRight", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetRight() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "insetBottom", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetBottom() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cellPadding", true).getLabel(userLang)) %></dt><dd><%= obj.getCellPadding() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "alignTable", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignTable(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "alignH", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignH(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "alignV", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignV(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "border", true).getLabel(userLang)) %></dt><dd><%= obj.getBorder() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "borderColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBorderColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "backColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "backImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackImage(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "condition", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getCondition(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "displayCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "displayTitle", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayTitle(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skins", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getSkins(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "popupState", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPopupState(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "expandState", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getExpandState(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderIcon", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderIcon(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderIconColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderIconColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderButtonLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderButtonLink", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderButtonLink(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinFooterButtonLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinFooterButtonLink", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonLink(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinFooterButtonAlign", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonAlign(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderSubText", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderSubText(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinFooter", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooter(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "indicatorType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getIndicatorType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "metric", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getMetric(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "metricParameters", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getMetricParameters(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "value", true).getLabel(userLang)) %></dt><dd><%= obj.getValue() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "targetValue", true).getLabel(userLang)) %></dt><dd><%= obj.getTargetValue() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "percentage", true).getLabel(userLang)) %></dt><dd><%= obj.getPercentage() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "unit", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getUnit(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "label", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "linkType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getLinkType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "linkLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getLinkLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "categorylink", true).getLabel(userLang)) %></dt><dd><% for (Category c : obj.getCategorylink(loggedMember) == null ? new TreeSet<Category>() : obj.getCategorylink(loggedMember)) { %><%= HttpUtil.encodeForHTML(c.getName(userLang)) %> <% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "publicationLink", true).getLabel(userLang)) %></dt><dd><% Data objPublicationLink = obj.getPublicationLink(); if (objPublicationLink != null) { %><a href="<%= objPublicationLink.getDisplayUrl(userLocale) %>"><%= objPublicationLink.getDataName(userLang) %></a><% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "primaryColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPrimaryColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "secondaryColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSecondaryColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "animation", true).getLabel(userLang)) %></dt><dd><%= obj.getAnimation() %></dd>
</dl>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Ry/1ciOlxzNtQXuMHfMIfg== --%>