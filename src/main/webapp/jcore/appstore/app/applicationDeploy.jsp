<%--
  The deployment of an application (ApplicationDeployHandler: application, groups, members,
  tabName, opDeploy) into the launchers of the members of the groups and of the members.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.ApplicationDeployHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (!ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(loggedMember) || formHandler.getAvailableApplication() == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    jcmsContext.sendRedirect(ApplicationAppHandler.getApplicationLink(new com.daldator.jcms.application.json.Application(formHandler.getAvailableApplication().getId())));
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "appstore.lbl.deploy") %> - <%= HttpUtil.encodeForHTML(formHandler.getAvailableApplication().getTitle(userLang)) %></h1>
<form method="post" action="jcore/appstore/app/applicationDeploy.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="application" value="<%= formHandler.getAvailableApplication().getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.groups") %> <select name="groups" multiple>
<% for (Group group : channel.getDataSet(Group.class)) { %><option value="<%= group.getId() %>"><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></option><% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.members") %> <select name="members" multiple>
<% for (Member member : channel.getDataSet(Member.class)) { %><option value="<%= member.getId() %>"><%= HttpUtil.encodeForHTML(member.getFullName()) %></option><% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.tab") %> <input type="text" name="tabName" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getTabName(), "")) %>"></label></p>
  <button type="submit" name="opDeploy" value="true"><%= JcmsUtil.glp(userLang, "appstore.lbl.deploy") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
