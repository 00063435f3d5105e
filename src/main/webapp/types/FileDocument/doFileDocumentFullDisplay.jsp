<%--
  The full display of a FileDocument: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  com.daldator.jcms.FileDocument obj = (com.daldator.jcms.FileDocument) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="FileDocument">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.FileDocument.class, "description", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getDescription(userLang), "") %></dd>
</dl>
<p><a href="<%= obj.getDownloadUrl() %>"><%= HttpUtil.encodeForHTML(obj.getFilename()) %></a></p>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 6NXGBhuhNTrkr3n5CYOJIQ== --%>