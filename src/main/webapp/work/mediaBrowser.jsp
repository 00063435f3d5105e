<%--
  The media browser (MediaBrowserHandler): the documents of the member's workspaces (or of the
  workspace ws) that are media, of a kind (media: all, image, video, audio, flash), by text and by
  categories (cids, chosen in the tree of categories through TreeCatMediaProxy), a page of them at
  a time (start); each image shown, each document linked to its display. Opened as a chooser
  (targetInput), each document's path is picked for the page that opened the chooser.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.media.*" %><%
%><jsp:useBean id="mediaBrowser" scope="page" class="com.daldator.jcms.media.MediaBrowserHandler"><%
  %><jsp:setProperty name="mediaBrowser" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="mediaBrowser" property="*"/><%
%></jsp:useBean><%
  if (mediaBrowser.validate()) {
    return;
  }
  boolean chooser = Util.notEmpty(request.getParameter("targetInput"));
%><%@ include file="/jcore/doEmptyHeader.jsp" %><% if (chooser) { %><%@ include file="/work/doChooserPick.jsp" %><% } %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.mediabrowser.title") %></h1>
<p><% for (String media : mediaBrowser.getMediaList()) {
         String mediaLabel = media.equals("all") ? "ui.work.mediabrowser.all" : "file-document.kinds." + media; %>
  <a href="<%= mediaBrowser.getMediaURL(media) %>"<%= mediaBrowser.isCurrentMedia(media) ? " class=\"selected\"" : "" %>><%= JcmsUtil.glp(userLang, mediaLabel) %></a>
<% } %></p>
<form method="get" action="work/mediaBrowser.jsp">
  <input type="hidden" name="media" value="<%= HttpUtil.encodeForHTMLAttribute(mediaBrowser.getCurrentMedia()) %>">
  <% if (chooser) { %><input type="hidden" name="targetInput" value="<%= HttpUtil.encodeForHTMLAttribute(request.getParameter("targetInput")) %>"><% } %>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.text") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(mediaBrowser.getText()) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<daldator:tree_cat proxy="<%= new TreeCatMediaProxy(mediaBrowser) %>" level="9" highlightCatSet="<%= mediaBrowser.getCategorySet() %>" nameLink="work/mediaBrowser.jsp"
    nameLinkNavigate="true" nodeFunction="" loggedMember="<%= loggedMember %>" userLang="<%= userLang %>"/>
<p><%= JcmsUtil.glp(userLang, "ui.com.lbl.results", mediaBrowser.getResultSet().size()) %></p>
<ul>
<% for (Publication pub : mediaBrowser.getResultSet()) { FileDocument doc = (FileDocument) pub; %>
  <li><a href="<%= doc.getDisplayUrl(userLocale) %>"<% if (chooser) { %> onclick="return pick('<%= HttpUtil.encodeForJavaScript(doc.getDownloadUrl(true, false)) %>', '<%= HttpUtil.encodeForJavaScript(doc.getTitle(userLang)) %>');"<% } %>><%= HttpUtil.encodeForHTML(doc.getTitle(userLang)) %></a>
    <% if (doc.isImage()) { %><br><img src="<%= doc.getDownloadUrl() %>" alt="<%= HttpUtil.encodeForHTMLAttribute(doc.getTitle(userLang)) %>" height="64"><% } %></li>
<% } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
