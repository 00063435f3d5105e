<%--
  Batch operations on the groups of the caddy (GroupCaddyManagerHandler): their workspace (newWSId), a search and replace in their names, their deletion; their removal from the caddy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.GroupCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String managerAction = "work/caddy/groupCaddyManager.jsp";
  String managerTitle = "ui.com.lbl.groups";
  Collection<? extends Data> caddyItems = Caddy.getCaddy(request).getGroupList();
%><%@ include file="/work/caddy/doCaddyManagerStart.jsp" %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="newWSId"></label>
    <a href="work/workspace/workspaceChooser.jsp?targetInput=document.caddyForm.newWSId.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.wkspc-chooser") %></a></p>
<%@ include file="/work/caddy/doCaddyManagerEnd.jsp" %>
