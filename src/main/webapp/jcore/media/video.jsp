<%--
  The media template of the videos and sounds (media.template.default.video, .audio), included by
  MediaTag and by the rich text rewriter: the player of the browser for the file at media.path.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.MediaTag, com.daldator.io.IOUtil" %><%
  String path = (String) request.getAttribute(MediaTag.MEDIA_PATH);
  String contentType = Util.getString(FileDocument.getRealContentType(null, IOUtil.getExtension(path)), "video");
  String element = contentType.startsWith("audio") ? "audio" : "video";
  int maxWidth = Util.toInt(request.getAttribute(MediaTag.MEDIA_MAX_WIDTH), 0);
%><<%= element %> controls src="<%= HttpUtil.encodeForHTMLAttribute(path) %>" class="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getAttribute(MediaTag.CSS), "")) %>"<%
  if (maxWidth > 0 && "video".equals(element)) { %> width="<%= maxWidth %>"<% } %> <%= Util.getString(request.getAttribute(MediaTag.HTML_ATTRIBUTES), "") %>><a href="<%= HttpUtil.encodeForHTMLAttribute(path) %>"><%= HttpUtil.encodeForHTML(Util.getString(request.getAttribute(MediaTag.MEDIA_DESCRIPTION), path)) %></a></<%= element %>>
