<%--
  The archives (ArchiveBrowserHandler, with the search of ArchiveQueryHandler: text, originalType,
  wrkspc): the archived publications found, their archived page, their deletion or their move to
  another workspace.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.archive.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.archive.ArchiveBrowserHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    return;
  }
  List<ArchivedPublication> archives = formHandler.getPageResult().getResultList();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.archive-browser.title") %></h1>
<form method="get" action="work/archiveBrowser.jsp">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.text") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getText(), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="wrkspc" value="<%= formHandler.getRefinedWorkspace() == null ? "" : formHandler.getRefinedWorkspace().getId() %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<form method="post" action="work/archiveBrowser.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <ul>
  <% for (ArchivedPublication archive : archives == null ? new ArrayList<ArchivedPublication>() : archives) { %>
    <li><label><input type="checkbox" name="ids" value="<%= archive.getRowId() %>">
      <%= HttpUtil.encodeForHTML(archive.getTitle(userLang)) %></label>
      (<%= archive.getWorkspace() == null ? "" : HttpUtil.encodeForHTML(archive.getWorkspace().getTitle(userLang)) %>)
      <a href="<%= archive.getSavedHtmlPath(userLang) %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.show") %></a></li>
  <% } %>
  </ul>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="newWSId"></label>
  <button type="submit" name="opMigrateWS" value="true"><%= JcmsUtil.glp(userLang, "ui.work.archive-browser.btn.migrate") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
