<%--
  The full display of a DBFileDocument: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  com.daldator.jcms.DBFileDocument obj = (com.daldator.jcms.DBFileDocument) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="DBFileDocument">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.DBFileDocument.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
</dl>
<p><a href="<%= obj.getDownloadUrl() %>"><%= HttpUtil.encodeForHTML(obj.getFilename()) %></a></p>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 6amXi2ch3PIqgQVzDnTK0w== --%>