<%--
  The media template of the images (media.template.default.image), included by MediaTag and by
  the rich text rewriter: the image at media.path, in the maximum size given.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.MediaTag" %><%
  String path = (String) request.getAttribute(MediaTag.MEDIA_PATH);
  int maxWidth = Util.toInt(request.getAttribute(MediaTag.MEDIA_MAX_WIDTH), 0);
  int maxHeight = Util.toInt(request.getAttribute(MediaTag.MEDIA_MAX_HEIGHT), 0);
%><img src="<%= HttpUtil.encodeForHTMLAttribute(path) %>" alt="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getAttribute(MediaTag.MEDIA_DESCRIPTION), "")) %>" class="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getAttribute(MediaTag.CSS), "")) %>"<%
  if (maxWidth > 0) { %> style="max-width: <%= maxWidth %>px;<% if (maxHeight > 0) { %> max-height: <%= maxHeight %>px;<% } %>"<% } %> <%= Util.getString(request.getAttribute(MediaTag.HTML_ATTRIBUTES), "") %>>
