<%--
  The fields of the PortletStatistic form, included in the form of editPortletStatistic.jsp: an input for each field,
  filled from the handler of the request attribute "PortletStatistic.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditPortletStatisticHandler formHandler = (generated.EditPortletStatisticHandler) request.getAttribute("PortletStatistic.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "width", true).getLabel(userLang)) %><br>
<input type="text" name="width" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableWidth(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "insetLeft", true).getLabel(userLang)) %><br>
<input type="number" name="insetLeft" value="<%= formHandler.getAvailableInsetLeft() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "insetTop", true).getLabel(userLang)) %><br>
<input type="number" name="insetTop" value="<%= formHandler.getAvailableInsetTop() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "insetRight", true).getLabel(userLang)) %><br>
<input type="number" name="insetRight" value="<%= formHandler.getAvailableInsetRight() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "insetBottom", true).getLabel(userLang)) %><br>
<input type="number" name="insetBottom" value="<%= formHandler.getAvailableInsetBottom() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "cellPadding", true).getLabel(userLang)) %><br>
<input type="number" name="cellPadding" value="<%= formHandler.getAvailableCellPadding() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "alignTable", true).getLabel(userLang)) %><br>
<input type="text" name="alignTable" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignTable(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "alignH", true).getLabel(userLang)) %><br>
<input type="text" name="alignH" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignH(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "alignV", true).getLabel(userLang)) %><br>
<input type="text" name="alignV" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignV(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "border", true).getLabel(userLang)) %><br>
<input type="number" name="border" value="<%= formHandler.getAvailableBorder() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "borderColor", true).getLabel(userLang)) %><br>
<input type="text" name="borderColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBorderColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "backColor", true).getLabel(userLang)) %><br>
<input type="text" name="backColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "backImage", true).getLabel(userLang)) %><br>
<input type="text" name="backImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackImage(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "condition", true).getLabel(userLang)) %><br>
<% String[] conditionValue = formHandler.getAvailableCondition();
   for (int i = 0; conditionValue != null && i < conditionValue.length; i++) { %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute(conditionValue[i], true) %>"><br>
<% } %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayCSS", true).getLabel(userLang)) %><br>
<input type="text" name="displayCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayTitle", true).getLabel(userLang)) %><br>
<input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skins", true).getLabel(userLang)) %><br>
<% String[] skinsValue = formHandler.getAvailableSkins();
   for (int i = 0; skinsValue != null && i < skinsValue.length; i++) { %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute(skinsValue[i], true) %>"><br>
<% } %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinClasses", true).getLabel(userLang)) %><br>
<input type="text" name="skinClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinCSS", true).getLabel(userLang)) %><br>
<input type="text" name="skinCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "popupState", true).getLabel(userLang)) %><br>
<input type="text" name="popupState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePopupState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "expandState", true).getLabel(userLang)) %><br>
<input type="text" name="expandState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableExpandState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderIcon", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIcon" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIcon(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderIconColor", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIconColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIconColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinFooterButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinFooterButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinFooterButtonAlign", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonAlign" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonAlign(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinHeaderSubText", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "skinFooter", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "statListener", true).getLabel(userLang)) %><br>
<input type="text" name="statListener" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableStatListener(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "filteredArea", true).getLabel(userLang)) %><br>
<input type="text" name="filteredArea" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableFilteredArea(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "regExpFilter", true).getLabel(userLang)) %><br>
<label><input type="radio" name="regExpFilter" value="true"<%= formHandler.getAvailableRegExpFilter() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "regExpFilter", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="regExpFilter" value="false"<%= formHandler.getAvailableRegExpFilter() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "regExpFilter", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayAverage", true).getLabel(userLang)) %><br>
<label><input type="radio" name="displayAverage" value="true"<%= formHandler.getAvailableDisplayAverage() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayAverage", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="displayAverage" value="false"<%= formHandler.getAvailableDisplayAverage() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayAverage", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayTimeChart", true).getLabel(userLang)) %><br>
<label><input type="radio" name="displayTimeChart" value="true"<%= formHandler.getAvailableDisplayTimeChart() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayTimeChart", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="displayTimeChart" value="false"<%= formHandler.getAvailableDisplayTimeChart() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayTimeChart", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayWeekChart", true).getLabel(userLang)) %><br>
<label><input type="radio" name="displayWeekChart" value="true"<%= formHandler.getAvailableDisplayWeekChart() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayWeekChart", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="displayWeekChart" value="false"<%= formHandler.getAvailableDisplayWeekChart() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "displayWeekChart", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatistic.class, "tabGroup", true).getLabel(userLang)) %><br>
<input type="text" name="tabGroup" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableTabGroup(), true) %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- l2FkA89e1pyS5y8NGehGLQ== --%>