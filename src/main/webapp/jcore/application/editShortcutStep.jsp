<%--
  The creation or update (id) of a shortcut, an application of the store, in three steps
  (EditShortcutStepHandler): its content (title, text, icon, a link or a publication), its rights
  (authorizedGroupIds, authorizedMemberIds), then its advanced settings (keywords, parameters,
  openMode, showInToolsPage); the fields of the other steps go along hidden.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.EditShortcutStepHandler, com.daldator.jcms.workspace.Workspace" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.EditShortcutStepHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.getLinkType() == null) {
    formHandler.setLinkType("custom");
  }
  if (formHandler.validate()) {
    return;
  }
  int step = formHandler.getFormStep();
  String[] stepLabels = formHandler.getFormStepLabels(userLang);
  Set<Group> authorizedGroups = formHandler.getAvailableAuthorizedGroupSet();
  Set<Member> authorizedMembers = formHandler.getAvailableAuthorizedMemberSet();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, formHandler.getPublication() == null ? "application.create-application-modal.title" : "application.edit-application-modal.title") %></h1>
<p><%= HttpUtil.encodeForHTML(stepLabels[Math.min(step, stepLabels.length - 1)]) %> (<%= Math.min(step, stepLabels.length - 1) + 1 %>/<%= formHandler.getFormStepCount() %>)</p>
<form method="post" action="jcore/application/editShortcutStep.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="formStep" value="<%= step %>">
  <input type="hidden" name="redirect" value="jcore/appstore/app/appStoreApp.jsp?displayedApplication=$ID$">
  <input type="hidden" name="ws" value="<%= formHandler.getAvailableWorkspace() == null ? "" : formHandler.getAvailableWorkspace().getId() %>">
  <% if (formHandler.getPublication() != null) { %><input type="hidden" name="id" value="<%= formHandler.getPublication().getId() %>"><% } %>
  <%= formHandler.getFormStepHiddenFields() %>
<% if (step == EditShortcutStepHandler.STEP_CONTENT) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableTitle(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %> <textarea name="text"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableText(), "")) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "application.lbl.icon") %> <input type="text" name="icon" id="shortcutIcon" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableIcon(), "")) %>"></label>
    <a href="jcore/field/control/iconChooser.jsp?domElementId=shortcutIcon" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "application.lbl.choose-icon") %></a></p>
  <p><label><input type="radio" name="linkType" value="custom"<%= "custom".equals(formHandler.getLinkType()) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "application.lbl.link") %></label>
    <input type="text" name="link" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableLink(), "")) %>"></p>
  <p><label><input type="radio" name="linkType" value="pub"<%= "pub".equals(formHandler.getLinkType()) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "application.lbl.pub") %></label>
    <input type="text" name="pub" value="<%= formHandler.getAvailablePub() == null ? "" : formHandler.getAvailablePub().getId() %>"></p>
<% } else if (step == EditShortcutStepHandler.STEP_RIGHTS) { %>
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.groups") %> <select name="authorizedGroupIds" multiple>
<% for (Group group : channel.getDataSet(Group.class)) { %><option value="<%= group.getId() %>"<%= authorizedGroups != null && authorizedGroups.contains(group) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></option><% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.members") %> <select name="authorizedMemberIds" multiple>
<% for (Member member : channel.getDataSet(Member.class)) { %><option value="<%= member.getId() %>"<%= authorizedMembers != null && authorizedMembers.contains(member) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(member.getFullName()) %></option><% } %>
  </select></label></p>
<% } else { %>
  <p><label><%= JcmsUtil.glp(userLang, "application.lbl.keywords") %> <input type="text" name="keywords" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableKeywords(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "application.lbl.parameters") %> <input type="text" name="parameters" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableParameters(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "application.lbl.open-mode") %> <select name="openMode"><% for (String mode : new String[] { "default", "newpage", "modal" }) { %><option<%= mode.equals(formHandler.getAvailableOpenMode()) ? " selected" : "" %>><%= mode %></option><% } %></select></label></p>
<% } %>
<% if (step == EditShortcutStepHandler.STEP_ADVANCED) { %>
  <p><label><input type="checkbox" name="showInToolsPage" value="true"<%= formHandler.getAvailableShowInToolsPage() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "application.lbl.show-in-store") %></label></p>
<% } else { %>
  <input type="hidden" name="showInToolsPage" value="<%= formHandler.getAvailableShowInToolsPage() %>">
<% } %>
<% if (formHandler.showPreviousButton()) { %><button type="submit" name="opPrevious" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.previous") %></button><% } %>
<% if (formHandler.showNextButton()) { %><button type="submit" name="opNext" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.next") %></button><% } %>
  <button type="submit" name="opFinish" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.finish") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
