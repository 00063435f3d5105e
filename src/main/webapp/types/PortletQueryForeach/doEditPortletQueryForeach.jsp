<%--
  The fields of the PortletQueryForeach form, included in the form of editPortletQueryForeach.jsp: an input for each field,
  filled from the handler of the request attribute "PortletQueryForeach.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditPortletQueryForeachHandler formHandler = (generated.EditPortletQueryForeachHandler) request.getAttribute("PortletQueryForeach.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "width", true).getLabel(userLang)) %><br>
<input type="text" name="width" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableWidth(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "insetLeft", true).getLabel(userLang)) %><br>
<input type="number" name="insetLeft" value="<%= formHandler.getAvailableInsetLeft() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "insetTop", true).getLabel(userLang)) %><br>
<input type="number" name="insetTop" value="<%= formHandler.getAvailableInsetTop() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "insetRight", true).getLabel(userLang)) %><br>
<input type="number" name="insetRight" value="<%= formHandler.getAvailableInsetRight() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "insetBottom", true).getLabel(userLang)) %><br>
<input type="number" name="insetBottom" value="<%= formHandler.getAvailableInsetBottom() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "cellPadding", true).getLabel(userLang)) %><br>
<input type="number" name="cellPadding" value="<%= formHandler.getAvailableCellPadding() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "alignTable", true).getLabel(userLang)) %><br>
<input type="text" name="alignTable" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignTable(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "alignH", true).getLabel(userLang)) %><br>
<input type="text" name="alignH" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignH(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "alignV", true).getLabel(userLang)) %><br>
<input type="text" name="alignV" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignV(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "border", true).getLabel(userLang)) %><br>
<input type="number" name="border" value="<%= formHandler.getAvailableBorder() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "borderColor", true).getLabel(userLang)) %><br>
<input type="text" name="borderColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBorderColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "backColor", true).getLabel(userLang)) %><br>
<input type="text" name="backColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "backImage", true).getLabel(userLang)) %><br>
<input type="text" name="backImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackImage(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "condition", true).getLabel(userLang)) %><br>
<% String[] conditionValue = formHandler.getAvailableCondition();
   for (int i = 0; conditionValue != null && i < conditionValue.length; i++) { %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute(conditionValue[i], true) %>"><br>
<% } %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "displayCSS", true).getLabel(userLang)) %><br>
<input type="text" name="displayCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "displayTitle", true).getLabel(userLang)) %><br>
<input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skins", true).getLabel(userLang)) %><br>
<% String[] skinsValue = formHandler.getAvailableSkins();
   for (int i = 0; skinsValue != null && i < skinsValue.length; i++) { %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute(skinsValue[i], true) %>"><br>
<% } %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinClasses", true).getLabel(userLang)) %><br>
<input type="text" name="skinClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinCSS", true).getLabel(userLang)) %><br>
<input type="text" name="skinCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "popupState", true).getLabel(userLang)) %><br>
<input type="text" name="popupState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePopupState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "expandState", true).getLabel(userLang)) %><br>
<input type="text" name="expandState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableExpandState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderIcon", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIcon" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIcon(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderIconColor", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIconColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIconColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinFooterButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinFooterButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinFooterButtonAlign", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonAlign" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonAlign(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinHeaderSubText", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skinFooter", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "queries", true).getLabel(userLang)) %><br>
<% String[] queriesValue = formHandler.getAvailableQueries();
   for (int i = 0; queriesValue != null && i < queriesValue.length; i++) { %><input type="text" name="queries" value="<%= HttpUtil.encodeForHTMLAttribute(queriesValue[i], true) %>"><br>
<% } %><input type="text" name="queries" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "refineQueries", true).getLabel(userLang)) %><br>
<input type="text" name="refineQueries" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableRefineQueries(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "refineWithContextualCategories", true).getLabel(userLang)) %><br>
<label><input type="radio" name="refineWithContextualCategories" value="true"<%= formHandler.getAvailableRefineWithContextualCategories() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "refineWithContextualCategories", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="refineWithContextualCategories" value="false"<%= formHandler.getAvailableRefineWithContextualCategories() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "refineWithContextualCategories", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "searchInDB", true).getLabel(userLang)) %><br>
<label><input type="radio" name="searchInDB" value="true"<%= formHandler.getAvailableSearchInDB() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "searchInDB", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="searchInDB" value="false"<%= formHandler.getAvailableSearchInDB() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "searchInDB", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "skipFirstResults", true).getLabel(userLang)) %><br>
<input type="number" name="skipFirstResults" value="<%= formHandler.getAvailableSkipFirstResults() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "firstPublications", true).getLabel(userLang)) %><br>
<% Data[] firstPublicationsValue = formHandler.getAvailableFirstPublications();
   for (int i = 0; firstPublicationsValue != null && i < firstPublicationsValue.length; i++) { if (firstPublicationsValue[i] == null) { continue; } %><input type="text" name="firstPublications" value="<%= firstPublicationsValue[i].getId() %>"> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(firstPublicationsValue[i].getDataName(userLang))) %><br>
<% } %><input type="text" name="firstPublications" value=""></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "maxResults", true).getLabel(userLang)) %><br>
<input type="number" name="maxResults" value="<%= formHandler.getAvailableMaxResults() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "orderBy", true).getLabel(userLang)) %><br>
<select name="orderBy"><% String[] orderByValues = (String[]) formHandler.getEnumValues("orderBy");
   String[] orderByLabels = (String[]) formHandler.getEnumLabels("orderBy", userLang);
   for (int i = 0; orderByValues != null && i < orderByValues.length; i++) { %><option value="<%= HttpUtil.encodeForHTMLAttribute(orderByValues[i]) %>"<%= orderByValues[i].equals(formHandler.getAvailableOrderBy()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(orderByLabels != null && i < orderByLabels.length ? orderByLabels[i] : orderByValues[i]) %></option><% } %></select></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "showPager", true).getLabel(userLang)) %><br>
<input type="text" name="showPager" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableShowPager(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletQueryForeach.class, "displayMode", true).getLabel(userLang)) %><br>
<input type="text" name="displayMode" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayMode(), true) %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- wmiiE4n0aqAv3sxK+kJlsw== --%>