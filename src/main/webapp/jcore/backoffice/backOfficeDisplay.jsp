<%--
  The sidebar of the back office (BackOfficeDisplayHandler, for the members who reach "admin/"):
  opened or closed as the member last chose, with the form that saves the choice through
  backOfficeAction.jsp.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.backoffice.BackOfficeDisplayHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  boolean opened = formHandler.isSidebarOpened();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<p class="backoffice-sidebar <%= opened ? "opened" : "closed" %>"><%= JcmsUtil.glp(userLang, opened ? "backoffice.sidebar.opened" : "backoffice.sidebar.closed") %></p>
<form method="post" action="jcore/backoffice/backOfficeAction.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="sidebarOpened" value="<%= !opened %>">
  <button type="submit" name="opSaveSidebarPreference" value="true"><%= JcmsUtil.glp(userLang, opened ? "backoffice.sidebar.close" : "backoffice.sidebar.open") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
