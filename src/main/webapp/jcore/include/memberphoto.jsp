<%--
  The include of MemberPhotoTag (key memberphoto): the photo of the member (or the default photo
  of the site, property memberphoto.default), in the size of the tag, linked to the member (or to
  the tag's linkData). Without a photo, the member's name.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  Member member = (Member) IncludeTag.getIncludeObject(request, "member", null);
  Data linkData = (Data) IncludeTag.getIncludeObject(request, "linkData", member);
  Size size = (Size) IncludeTag.getIncludeObject(request, "size", null);
  int width = size != null ? size.getWidth() : Util.toInt(IncludeTag.getIncludeObject(request, "width", null), -1);
  int height = size != null ? size.getHeight() : Util.toInt(IncludeTag.getIncludeObject(request, "height", null), -1);
  String photo = Util.getString(member.getPhoto(), channel.getProperty(JcmsConstants.DEFAULT_PHOTO_PROP, ""));
  String alt = IncludeTag.getIncludeString(request, "alt", Util.toBoolean(IncludeTag.getIncludeObject(request, "addFullNameAsAlt", null), false) || photo.isEmpty() ? member.getFullName() : "");
  boolean link = Util.toBoolean(IncludeTag.getIncludeObject(request, "link", null), true);
%><% if (link) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(linkData.getDisplayUrl(userLocale)) %>"><% }
  if (photo.isEmpty()) { %><%= HttpUtil.encodeForHTML(alt) %><% } else {
%><img class="<%= HttpUtil.encodeForHTMLAttribute(("photo " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" src="<%= HttpUtil.encodeForHTMLAttribute(photo) %>" alt="<%= HttpUtil.encodeForHTMLAttribute(alt) %>"<%
  if (width > 0) { %> width="<%= width %>"<% } if (height > 0) { %> height="<%= height %>"<% } %> <%= IncludeTag.getIncludeString(request, "htmlAttributes", "") %>><% }
  if (link) { %></a><% } %>
