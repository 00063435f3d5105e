<%--
  The workflows (WFEditorHandler): a link to the editor of each, the creation of a workflow from
  its labels (one per language, label) and its type, or as a copy of another (wfFrom); the save of
  all the workflows, or their revert.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.WFEditorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.wfList") %></h1>
<ul>
<% for (Workflow wf : formHandler.getWorkflowSet()) { %>
  <li><a href="admin/wfEditor.jsp?id=<%= HttpUtil.encodeForURL(wf.getId()) %>"><%= HttpUtil.encodeForHTML(wf.getLabel(userLang)) %></a> (<%= HttpUtil.encodeForHTML(wf.getId()) %>)</li>
<% } %>
</ul>
<form method="post" action="admin/wfList.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <h2><%= JcmsUtil.glp(userLang, "ui.adm.wf.new") %></h2>
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.label") %> (<%= lang %>) <input type="text" name="label"></label></p>
<% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.wf.type") %> <select name="type"><option value="publish">publish</option><option value="process">process</option></select></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.wf.copy-of") %> <select name="wfFrom"><option value=""></option>
<% for (Workflow wf : formHandler.getWorkflowSet()) { %><option value="<%= HttpUtil.encodeForHTMLAttribute(wf.getId()) %>"><%= HttpUtil.encodeForHTML(wf.getLabel(userLang)) %></option><% } %>
  </select></label></p>
  <button type="submit" name="opAddWorkflow" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
</form>
<form method="post" action="admin/wfList.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <button type="submit" name="opSave" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opRevert" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.type-list.revert") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
