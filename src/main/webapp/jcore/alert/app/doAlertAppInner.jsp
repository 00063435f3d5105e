<%--
  The inner part of the alert application: the sidebar (filters) and the body (list) of the tab
  of the AlertAppHandler of the request (put there by alertApp.jsp, else built from the request).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="alertAppHandler" scope="request" class="com.daldator.jcms.alert.AlertAppHandler"><%
  %><jsp:setProperty name="alertAppHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="alertAppHandler" property="*"/><%
  if (alertAppHandler.validate()) {
    return;
  }
%></jsp:useBean><%
  String sidebarJsp = alertAppHandler.getAppSidebarJsp();
  String bodyJsp = alertAppHandler.getAppBodyJsp();
%>
<div class="app-sidebar"><jsp:include page='<%= sidebarJsp.startsWith("/") ? sidebarJsp : "/" + sidebarJsp %>'/></div>
<div class="app-body"><jsp:include page='<%= bodyJsp.startsWith("/") ? bodyJsp : "/" + bodyJsp %>'/></div>
