<%--
  The fields of the JPortal form, included in the form of editJPortal.jsp: an input for each field,
  filled from the handler of the request attribute "JPortal.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditJPortalHandler formHandler = (generated.EditJPortalHandler) request.getAttribute("JPortal.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "structure", true).getLabel(userLang)) %><br>
<textarea name="structure" rows="5" cols="80"><%= HttpUtil.encodeForHTML(formHandler.getAvailableStructure()) %></textarea></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "css", true).getLabel(userLang)) %><br>
<textarea name="css" rows="5" cols="80"><%= HttpUtil.encodeForHTML(formHandler.getAvailableCss()) %></textarea></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "portlets", true).getLabel(userLang)) %><br>
<% Data[] portletsValue = formHandler.getAvailablePortlets();
   for (int i = 0; portletsValue != null && i < portletsValue.length; i++) { if (portletsValue[i] == null) { continue; } %><input type="text" name="portlets" value="<%= portletsValue[i].getId() %>"> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(portletsValue[i].getDataName(userLang))) %><br>
<% } %><input type="text" name="portlets" value=""></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "displayScrollToTop", true).getLabel(userLang)) %><br>
<label><input type="radio" name="displayScrollToTop" value="true"<%= formHandler.getAvailableDisplayScrollToTop() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "displayScrollToTop", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="displayScrollToTop" value="false"<%= formHandler.getAvailableDisplayScrollToTop() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "displayScrollToTop", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "pageTitle", true).getLabel(userLang)) %><br>
<input type="text" name="pageTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePageTitle(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="pageTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePageTitle(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "exactCategory", true).getLabel(userLang)) %><br>
<label><input type="radio" name="exactCategory" value="true"<%= formHandler.getAvailableExactCategory() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "exactCategory", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="exactCategory" value="false"<%= formHandler.getAvailableExactCategory() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.JPortal.class, "exactCategory", true).getOffLabel(userLang)) %></label></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 24s3WWfVISOUWsWKwwSWTg== --%>