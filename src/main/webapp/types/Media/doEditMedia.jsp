<%--
  The fields of the Media form, included in the form of editMedia.jsp: an input for each field,
  filled from the handler of the request attribute "Media.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditMediaHandler formHandler = (generated.EditMediaHandler) request.getAttribute("Media.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaWidth", true).getLabel(userLang)) %><br>
<input type="number" name="mediaWidth" value="<%= formHandler.getAvailableMediaWidth() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaHeight", true).getLabel(userLang)) %><br>
<input type="number" name="mediaHeight" value="<%= formHandler.getAvailableMediaHeight() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Media.class, "mediaDuration", true).getLabel(userLang)) %><br>
<input type="number" name="mediaDuration" value="<%= formHandler.getAvailableMediaDuration() %>"></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- ilTu5eSK7xKUSZibJ+rvYQ== --%>