<%--
  Creation of a workspace as a copy of a model (WorkspaceWizardHandler, operation opCreate; page of
  jcms.resource.workspace-wizard): the model (id), title, prefix and administrator (a member id).
  At the licence limit of workspaces, the page shows the limit instead of the form, and the wizard
  refuses the creation.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.workspace.WorkspaceWizardHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() || request.getAttribute("redirect") != null) {
    return;
  }
  Member administrator = formHandler.getAvailableAdministrator();
  ControllerStatus limit = channel.getLimitController().checkWorkspaceLimit(true);
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.wrkspc-wizard.title") %></h1>
<% if (!limit.isOK()) { %>
<p class="limit"><%= HttpUtil.encodeForHTML(limit.getMessage(userLang)) %></p>
<% } else { %>
<form method="post" action="work/workspace/workspaceWizard.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspacemodel") %>
    <select name="id">
      <option value=""></option>
    <% for (Workspace ws : new TreeSet<Workspace>(channel.getDataSet(Workspace.class))) { %>
      <option value="<%= ws.getId() %>"<%= ws.getId().equals(formHandler.getAvailableId()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></option>
    <% } %>
    </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %>
    <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableTitle()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.prefix") %>
    <input type="text" name="prefix" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePrefix()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.admin") %>
    <select name="administrator">
    <% for (Member member : new TreeSet<Member>(channel.getDataSet(Member.class))) { if (member.isAccount() && !member.isDisabled()) { %>
      <option value="<%= member.getId() %>"<%= member == administrator ? " selected" : "" %>><%= HttpUtil.encodeForHTML(member.getFullName()) %></option>
    <% } } %>
    </select></label></p>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <button type="submit" name="opCancel" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.cancel") %></button>
  <input type="hidden" name="redirect" value="<%= ResourceHelper.getWorkspacesList() %>">
</form>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
