<%--
  The media browser (MediaBrowserHandler): the documents of the member's workspaces (or of the
  workspace ws) that are media, of a kind (media: all, image, video, audio, flash), by text and by
  categories (cids, chosen in the tree of categories through TreeCatMediaProxy), a page of them at
  a time (start); each image shown, each document linked to its display.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.media.*" %><%
%><jsp:useBean id="mediaBrowser" scope="page" class="com.daldator.jcms.media.MediaBrowserHandler"><%
  %><jsp:setProperty name="mediaBrowser" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="mediaBrowser" property="*"/><%
%></jsp:useBean><%
  if (mediaBrowser.validate()) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.mediabrowser.title") %></h1>
<p><% for (String media : mediaBrowser.getMediaList()) {
         String mediaLabel = media.equals("all") ? "ui.work.mediabrowser.all" : "file-document.kinds." + media; %>
  <a href="<%= mediaBrowser.getMediaURL(media) %>"<%= mediaBrowser.isCurrentMedia(media) ? " class=\"selected\"" : "" %>><%= JcmsUtil.glp(userLang, mediaLabel) %></a>
<% } %></p>
<form method="get" action="work/mediaBrowser.jsp">
  <input type="hidden" name="media" value="<%= HttpUtil.encodeForHTMLAttribute(mediaBrowser.getCurrentMedia()) %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.text") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(mediaBrowser.getText()) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<daldator:tree_cat proxy="<%= new TreeCatMediaProxy(mediaBrowser) %>" level="9" highlightCatSet="<%= mediaBrowser.getCategorySet() %>" nameLink="work/mediaBrowser.jsp"
    nameLinkNavigate="true" nodeFunction="" loggedMember="<%= loggedMember %>" userLang="<%= userLang %>"/>
<p><%= JcmsUtil.glp(userLang, "ui.com.lbl.results", mediaBrowser.getResultSet().size()) %></p>
<ul>
<% for (Publication pub : mediaBrowser.getResultSet()) { FileDocument doc = (FileDocument) pub; %>
  <li><a href="<%= doc.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(doc.getTitle(userLang)) %></a>
    <% if (doc.isImage()) { %><br><img src="<%= doc.getDownloadUrl() %>" alt="<%= HttpUtil.encodeForHTMLAttribute(doc.getTitle(userLang)) %>" height="64"><% } %></li>
<% } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
