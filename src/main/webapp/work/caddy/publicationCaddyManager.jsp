<%--
  Batch operations on the publications of the caddy (PublicationCaddyManagerHandler): the update
  of their common state, author, workspace, categories (cids, noCategory), readers and writers
  (authorizedMemberIds, authorizedGroups, noReadRight, updateMemberIds, updateGroups,
  noUpdateRight, restrictUpdateRights), dates (pdate, edate, adate, noPdate, noEdate, noAdate),
  templates (with updateTemplates), tracking, main language, friendly URLs, major update, the skin
  of portlets (a field with its update<Field> flag) and a search and replace in their titles;
  their trash or deletion; their removal from the caddy. The rights and categories are sent as
  the common ones that the form shows: the handler removes those that the form no longer holds.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy, com.daldator.jcms.taglib.settings.impl.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.PublicationCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Workflow workflow = formHandler.getCommonWorkflow();
  // The dates are empty: a date given replaces that of every publication
  String[] dateNames = { "pdate", "edate", "adate" };
  // The skin fields that the handler reads for the portlets of the caddy, each with its flag update<Field>
  List<String> skinFields = new ArrayList<String>();
  if (formHandler.isPortal()) {
    skinFields.addAll(Arrays.asList("child", "exactCategory", "cssFile"));
  }
  if (formHandler.isPortletSkinable()) {
    skinFields.addAll(Arrays.asList("skinClasses", "skinFooter", "expandState", "popupState"));
  }
  if (formHandler.isPortlet()) {
    skinFields.addAll(Arrays.asList("backImage", "border", "backColor", "borderColor", "insetTop", "insetLeft", "cellPadding", "insetRight",
        "insetBottom", "width", "alignTable", "alignV", "alignH", "behaviorCopy", "condition", "abilities"));
  }
  if (formHandler.isPortalElement()) {
    skinFields.addAll(Arrays.asList("cacheType", "cacheSensibility", "invalidClass", "invalidTime"));
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.caddy.title") %>: <%= JcmsUtil.glp(userLang, "ui.com.lbl.publications") %></h1>
<form method="post" action="work/caddy/publicationCaddyManager.jsp" name="caddyForm">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <ul>
  <% for (Publication pub : Caddy.getCaddy(request).getPublicationList()) { %>
    <li><label><input type="checkbox" name="removeIds" value="<%= pub.getId() %>">
      <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></label> (<%= HttpUtil.encodeForHTML(pub.getWFStateLabel(userLang)) %>)</li>
  <% } %>
  </ul>
  <button type="submit" name="opRemoveCaddy" value="true"><%= JcmsUtil.glp(userLang, "ui.com.alt.remove-caddy") %></button>
  <button type="submit" name="opClearCaddy" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.clear") %></button>
  <% if (workflow != null) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.pstatus") %> <select name="pstatus">
    <option value=""></option>
    <% for (WFState state : workflow.getStateSet()) { %>
    <option value="<%= state.getPstatus() %>"><%= HttpUtil.encodeForHTML(state.getLabel(userLang)) %></option>
    <% } %>
  </select></label></p>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.author") %> <input type="text" name="authorId"></label>
    <a href="admin/memberChooser.jsp?targetInput=document.caddyForm.authorId.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.member-chooser") %></a></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="newWSId"></label>
    <a href="work/workspace/workspaceChooser.jsp?targetInput=document.caddyForm.newWSId.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.wkspc-chooser") %></a></p>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.categories") %>
    <% for (Category cat : formHandler.getCategorySet()) { %>
    <label><input type="checkbox" name="cids" value="<%= cat.getId() %>" checked> <%= HttpUtil.encodeForHTML(cat.getName(userLang)) %></label>
    <% } %>
    <input type="text" name="cids">
    <a href="work/categoryChooser.jsp?targetInput=document.caddyForm.cids.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></a>
    <label><input type="checkbox" name="noCategory" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.none") %></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.read-rights") %>
    <% for (Member reader : formHandler.getAvailableAuthorizedMemberSet() == null ? new TreeSet<Member>() : formHandler.getAvailableAuthorizedMemberSet()) { %><daldator:control settings='<%= new MemberSettings().name("authorizedMemberIds").value(reader) %>'/><% } %>
    <daldator:control settings='<%= new MemberSettings().name("authorizedMemberIds").value("") %>'/>
    <% for (Group readers : formHandler.getAvailableAuthorizedGroups()) { %><daldator:control settings='<%= new GroupSettings().name("authorizedGroups").value(readers) %>'/><% } %>
    <daldator:control settings='<%= new GroupSettings().name("authorizedGroups").value("") %>'/>
    <label><input type="checkbox" name="noReadRight" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.none") %></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.update-rights") %>
    <% for (Member writer : formHandler.getAvailableUpdateMemberSet() == null ? new TreeSet<Member>() : formHandler.getAvailableUpdateMemberSet()) { %><daldator:control settings='<%= new MemberSettings().name("updateMemberIds").value(writer) %>'/><% } %>
    <daldator:control settings='<%= new MemberSettings().name("updateMemberIds").value("") %>'/>
    <% for (Group writers : formHandler.getAvailableUpdateGroups()) { %><daldator:control settings='<%= new GroupSettings().name("updateGroups").value(writers) %>'/><% } %>
    <daldator:control settings='<%= new GroupSettings().name("updateGroups").value("") %>'/>
    <label><input type="checkbox" name="noUpdateRight" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.none") %></label>
    <daldator:control settings='<%= new EnumerateSettings().name("restrictUpdateRights").enumValues("true", "false")
        .enumLabels(JcmsUtil.glp(userLang, "ui.work.form.lbl.update-rights.rectricted"), JcmsUtil.glp(userLang, "ui.work.form.lbl.update-rights.extended"))
        .value(formHandler.getAvailableRestrictUpdateRights() == null ? "" : formHandler.getAvailableRestrictUpdateRights().toString()) %>'/></p>
  <p><% for (int i = 0; i < dateNames.length; i++) { %>
    <%= JcmsUtil.glp(userLang, "ui.work.form.lbl." + dateNames[i]) %>
    <daldator:control settings='<%= new DateSettings().name(dateNames[i]).displayTime().value("") %>'/>
    <label><input type="checkbox" name="<%= "no" + Util.recapitalize(dateNames[i]) %>" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.none") %></label>
  <% } %></p>
  <% if (formHandler.isTypeHomogeneous() && formHandler.getAvailableTemplates() != null) { %>
  <p><label><input type="checkbox" name="updateTemplates" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.form.lbl.templates") %></label>
    <% for (String template : formHandler.getAvailableTemplates()) { %><daldator:control settings='<%= new TextFieldSettings().name("templates").value(template) %>'/><% } %></p>
  <% } %>
  <p><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.tracked") %>
    <daldator:control settings='<%= new EnumerateSettings().name("tracked").enumValues("true", "false").enumLabels(JcmsUtil.glp(userLang, "ui.com.lbl.yes"), JcmsUtil.glp(userLang, "ui.com.lbl.no"))
        .value(formHandler.isCommonTrackedAvailable() ? String.valueOf(formHandler.getCommonTracked()) : "") %>'/>
    <%= JcmsUtil.glp(userLang, "ui.com.lbl.language") %>
    <daldator:control settings='<%= new LanguageSettings().name("mainLanguage").value(Util.getString(formHandler.getCommonMainLanguage(), "")) %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.furls.title") %>
    <label><input type="checkbox" name="removeFriendlyURLs" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.none") %></label>
    <label><input type="checkbox" name="generateFriendlyURLs" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.generate") %></label>
    <label><input type="checkbox" name="majorUpdate" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.form.lbl.major-update") %></label></p>
  <% if (!skinFields.isEmpty()) { %>
  <p><% for (String field : skinFields) {
          TypeFieldEntry tfe = channel.getTypeFieldEntry(formHandler.getCommonSuperClass(), field, true); %>
    <label><input type="checkbox" name="<%= "update" + Util.recapitalize(field) %>" value="true"> <%= HttpUtil.encodeForHTML(tfe == null ? field : tfe.getLabel(userLang)) %></label>
    <input type="text" name="<%= field %>"><br>
  <% } %></p>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.search") %> <input type="text" name="searchPattern"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.replace") %> <input type="text" name="replacePattern"></label>
    <label><input type="checkbox" name="useRegExp" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.regexp") %></label></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <% if (formHandler.containsOnlyTrashablePublication()) { %>
  <button type="submit" name="opTrash" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.trash") %></button>
  <% } %>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
