<%--
  The trash (TrashAppHandler): the trashed publications of the member (view MY) or of the
  workspaces that the member administers (view ALL), by text and workspace; each is restored by
  the opUntrash operation of EditPublicationHandler, or deleted for good by the opDelete operation
  of its type's edit page.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.trash.TrashAppHandler" %><%
  if (HttpUtil.hasParameter(request, "opUntrash")) {
%><jsp:useBean id="restoreHandler" scope="page" class="com.daldator.jcms.handler.EditPublicationHandler"><%
  %><jsp:setProperty name="restoreHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="restoreHandler" property="*"/><%
%></jsp:useBean><%
    if (restoreHandler.validate()) {
      return;
    }
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.trash.TrashAppHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "jcms.trashapp.title") %></h1>
<form method="get" action="front/trash/trashApp.jsp">
  <% if (formHandler.showViews()) { %>
  <select name="view">
    <option value="MY"><%= JcmsUtil.glp(userLang, "jcms.trashapp.sidebar.views.mine") %></option>
    <option value="ALL"<%= formHandler.isAllView() ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "jcms.trashapp.sidebar.views.all") %></option>
  </select>
  <% } %>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.text") %> <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getText(), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="trashWrkspc" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("trashWrkspc"), "")) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul>
<% for (Publication pub : formHandler.getSortedResultSet()) { %>
  <li><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %>
    <% if (formHandler.showWorkspaceColumn()) { %>(<%= HttpUtil.encodeForHTML(pub.getWorkspace().getTitle(userLang)) %>)<% } %>
    <form method="post" action="front/trash/trashApp.jsp">
      <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
      <input type="hidden" name="id" value="<%= pub.getId() %>">
      <input type="hidden" name="redirect" value="front/trash/trashApp.jsp">
      <button type="submit" name="opUntrash" value="true"><%= JcmsUtil.glp(userLang, "jcms.trashapp.btn.restore") %></button>
    </form>
    <form method="post" action="<%= ResourceHelper.getSpecificEdit(pub) %>">
      <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
      <input type="hidden" name="id" value="<%= pub.getId() %>">
      <input type="hidden" name="redirect" value="front/trash/trashApp.jsp">
      <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "jcms.trashapp.btn.delete") %></button>
    </form></li>
<% } %>
</ul>
<%@ include file="/jcore/doFooter.jsp" %>
