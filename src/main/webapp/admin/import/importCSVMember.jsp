<%--
  The import of members from a CSV file (MembersCsvImportHandler), step by step: the file
  (documents), its separator, the kind of import (importType: account, contact or guest) and the
  mail of activation (sendEmail=1), then the preview of the members created, updated or refused,
  then the groups of the workspaces when there are, then the import (opFinish). A header line and
  15 columns a line: login, salutation, first name, name, email, job title, organization,
  department, phone, mobile, address, postal code, locality, country, language.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MembersCsvImportHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  boolean done = false;
  if (formHandler.validate()) {
    if (request.getAttribute("redirect") != null) {
      return;
    }
    done = true;
  }
  int step = formHandler.getFormStep();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.importCSVMember") %></h1>
<% if (done) { %>
<p class="import-done"><%= JcmsUtil.glp(userLang, "ui.member.csv-import.done", formHandler.getCreateCount(), formHandler.getUpdateCount()) %></p>
<p><a href="admin/memberList.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.mn.memberList") %></a></p>
<% } else if (step == com.daldator.jcms.handler.MembersCsvImportHandler.STEP_1_FILE) { %>
<form method="post" action="admin/import/importCSVMember.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="formStep" value="<%= step %>">
<% if (formHandler.useDbMembers()) { %><input type="hidden" name="dbMembers" value="true"><% } %>
<% if (Util.notEmpty(formHandler.getGid())) { %><input type="hidden" name="gid" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getGid()) %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.member.csv-import.steps.0.csv-file.label") %> <input type="file" name="documents"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.member.csv-import.separator") %> <select name="separator"><option value=";">;</option><option value=",">,</option></select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.member.csv-import.type") %> <select name="importType">
    <option value="account"><%= JcmsUtil.glp(userLang, "ui.member.csv-import.type.account") %></option><option value="contact"><%= JcmsUtil.glp(userLang, "ui.member.csv-import.type.contact") %></option>
<% if (formHandler.displayGuestOption()) { %><option value="guest"><%= JcmsUtil.glp(userLang, "ui.member.csv-import.type.guest") %></option><% } %>
  </select></label>
  <label><input type="checkbox" name="sendEmail" value="1"> <%= JcmsUtil.glp(userLang, "ui.member.csv-import.send-email") %></label></p>
  <button type="submit" name="opUpload" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.next") %></button>
</form>
<% } else { %>
<form method="post" action="admin/import/importCSVMember.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="formStep" value="<%= step %>">
  <%= formHandler.getFormStepHiddenFields() %>
<% if (step == com.daldator.jcms.handler.MembersCsvImportHandler.STEP_2_PREVIEW) { %>
  <p class="preview"><%= JcmsUtil.glp(userLang, "ui.member.csv-import.preview", formHandler.getCreateCount(), formHandler.getUpdateCount(), formHandler.getInvalidCount()) %></p>
  <table>
<% for (com.daldator.jcms.MemberImport line : formHandler.getMemberInfoList()) { %>
    <tr><td><%= line.getLine() %></td><td><%= HttpUtil.encodeForHTML(Util.getString(line.getLogin(), "")) %></td>
      <td><%= HttpUtil.encodeForHTML(Util.getString(line.getEmail(), "")) %></td>
      <td><%= JcmsUtil.glp(userLang, line.isError() ? "ui.member.csv-import.error" : line.isCreate() ? "ui.member.csv-import.create" : "ui.member.csv-import.update") %> <%= HttpUtil.encodeForHTML(Util.getString(line.getMessage(), "")) %></td></tr>
<% } %>
  </table>
<% } else {
     Collection<? extends Data> groupOwners = formHandler.isWorkspaceStep() ? formHandler.getWorkspaceSet() : formHandler.isCollaborativeSpaceStep() ? formHandler.getCollaborativeSpaceSet() : null;
     String groupParam = formHandler.isWorkspaceStep() ? "wsGrpIds" : formHandler.isCollaborativeSpaceStep() ? "csGrpIds" : "globalGrpIds"; %>
  <ul>
<% if (groupOwners != null) { for (Data owner : groupOwners) { for (Group group : ((com.daldator.jcms.workspace.Workspace) owner).getGroupSet()) { %>
    <li><label><input type="checkbox" name="<%= groupParam %>" value="<%= group.getId() %>"> <%= HttpUtil.encodeForHTML(group.getName(userLang)) %></label></li>
<% } } } else { for (Group group : formHandler.getGlobalGroupSet()) { %>
    <li><label><input type="checkbox" name="<%= groupParam %>" value="<%= group.getId() %>"> <%= HttpUtil.encodeForHTML(group.getName(userLang)) %></label></li>
<% } } %>
  </ul>
<% } %>
  <button type="submit" name="opPrevious" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.previous") %></button>
<% if (formHandler.showNextButton()) { %><button type="submit" name="opNext" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.next") %></button><% } %>
<% if (formHandler.showFinishButton()) { %><button type="submit" name="opFinish" value="true"><%= JcmsUtil.glp(userLang, "ui.member.csv-import.finish") %></button><% } %>
</form>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
