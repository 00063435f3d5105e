<%--
  The public links of the logged member, or all of them for a manager (PublicLinkAppHandler):
  filters view (MY_LINKS, ALL_LINKS), status (ALL, ACTIVE, EXPIRED), author, document, and pages
  (start, pageSize); each link with its documents, downloads and expiry, and its editor.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.publiclink.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.publiclink.PublicLinkAppHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() || request.getAttribute("redirect") != null) {
    return;
  }
  String status = Util.getString(request.getParameter("status"), "ALL");
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= formHandler.getAppTitle() %></h1>
<form method="get" action="<%= formHandler.getAppUrl() %>">
  <% if (formHandler.showViews()) { %>
  <select name="view">
    <option value="MY_LINKS"<%= formHandler.isMyPublicLinksView() ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.fo.public-link.app.view.my-links") %></option>
    <option value="ALL_LINKS"<%= formHandler.isAllPublicLinksView() ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.fo.public-link.app.view.all-links") %></option>
  </select>
  <% } %>
  <select name="status">
  <% for (String s : new String[] { "ALL", "ACTIVE", "EXPIRED" }) { %>
    <option value="<%= s %>"<%= s.equals(status) ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.fo.public-link.app.status." + s.toLowerCase()) %></option>
  <% } %>
  </select>
  <button type="submit"><%= JcmsUtil.glp(userLang, "alert-app.btn.filter") %></button>
</form>
<p><%= JcmsUtil.glp(userLang, "ui.fo.public-link.app.count", formHandler.getPublicLinkCount()) %></p>
<table>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.name") %></th><% if (formHandler.showAuthors()) { %><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.author") %></th><% } %>
    <th><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.docs") %></th><th><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.downloads") %></th>
    <th><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.expiry-date") %></th><th></th></tr>
<% for (PublicLink link : formHandler.getPublicLinkList()) { %>
  <tr><td><%= HttpUtil.encodeForHTML(link.getLinkName(userLang)) %></td>
    <% if (formHandler.showAuthors()) { %><td><%= link.getAuthor() == null ? "" : HttpUtil.encodeForHTML(link.getAuthor().getFullName()) %></td><% } %>
    <td><% for (FileDocument doc : link.getDocList()) { if (doc != null) { %><a href="<%= doc.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(doc.getTitle(userLang)) %></a> <% } } %></td>
    <td><%= link.getDownloadCount() %> / <%= link.getMaxDownload() %></td>
    <td><%= link.getExpiryDateAsString(userLocale) %></td>
    <td><% if (formHandler.showEditAction()) { %><a href="front/publicLink/editPublicLink.jsp?id=<%= link.getId() %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.edit") %></a><% } %>
      <% if (formHandler.showDuplicateAction()) { %><a href="front/publicLink/editPublicLink.jsp?publicLinkModel=<%= link.getId() %>"><%= JcmsUtil.glp(userLang, "ui.fo.public-link.app.duplicate") %></a><% } %></td></tr>
<% } %>
</table>
<%@ include file="/jcore/doFooter.jsp" %>
