<%--
  Checks a right of a member on a publication (CheckRightsHandler: member, data, right) and shows
  the result with its explanation.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.CheckRightsHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Member checkedMember = formHandler.getAvailableMember();
  Data checkedData = formHandler.getAvailableData();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.checkRights") %></h1>
<form method="post" action="admin/checkRights.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.member") %> <input type="text" name="member" value="<%= checkedMember == null ? "" : checkedMember.getId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.publication") %> <input type="text" name="data" value="<%= checkedData == null ? "" : checkedData.getId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.check-rights.right") %> <select name="right">
<% for (String right : formHandler.getRightList()) { %>
    <option value="<%= right %>"<%= right.equals(formHandler.getAvailableRight()) ? " selected" : "" %>><%= formHandler.getRightLabel(right) %></option>
<% } %>
  </select></label></p>
  <button type="submit" name="opCheck" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.check-rights.check") %></button>
</form>
<% if (formHandler.getRightInfo() != null) { %>
<p class="result"><%= JcmsUtil.glp(userLang, formHandler.isAuthorized() ? "right-info.checker.authorized" : "right-info.checker.not-authorized") %></p>
<p><%= formHandler.getRightInfo().getExplanationMessage(userLang, userLocale, checkedData, checkedMember) %></p>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
