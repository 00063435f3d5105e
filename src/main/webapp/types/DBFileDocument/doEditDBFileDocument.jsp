<%--
  The fields of the DBFileDocument form, included in the form of editDBFileDocument.jsp: an input for each field,
  filled from the handler of the request attribute "DBFileDocument.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  com.daldator.jcms.handler.EditDBFileDocumentHandler formHandler = (com.daldator.jcms.handler.EditDBFileDocumentHandler) request.getAttribute("DBFileDocument.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.DBFileDocument.class, "description", true).getLabel(userLang)) %><br>
<textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea>
<% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %> <textarea name="description" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription(lang))) %></textarea><% } %></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.DBFileDocument.class, "contentType", true).getLabel(userLang)) %><br>
<input type="text" name="contentType" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableContentType(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.DBFileDocument.class, "remoteUri", true).getLabel(userLang)) %><br>
<input type="text" name="remoteUri" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableRemoteUri(), true) %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- P3XY+6tL22U2dSNLsu5GRg== --%>