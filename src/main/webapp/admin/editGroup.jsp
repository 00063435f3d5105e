<%--
  Creation, update and deletion of a group (EditGroupHandler); also what the REST API forwards its
  group writes to. Parameters: id, name (one per language, the channel's first), description,
  order, visibility, webdavAccess, cookieMaxAge, groupWorkspace, parentIds, its rights (canPublish,
  canUpdate, canDelete: short type names; cids: the categories it may edit; usecids: those it may
  use), aclId (its access control list), ldapDN and ldapSync (its directory group), declaredManager,
  assistants and teamPortal. The handler goes back to the redirect that the form gives it: the
  group list.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.accesscontrol.AccessControlList, com.daldator.jcms.portlet.PortalElement, com.daldator.jcms.portlet.PortalInterface, com.daldator.jcms.workspace.Workspace" %><%@ include file="/admin/doCategoryTree.jspf" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditGroupHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Group group = formHandler.getGroup();
  List<Class> rightTypes = new ArrayList<Class>(formHandler.getAvailableTypeList());
  for (Class type : new Class[] { Publication.class, Content.class, PortalElement.class, Form.class }) {
    if (!rightTypes.contains(type)) {
      rightTypes.add(type);
    }
  }
  Set parents = formHandler.getAvailableParentSet();
  Workspace groupWorkspace = formHandler.getAvailableGroupWorkspace();
  AccessControlList groupAcl = formHandler.getAvailableAccessControlList();
  PortalInterface teamPortal = formHandler.getAvailableTeamPortal();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, group == null ? "ui.adm.grp-edit.new" : "ui.adm.grp-edit.edit") %></h1>
<form method="post" action="admin/editGroup.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="redirect" value="admin/groupList.jsp">
  <% if (group != null) { %><input type="hidden" name="id" value="<%= group.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName(), true) %>"></label>
    <% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName(lang), true) %>"><% } %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %>
    <textarea name="description"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableDescription())) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.grp-edit.order") %>
    <input type="number" name="order" value="<%= formHandler.getAvailableOrder() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.visibility") %> <select name="visibility">
    <% String[] visibilityLabels = formHandler.getVisibilityLabels();
       String[] visibilityValues = formHandler.getVisibilityValues();
       for (int i = 0; i < visibilityValues.length; i++) { %>
    <option value="<%= visibilityValues[i] %>"<%= visibilityValues[i].equals(String.valueOf(formHandler.getAvailableVisibility())) ? " selected" : "" %>><%= visibilityLabels[i] %></option>
    <% } %></select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.cookie-max-age") %>
    <input type="number" name="cookieMaxAge" value="<%= formHandler.getAvailableCookieMaxAge() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <select name="groupWorkspace">
    <option value=""></option>
    <% for (Workspace workspace : channel.getDataSet(Workspace.class)) { %>
    <option value="<%= workspace.getId() %>"<%= workspace == groupWorkspace ? " selected" : "" %>><%= HttpUtil.encodeForHTML(workspace.getTitle(userLang)) %></option>
    <% } %></select></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.parents") %>
    <input type="hidden" name="parentIds" value="">
    <% for (Group parent : channel.getDataSet(Group.class)) { if (parent == group) { continue; } %>
    <label><input type="checkbox" name="parentIds" value="<%= parent.getId() %>"<%= parents != null && parents.contains(parent) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(parent.getName(userLang))) %></label>
    <% } %></p>
  <% String[][] yesNoFields = {
       { "webdavAccess", String.valueOf(formHandler.getAvailableWebdavAccess()), "ui.com.lbl.webdav-access" },
       { "ldapSync", String.valueOf(formHandler.getAvailableLdapSync()), "ui.com.lbl.ldap-sync" },
     };
     for (String[] field : yesNoFields) { %>
  <p><%= JcmsUtil.glp(userLang, field[2]) %>
    <label><input type="radio" name="<%= field[0] %>" value="true"<%= "true".equals(field[1]) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.yes") %></label>
    <label><input type="radio" name="<%= field[0] %>" value="false"<%= "true".equals(field[1]) ? "" : " checked" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.no") %></label></p>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.ldap-dn") %>
    <input type="text" name="ldapDN" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableLdapDN(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.acl") %> <select name="aclId">
    <option value=""></option>
    <% Set<AccessControlList> acls = channel.getDataSet(AccessControlList.class);
       for (AccessControlList acl : acls == null ? new TreeSet<AccessControlList>() : acls) { %>
    <option value="<%= acl.getId() %>"<%= acl == groupAcl ? " selected" : "" %>><%= HttpUtil.encodeForHTML(acl.getName()) %></option>
    <% } %></select></label></p>
  <% if (formHandler.showDeclaredManager()) { Member manager = formHandler.getAvailableDeclaredManager(); %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.manager") %> <input type="text" name="declaredManager" value="<%= manager == null ? "" : manager.getId() %>"></label>
    <%= manager == null ? "" : HttpUtil.encodeForHTML(manager.getFullName()) %></p>
  <% } %>
  <% if (formHandler.showAssistant()) { Set<Member> assistants = formHandler.getAvailableAssistantSet(); %>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.assistant") %>
    <% for (Member assistant : assistants == null ? new TreeSet<Member>() : assistants) { %>
    <input type="text" name="assistants" value="<%= assistant.getId() %>"> <%= HttpUtil.encodeForHTML(assistant.getFullName()) %>
    <% } %>
    <input type="text" name="assistants" value=""></p>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.team-portal") %>
    <input type="text" name="teamPortal" value="<%= teamPortal == null ? "" : teamPortal.getId() %>"></label>
    <%= teamPortal == null ? "" : HttpUtil.encodeForHTML(teamPortal.getTitle(userLang)) %></p>
  <h2><%= JcmsUtil.glp(userLang, "ui.com.lbl.rights") %></h2>
  <input type="hidden" name="canPublish" value="">
  <table>
    <tr><th></th><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.can-publish") %></th>
      <th><%= JcmsUtil.glp(userLang, "ui.com.lbl.can-update") %></th><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.can-delete") %></th></tr>
  <% for (Class type : rightTypes) { String shortName = Util.getClassShortName(type); %>
    <tr><td><%= channel.getTypeLabel(type, userLang) %></td>
      <td><input type="checkbox" name="canPublish" value="<%= shortName %>"<%= formHandler.canPublish(type) ? " checked" : "" %>></td>
      <td><input type="checkbox" name="canUpdate" value="<%= shortName %>"<%= formHandler.canUpdate(type) ? " checked" : "" %>></td>
      <td><input type="checkbox" name="canDelete" value="<%= shortName %>"<%= formHandler.canDelete(type) ? " checked" : "" %>></td></tr>
  <% } %>
  </table>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.edit-categories") %></p>
  <% printCategoryTree(out, formHandler.getAvailableRootEditCatSet(), "cids", formHandler.getAvailableEditCategorySet(), userLang); %>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.use-categories") %></p>
  <% printCategoryTree(out, formHandler.getAvailableRootUseCatSet(), "usecids", formHandler.getAvailableUseCategorySet(), userLang); %>
  <% if (group == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
