<%--
  The fields of the WebPage form, included in the form of editWebPage.jsp: an input for each field,
  filled from the handler of the request attribute "WebPage.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditWebPageHandler formHandler = (generated.EditWebPageHandler) request.getAttribute("WebPage.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.WebPage.class, "url", true).getLabel(userLang)) %><br>
<input type="text" name="url" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableUrl(), true) %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.WebPage.class, "urlToShot", true).getLabel(userLang)) %><br>
<input type="text" name="urlToShot" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableUrlToShot(), true) %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- U4ZwjVEIv6m1w14PApbMpQ== --%>