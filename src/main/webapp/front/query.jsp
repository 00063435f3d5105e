<%--
  The search of publications (QueryHandler): text, types, workspace.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.QueryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String queryAction = "front/query.jsp";
%><%@ include file="/jcore/doHeader.jsp" %>
<%@ include file="/front/doQueryResults.jsp" %>
<%@ include file="/jcore/doFooter.jsp" %>
