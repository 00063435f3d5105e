<%--
  The editor of a workflow (WFEditorHandler: id): its labels (label, one per language), type and id
  (newId); its states (pstatus chooses one to update or delete), each with its labels
  (stateLabel), descriptions (stateDescription), new status number (newPstatus), color, initial
  state (initState), the alerts sent when a publication enters it (inAuthor, inWorkers with
  repeatTime, inAdmins, inManager) or leaves it (outAuthor...), its express delay (duration in
  minutes, then the status targetPstatus) and its reminder (minutes); its roles (editRole chooses
  one to update or delete; roleName and roleDescription, one per language); its transitions
  (opUpdateMatrix: for each role and state, trans.<role id>.<status> holds the statuses that the
  role may move a publication to); the save of the workflows and the deletion of this one.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.WFEditorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Workflow wf = formHandler.getWorkflow();
  if (wf == null) {
    response.sendRedirect(ServletUtil.getBaseUrl(request) + "admin/wfList.jsp");
    return;
  }
  String id = HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableId());
  Map labels = formHandler.getAvailableLabelMap();
  WFState editedState = formHandler.getAvailableState();
  WFRole editedRole = formHandler.getAvailableRole();
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(wf.getLabel(userLang)) %></h1>
<p><a href="admin/wfList.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.mn.wfList") %></a></p>
<form method="post" action="admin/wfEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.label") %> (<%= lang %>) <input type="text" name="label" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(labels == null ? null : (String) labels.get(lang), "")) %>"></label></p>
<% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.wf.id") %> <input type="text" name="newId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableNewId(), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.wf.type") %> <select name="type">
<% for (String type : new String[] { "publish", "process" }) { %><option value="<%= type %>"<%= type.equals(formHandler.getAvailableType()) ? " selected" : "" %>><%= type %></option><% } %>
  </select></label></p>
  <button type="submit" name="opUpdateWorkflow" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.update") %></button>
</form>
<h2><%= JcmsUtil.glp(userLang, "ui.adm.wf.states") %></h2>
<table>
<% for (WFState state : wf.getStateSet()) { %>
<tr><td><%= state.getPstatus() %></td><td><%= HttpUtil.encodeForHTML(state.getLabel(userLang)) %></td>
  <td><%= HttpUtil.encodeForHTML(Util.getString(state.getColor(), "")) %></td>
  <td><% if (state.getDuration() > 0) { %><%= JcmsUtil.glp(userLang, "ui.adm.wf.express", state.getDuration(), state.getTargetPstatus()) %><% } %>
    <% if (state.getReminder() > 0) { %><%= JcmsUtil.glp(userLang, "ui.adm.wf.reminder-after", state.getReminder()) %><% } %></td>
  <td><a href="admin/wfEditor.jsp?id=<%= HttpUtil.encodeForURL(formHandler.getAvailableId()) %>&amp;pstatus=<%= state.getPstatus() %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.edit") %></a></td>
  <td><form method="post" action="admin/wfEditor.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="id" value="<%= id %>">
    <input type="hidden" name="pstatus" value="<%= state.getPstatus() %>">
    <button type="submit" name="opDeleteState" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></td></tr>
<% } %>
</table>
<h3><%= JcmsUtil.glp(userLang, editedState == null ? "ui.adm.wf.add-state" : "ui.adm.wf.edit-state") %></h3>
<form method="post" action="admin/wfEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
<% if (editedState == null) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.wf.pstatus") %> <input type="text" name="pstatus" value="<%= formHandler.getAvailablePstatus() %>"></label></p>
<% } else { %>
  <input type="hidden" name="pstatus" value="<%= editedState.getPstatus() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.wf.pstatus") %> <input type="text" name="newPstatus" value="<%= formHandler.getAvailablePstatus() %>"></label></p>
<% } %>
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.label") %> (<%= lang %>) <input type="text" name="stateLabel" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableStateLabel(lang), "")) %>"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %> (<%= lang %>) <input type="text" name="stateDescription" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableDescription(lang), "")) %>"></label></p>
<% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.wf.color") %> <input type="text" name="color" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableColor(), "")) %>"></label></p>
<% if (formHandler.showInitState()) { %>
  <p><label><input type="checkbox" name="initState" value="true"<%= formHandler.getAvailableInitState() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf.init-state") %></label></p>
<% } %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.wf.alerts-in") %>
    <label><input type="checkbox" name="inAuthor" value="true"<%= formHandler.getAvailableInAuthor() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf-edit.st.lbl.alert-author") %></label>
    <label><input type="checkbox" name="inWorkers" value="true"<%= formHandler.getAvailableInWorkers() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf-edit.st.lbl.alert-workers") %></label>
    <label><%= JcmsUtil.glp(userLang, "ui.adm.wf.repeat-time") %> <input type="number" name="repeatTime" value="<%= formHandler.getAvailableRepeatTime() %>"></label>
    <label><input type="checkbox" name="inAdmins" value="true"<%= formHandler.getAvailableInAdmins() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf-edit.st.lbl.alert-admins") %></label>
    <label><input type="checkbox" name="inManager" value="true"<%= formHandler.getAvailableInManager() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf-edit.st.lbl.alert-manager") %></label></p>
<% if (formHandler.showOutgoingActions()) { %>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.wf.alerts-out") %>
    <label><input type="checkbox" name="outAuthor" value="true"<%= formHandler.getAvailableOutAuthor() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf-edit.st.lbl.alert-author") %></label>
    <label><input type="checkbox" name="outWorkers" value="true"<%= formHandler.getAvailableOutWorkers() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf-edit.st.lbl.alert-workers") %></label>
    <label><input type="checkbox" name="outAdmins" value="true"<%= formHandler.getAvailableOutAdmins() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf-edit.st.lbl.alert-admins") %></label>
    <label><input type="checkbox" name="outManager" value="true"<%= formHandler.getAvailableOutManager() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.adm.wf-edit.st.lbl.alert-manager") %></label></p>
<% } %>
<% if (formHandler.showWorkflowExpress()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.wf.duration") %> <input type="number" name="duration" value="<%= formHandler.getAvailableDuration() %>"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.adm.wf.target-pstatus") %> <select name="targetPstatus"><option value=""></option>
    <% for (WFState target : wf.getStateSet()) { %><option value="<%= target.getPstatus() %>"<%= String.valueOf(target.getPstatus()).equals(formHandler.getAvailaibleTargetPstatus()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(target.getLabel(userLang)) %></option><% } %>
    </select></label></p>
<% } %>
<% if (formHandler.showReminder()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.wf.reminder") %> <input type="number" name="reminder" value="<%= formHandler.getAvailableReminder() %>"></label></p>
<% } %>
  <button type="submit" name="<%= editedState == null ? "opAddState" : "opUpdateState" %>" value="true"><%= JcmsUtil.glp(userLang, editedState == null ? "ui.adm.wf.add-state" : "ui.com.btn.save") %></button>
</form>
<h2><%= JcmsUtil.glp(userLang, "ui.adm.wf.roles") %></h2>
<ul>
<% for (WFRole role : wf.getRoleSet()) { %>
  <li><%= HttpUtil.encodeForHTML(role.getName(userLang)) %> (<%= HttpUtil.encodeForHTML(role.getRoleId()) %>)
    <form method="post" action="admin/wfEditor.jsp">
      <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
      <input type="hidden" name="id" value="<%= id %>">
      <input type="hidden" name="editRole" value="<%= HttpUtil.encodeForHTMLAttribute(role.getId()) %>">
      <button type="submit" name="opEditRole" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.edit") %></button>
      <button type="submit" name="opDeleteRole" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
    </form></li>
<% } %>
</ul>
<form method="post" action="admin/wfEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
  <% if (editedRole != null) { %><input type="hidden" name="editRole" value="<%= HttpUtil.encodeForHTMLAttribute(editedRole.getId()) %>"><% } %>
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> (<%= lang %>) <input type="text" name="roleName" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableRoleName(lang), "")) %>"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %> (<%= lang %>) <input type="text" name="roleDescription" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableRoleDescription(lang), "")) %>"></label></p>
<% } %>
  <button type="submit" name="<%= editedRole == null ? "opAddRole" : "opUpdateRole" %>" value="true"><%= JcmsUtil.glp(userLang, editedRole == null ? "ui.adm.wf.add-role" : "ui.com.btn.save") %></button>
</form>
<h2><%= JcmsUtil.glp(userLang, "ui.adm.wf.transitions") %></h2>
<form method="post" action="admin/wfEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
<% for (WFRole role : wf.getRoleSet()) { %>
  <h3><%= HttpUtil.encodeForHTML(role.getName(userLang)) %></h3>
  <table>
    <tr><th></th><% for (WFState target : wf.getStateSet()) { %><th><%= HttpUtil.encodeForHTML(target.getLabel(userLang)) %></th><% } %></tr>
  <% for (WFState source : wf.getStateSet()) { %>
    <tr><td><%= HttpUtil.encodeForHTML(source.getLabel(userLang)) %></td>
    <% for (WFState target : wf.getStateSet()) {
         boolean allowed = false;
         for (WFTransition transition : source.getTransitionSet()) {
           allowed |= transition.getTarget() == target && transition.contains(role);
         } %>
      <td><% if (source != target) { %><input type="checkbox" name="trans.<%= HttpUtil.encodeForHTMLAttribute(role.getId()) %>.<%= source.getPstatus() %>" value="<%= target.getPstatus() %>"<%= allowed ? " checked" : "" %>><% } %></td>
    <% } %></tr>
  <% } %>
  </table>
<% } %>
  <button type="submit" name="opUpdateMatrix" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.wf.update-matrix") %></button>
</form>
<form method="post" action="admin/wfEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
  <button type="submit" name="opSave" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDeleteWorkflow" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
