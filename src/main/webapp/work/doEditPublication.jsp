<%--
  Included by the edit pages of the publication types (types/<Type>/edit<Type>.jsp, written by the
  template edit_Type_.jsp) in their form, after their formHandler (an EditPublicationHandler): what
  the handler reads besides the fields of the type, with the controls of the tag library: the
  categories (cids), workspace (ws), author, readers and writers (authorizedMemberIds,
  authorizedGroupIds, updateMemberIds, updateGroupIds, restrictUpdateRights), the dates (pdate,
  edate, adate), the state (pstatus) and its note (wfNote), the templates, the friendly URLs
  (friendlyURL), the major update and the main language (mainLanguage).
--%><%@ page import="com.daldator.jcms.taglib.settings.impl.*, com.daldator.jcms.workspace.WSTypeEntry" %><%
  java.text.DateFormat editDateFormat = channel.getDateTimeFormat(userLang);
  Workflow editWorkflow = formHandler.getWorkflow();
  WSTypeEntry editTypeEntry = formHandler.getWSTypeEntry();
%>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.categories") %><input type="hidden" name="cids" value="">
  <daldator:control settings='<%= new CategorySettings().name("cids").value(formHandler.getAvailableCategories()) %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %>
  <daldator:control settings='<%= new WorkspaceSettings().name("ws").value(editedWorkspace) %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.author") %>
  <daldator:control settings='<%= new MemberSettings().name("author").value(formHandler.getAvailableAuthor()) %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.read-rights") %>
  <% for (Member reader : formHandler.getAvailableAuthorizedMemberSet()) { %><daldator:control settings='<%= new MemberSettings().name("authorizedMemberIds").value(reader) %>'/><% } %>
  <daldator:control settings='<%= new MemberSettings().name("authorizedMemberIds").value("") %>'/>
  <% for (Group readers : formHandler.getAvailableAuthorizedGroupSet()) { %><daldator:control settings='<%= new GroupSettings().name("authorizedGroupIds").value(readers) %>'/><% } %>
  <daldator:control settings='<%= new GroupSettings().name("authorizedGroupIds").value("") %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.update-rights") %>
  <% for (Member writer : formHandler.getAvailableUpdateMemberSet()) { %><daldator:control settings='<%= new MemberSettings().name("updateMemberIds").value(writer) %>'/><% } %>
  <daldator:control settings='<%= new MemberSettings().name("updateMemberIds").value("") %>'/>
  <% for (Group writers : formHandler.getAvailableUpdateGroupSet()) { %><daldator:control settings='<%= new GroupSettings().name("updateGroupIds").value(writers) %>'/><% } %>
  <daldator:control settings='<%= new GroupSettings().name("updateGroupIds").value("") %>'/>
  <daldator:control settings='<%= new EnumerateSettings().name("restrictUpdateRights").require().enumValues("true", "false")
      .enumLabels(JcmsUtil.glp(userLang, "ui.work.form.lbl.update-rights.rectricted"), JcmsUtil.glp(userLang, "ui.work.form.lbl.update-rights.extended"))
      .value(formHandler.getAvailableRestrictUpdateRights()) %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.pdate") %>
  <daldator:control settings='<%= new DateSettings().name("pdate").displayTime().value(formHandler.getAvailablePdate() == null ? "" : editDateFormat.format(formHandler.getAvailablePdate())) %>'/>
  <%= JcmsUtil.glp(userLang, "ui.work.form.lbl.edate") %>
  <daldator:control settings='<%= new DateSettings().name("edate").displayTime().value(formHandler.getAvailableEdate() == null ? "" : editDateFormat.format(formHandler.getAvailableEdate())) %>'/>
  <%= JcmsUtil.glp(userLang, "ui.work.form.lbl.adate") %>
  <daldator:control settings='<%= new DateSettings().name("adate").displayTime().value(formHandler.getAvailableAdate() == null ? "" : editDateFormat.format(formHandler.getAvailableAdate())) %>'/></p>
  <% if (editWorkflow != null) {
       List<String> states = new ArrayList<String>();
       List<String> stateLabels = new ArrayList<String>();
       for (WFState state : editWorkflow.getStateSet()) {
         states.add(String.valueOf(state.getPstatus()));
         stateLabels.add(state.getLabel(userLang));
       } %>
  <p><%= JcmsUtil.glp(userLang, "ui.com.lbl.pstatus") %>
  <daldator:control settings='<%= new EnumerateSettings().name("pstatus").require().enumValues(states).enumLabels(stateLabels).value(String.valueOf(formHandler.getAvailablePstatus())) %>'/>
  <%= JcmsUtil.glp(userLang, "ui.work.form.lbl.wfnote") %>
  <daldator:control settings='<%= new TextAreaSettings().name("wfNote").value(Util.getString(formHandler.getAvailableWFNote(), "")) %>'/></p>
  <% } %>
  <% if (editTypeEntry != null) { %>
  <p><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.templates") %>
  <% for (Map.Entry<String, Set<TypeTemplateEntry>> usage : editTypeEntry.getTemplateUsageMap().entrySet()) {
       List<String> names = new ArrayList<String>();
       List<String> nameLabels = new ArrayList<String>();
       for (TypeTemplateEntry template : usage.getValue()) {
         names.add(template.getName());
         nameLabels.add(usage.getKey() + ": " + Util.getString(template.getLabel(userLang), template.getName()));
       }
       TypeTemplateEntry chosen = formHandler.getAvailableTemplateEntry(usage.getKey()); %>
  <daldator:control settings='<%= new EnumerateSettings().name("templates").require().enumValues(names).enumLabels(nameLabels).value(chosen == null ? "" : chosen.getName()) %>'/>
  <% } %></p>
  <% } %>
  <p><%= JcmsUtil.glp(userLang, "ui.work.furls.title") %>
  <% if (formHandler.getAvailableFriendlyURLSet() != null) {
       for (String url : formHandler.getAvailableFriendlyURLSet()) { %><daldator:control settings='<%= new TextFieldSettings().name("friendlyURL").value(url) %>'/><% }
     } %>
  <daldator:control settings='<%= new TextFieldSettings().name("friendlyURL").value("") %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.major-update") %>
  <daldator:control settings='<%= new BooleanSettings().name("majorUpdate").require().value(formHandler.getAvailableMajorUpdate()) %>'/>
  <%= JcmsUtil.glp(userLang, "ui.com.lbl.language") %>
  <daldator:control settings='<%= new LanguageSettings().name("mainLanguage").require().value(formHandler.getAvailableMainLanguage()) %>'/></p>
