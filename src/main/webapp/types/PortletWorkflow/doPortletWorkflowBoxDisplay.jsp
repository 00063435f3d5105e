<%--
  The display of a workflow portlet (PortletWorkflowHandler): the publications of its queries that
  wait in a workflow state, in the member's workspaces, up to its maximum per workspace.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.PortalManager, generated.PortletWorkflow" %><%
%><jsp:useBean id="workflowHandler" scope="page" class="com.daldator.jcms.handler.PortletWorkflowHandler"><%
  %><jsp:setProperty name="workflowHandler" property="pageContext" value="<%= pageContext %>"/><%
%></jsp:useBean><%
  PortletWorkflow box = (PortletWorkflow) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  Set<Publication> waiting = loggedMember == null ? Collections.<Publication>emptySet() : workflowHandler.getPublicationSet(box.getQueries(), box.getMaximumItemsPerWorkspace(), null);
%><ul class="portlet-workflow">
<% for (Publication pub : waiting) { %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(pub.getDisplayUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a> (<%= HttpUtil.encodeForHTML(pub.getWorkspace().getTitle(userLang)) %>)</li>
<% } %>
</ul>
<% if (waiting.isEmpty()) { %><p><%= JcmsUtil.glp(userLang, "ui.com.lbl.no-result") %></p><% } %>
