<%--
  The full display of a Article: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Article obj = (generated.Article) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="Article">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Article.class, "summary", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getSummary(userLang), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Article.class, "content", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getContent(userLang), "") %></dd>
</dl>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- eCoJFAARnwDpBmMH2bny1A== --%>