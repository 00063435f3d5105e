<%--
  The search of publications (QueryHandler): text, types, workspace; opened as a chooser
  (targetInput, targetLabel), it picks the search (its query string and description).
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
<% if (Util.notEmpty(request.getParameter("targetInput"))) { %><%@ include file="/work/doChooserPick.jsp" %>
<p><a href="#" onclick="return pick('<%= HttpUtil.encodeForJavaScript(formHandler.getQueryString()) %>', '<%= HttpUtil.encodeForJavaScript(formHandler.getDescription()) %>');"><%= JcmsUtil.glp(userLang, "ui.com.btn.select") %></a></p>
<% } %><%@ include file="/jcore/doFooter.jsp" %>
