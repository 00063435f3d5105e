<%--
  The fields of the PortletWorkflow form, included in the form of editPortletWorkflow.jsp: an input for each field,
  filled from the handler of the request attribute "PortletWorkflow.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditPortletWorkflowHandler formHandler = (generated.EditPortletWorkflowHandler) request.getAttribute("PortletWorkflow.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "width", true).getLabel(userLang)) %><br>
<input type="text" name="width" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableWidth(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "insetLeft", true).getLabel(userLang)) %><br>
<input type="number" name="insetLeft" value="<%= formHandler.getAvailableInsetLeft() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "insetTop", true).getLabel(userLang)) %><br>
<input type="number" name="insetTop" value="<%= formHandler.getAvailableInsetTop() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "insetRight", true).getLabel(userLang)) %><br>
<input type="number" name="insetRight" value="<%= formHandler.getAvailableInsetRight() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "insetBottom", true).getLabel(userLang)) %><br>
<input type="number" name="insetBottom" value="<%= formHandler.getAvailableInsetBottom() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "cellPadding", true).getLabel(userLang)) %><br>
<input type="number" name="cellPadding" value="<%= formHandler.getAvailableCellPadding() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "alignTable", true).getLabel(userLang)) %><br>
<input type="text" name="alignTable" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignTable(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "alignH", true).getLabel(userLang)) %><br>
<input type="text" name="alignH" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignH(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "alignV", true).getLabel(userLang)) %><br>
<input type="text" name="alignV" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignV(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "border", true).getLabel(userLang)) %><br>
<input type="number" name="border" value="<%= formHandler.getAvailableBorder() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "borderColor", true).getLabel(userLang)) %><br>
<input type="text" name="borderColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBorderColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "backColor", true).getLabel(userLang)) %><br>
<input type="text" name="backColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "backImage", true).getLabel(userLang)) %><br>
<input type="text" name="backImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackImage(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "condition", true).getLabel(userLang)) %><br>
<% String[] conditionValue = formHandler.getAvailableCondition();
   for (int i = 0; conditionValue != null && i < conditionValue.length; i++) { %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute(conditionValue[i], true) %>"><br>
<% } %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "displayCSS", true).getLabel(userLang)) %><br>
<input type="text" name="displayCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "displayTitle", true).getLabel(userLang)) %><br>
<input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="displayTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayTitle(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skins", true).getLabel(userLang)) %><br>
<% String[] skinsValue = formHandler.getAvailableSkins();
   for (int i = 0; skinsValue != null && i < skinsValue.length; i++) { %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute(skinsValue[i], true) %>"><br>
<% } %><input type="text" name="skins" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinClasses", true).getLabel(userLang)) %><br>
<input type="text" name="skinClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinCSS", true).getLabel(userLang)) %><br>
<input type="text" name="skinCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "popupState", true).getLabel(userLang)) %><br>
<input type="text" name="popupState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePopupState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "expandState", true).getLabel(userLang)) %><br>
<input type="text" name="expandState" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableExpandState(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinHeaderIcon", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIcon" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIcon(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinHeaderIconColor", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderIconColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderIconColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinHeaderButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinHeaderButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinFooterButtonLabel", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooterButtonLabel" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLabel(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinFooterButtonLink", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonLink" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonLink(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinFooterButtonAlign", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooterButtonAlign" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooterButtonAlign(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinHeaderSubText", true).getLabel(userLang)) %><br>
<input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinHeaderSubText" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinHeaderSubText(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "skinFooter", true).getLabel(userLang)) %><br>
<input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="skinFooter" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableSkinFooter(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "queries", true).getLabel(userLang)) %><br>
<% String[] queriesValue = formHandler.getAvailableQueries();
   for (int i = 0; queriesValue != null && i < queriesValue.length; i++) { %><input type="text" name="queries" value="<%= HttpUtil.encodeForHTMLAttribute(queriesValue[i], true) %>"><br>
<% } %><input type="text" name="queries" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "hideIfNoItem", true).getLabel(userLang)) %><br>
<label><input type="radio" name="hideIfNoItem" value="true"<%= formHandler.getAvailableHideIfNoItem() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "hideIfNoItem", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="hideIfNoItem" value="false"<%= formHandler.getAvailableHideIfNoItem() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "hideIfNoItem", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "truncateItemsLength", true).getLabel(userLang)) %><br>
<input type="number" name="truncateItemsLength" value="<%= formHandler.getAvailableTruncateItemsLength() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "maximumItemsPerWorkspace", true).getLabel(userLang)) %><br>
<input type="number" name="maximumItemsPerWorkspace" value="<%= formHandler.getAvailableMaximumItemsPerWorkspace() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "displayCSWorkspacePublication", true).getLabel(userLang)) %><br>
<label><input type="radio" name="displayCSWorkspacePublication" value="true"<%= formHandler.getAvailableDisplayCSWorkspacePublication() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "displayCSWorkspacePublication", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="displayCSWorkspacePublication" value="false"<%= formHandler.getAvailableDisplayCSWorkspacePublication() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletWorkflow.class, "displayCSWorkspacePublication", true).getOffLabel(userLang)) %></label></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- YVG7t/NXrAkKDlYUjbVTlw== --%>