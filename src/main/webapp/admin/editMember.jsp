<%--
  Creation, update, disabling and deletion of a member (EditMemberHandler); also what the REST API
  forwards its member writes to (MemberResource: enable with a password, disable). Parameters: id,
  login, name, firstName, email, password1 and password2 (a new password, which also enables a
  disabled account), authType (ALL, or DISABLED to disable), admin, gids (its groups).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditMemberHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Member member = formHandler.getMember();
  Set<Group> memberGroups = new HashSet<Group>();
  if (formHandler.getAvailableGroups() != null) {
    memberGroups.addAll(Arrays.asList(formHandler.getAvailableGroups()));
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, member == null ? "ui.adm.mbr-edit.new" : "ui.adm.mbr-edit.edit") %></h1>
<% if (member != null && member.isDisabled()) { %><p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-list.disabled.hlp") %></p><% } %>
<form method="post" action="admin/editMember.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (member != null) { %><input type="hidden" name="id" value="<%= member.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.login") %>
    <input type="text" name="login" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLogin(), true) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName(), true) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.first-name") %>
    <input type="text" name="firstName" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableFirstName(), true) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.email") %>
    <input type="text" name="email" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableEmail(), true) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %>
    <input type="password" name="password1" autocomplete="new-password"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.password-confirm") %>
    <input type="password" name="password2" autocomplete="new-password"></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.auth-type") %>
    <% for (String authType : new String[] { "ALL", "DISABLED" }) { %>
    <label><input type="radio" name="authType" value="<%= authType %>"<%= authType.equals(formHandler.getAvailableAuthType()) ? " checked" : "" %>>
      <%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.auth-type." + authType) %></label>
    <% } %></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.admin") %>
    <label><input type="radio" name="admin" value="true"<%= formHandler.getAvailableAdmin() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.yes") %></label>
    <label><input type="radio" name="admin" value="false"<%= formHandler.getAvailableAdmin() ? "" : " checked" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.no") %></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.groups") %>
    <% for (Group group : channel.getDataSet(Group.class)) { %>
    <label><input type="checkbox" name="gids" value="<%= group.getId() %>"<%= memberGroups.contains(group) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(group.getName(userLang))) %></label>
    <% } %></p>
  <% if (member == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDisable" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.disable") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
