<%--
  Creation, update and deletion of an access control list (EditAclHandler); also what the REST API
  forwards its ACL writes to. Parameters: id, name, workspaceACL, adminOnly, aclResources (the
  resources shown) and acl.<resource> for each (true, false, or empty for no explicit right).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.accesscontrol.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditAclHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  AccessControlList acl = formHandler.getAccessControlList();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, acl == null ? "ui.adm.acl-edit.new" : "ui.adm.acl-edit.edit") %></h1>
<form method="post" action="admin/editAcl.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (acl != null) { %><input type="hidden" name="id" value="<%= acl.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName(), true) %>"></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.acl-edit.workspace-acl") %>
    <label><input type="radio" name="workspaceACL" value="true"<%= formHandler.getAvailableWorkspaceACL() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.yes") %></label>
    <label><input type="radio" name="workspaceACL" value="false"<%= formHandler.getAvailableWorkspaceACL() ? "" : " checked" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.no") %></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.acl-edit.admin-only") %>
    <label><input type="radio" name="adminOnly" value="true"<%= formHandler.getAvailableAdminOnly() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.yes") %></label>
    <label><input type="radio" name="adminOnly" value="false"<%= formHandler.getAvailableAdminOnly() ? "" : " checked" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.no") %></label></p>
  <table>
  <% for (String resource : new TreeSet<String>(AccessControlManager.getInstance().getDeclaredResources())) {
       Boolean right = acl == null ? null : acl.getExplicitAccessAuthorization(resource); %>
  <tr><td><input type="hidden" name="aclResources" value="<%= HttpUtil.encodeForHTMLAttribute(resource) %>"><%= HttpUtil.encodeForHTML(resource) %></td>
    <td><select name="acl.<%= HttpUtil.encodeForHTMLAttribute(resource) %>">
      <option value=""></option>
      <option value="true"<%= Boolean.TRUE.equals(right) ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.com.lbl.yes") %></option>
      <option value="false"<%= Boolean.FALSE.equals(right) ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.com.lbl.no") %></option>
    </select></td></tr>
  <% } %>
  </table>
  <% if (acl == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
