<%--
  The fields of the PortalJspCollection form, included in the form of editPortalJspCollection.jsp: an input for each field,
  filled from the handler of the request attribute "PortalJspCollection.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditPortalJspCollectionHandler formHandler = (generated.EditPortalJspCollectionHandler) request.getAttribute("PortalJspCollection.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "portletImage", true).getLabel(userLang)) %><br>
<input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="portletImage" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePortletImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cssId", true).getLabel(userLang)) %><br>
<input type="text" name="cssId" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssId(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cssClasses", true).getLabel(userLang)) %><br>
<input type="text" name="cssClasses" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssClasses(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cacheType", true).getLabel(userLang)) %><br>
<input type="text" name="cacheType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cacheSensibility", true).getLabel(userLang)) %><br>
<input type="text" name="cacheSensibility" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCacheSensibility(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "invalidClass", true).getLabel(userLang)) %><br>
<% String[] invalidClassValue = formHandler.getAvailableInvalidClass();
   for (int i = 0; invalidClassValue != null && i < invalidClassValue.length; i++) { %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute(invalidClassValue[i], true) %>"><br>
<% } %><input type="text" name="invalidClass" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "invalidTime", true).getLabel(userLang)) %><br>
<input type="number" name="invalidTime" value="<%= formHandler.getAvailableInvalidTime() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "behaviorCopy", true).getLabel(userLang)) %><br>
<input type="text" name="behaviorCopy" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableBehaviorCopy(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "pageTitle", true).getLabel(userLang)) %><br>
<input type="text" name="pageTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePageTitle(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="pageTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePageTitle(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "exactCategory", true).getLabel(userLang)) %><br>
<label><input type="radio" name="exactCategory" value="true"<%= formHandler.getAvailableExactCategory() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "exactCategory", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="exactCategory" value="false"<%= formHandler.getAvailableExactCategory() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "exactCategory", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "cssFile", true).getLabel(userLang)) %><br>
<input type="text" name="cssFile" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableCssFile(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "child", true).getLabel(userLang)) %><br>
<% Data childValue = formHandler.getAvailableChild(); %><input type="text" name="child" value="<%= childValue == null ? "" : childValue.getId() %>"> <%= childValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(childValue.getDataName(userLang))) %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "children", true).getLabel(userLang)) %><br>
<% Data[] childrenValue = formHandler.getAvailableChildren();
   for (int i = 0; childrenValue != null && i < childrenValue.length; i++) { if (childrenValue[i] == null) { continue; } %><input type="text" name="children" value="<%= childrenValue[i].getId() %>"> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(childrenValue[i].getDataName(userLang))) %><br>
<% } %><input type="text" name="children" value=""></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "childrenBindings", true).getLabel(userLang)) %><br>
<% String[] childrenBindingsValue = formHandler.getAvailableChildrenBindings();
   for (int i = 0; childrenBindingsValue != null && i < childrenBindingsValue.length; i++) { %><input type="text" name="childrenBindings" value="<%= HttpUtil.encodeForHTMLAttribute(childrenBindingsValue[i], true) %>"><br>
<% } %><input type="text" name="childrenBindings" value="<%= HttpUtil.encodeForHTMLAttribute("", true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.PortalJspCollection.class, "jsp", true).getLabel(userLang)) %><br>
<input type="text" name="jsp" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableJsp(), true) %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- SpsNAuso+7Hcyh4kyzBP0Q== --%>