<%--
  The media template of what the browser cannot show in a page (media.template.default.URL.link,
  media.data-template.default.Data), included by MediaTag and by the rich text rewriter: a link to
  the media (to the display of its data when it has one).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.MediaTag" %><%
  Data data = (Data) request.getAttribute(MediaTag.MEDIA_DATA);
  String path = Util.getString(request.getAttribute(MediaTag.MEDIA_PATH), data == null ? "" : data.getDisplayUrl(userLocale));
  String text = Util.getString(request.getAttribute(MediaTag.MEDIA_DESCRIPTION), data == null ? path : data.getDataName(userLang));
%><a href="<%= HttpUtil.encodeForHTMLAttribute(path) %>" class="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getAttribute(MediaTag.CSS), "")) %>" <%= Util.getString(request.getAttribute(MediaTag.HTML_ATTRIBUTES), "") %>><%= HttpUtil.encodeForHTML(text) %></a>
