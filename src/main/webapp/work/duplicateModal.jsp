<%--
  Duplicates a publication into a workspace where the member may publish its type
  (DuplicateModalHandler); then shows the copy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.Workspace" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.DuplicateModalHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    %><%@ include file="/work/doHandlerRedirect.jsp" %><%
    return;
  }
  Publication pub = formHandler.getPublication();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= formHandler.getModalTitle() %>: <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<form method="post" action="work/duplicateModal.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %>
    <select name="selectedWorkspace">
    <% for (Object o : (Object[]) formHandler.getWorkspaceSettings().getOption("enumValues")) { Workspace ws = (Workspace) o; %>
      <option value="<%= ws.getId() %>"<%= ws == pub.getWorkspace() ? " selected" : "" %>><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></option>
    <% } %>
    </select></label></p>
  <button type="submit" name="opDuplicate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.duplicate") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
