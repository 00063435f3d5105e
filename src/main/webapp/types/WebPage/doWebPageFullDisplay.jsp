<%--
  The full display of a WebPage: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.WebPage obj = (generated.WebPage) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="WebPage">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.WebPage.class, "url", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getUrl(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.WebPage.class, "urlToShot", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getUrlToShot(), "") %></dd>
</dl>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- ME3rXA88xqtZSdPV9Aoi1g== --%>