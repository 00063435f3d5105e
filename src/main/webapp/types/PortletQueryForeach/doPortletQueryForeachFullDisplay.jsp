<%--
  The full display of a PortletQueryForeach: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.PortletQueryForeach obj = (generated.PortletQueryForeach) request.getAttribute("PortalElement");
  if (obj == null) {
    return;
  }
%>
<div class="PortletQueryForeach">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "portletImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPortletImage(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cssId", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssId(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cssClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCssClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cacheType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cacheSensibility", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getCacheSensibility(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "invalidClass", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getInvalidClass(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "invalidTime", true).getLabel(userLang)) %></dt><dd><%= obj.getInvalidTime() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "behaviorCopy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBehaviorCopy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "width", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getWidth(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "insetLeft", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetLeft() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "insetTop", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetTop() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "insetRight", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetRight() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "insetBottom", true).getLabel(userLang)) %></dt><dd><%= obj.getInsetBottom() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cellPadding", true).getLabel(userLang)) %></dt><dd><%= obj.getCellPadding() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "alignTable", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignTable(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "alignH", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignH(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "alignV", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getAlignV(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "border", true).getLabel(userLang)) %></dt><dd><%= obj.getBorder() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "borderColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBorderColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "backColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "backImage", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getBackImage(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "condition", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getCondition(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "displayCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "displayTitle", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayTitle(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skins", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getSkins(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinClasses", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinClasses(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinCSS", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinCSS(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "popupState", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getPopupState(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "expandState", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getExpandState(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderIcon", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderIcon(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderIconColor", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderIconColor(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderButtonLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderButtonLink", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderButtonLink(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinFooterButtonLabel", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonLabel(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinFooterButtonLink", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonLink(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinFooterButtonAlign", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooterButtonAlign(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderSubText", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinHeaderSubText(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinFooter", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSkinFooter(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "queries", true).getLabel(userLang)) %></dt><dd><%= Util.join(obj.getQueries(), ", ") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "refineQueries", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getRefineQueries(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "refineWithContextualCategories", true).getLabel(userLang)) %></dt><dd><%= obj.getRefineWithContextualCategories() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "searchInDB", true).getLabel(userLang)) %></dt><dd><%= obj.getSearchInDB() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skipFirstResults", true).getLabel(userLang)) %></dt><dd><%= obj.getSkipFirstResults() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "firstPublications", true).getLabel(userLang)) %></dt><dd><% for (Data objFirstPublications : obj.getFirstPublications() == null ? new Data[0] : obj.getFirstPublications()) { if (objFirstPublications == null) { continue; } %><a href="<%= objFirstPublications.getDisplayUrl(userLocale) %>"><%= objFirstPublications.getDataName(userLang) %></a> <% } %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "maxResults", true).getLabel(userLang)) %></dt><dd><%= obj.getMaxResults() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "orderBy", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getOrderBy(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "showPager", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getShowPager(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "displayMode", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDisplayMode(), "") %></dd>
</dl>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Frlw5002K/DSzarHDmCgxQ== --%>