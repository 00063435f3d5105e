<%--
  The fields of the Shortcut form, included in the form of editShortcut.jsp: an input for each field,
  filled from the handler of the request attribute "Shortcut.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditShortcutHandler formHandler = (generated.EditShortcutHandler) request.getAttribute("Shortcut.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "text", true).getLabel(userLang)) %><br>
<textarea name="text" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableText())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="text" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableText(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "keywords", true).getLabel(userLang)) %><br>
<input type="text" name="keywords" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableKeywords(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="keywords" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableKeywords(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "showInToolsPage", true).getLabel(userLang)) %><br>
<label><input type="radio" name="showInToolsPage" value="true"<%= formHandler.getAvailableShowInToolsPage() ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "showInToolsPage", true).getOnLabel(userLang)) %></label>
<label><input type="radio" name="showInToolsPage" value="false"<%= formHandler.getAvailableShowInToolsPage() ? "" : " checked" %>> <%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "showInToolsPage", true).getOffLabel(userLang)) %></label></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "pub", true).getLabel(userLang)) %><br>
<% Data pubValue = formHandler.getAvailablePub(); %><input type="text" name="pub" value="<%= pubValue == null ? "" : pubValue.getId() %>"> <%= pubValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(pubValue.getDataName(userLang))) %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "link", true).getLabel(userLang)) %><br>
<input type="text" name="link" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLink(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="link" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLink(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "icon", true).getLabel(userLang)) %><br>
<input type="text" name="icon" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableIcon(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="icon" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableIcon(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "image", true).getLabel(userLang)) %><br>
<input type="text" name="image" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableImage(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="image" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableImage(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "type", true).getLabel(userLang)) %><br>
<% TypeFieldEntry typeTFE = channel.getTypeFieldEntry(generated.Shortcut.class, "type", true);
   Category typeRoot = Util.notEmpty(typeTFE.getRoot()) ? channel.getCategory(typeTFE.getRoot()) : channel.getRootCategory();
   Set<Category> typeSet = formHandler.getTypeCatSet();
   for (Category c : typeRoot == null ? new TreeSet<Category>() : typeRoot.getDescendantSet()) { %><label><input type="checkbox" name="cids" value="<%= c.getId() %>"<%= typeSet.contains(c) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(c.getName(userLang)) %></label>
<% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "openMode", true).getLabel(userLang)) %><br>
<input type="text" name="openMode" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableOpenMode(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Shortcut.class, "parameters", true).getLabel(userLang)) %><br>
<input type="text" name="parameters" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableParameters(), true) %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- n7qFPrA6VYaY7z9FII76eA== --%>