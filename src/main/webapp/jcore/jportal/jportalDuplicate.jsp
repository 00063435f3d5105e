<%--
  The duplication of a page-builder page (JPortalDuplicateHandler: id, title, description, ws,
  opDuplicateJPortal): its portlets are copied with it; the copy opens in the page builder.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*, com.daldator.jcms.workspace.Workspace" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalDuplicateHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null || formHandler.getPublication() == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    if (!response.containsHeader("Location") && formHandler.getDuplicateJPortal() != null) {
      jcmsContext.sendRedirect(JPortalUtils.getJPortalEditionUrl(formHandler.getDuplicateJPortal()));
    }
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.duplicate") %> - <%= HttpUtil.encodeForHTML(formHandler.getPublication().getTitle(userLang)) %></h1>
<form method="post" action="jcore/jportal/jportalDuplicate.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= formHandler.getPublication().getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableTitle(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %> <textarea name="description"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableDescription(), "")) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <select name="ws">
<% for (Workspace ws : loggedMember.getWorkspaceSet()) {
     if (loggedMember.canPublish(generated.JPortal.class, ws)) { %>
    <option value="<%= ws.getId() %>"<%= ws == formHandler.getAvailableWorkspace() ? " selected" : "" %>><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></option>
<%   }
   } %>
  </select></label></p>
  <button type="submit" name="opDuplicateJPortal" value="true"><%= JcmsUtil.glp(userLang, "jportal.edition.lbl.duplicate") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
