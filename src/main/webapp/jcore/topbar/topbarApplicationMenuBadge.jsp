<%--
  The badge of the logged member's application menu in the top bar, as JSON
  (TopbarApplicationMenuBadgeHandler).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.uicomponent.topbar.TopbarApplicationMenuBadgeHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  response.setContentType("application/json; charset=UTF-8");
%><%= formHandler.getJsonResponse() %>
