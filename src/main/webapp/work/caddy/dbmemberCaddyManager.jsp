<%--
  Batch operations on the members of the database of the caddy (DBMemberCaddyManagerHandler): a search and replace in their names, their deletion; their removal from the caddy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.DBMemberCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String managerAction = "work/caddy/dbmemberCaddyManager.jsp";
  String managerTitle = "ui.com.lbl.dbmembers";
  Collection<? extends Data> caddyItems = channel.getDataList(Caddy.getCaddy(request).getDBMemberList().toArray(new String[0]));
%><%@ include file="/work/caddy/doCaddyManagerStart.jsp" %>

<%@ include file="/work/caddy/doCaddyManagerEnd.jsp" %>
