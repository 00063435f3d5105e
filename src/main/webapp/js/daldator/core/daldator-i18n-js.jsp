<%--
  The labels of the scripts of the pages, in the member's language: the "js." keys of the language
  file.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  response.setContentType("text/javascript; charset=UTF-8");
  String langPrefix = userLang + ".js.";
%>var daldator = window.daldator || {};
daldator.i18n = {
<% for (String key : new TreeSet<String>(channel.getProperties(langPrefix).keySet())) {
     String jsKey = key.substring(userLang.length() + 1);
%>  "<%= HttpUtil.encodeForJavaScript(jsKey) %>": "<%= HttpUtil.encodeForJavaScript(JcmsUtil.glp(userLang, jsKey)) %>",
<% } %>};
