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
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.FileDocument.class, "description", true).getLabel(userLang)) %></dt><dd><daldator:wiki data='<%= obj %>' field="description"><%= Util.getString(obj.getDescription(userLang), "") %></daldator:wiki></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.FileDocument.class, "contentType", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getContentType(), "") %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(com.daldator.jcms.FileDocument.class, "remoteUri", true).getLabel(userLang)) %></dt><dd><%= Util.getString(obj.getRemoteUri(), "") %></dd>
</dl>
<p><%= JcmsUtil.glp(userLang, "ui.com.lbl.file") %> <a href="<%= obj.getDownloadUrl() %>"><%= HttpUtil.encodeForHTML(Util.getString(obj.getOriginalFilename(), obj.getFilename())) %></a></p>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- wKGDFQZhMQQ76KgQvOp3ng== --%>