<%--
  The full display of a Media: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Media obj = (generated.Media) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="Media">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaWidth", true).getLabel(userLang)) %></dt><dd><%= obj.getMediaWidth() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaHeight", true).getLabel(userLang)) %></dt><dd><%= obj.getMediaHeight() %></dd>
<dt><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaDuration", true).getLabel(userLang)) %></dt><dd><%= obj.getMediaDuration() %></dd>
</dl>
<p><%= JcmsUtil.glp(userLang, "ui.com.lbl.file") %> <a href="<%= obj.getDownloadUrl() %>"><%= HttpUtil.encodeForHTML(Util.getString(obj.getOriginalFilename(), obj.getFilename())) %></a></p>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- U8RHC1dxlEqdSsvDq6N2+w== --%>