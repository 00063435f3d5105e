<%--
  The portlets that the page builder offers for a type (JPortalEditorHandler: jPortal,
  portletClassName, componentSearchName, workspaceFilter): the components' autocomplete.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*, com.daldator.jcms.portlet.*, com.daldator.jcms.workspace.Workspace" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.JPortalEditorHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  AbstractJPortal jPortal = formHandler.getAvailableJPortal();
  if (loggedMember == null || jPortal == null || formHandler.getPortletClass() == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate() && response.containsHeader("Location")) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<form method="get" action="jcore/jportal/portalSidebar/doComponentCards.jsp">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <input type="hidden" name="portletClassName" value="<%= formHandler.getPortletClass().getName() %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="componentSearchName" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("componentSearchName"), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <select name="workspaceFilter"><option value=""></option>
<% for (Workspace ws : loggedMember.getWorkspaceSet()) { %><option value="<%= ws.getId() %>"<%= ws == formHandler.getAvailableWorkspaceFilter() ? " selected" : "" %>><%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></option><% } %>
  </select></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<ul class="js-autocomplete-field-result">
<% for (Portlet portlet : formHandler.getPortletSet()) { %>
  <li data-portlet-id="<%= portlet.getId() %>"><%= HttpUtil.encodeForHTML(portlet.getTitle(userLang)) %></li>
<% } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
