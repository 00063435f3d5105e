<%--
  The recommendation of an application (RecommendApplicationHandler: shortcut, recommendMembers,
  recommendGroups, recommendMessage, opRecommend): an alert to the chosen members.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.application.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.RecommendApplicationHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null || formHandler.getAvailableShortcut() == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    jcmsContext.setSuccessMsg(JcmsUtil.glp(userLang, "appstore.lbl.recommended"));
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "appstore.lbl.recommend") %> - <%= HttpUtil.encodeForHTML(formHandler.getAvailableShortcut().getTitle(userLang)) %></h1>
<form method="post" action="jcore/appstore/app/recommendApplication.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="shortcut" value="<%= formHandler.getAvailableShortcut().getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.groups") %> <select name="recommendGroups" multiple>
<% for (Group group : channel.getDataSet(Group.class)) { %><option value="<%= group.getId() %>"><%= HttpUtil.encodeForHTML(group.getName(userLang)) %></option><% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.members") %> <select name="recommendMembers" multiple>
<% for (Member member : channel.getDataSet(Member.class)) { %><option value="<%= member.getId() %>"><%= HttpUtil.encodeForHTML(member.getFullName()) %></option><% } %>
  </select></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "appstore.lbl.message") %> <textarea name="recommendMessage"></textarea></label></p>
  <button type="submit" name="opRecommend" value="true"><%= JcmsUtil.glp(userLang, "appstore.lbl.recommend") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
