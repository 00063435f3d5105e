<%--
  The full display of a PortletStatistic: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.PortletStatistic obj = (generated.PortletStatistic) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
%>
<div class="PortletStatistic">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "width", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getWidth(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "insetLeft", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetLeft() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "insetTop", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetTop() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "insetRight", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetRight() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "insetBottom", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetBottom() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cellPadding", true).getLabel(userLang)) %></dt><dd><%= obj.getCellPadding() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "alignTable", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignTable(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "alignH", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignH(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "alignV", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignV(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "border", true).getLabel(userLang)) %></dt><dd><%= obj.getBorder() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "borderColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBorderColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "backColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "backImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackImage(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "condition", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getCondition(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayTitle", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayTitle(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skins", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getSkins(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "popupState", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPopupState(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "expandState", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getExpandState(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderIcon", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderIcon(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderIconColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderIconColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderButtonLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderButtonLink", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderButtonLink(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinFooterButtonLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinFooterButtonLink", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonLink(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinFooterButtonAlign", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonAlign(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderSubText", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderSubText(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinFooter", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooter(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "statListener", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getStatListener(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "filteredArea", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getFilteredArea(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "regExpFilter", true).getLabel(userLang)) %></dt><dd><%= obj.getRegExpFilter() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayAverage", true).getLabel(userLang)) %></dt><dd><%= obj.getDisplayAverage() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayTimeChart", true).getLabel(userLang)) %></dt><dd><%= obj.getDisplayTimeChart() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayWeekChart", true).getLabel(userLang)) %></dt><dd><%= obj.getDisplayWeekChart() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "tabGroup", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getTabGroup(), "") %></dd>
</dl>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- b0z3gs9iLEXIeaUlsNJYdQ== --%>