<%--
  The editor of a workflow (WFEditorHandler: id): its labels (label, one per language), type and id
  (newId); its states, with the addition of a state (pstatus, stateLabel) and its deletion; its
  roles, with the addition of a role (roleName); the save of the workflows and the deletion of
  this one.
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
  <td><form method="post" action="admin/wfEditor.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="id" value="<%= id %>">
    <input type="hidden" name="pstatus" value="<%= state.getPstatus() %>">
    <button type="submit" name="opDeleteState" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></td></tr>
<% } %>
</table>
<form method="post" action="admin/wfEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.wf.pstatus") %> <input type="text" name="pstatus"></label></p>
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.label") %> (<%= lang %>) <input type="text" name="stateLabel"></label></p>
<% } %>
  <button type="submit" name="opAddState" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.wf.add-state") %></button>
</form>
<h2><%= JcmsUtil.glp(userLang, "ui.adm.wf.roles") %></h2>
<ul>
<% for (WFRole role : wf.getRoleSet()) { %>
  <li><%= HttpUtil.encodeForHTML(role.getName(userLang)) %> (<%= HttpUtil.encodeForHTML(role.getRoleId()) %>)</li>
<% } %>
</ul>
<form method="post" action="admin/wfEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
<% for (String lang : channel.getLanguageList()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> (<%= lang %>) <input type="text" name="roleName"></label></p>
<% } %>
  <button type="submit" name="opAddRole" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.wf.add-role") %></button>
</form>
<form method="post" action="admin/wfEditor.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
  <button type="submit" name="opSave" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDeleteWorkflow" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
