<%--
  The fields of the PortletPortalRedirect form, included in the form of editPortletPortalRedirect.jsp: an input for each field,
  filled from the handler of the request attribute "PortletPortalRedirect.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditPortletPortalRedirectHandler formHandler = (generated.EditPortletPortalRedirectHandler) request.getAttribute("PortletPortalRedirect.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "status", true).getLabel(userLang)) %><br>
<select name="status"><% String[] statusValues = (String[]) formHandler.getEnumValues("status");
   String[] statusLabels = (String[]) formHandler.getEnumLabels("status", userLang);
   for (int i = 0; statusValues != null && i < statusValues.length; i++) { %><option value="<%= HttpUtil.encodeForHTMLAttribute(statusValues[i]) %>"<%= statusValues[i].equals(formHandler.getAvailableStatus()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(statusLabels != null && i < statusLabels.length ? statusLabels[i] : statusValues[i]) %></option><% } %></select></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "content", true).getLabel(userLang)) %><br>
<% Data contentValue = formHandler.getAvailableContent(); %><input type="text" name="content" value="<%= contentValue == null ? "" : contentValue.getId() %>"> <%= contentValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(contentValue.getDataName(userLang))) %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "redirectPortlet", true).getLabel(userLang)) %><br>
<% Data redirectPortletValue = formHandler.getAvailableRedirectPortlet(); %><input type="text" name="redirectPortlet" value="<%= redirectPortletValue == null ? "" : redirectPortletValue.getId() %>"> <%= redirectPortletValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(redirectPortletValue.getDataName(userLang))) %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "redirectForm", true).getLabel(userLang)) %><br>
<input type="text" name="redirectForm" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableRedirectForm(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "url", true).getLabel(userLang)) %><br>
<input type="text" name="url" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableUrl(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="url" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableUrl(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "dispPortal", true).getLabel(userLang)) %><br>
<% Data dispPortalValue = formHandler.getAvailableDispPortal(); %><input type="text" name="dispPortal" value="<%= dispPortalValue == null ? "" : dispPortalValue.getId() %>"> <%= dispPortalValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(dispPortalValue.getDataName(userLang))) %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "category", true).getLabel(userLang)) %><br>
<input type="text" name="category" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCategory(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "exactCategory", true).getLabel(userLang)) %><br>
<label><input type="radio" name="exactCategory" value="true"<%= formHandler.getAvailableExactCategory() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "exactCategory", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="exactCategory" value="false"<%= formHandler.getAvailableExactCategory() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortletPortalRedirect.class, "exactCategory", true).getOffLabel(userLang)) %></label></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 2wBDEoRQgl3iccTZIyMSSA== --%>