<%--
  The access control lists (ACL) of the site, with the links to edit them and to create one
  (admin/editAcl.jsp, where EditAclHandler sends back here); opened as a chooser (targetInput,
  targetLabel), each list's name picks it for the page that opened the chooser.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.isAdmin()) {
    jcmsContext.sendForbidden();
    return;
  }
  boolean chooser = Util.notEmpty(request.getParameter("targetInput"));
%><%@ include file="/admin/doAdminHeader.jsp" %><% if (chooser) { %><%@ include file="/work/doChooserPick.jsp" %><% } %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.accessManager") %></h1>
<p><a href="admin/editAcl.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.acl.new") %></a></p>
<table>
<%
  Set<com.daldator.jcms.accesscontrol.AccessControlList> acls = channel.getDataSet(com.daldator.jcms.accesscontrol.AccessControlList.class);
  for (com.daldator.jcms.accesscontrol.AccessControlList acl : acls == null ? new TreeSet<com.daldator.jcms.accesscontrol.AccessControlList>() : acls) {
%>
<tr>
  <td><a href="admin/editAcl.jsp?id=<%= acl.getId() %>"<% if (chooser) { %> onclick="return pick('<%= acl.getId() %>', '<%= HttpUtil.encodeForJavaScript(acl.getName()) %>');"<% } %>><%= HttpUtil.encodeForHTML(acl.getName()) %></a></td>
  <td><%= HttpUtil.encodeForHTML(acl.getExplicitResourceToAuthorizationMap().toString()) %></td>
  <td><%= HttpUtil.encodeForHTML(JcmsUtil.join(acl.getGroupSet(), ", ", userLang)) %></td>
</tr>
<% } %>
</table>
<%@ include file="/admin/doAdminFooter.jsp" %>
