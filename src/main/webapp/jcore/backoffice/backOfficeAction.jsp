<%--
  The actions of the back office (BackOfficeActionHandler, for the members who reach "admin/"):
  whether the sidebar stays opened (sidebarOpened, opSaveSidebarPreference), answered as JSON.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.backoffice.BackOfficeActionHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  response.setContentType("application/json; charset=UTF-8");
%><%= formHandler.handleAction() %>
