<%--
  Batch operations on the members of the caddy (MemberCaddyManagerHandler): the update of their
  usage, sign in (authType), password (password1, password2), email visibility, WebDAV access,
  LDAP synchronization, language, groups (gidsToAdd, gidsToRemove), read categories (readcids: the
  common ones that the form shows, those that it no longer holds are removed; noReadCategory), and
  the removal of their rights, photos and delegates (noRights, noPhoto, noDelegates); their
  disabling (opDisable), activation with its mail (opActivate: activationMailSubject,
  activationMailContent, sendActivateMailToEnabled), a mail to them (opSendMail: mailSubject,
  mailContent), their LDAP synchronization or detachment (opSyncLDAP, opDetachFromLDAP), their
  deletion; their removal from the caddy. Texts of several languages: one input per language of
  the site, the main one first.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy, com.daldator.jcms.taglib.settings.impl.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.MemberCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String managerAction = "work/caddy/memberCaddyManager.jsp";
  String managerTitle = "ui.com.lbl.members";
  Collection<? extends Data> caddyItems = Caddy.getCaddy(request).getMemberList();
  List<String> languages = new ArrayList<String>(channel.getLanguageList());
  languages.remove(channel.getLanguage());
  languages.add(0, channel.getLanguage());
  String[] yesNo = { JcmsUtil.glp(userLang, "ui.com.lbl.yes"), JcmsUtil.glp(userLang, "ui.com.lbl.no") };
%><%@ include file="/work/caddy/doCaddyManagerStart.jsp" %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.usage") %>
    <daldator:control settings='<%= new EnumerateSettings().name("usage").enumValues(String.valueOf(Member.USAGE_ACCOUNT), String.valueOf(Member.USAGE_CONTACT))
        .enumLabels(JcmsUtil.glp(userLang, "ui.adm.mbr-edit.usage." + Member.USAGE_ACCOUNT), JcmsUtil.glp(userLang, "ui.adm.mbr-edit.usage." + Member.USAGE_CONTACT)).value("") %>'/>
    <%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.auth-type") %>
    <daldator:control settings='<%= new EnumerateSettings().name("authType").enumValues("ALL", "DISABLED")
        .enumLabels(JcmsUtil.glp(userLang, "ui.adm.mbr-edit.auth-type.ALL"), JcmsUtil.glp(userLang, "ui.adm.mbr-edit.auth-type.DISABLED")).value("") %>'/></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %> <input type="password" name="password1"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password-confirm") %> <input type="password" name="password2"></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.lbl.mail-vis") %>
    <daldator:control settings='<%= new EnumerateSettings().name("emailVisible").enumValues("true", "false").enumLabels(yesNo)
        .value(formHandler.isComputedEmailVisibleAvailable() ? String.valueOf(formHandler.getComputedEmailVisible()) : "") %>'/>
    <%= JcmsUtil.glp(userLang, "ui.com.lbl.webdav-access") %>
    <daldator:control settings='<%= new EnumerateSettings().name("webdavAccess").enumValues("true", "false").enumLabels(yesNo)
        .value(formHandler.isComputedWebdavAccessAvailable() ? String.valueOf(formHandler.getComputedWebdavAccess()) : "") %>'/>
    <%= JcmsUtil.glp(userLang, "ui.com.lbl.ldap-sync") %>
    <daldator:control settings='<%= new EnumerateSettings().name("ldapSync").enumValues("true", "false").enumLabels(yesNo)
        .value(formHandler.isComputedLdapSyncAvailable() ? String.valueOf(formHandler.getComputedLdapSync()) : "") %>'/>
    <%= JcmsUtil.glp(userLang, "ui.com.lbl.language") %>
    <daldator:control settings='<%= new LanguageSettings().name("language").value(Util.getString(formHandler.getComputedLanguage(), "")) %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.groups") %>:
    <% for (Group group : formHandler.getCommonGroups()) { %><%= HttpUtil.encodeForHTML(group.getName(userLang)) %> (<%= group.getId() %>) <% } %><br>
    <%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.lbl.groups-add") %>
    <daldator:control settings='<%= new GroupSettings().name("gidsToAdd").value("") %>'/>
    <%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.lbl.groups-remove") %>
    <daldator:control settings='<%= new GroupSettings().name("gidsToRemove").value("") %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mbr-edit.pub-read-r.title") %>
    <daldator:control settings='<%= new CategorySettings().name("readcids").value(formHandler.getReadCategorySet()) %>'/>
    <label><input type="checkbox" name="noReadCategory" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.none") %></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.remove") %>
    <label><input type="checkbox" name="noRights" value="true"> <%= JcmsUtil.glp(userLang, "ui.com.lbl.rights") %></label>
    <label><input type="checkbox" name="noPhoto" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.lbl.photo") %></label>
    <% if (loggedMember.isAdmin()) { %><label><input type="checkbox" name="noDelegates" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.lbl.delegates") %></label><% } %></p>
  <p><button type="submit" name="opDisable" value="true"><%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.btn.disable") %></button>
    <button type="submit" name="opSyncLDAP" value="true"><%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.btn.sync-ldap") %></button>
    <button type="submit" name="opDetachFromLDAP" value="true"><%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.btn.detach-ldap") %></button></p>
  <% for (String lang : languages) { %>
  <p><%= lang %> <label><%= JcmsUtil.glp(userLang, "ui.adm.mail.subject") %> <input type="text" name="activationMailSubject" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getActivationMailSubjectML().get(lang), "")) %>"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.adm.mail.content") %> <textarea name="activationMailContent"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getActivationMailContentML().get(lang), "")) %></textarea></label></p>
  <% } %>
  <p><label><input type="checkbox" name="sendActivateMailToEnabled" value="true"<%= formHandler.getSendActivateMailToEnabled() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.lbl.activate-enabled") %></label>
    <input type="hidden" name="sendActivateMailToEnabled" value="false">
    <button type="submit" name="opActivate" value="true"><%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.btn.activate") %></button></p>
  <% for (String lang : languages) { %>
  <p><%= lang %> <label><%= JcmsUtil.glp(userLang, "ui.adm.mail.subject") %> <input type="text" name="mailSubject" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getMailSubjectML().get(lang), "")) %>"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.adm.mail.content") %> <textarea name="mailContent"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getMailContentML().get(lang), "")) %></textarea></label></p>
  <% } %>
  <p><button type="submit" name="opSendMail" value="true"><%= JcmsUtil.glp(userLang, "ui.work.mbr-caddy.btn.send-mail") %></button></p>
<%@ include file="/work/caddy/doCaddyManagerEnd.jsp" %>
