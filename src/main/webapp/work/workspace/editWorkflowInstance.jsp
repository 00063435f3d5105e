<%--
  The workflows that a type (typeName) may use in a workspace (wsId), with the groups given
  (EditWorkflowInstanceHandler: selectedWorkflows, groups; addAll and deleteAll move every
  workflow).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.EditWorkflowInstanceHandler" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.workspace.EditWorkflowInstanceHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Set<Workflow> selected = formHandler.getSelectedWorkflowSet();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.wf-instance.title") %></h1>
<form method="post" action="work/workspace/editWorkflowInstance.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="wsId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getWsId(), "")) %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.type") %> <input type="text" name="typeName" value="<%= formHandler.getType() == null ? "" : formHandler.getType().getName() %>"></label></p>
  <% if (formHandler.getType() != null) { %>
  <ul>
  <% for (Object o : WorkflowManager.getInstance().getWorkflowSet(formHandler.getType())) { Workflow wf = (Workflow) o; %>
    <li><label><input type="checkbox" name="selectedWorkflows" value="<%= wf.getId() %>"<%= selected.contains(wf) ? " checked" : "" %>> <%= HttpUtil.encodeForHTML(wf.getLabel(userLang)) %></label></li>
  <% } %>
  </ul>
  <button type="submit" name="addAll" value="<%= EditWorkflowInstanceHandler.COPY_ALL_TEXT %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.select-all") %></button>
  <button type="submit" name="deleteAll" value="<%= EditWorkflowInstanceHandler.DELETE_ALL_TEXT %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.clear") %></button>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.groups") %> <input type="text" name="preselectedGroups" value="<%= Util.join(JcmsUtil.dataArrayToStringArray(formHandler.getAvailableGroups()), ",") %>"></label></p>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.refresh") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
