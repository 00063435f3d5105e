<%--
  The fields of the PortletJsp form, included in the form of editPortletJsp.jsp: an input for each field,
  filled from the handler of the request attribute "PortletJsp.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditPortletJspHandler formHandler = (generated.EditPortletJspHandler) request.getAttribute("PortletJsp.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "width", true).getLabel(userLang)) %><br>
<input type="text" name="width" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableWidth(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "insetLeft", true).getLabel(userLang)) %><br>
<input type="number" name="insetLeft" value="<%= formHandler.getAvailableInsetLeft() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "insetTop", true).getLabel(userLang)) %><br>
<input type="number" name="insetTop" value="<%= formHandler.getAvailableInsetTop() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "insetRight", true).getLabel(userLang)) %><br>
<input type="number" name="insetRight" value="<%= formHandler.getAvailableInsetRight() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "insetBottom", true).getLabel(userLang)) %><br>
<input type="number" name="insetBottom" value="<%= formHandler.getAvailableInsetBottom() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "cellPadding", true).getLabel(userLang)) %><br>
<input type="number" name="cellPadding" value="<%= formHandler.getAvailableCellPadding() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "alignTable", true).getLabel(userLang)) %><br>
<input type="text" name="alignTable" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignTable(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "alignH", true).getLabel(userLang)) %><br>
<input type="text" name="alignH" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignH(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "alignV", true).getLabel(userLang)) %><br>
<input type="text" name="alignV" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignV(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "border", true).getLabel(userLang)) %><br>
<input type="number" name="border" value="<%= formHandler.getAvailableBorder() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "borderColor", true).getLabel(userLang)) %><br>
<input type="text" name="borderColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBorderColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "backColor", true).getLabel(userLang)) %><br>
<input type="text" name="backColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "backImage", true).getLabel(userLang)) %><br>
<input type="text" name="backImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackImage(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "condition", true).getLabel(userLang)) %><br>
<% String[] conditionValue = formHandler.getAvailableCondition();
   for (int i = 0; conditionValue != null && i < conditionValue.length; i++) { %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute(conditionValue[i], true) %>"><br>
<% } %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "displayCSS", true).getLabel(userLang)) %><br>
<input type="text" name="displayCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "displayTitle", true).getLabel(userLang)) %><br>
<input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skins", true).getLabel(userLang)) %><br>
<% String[] skinsValue = formHandler.getAvailableSkins();
   for (int i = 0; skinsValue != null && i < skinsValue.length; i++) { %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute(skinsValue[i], true) %>"><br>
<% } %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinClasses", true).getLabel(userLang)) %><br>
<input type="text" name="skinClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinCSS", true).getLabel(userLang)) %><br>
<input type="text" name="skinCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "popupState", true).getLabel(userLang)) %><br>
<input type="text" name="popupState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePopupState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "expandState", true).getLabel(userLang)) %><br>
<input type="text" name="expandState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableExpandState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderIcon", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIcon" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIcon(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderIconColor", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIconColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIconColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinFooterButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinFooterButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinFooterButtonAlign", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonAlign" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonAlign(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinHeaderSubText", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "skinFooter", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletJsp.class, "jsp", true).getLabel(userLang)) %><br>
<input type="text" name="jsp" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableJsp(), true) %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 2tzM3Bw3hsclF76ldOTuOg== --%>