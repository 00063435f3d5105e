<%--
  The fields of the PortletStatReport form, included in the form of editPortletStatReport.jsp: an input for each field,
  filled from the handler of the request attribute "PortletStatReport.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditPortletStatReportHandler formHandler = (generated.EditPortletStatReportHandler) request.getAttribute("PortletStatReport.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "width", true).getLabel(userLang)) %><br>
<input type="text" name="width" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableWidth(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "insetLeft", true).getLabel(userLang)) %><br>
<input type="number" name="insetLeft" value="<%= formHandler.getAvailableInsetLeft() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "insetTop", true).getLabel(userLang)) %><br>
<input type="number" name="insetTop" value="<%= formHandler.getAvailableInsetTop() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "insetRight", true).getLabel(userLang)) %><br>
<input type="number" name="insetRight" value="<%= formHandler.getAvailableInsetRight() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "insetBottom", true).getLabel(userLang)) %><br>
<input type="number" name="insetBottom" value="<%= formHandler.getAvailableInsetBottom() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "cellPadding", true).getLabel(userLang)) %><br>
<input type="number" name="cellPadding" value="<%= formHandler.getAvailableCellPadding() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "alignTable", true).getLabel(userLang)) %><br>
<input type="text" name="alignTable" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignTable(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "alignH", true).getLabel(userLang)) %><br>
<input type="text" name="alignH" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignH(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "alignV", true).getLabel(userLang)) %><br>
<input type="text" name="alignV" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableAlignV(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "border", true).getLabel(userLang)) %><br>
<input type="number" name="border" value="<%= formHandler.getAvailableBorder() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "borderColor", true).getLabel(userLang)) %><br>
<input type="text" name="borderColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBorderColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "backColor", true).getLabel(userLang)) %><br>
<input type="text" name="backColor" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackColor(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "backImage", true).getLabel(userLang)) %><br>
<input type="text" name="backImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBackImage(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "condition", true).getLabel(userLang)) %><br>
<% String[] conditionValue = formHandler.getAvailableCondition();
   for (int i = 0; conditionValue != null && i < conditionValue.length; i++) { %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute(conditionValue[i], true) %>"><br>
<% } %><input type="text" name="condition" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "displayCSS", true).getLabel(userLang)) %><br>
<input type="text" name="displayCSS" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableDisplayCSS(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "children", true).getLabel(userLang)) %><br>
<% Data[] childrenValue = formHandler.getAvailableChildren();
   for (int i = 0; childrenValue != null && i < childrenValue.length; i++) { if (childrenValue[i] == null) { continue; } %><input type="text" name="children" value="<%= childrenValue[i].getId() %>"> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(childrenValue[i].getDataName(userLang))) %><br>
<% } %><input type="text" name="children" value=""></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "childrenBindings", true).getLabel(userLang)) %><br>
<% String[] childrenBindingsValue = formHandler.getAvailableChildrenBindings();
   for (int i = 0; childrenBindingsValue != null && i < childrenBindingsValue.length; i++) { %><input type="text" name="childrenBindings" value="<%= HttpUtil.encodeForHTMLAttribute(childrenBindingsValue[i], true) %>"><br>
<% } %><input type="text" name="childrenBindings" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "scheduleDate", true).getLabel(userLang)) %><br>
<input type="text" name="scheduleDate" value="<%= formHandler.getAvailableScheduleDate() == null ? "" : channel.getDateTimeFormat(userLang).format(formHandler.getAvailableScheduleDate()) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "startingDate", true).getLabel(userLang)) %><br>
<input type="text" name="startingDate" value="<%= formHandler.getAvailableStartingDate() == null ? "" : channel.getDateTimeFormat(userLang).format(formHandler.getAvailableStartingDate()) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "endingDate", true).getLabel(userLang)) %><br>
<input type="text" name="endingDate" value="<%= formHandler.getAvailableEndingDate() == null ? "" : channel.getDateTimeFormat(userLang).format(formHandler.getAvailableEndingDate()) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletStatReport.class, "schedule", true).getLabel(userLang)) %><br>
<input type="number" name="schedule" value="<%= formHandler.getAvailableSchedule() %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- r/8Bl3s/feeTxPFD2BBdGg== --%>