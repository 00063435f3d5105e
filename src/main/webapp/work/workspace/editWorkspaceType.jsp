<%--
  The settings of a publication type in a workspace (EditWSTypeEntryHandler; operations opCreate,
  opUpdate, opDelete, opCancel): parameters ws (the workspace) and typeName (the class), the label
  and description of the type in the workspace, its workflow, and whether it may be debated.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.workspace.EditWSTypeEntryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="ws" param="ws"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="typeName" param="typeName"/><%
%></jsp:useBean><%
  Workspace ws = formHandler.getWorkspace();
  if (ws == null || loggedMember == null || !(loggedMember.isAdmin(ws) || jcmsContext.checkAccess("admin/work/workspace"))) {
    jcmsContext.sendForbidden();
    return;
  }
  String self = "work/workspace/editWorkspaceType.jsp?ws=" + ws.getId() + "&typeName=" + Util.getString(request.getParameter("typeName"), "");
  if (formHandler.validate() || request.getAttribute("redirect") != null) {
    return;
  }
  Class<?> type = formHandler.getType();
  WSTypeEntry wste = type == null ? null : ws.getWSTypeEntry(type);
  Map<String, String> labels = formHandler.getAvailableLabelMap();
  Map<String, String> descriptions = formHandler.getAvailableDescriptionMap();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %><%= type == null ? "" : " - " + HttpUtil.encodeForHTML(channel.getTypeLabel(type, userLang)) %></h1>
<% if (wste != null) { %>
<form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(self) %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.type-label") %>
    <input type="text" name="label" value="<%= HttpUtil.encodeForHTMLAttribute(labels == null ? "" : Util.getString(labels.get(channel.getLanguage()), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %>
    <textarea name="description"><%= HttpUtil.encodeForHTML(descriptions == null ? "" : Util.getString(descriptions.get(channel.getLanguage()), "")) %></textarea></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.workflow") %>
    <select name="workflowId">
    <% for (Workflow workflow : WorkflowManager.getInstance().getWorkflowSet(type)) { %>
      <option value="<%= workflow.getId() %>"<%= workflow.getId().equals(formHandler.getAvailableWorkflowId()) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(workflow.getLabel(userLang)) %></option>
    <% } %>
    </select></label></p>
  <p><label><input type="checkbox" name="debatable" value="true"<%= formHandler.getAvailableDebatable() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.lbl.debatable") %></label>
    <input type="hidden" name="debatable" value="false"></p>
  <% if (wste.isPersisted()) { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } else { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <% } %>
</form>
<% } %>
<p><a href="work/workspace/adminWorkspace.jsp?id=<%= ws.getId() %>&amp;tab=types"><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.tab.types") %></a></p>
<%@ include file="/jcore/doFooter.jsp" %>
