<%--
  The fields of the PortletIndicator form, included in the form of editPortletIndicator.jsp: an input for each field,
  filled from the handler of the request attribute "PortletIndicator.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditPortletIndicatorHandler formHandler = (generated.EditPortletIndicatorHandler) request.getAttribute("PortletIndicator.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "width", true).getLabel(userLang)) %><br>
<input type="text" name="width" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableWidth(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "insetLeft", true).getLabel(userLang)) %><br>
<input type="number" name="insetLeft" value="<%= formHandler.getAvailableInsetLeft() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "insetTop", true).getLabel(userLang)) %><br>
<input type="number" name="insetTop" value="<%= formHandler.getAvailableInsetTop() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "insetRight", true).getLabel(userLang)) %><br>
<input type="number" name="insetRight" value="<%= formHandler.getAvailableInsetRight() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "insetBottom", true).getLabel(userLang)) %><br>
<input type="number" name="insetBottom" value="<%= formHandler.getAvailableInsetBottom() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "cellPadding", true).getLabel(userLang)) %><br>
<input type="number" name="cellPadding" value="<%= formHandler.getAvailableCellPadding() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "alignTable", true).getLabel(userLang)) %><br>
<input type="text" name="alignTable" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignTable(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "alignH", true).getLabel(userLang)) %><br>
<input type="text" name="alignH" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignH(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "alignV", true).getLabel(userLang)) %><br>
<input type="text" name="alignV" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignV(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "border", true).getLabel(userLang)) %><br>
<input type="number" name="border" value="<%= formHandler.getAvailableBorder() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "borderColor", true).getLabel(userLang)) %><br>
<input type="text" name="borderColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBorderColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "backColor", true).getLabel(userLang)) %><br>
<input type="text" name="backColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "backImage", true).getLabel(userLang)) %><br>
<input type="text" name="backImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackImage(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "condition", true).getLabel(userLang)) %><br>
<% String[] conditionValue = formHandler.getAvailableCondition();
   for (int i = 0; conditionValue != null && i < conditionValue.length; i++) { %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute(conditionValue[i], true) %>"><br>
<% } %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "displayCSS", true).getLabel(userLang)) %><br>
<input type="text" name="displayCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "displayTitle", true).getLabel(userLang)) %><br>
<input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skins", true).getLabel(userLang)) %><br>
<% String[] skinsValue = formHandler.getAvailableSkins();
   for (int i = 0; skinsValue != null && i < skinsValue.length; i++) { %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute(skinsValue[i], true) %>"><br>
<% } %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinClasses", true).getLabel(userLang)) %><br>
<input type="text" name="skinClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinCSS", true).getLabel(userLang)) %><br>
<input type="text" name="skinCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "popupState", true).getLabel(userLang)) %><br>
<input type="text" name="popupState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePopupState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "expandState", true).getLabel(userLang)) %><br>
<input type="text" name="expandState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableExpandState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderIcon", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIcon" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIcon(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderIconColor", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIconColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIconColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinFooterButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinFooterButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinFooterButtonAlign", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonAlign" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonAlign(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinHeaderSubText", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "skinFooter", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "indicatorType", true).getLabel(userLang)) %><br>
<input type="text" name="indicatorType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableIndicatorType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "metric", true).getLabel(userLang)) %><br>
<input type="text" name="metric" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableMetric(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "metricParameters", true).getLabel(userLang)) %><br>
<input type="text" name="metricParameters" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableMetricParameters(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "value", true).getLabel(userLang)) %><br>
<input type="number" name="value" step="any" value="<%= formHandler.getAvailableValue() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "targetValue", true).getLabel(userLang)) %><br>
<input type="number" name="targetValue" step="any" value="<%= formHandler.getAvailableTargetValue() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "percentage", true).getLabel(userLang)) %><br>
<label><input type="radio" name="percentage" value="true"<%= formHandler.getAvailablePercentage() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "percentage", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="percentage" value="false"<%= formHandler.getAvailablePercentage() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "percentage", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "unit", true).getLabel(userLang)) %><br>
<input type="text" name="unit" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableUnit(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "label", true).getLabel(userLang)) %><br>
<input type="text" name="label" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="label" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "linkType", true).getLabel(userLang)) %><br>
<input type="text" name="linkType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLinkType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "linkLabel", true).getLabel(userLang)) %><br>
<input type="text" name="linkLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLinkLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="linkLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLinkLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "categorylink", true).getLabel(userLang)) %><br>
<% TypeFieldEntry categorylinkTFE = channel.getTypeFieldEntry(generated.PortletIndicator.class, "categorylink", true);
   Category categorylinkRoot = Util.notEmpty(categorylinkTFE.getRoot()) ? channel.getCategory(categorylinkTFE.getRoot()) : channel.getRootCategory();
   Set<Category> categorylinkSet = formHandler.getCategorylinkCatSet();
   for (Category c : categorylinkRoot == null ? new TreeSet<Category>() : categorylinkRoot.getDescendantSet()) { %><label><input type="checkbox" name="cids" value="<%= c.getId() %>"<%= categorylinkSet.contains(c) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(c.getName(userLang)) %></label>
<% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "publicationLink", true).getLabel(userLang)) %><br>
<% Data publicationLinkValue = formHandler.getAvailablePublicationLink(); %><input type="text" name="publicationLink" value="<%= publicationLinkValue == null ? "" : publicationLinkValue.getId() %>"> <%= publicationLinkValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(publicationLinkValue.getDataName(userLang))) %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "primaryColor", true).getLabel(userLang)) %><br>
<input type="text" name="primaryColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePrimaryColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "secondaryColor", true).getLabel(userLang)) %><br>
<input type="text" name="secondaryColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSecondaryColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "animation", true).getLabel(userLang)) %><br>
<label><input type="radio" name="animation" value="true"<%= formHandler.getAvailableAnimation() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "animation", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="animation" value="false"<%= formHandler.getAvailableAnimation() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletIndicator.class, "animation", true).getOffLabel(userLang)) %></label></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 3uwb6Tie4BAUnJp+TN+eSg== --%>