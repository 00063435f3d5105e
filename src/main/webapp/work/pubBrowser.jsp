<%--
  The work area's publication browser (PubBrowserHandler): the member's publications (mode mine),
  all those of the workspace (all) or the deleted ones (deleted), by type, category, state and
  text, each with the actions of its context menu (PublicationCtxMenu); the links of the work area.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><%@ page import="com.daldator.jcms.handler.*, com.daldator.jcms.ajax.PublicationCtxMenu" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.PubBrowserHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.validate();
  if (request.getAttribute("jcms.forbidden") != null) {
    return;
  }
  PublicationCtxMenu ctxMenu = new PublicationCtxMenu(jcmsContext);
  String ctxMenuFlags = "EDKVW" + PublicationCtxMenu.FLAG_DUPLICATE + PublicationCtxMenu.FLAG_DEEPDUPLICATE + PublicationCtxMenu.FLAG_WORKCOPY + PublicationCtxMenu.FLAG_WORKDIFF
      + PublicationCtxMenu.FLAG_ATTACH_PUB + PublicationCtxMenu.FLAG_MERGE_DOC + PublicationCtxMenu.FLAG_UPLOAD + PublicationCtxMenu.FLAG_UPLOAD_PDF + PublicationCtxMenu.FLAG_IMAGEEDITOR
      + PublicationCtxMenu.FLAG_UPLOAD_TRACKS + PublicationCtxMenu.FLAG_LOCK + PublicationCtxMenu.FLAG_ARCHIVE + PublicationCtxMenu.FLAG_METADATA;
  Category category = formHandler.getCategory();
%><%@ include file="/jcore/doHeader.jsp" %>
<p>
  <% if (loggedMember.canPublish(generated.Article.class, jcmsContext.getWorkspace())) { %><a href="work/addArticle.jsp"><%= JcmsUtil.glp(userLang, "ui.work.add-article") %></a><% } %>
  <% if (loggedMember.canPublish(FileDocument.class, jcmsContext.getWorkspace())) { %><a href="work/docChooser.jsp"><%= JcmsUtil.glp(userLang, "ui.work.docupload.title") %></a><% } %>
  <a href="work/caddy/caddyPopin.jsp"><%= JcmsUtil.glp(userLang, "ui.work.caddy.title") %></a>
  <a href="work/workList.jsp"><%= JcmsUtil.glp(userLang, "ui.work.work-list.title") %></a>
  <a href="work/archiveBrowser.jsp"><%= JcmsUtil.glp(userLang, "ui.work.archive-browser.title") %></a>
  <a href="front/trash/trashApp.jsp"><%= JcmsUtil.glp(userLang, "jcms.trashapp.title") %></a>
  <a href="front/query.jsp"><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %></a>
</p>
<h1><%= formHandler.getPubBrowserTitle(null) %></h1>
<form method="get" action="work/pubBrowser.jsp" name="browserForm">
  <select name="mode">
    <% for (String mode : new String[] { PubBrowserHandler.MODE_MINE, PubBrowserHandler.MODE_ALL, PubBrowserHandler.MODE_DELETE }) { %>
    <option value="<%= mode %>"<%= mode.equals(request.getParameter("mode")) ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.work.pub-browser.mode." + mode) %></option>
    <% } %>
  </select>
  <select name="classname">
    <option value=""></option>
    <% for (Class<?> type : formHandler.getSubTypeList()) { %>
    <option value="<%= type.getName() %>"<%= type == formHandler.getCurrentClass() ? " selected" : "" %>><%= HttpUtil.encodeForHTML(channel.getTypeLabel(type, userLang)) %></option>
    <% } %>
  </select>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.category") %> <input type="text" name="cid" value="<%= category == null ? "" : category.getId() %>"></label>
  <a href="work/categoryChooser.jsp?targetInput=document.browserForm.cid.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></a>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.text") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getText()) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul>
<% for (Object o : formHandler.getResultSet()) { Publication pub = (Publication) o; %>
  <li><a href="<%= pub.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a>
    (<%= HttpUtil.encodeForHTML(channel.getTypeLabel(pub.getClass(), userLang)) %>, <%= HttpUtil.encodeForHTML(pub.getWFStateLabel(userLang)) %>)
    <% if (!formHandler.isDeleteMode()) { %><ul><%= Util.getString(ctxMenu.getCtxMenu(pub.getId(), ctxMenuFlags), "") %></ul><% } else { %>
    <a href="work/version/version.jsp?id=<%= pub.getId() %>"><%= JcmsUtil.glp(userLang, "ui.com.alt.version") %></a><% } %></li>
<% } %>
</ul>
<%@ include file="/jcore/doFooter.jsp" %>
