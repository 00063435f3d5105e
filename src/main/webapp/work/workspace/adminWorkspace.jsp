<%--
  Administration of a workspace (parameter id; the default workspace when none), in three tabs
  (parameter tab): "general", its title and administrators (EditWorkspaceCommonHandler, opUpdate);
  "types", the publication types that it accepts and their workflow (EditWorkspaceTypeHandler,
  opUpdate; "disabled" leaves a type out); "roles", the members and groups of the roles of its
  workflows (EditWorkspaceRoleHandler, opSaveRole with the role).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.*" %><%
  Workspace ws = channel.getWorkspace(Util.getString(request.getParameter("id"), channel.getDefaultWorkspace() == null ? "" : channel.getDefaultWorkspace().getId()));
  if (ws == null || loggedMember == null || !(loggedMember.isAdmin(ws) || jcmsContext.checkAccess("admin/work/workspace"))) {
    jcmsContext.sendForbidden();
    return;
  }
  String tab = Util.getString(request.getParameter("tab"), "general");
  String self = "work/workspace/adminWorkspace.jsp?id=" + ws.getId() + "&tab=" + tab;
  AbstractEditWorkspaceHandler formHandler = "types".equals(tab) ? new EditWorkspaceTypeHandler()
      : "roles".equals(tab) ? new EditWorkspaceRoleHandler() : new EditWorkspaceCommonHandler();
  pageContext.setAttribute("formHandler", formHandler);
%><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
%><jsp:setProperty name="formHandler" property="*"/><%
%><jsp:setProperty name="formHandler" property="id" value="<%= ws.getId() %>"/><%
  if (formHandler.validate() || request.getAttribute("redirect") != null) {
    return;
  }
  ws = channel.getWorkspace(ws.getId());
  request.setAttribute("title", ws.getTitle(userLang));
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></h1>
<p><a href="work/workspace/adminWorkspace.jsp?id=<%= ws.getId() %>&amp;tab=general"><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.tab.general") %></a>
   <a href="work/workspace/adminWorkspace.jsp?id=<%= ws.getId() %>&amp;tab=types"><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.tab.types") %></a>
   <a href="work/workspace/adminWorkspace.jsp?id=<%= ws.getId() %>&amp;tab=roles"><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.tab.roles") %></a></p>
<% if (formHandler instanceof EditWorkspaceCommonHandler) { EditWorkspaceCommonHandler common = (EditWorkspaceCommonHandler) formHandler; %>
<form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %>
    <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(common.getAvailableTitle()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.admin") %>
    <select name="administrators" multiple size="5">
    <% List<Member> admins = Arrays.asList(common.getAvailableAdministrators());
       for (Member member : new TreeSet<Member>(channel.getDataSet(Member.class))) { if (member.isAccount() && !member.isDisabled()) { %>
      <option value="<%= member.getId() %>"<%= admins.contains(member) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(member.getFullName()) %></option>
    <% } } %>
    </select></label></p>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } else if (formHandler instanceof EditWorkspaceTypeHandler) { EditWorkspaceTypeHandler types = (EditWorkspaceTypeHandler) formHandler;
     Map typeMap = types.getAvailableTypeMap(); %>
<form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
  <table>
  <% for (Class<? extends Publication> type : channel.getPublicationTypeList(userLang)) { if (!java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
       Object wf = typeMap.get(type);
       String wfId = wf instanceof WSTypeEntry ? ((WSTypeEntry) wf).getWorkflowId() : (String) wf; %>
    <tr><td><%= HttpUtil.encodeForHTML(Util.getString(channel.getTypeLabel(type, userLang), type.getSimpleName())) %></td><td>
      <select name="typeMap">
        <option value="<%= type.getName() %>|disabled"><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.type-disabled") %></option>
      <% for (Workflow workflow : WorkflowManager.getInstance().getWorkflowSet(type)) { %>
        <option value="<%= type.getName() %>|<%= workflow.getId() %>"<%= typeMap.containsKey(type) && workflow.getId().equals(Util.getString(wfId, WorkflowManager.DEFAULT_WORKFLOW.getId())) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(workflow.getLabel(userLang)) %></option>
      <% } %>
      </select>
      <% if (typeMap.containsKey(type)) { %><a href="work/workspace/editWorkspaceType.jsp?ws=<%= ws.getId() %>&amp;typeName=<%= type.getName() %>"><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.type-settings") %></a><% } %></td></tr>
  <% } } %>
  </table>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } else { EditWorkspaceRoleHandler roles = (EditWorkspaceRoleHandler) formHandler;
     Map<String, WKRole> roleMap = roles.getAvailableRoleMap(); %>
<% for (Workflow workflow : roles.getAvailableWorkflowSet()) { for (WFRole role : workflow.getRoleSet()) { WKRole wkRole = roleMap.get(role.getId());
     Set<Member> roleMembers = wkRole == null || wkRole.getMemberList() == null ? new HashSet<Member>() : new HashSet<Member>(wkRole.getMemberList());
     Set<Group> roleGroups = wkRole == null || wkRole.getGroupList() == null ? new HashSet<Group>() : new HashSet<Group>(wkRole.getGroupList()); %>
<form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <h2><%= HttpUtil.encodeForHTML(role.getName(userLang)) %> (<%= HttpUtil.encodeForHTML(workflow.getLabel(userLang)) %>)</h2>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.role-members") %>
    <select name="roleMembers" multiple size="5">
    <% for (Member member : new TreeSet<Member>(channel.getDataSet(Member.class))) { if (member.isAccount() && !member.isDisabled()) { %>
      <option value="<%= member.getId() %>"<%= roleMembers.contains(member) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(member.getFullName()) %></option>
    <% } } %>
    </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.role-groups") %>
    <select name="roleGroups" multiple size="3">
    <% for (Group group : roles.getAvailableGroupSet()) { %>
      <option value="<%= group.getId() %>"<%= roleGroups.contains(group) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></option>
    <% } %>
    </select></label></p>
  <button type="submit" name="opSaveRole" value="<%= role.getId() %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } } %>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
