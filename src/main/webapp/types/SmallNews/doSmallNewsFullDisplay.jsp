<%--
  The full display of a SmallNews: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.SmallNews obj = (generated.SmallNews) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="SmallNews">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.SmallNews.class, "intro", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getIntro(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.SmallNews.class, "content", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getContent(userLang), "") %></dd>
</dl>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- EGTFhOnroiXT04VcVSaHvA== --%>