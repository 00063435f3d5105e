<%--
  The reset of the application launchers of members and of the members of groups
  (ResetApplicationLauncherModal: members, groups, opResetLauncher), for the administrators of
  the application store.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*" %><%
  if (!ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(loggedMember)) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.ResetApplicationLauncherModal"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    jcmsContext.setSuccessMsg(JcmsUtil.glp(userLang, "appstore.admin.reset-launcher.done"));
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "appstore.admin.reset-launcher") %></h1>
<form method="post" action="jcore/appstore/app/resetApplicationLauncherModal.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.groups") %> <select name="groups" multiple>
<% for (Group group : channel.getDataSet(Group.class)) { %><option value="<%= group.getId() %>"><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></option><% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.members") %> <select name="members" multiple>
<% for (Member member : channel.getDataSet(Member.class)) { %><option value="<%= member.getId() %>"><%= HttpUtil.encodeForHTML(member.getFullName()) %></option><% } %>
  </select></label></p>
  <button type="submit" name="opResetLauncher" value="true"><%= JcmsUtil.glp(userLang, "appstore.admin.reset-launcher") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
