<%--
  The fields of the Article form, included in the form of editArticle.jsp: an input for each field,
  filled from the handler of the request attribute "Article.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditArticleHandler formHandler = (generated.EditArticleHandler) request.getAttribute("Article.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Article.class, "summary", true).getLabel(userLang)) %><br>
<textarea name="summary" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableSummary())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="summary" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableSummary(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Article.class, "content", true).getLabel(userLang)) %><br>
<textarea name="content" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableContent())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="content" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableContent(lang))) %></textarea><% } %></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- BhNEkEucFJWXlq+91UFqqA== --%>