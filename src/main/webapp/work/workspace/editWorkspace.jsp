<%--
  Creation, update and deletion of a workspace (EditWorkspaceHandler, with its common and type
  handlers, which fill the workspace); also what the REST API forwards its workspace writes to.
  Parameters: id, title (one per language, the channel's first), order, parent (a workspace id),
  catSet (the ids of its root categories), administrators (member ids), useDefaultQuota, quotaValue
  and quotaUnit (B, KB, MB, GB or TB), alertThreshold (percent of the quota).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.*" %><%
%><jsp:useBean id="commonFormHandler" scope="page" class="com.daldator.jcms.workspace.EditWorkspaceCommonHandler"><%
  %><jsp:setProperty name="commonFormHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="commonFormHandler" property="*"/><%
%></jsp:useBean><jsp:useBean id="typeFormHandler" scope="page" class="com.daldator.jcms.workspace.EditWorkspaceTypeHandler"><%
  %><jsp:setProperty name="typeFormHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="typeFormHandler" property="*"/><%
%></jsp:useBean><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.workspace.EditWorkspaceHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="commonFormHandler" value="<%= commonFormHandler %>"/><%
  %><jsp:setProperty name="formHandler" property="typeFormHandler" value="<%= typeFormHandler %>"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Workspace workspace = formHandler.getWorkspace();
  Workspace parent = commonFormHandler.getAvailableParent();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, workspace == null ? "ui.work.ws-edit.new" : "ui.work.ws-edit.edit") %></h1>
<form method="post" action="work/workspace/editWorkspace.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (workspace != null) { %><input type="hidden" name="id" value="<%= workspace.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %>
    <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(commonFormHandler.getAvailableTitle(), true) %>"></label>
    <% for (String lang : channel.getOtherLanguageList()) { %><br><%= lang %>
    <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(commonFormHandler.getAvailableTitle(lang), true) %>"><% } %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.parent") %>
    <input type="text" name="parent" value="<%= parent == null ? "" : parent.getId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.ws-edit.order") %>
    <input type="number" name="order" value="<%= commonFormHandler.getAvailableOrder() %>"></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.ws-edit.categories") %>
    <% if (commonFormHandler.getAvailableCatSet() != null) { for (Object cat : commonFormHandler.getAvailableCatSet()) { %>
    <br><input type="text" name="catSet" value="<%= ((Category) cat).getId() %>"> <%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(((Category) cat).getName(userLang))) %>
    <% } } %><br><input type="text" name="catSet" value=""></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.ws-edit.administrators") %>
    <% for (Member admin : commonFormHandler.getAvailableAdministrators()) { if (admin == null) { continue; } %>
    <br><input type="text" name="administrators" value="<%= admin.getId() %>"> <%= HttpUtil.encodeForHTML(admin.getFullName()) %>
    <% } %><br><input type="text" name="administrators" value=""></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.workspace-quota-use-default") %>
    <select name="useDefaultQuota"><% for (boolean useDefault : new boolean[] { true, false }) { %>
      <option value="<%= useDefault %>"<%= useDefault == formHandler.getAvailableUseDefaultQuota() ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.com.lbl." + useDefault) %></option><% } %>
    </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.workspace-quota") %>
    <input type="number" name="quotaValue" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableQuotaValue()) %>"></label>
    <select name="quotaUnit"><% for (String unit : new String[] { "B", "KB", "MB", "GB", "TB" }) { %>
      <option value="<%= unit %>"<%= unit.equals(formHandler.getAvailableQuotaUnit()) ? " selected" : "" %>><%= unit %></option><% } %>
    </select></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.wrkspc-edit.alert-threshold") %>
    <input type="number" name="alertThreshold" value="<%= formHandler.getAvailableAlertThreshold() %>"> %</label></p>
  <% if (workspace == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
