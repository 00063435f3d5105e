<%--
  Batch operations on the workspaces of the caddy (WorkspaceCaddyManagerHandler): an administrator to add (administratorsIds), a search and replace in their titles, their deletion; their removal from the caddy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.WorkspaceCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String managerAction = "work/caddy/workspaceCaddyManager.jsp";
  String managerTitle = "ui.com.lbl.workspaces";
  Collection<? extends Data> caddyItems = Caddy.getCaddy(request).getWorkspaceList();
%><%@ include file="/work/caddy/doCaddyManagerStart.jsp" %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.administrators") %> <input type="text" name="administratorsIds"></label>
    <a href="admin/memberChooser.jsp?targetInput=document.caddyForm.administratorsIds.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.member-chooser") %></a></p>
<%@ include file="/work/caddy/doCaddyManagerEnd.jsp" %>
