<%--
  Picks a workspace for the page that opened the chooser (targetInput, targetLabel), among those
  that the workspace query finds (com.daldator.jcms.workspace.WorkspaceQueryHandler, by text).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.Workspace" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.workspace.WorkspaceQueryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%@ include file="/work/doChooserPick.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.wkspc-chooser") %></h1>
<form method="get" action="work/workspace/workspaceChooser.jsp">
  <% for (String name : new String[] { "targetInput", "targetLabel" }) { %>
  <input type="hidden" name="<%= name %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter(name), "")) %>">
  <% } %>
  <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("text"), "")) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul>
<% for (Workspace ws : formHandler.getResultSet()) { %>
  <li><a href="#" onclick="return pick('<%= ws.getId() %>', '<%= HttpUtil.encodeForJavaScript(ws.getTitle(userLang)) %>');"><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></a> (<%= ws.getId() %>)</li>
<% } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
