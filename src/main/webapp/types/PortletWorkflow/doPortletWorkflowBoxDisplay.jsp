<%--
  The display of a workflow portlet (PortletWorkflowHandler): the publications of its queries that
  wait in a workflow state, in the member's workspaces (only the current one, when it is a
  collaborative space and the portlet displays its publications), up to its maximum per workspace,
  their titles cut to its length (0: whole); nothing at all when none waits and the portlet hides.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.PortalManager, com.daldator.jcms.workspace.Workspace, generated.PortletWorkflow" %><%
%><jsp:useBean id="workflowHandler" scope="page" class="com.daldator.jcms.handler.PortletWorkflowHandler"><%
  %><jsp:setProperty name="workflowHandler" property="pageContext" value="<%= pageContext %>"/><%
%></jsp:useBean><%
  PortletWorkflow box = (PortletWorkflow) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  Set<Publication> waiting = loggedMember == null ? Collections.<Publication>emptySet() : workflowHandler.getPublicationSet(box.getQueries(), box.getMaximumItemsPerWorkspace(), null);
  List<Publication> shown = new ArrayList<Publication>();
  Map<Workspace, Integer> countPerWorkspace = new HashMap<Workspace, Integer>();
  for (Publication pub : waiting) {
    int count = Util.toInt(countPerWorkspace.get(pub.getWorkspace()), 0);
    if (box.getMaximumItemsPerWorkspace() <= 0 || count < box.getMaximumItemsPerWorkspace()) {
      countPerWorkspace.put(pub.getWorkspace(), count + 1);
      shown.add(pub);
    }
  }
  if (shown.isEmpty() && box.getHideIfNoItem()) {
    return;
  }
%><ul class="portlet-workflow">
<% for (Publication pub : shown) {
     String title = box.getTruncateItemsLength() > 0 ? Util.truncate(pub.getTitle(userLang), box.getTruncateItemsLength(), "...") : pub.getTitle(userLang); %>
  <li><a href="<%= HttpUtil.encodeForHTMLAttribute(pub.getDisplayUrl(userLocale)) %>"><%= HttpUtil.encodeForHTML(title) %></a> (<%= HttpUtil.encodeForHTML(pub.getWorkspace().getTitle(userLang)) %>)</li>
<% } %>
</ul>
<% if (shown.isEmpty()) { %><p><%= JcmsUtil.glp(userLang, "ui.com.lbl.no-result") %></p><% } %>
