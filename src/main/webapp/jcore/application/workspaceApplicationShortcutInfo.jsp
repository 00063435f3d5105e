<%--
  The link of the default workspace application for the logged member (JSON of
  WorkspaceApplicationShortcutHandler, parameter shortcutId): the publication browser of the
  member's favorite workspace.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.application.WorkspaceApplicationShortcutHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  response.setContentType("application/json; charset=UTF-8");
%><%= formHandler.getJsonResponse() %>
