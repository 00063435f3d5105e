<%--
  Creation, update, disabling and deletion of a member (EditMemberHandler); also what the REST API
  forwards its member writes to (MemberResource: enable with a password, disable). Parameters: id,
  db (a new member stored in the database), usage, mbrLogin (the login: "login" is the parameter
  of the login form), password1 and password2 (a new password, which also enables a disabled
  account), authType (ALL, EXTERNAL, or DISABLED to disable), the member's card (salutation, names,
  email, emailVisible, phones, organization, address, info, language, country, zoneId,
  declaredManager, assistant), delegateMbrIds, photo or removePhoto, admin, webdavAccess, ldapSync,
  gids (its groups), its own rights (groupRight, canPublish, canUpdate, canDelete: short type
  names; editCatMode and cids: the categories it may edit; useCatMode and usecids: those it may
  use), readcids (the categories it may read, when audience rights are on), and its alert rules
  (alertLevels, alertDomainNames and alertChannels, each rule's channels after a "newalertrule").
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*, com.daldator.jcms.handler.EditMemberHandler, com.daldator.jcms.portlet.PortalElement, com.daldator.jcms.dbmember.DBMember, java.time.ZoneId" %><%@ include file="/admin/doCategoryTree.jspf" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditMemberHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="login" param="mbrLogin"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Member member = formHandler.getMember();
  Set<Group> memberGroups = new HashSet<Group>();
  if (formHandler.getAvailableGroups() != null) {
    memberGroups.addAll(Arrays.asList(formHandler.getAvailableGroups()));
  }
  String[][] textFields = {
    { "salutation", formHandler.getAvailableSalutation(), "ui.adm.mbr-edit.lbl.salut" },
    { "firstName", formHandler.getAvailableFirstName(), "ui.adm.mbr-edit.first-name" },
    { "name", formHandler.getAvailableName(), "ui.com.lbl.name" },
    { "email", formHandler.getAvailableEmail(), "ui.adm.mbr-edit.email" },
    { "phone", formHandler.getAvailablePhone(), "ui.adm.mbr-edit.lbl.phone" },
    { "mobile", formHandler.getAvailableMobile(), "ui.adm.mbr-edit.lbl.mobile" },
    { "organization", formHandler.getAvailableOrganization(), "ui.adm.mbr-edit.lbl.organization" },
    { "department", formHandler.getAvailableDepartment(), "ui.adm.mbr-edit.lbl.department" },
    { "jobTitle", formHandler.getAvailableJobTitle(), "ui.com.lbl.job-title" },
    { "street", formHandler.getAvailableStreet(), "ui.adm.mbr-edit.lbl.street" },
    { "postalCode", formHandler.getAvailablePostalCode(), "ui.adm.mbr-edit.lbl.postalCode" },
    { "poBox", formHandler.getAvailablePoBox(), "ui.adm.mbr-edit.lbl.poBox" },
    { "locality", formHandler.getAvailableLocality(), "ui.adm.mbr-edit.lbl.locality" },
    { "region", formHandler.getAvailableRegion(), "ui.adm.mbr-edit.lbl.region" },
    { "country", formHandler.getAvailableCountry(), "ui.com.lbl.country" },
  };
  String[][] yesNoFields = {
    { "emailVisible", String.valueOf(formHandler.getAvailableEmailVisible()), "ui.adm.mbr-edit.lbl.mail-vis" },
    { "admin", String.valueOf(formHandler.getAvailableAdmin()), "ui.adm.mbr-edit.admin" },
    { "webdavAccess", String.valueOf(formHandler.getAvailableWebdavAccess()), "ui.com.lbl.webdav-access" },
    { "ldapSync", String.valueOf(formHandler.getAvailableLdapSync()), "ui.com.lbl.ldap-sync" },
  };
  List<Class> rightTypes = new ArrayList<Class>(channel.getPublicationTypeList());
  rightTypes.add(Content.class);
  rightTypes.add(PortalElement.class);
  rightTypes.add(Form.class);
  String[] catModes = { "grpmbr", "mbr", "nomember" }; // modes 0, 1 and 2 of the handler
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, member == null ? "ui.adm.mbr-edit.new" : "ui.adm.mbr-edit.edit") %></h1>
<form method="post" action="admin/editMember.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (member != null) { %><input type="hidden" name="id" value="<%= member.getId() %>"><% } else { %>
  <p><label><input type="checkbox" name="db" value="true"<%= HttpUtil.getBooleanParameter(request, "db", false) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.db") %></label></p>
  <% } %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.usage") %>
    <% for (int usage : new int[] { Member.USAGE_ACCOUNT, Member.USAGE_CONTACT }) { %>
    <label><input type="radio" name="usage" value="<%= usage %>"<%= usage == formHandler.getAvailableUsage() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.usage." + usage) %></label>
    <% } %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.login") %>
    <input type="text" name="mbrLogin" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableLogin(), true) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %>
    <input type="password" name="password1" autocomplete="new-password"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.password-confirm") %>
    <input type="password" name="password2" autocomplete="new-password"></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.auth-type") %>
    <% for (EditMemberHandler.AuthType authType : EditMemberHandler.AuthType.values()) { %>
    <label><input type="radio" name="authType" value="<%= authType %>"<%= authType.toString().equals(formHandler.getAvailableAuthType()) ? " checked" : "" %>>
      <%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.auth-type." + authType) %></label>
    <% } %></p>
  <% for (String[] field : textFields) { %>
  <p><label><%= JcmsUtil.glp(userLang, field[2]) %>
    <input type="text" name="<%= field[0] %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(field[1], ""), true) %>"></label></p>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.addr") %>
    <textarea name="address"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(Util.getString(formHandler.getAvailableAddress(), ""))) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.info") %>
    <textarea name="info"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(Util.getString(formHandler.getAvailableInfo(), ""))) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.language") %> <select name="language">
    <% for (String lang : channel.getLanguageList()) { %><option value="<%= lang %>"<%= lang.equals(formHandler.getAvailableLanguage()) ? " selected" : "" %>><%= lang %></option><% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.zone") %> <select name="zoneId">
    <% for (String zone : new TreeSet<String>(ZoneId.getAvailableZoneIds())) { %><option<%= zone.equals(String.valueOf(formHandler.getAvailableZoneId())) ? " selected" : "" %>><%= zone %></option><% } %>
  </select></label></p>
  <% if (formHandler.showDeclaredManager()) { Member manager = formHandler.getAvailableDeclaredManager(); %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.manager") %> <input type="text" name="declaredManager" value="<%= manager == null ? "" : manager.getId() %>"></label>
    <%= manager == null ? "" : HttpUtil.encodeForHTML(manager.getFullName()) %></p>
  <% } %>
  <% if (formHandler.showAssistant()) { Member assistant = formHandler.getAvailableAssistant(); %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.assistant") %> <input type="text" name="assistant" value="<%= assistant == null ? "" : assistant.getId() %>"></label>
    <%= assistant == null ? "" : HttpUtil.encodeForHTML(assistant.getFullName()) %></p>
  <% } %>
  <% if (formHandler.showDelegateMemberSet()) { %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.delegates") %>
    <% Set<Member> delegates = formHandler.getAvailableDelegateMemberSet();
       for (Member delegate : delegates == null ? new TreeSet<Member>() : delegates) { %>
    <input type="text" name="delegateMbrIds" value="<%= delegate.getId() %>"> <%= HttpUtil.encodeForHTML(delegate.getFullName()) %>
    <% } %>
    <input type="text" name="delegateMbrIds" value=""></p>
  <% } %>
  <% if (member != null) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.profile.photo.file") %> <input type="file" name="photo"></label>
    <% if (Util.notEmpty(member.getPhoto())) { %><label><input type="checkbox" name="removePhoto" value="true"> <%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.remove-photo") %></label><% } %></p>
  <% } %>
  <% for (String[] field : yesNoFields) { %>
  <p><%= JcmsUtil.glp(userLang, field[2]) %>
    <label><input type="radio" name="<%= field[0] %>" value="true"<%= "true".equals(field[1]) ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.yes") %></label>
    <label><input type="radio" name="<%= field[0] %>" value="false"<%= "true".equals(field[1]) ? "" : " checked" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.no") %></label></p>
  <% } %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.groups") %>
    <input type="hidden" name="gids" value="">
    <% for (Group group : channel.getDataSet(Group.class)) { %>
    <label><input type="checkbox" name="gids" value="<%= group.getId() %>"<%= memberGroups.contains(group) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(group.getName(userLang))) %></label>
    <% } %></p>
  <h2><%= JcmsUtil.glp(userLang, "ui.com.lbl.rights") %></h2>
  <input type="hidden" name="groupRight" value="">
  <table>
    <tr><th></th><th><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.group-right") %></th><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.can-publish") %></th>
      <th><%= JcmsUtil.glp(userLang, "ui.com.lbl.can-update") %></th><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.can-delete") %></th></tr>
  <% for (Class type : rightTypes) { String shortName = Util.getClassShortName(type); %>
    <tr><td><%= channel.getTypeLabel(type, userLang) %></td>
      <td><input type="checkbox" name="groupRight" value="<%= shortName %>"<%= formHandler.isGroupRight(type) ? " checked" : "" %>></td>
      <td><input type="checkbox" name="canPublish" value="<%= shortName %>"<%= formHandler.canPublish(type) ? " checked" : "" %>></td>
      <td><input type="checkbox" name="canUpdate" value="<%= shortName %>"<%= formHandler.canUpdate(type) ? " checked" : "" %>></td>
      <td><input type="checkbox" name="canDelete" value="<%= shortName %>"<%= formHandler.canDelete(type) ? " checked" : "" %>></td></tr>
  <% } %>
  </table>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.edit-categories") %>
    <% for (int i = 0; i < catModes.length; i++) { %>
    <label><input type="radio" name="editCatMode" value="<%= catModes[i] %>"<%= i == formHandler.getAvailableEditCatMode() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.cat-mode." + catModes[i]) %></label>
    <% } %></p>
  <% printCategoryTree(out, Collections.singleton(channel.getRootCategory()), "cids", formHandler.getCategorySet("cids"), userLang); %>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.use-categories") %>
    <% for (int i = 0; i < catModes.length; i++) { %>
    <label><input type="radio" name="useCatMode" value="<%= catModes[i] %>"<%= i == formHandler.getAvailableUseCatMode() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.com.lbl.cat-mode." + catModes[i]) %></label>
    <% } %></p>
  <% printCategoryTree(out, Collections.singleton(channel.getRootCategory()), "usecids", formHandler.getAvailableUseCategorySet(), userLang); %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.pub-read-r.title") %></p>
  <% printCategoryTree(out, Collections.singleton(channel.getRootCategory()), "readcids", formHandler.getAvailableReadCategorySet(), userLang); %>
  <h2><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.alert-rules") %></h2>
  <table>
    <tr><th><%= JcmsUtil.glp(userLang, "alert.send-alert.lbl.level") %></th><th><%= JcmsUtil.glp(userLang, "alert.rule-editor.lbl.domain") %></th><th><%= JcmsUtil.glp(userLang, "alert.rule-editor.lbl.receive") %></th></tr>
  <% List<AlertRule> rules = new ArrayList<AlertRule>();
     Set<AlertRule> availableRules = formHandler.getAvailableAlertRuleSet();
     if (availableRules != null) {
       rules.addAll(availableRules);
     }
     boolean blankRule = false;
     for (AlertRule rule : rules) {
       blankRule |= rule.isEmpty();
     }
     if (!blankRule) {
       rules.add(new AlertRule()); // the row of a new rule
     }
     for (AlertRule rule : rules) {
       List<AlertChannel> ruleChannels = rule.getAlertChannelSet() == null ? new ArrayList<AlertChannel>() : new ArrayList<AlertChannel>(rule.getAlertChannelSet()); %>
    <tr><td><select name="alertLevels"><option value="any"><%= JcmsUtil.glp(userLang, "alert.rule-editor.lbl.level.all") %></option>
      <% for (Alert.Level level : Alert.Level.values()) { %><option value="<%= level.getKey() %>"<%= level == rule.getLevel() ? " selected" : "" %>><%= level.getLabel(userLang) %></option><% } %></select></td>
      <td><input type="text" name="alertDomainNames" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(rule.getAlertFullName(), "")) %>"></td>
      <td><input type="hidden" name="alertChannels" value="<%= EditMemberHandler.NEWALERTRULE_MARK %>">
      <% for (AlertChannel alertChannel : AlertManager.getInstance().getAlertChannelList()) { %>
        <label><input type="checkbox" name="alertChannels" value="<%= alertChannel.getName() %>"<%= ruleChannels.contains(alertChannel) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(alertChannel.getLabel(userLang)) %></label>
      <% } %></td></tr>
  <% } %>
  </table>
  <% if (member == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDisable" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.disable") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
