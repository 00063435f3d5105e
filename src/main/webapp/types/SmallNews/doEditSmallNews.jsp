<%--
  The fields of the SmallNews form, included in the form of editSmallNews.jsp: an input for each field,
  filled from the handler of the request attribute "SmallNews.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditSmallNewsHandler formHandler = (generated.EditSmallNewsHandler) request.getAttribute("SmallNews.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.SmallNews.class, "intro", true).getLabel(userLang)) %><br>
<input type="text" name="intro" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableIntro(), true) %>">
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <input type="text" name="intro" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableIntro(lang), true) %>"><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.SmallNews.class, "content", true).getLabel(userLang)) %><br>
<textarea name="content" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableContent())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="content" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableContent(lang))) %></textarea><% } %></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Styy844+t1mOOZUh3eX2YQ== --%>