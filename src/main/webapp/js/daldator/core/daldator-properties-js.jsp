<%--
  The site's properties for the scripts of the pages: the "js." properties of jcms.prop and
  custom.prop, whose values are JavaScript values (e.g. js.wysiwyg.path: '/path').
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  response.setContentType("text/javascript; charset=UTF-8");
%>var daldator = window.daldator || {};
daldator.properties = {
<% for (Map.Entry<String, String> prop : new TreeMap<String, String>(channel.getProperties("js.")).entrySet()) {
%>  "<%= HttpUtil.encodeForJavaScript(prop.getKey()) %>": <%= Util.getString(prop.getValue(), "null") %>,
<% } %>};
