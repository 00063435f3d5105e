<%-- Where InitFilter sends the requests while the site runs in fail safe mode. --%><%@ include file="/jcore/doInitPage.jsp" %><%
  response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.lbl.failsafe-mode") %></h1>
<p><%= JcmsUtil.glp(userLang, "ui.com.txt.failsafe-mode") %></p>
<% if (jcmsContext.isAdmin()) { %><p><a href="admin/adminProperties.jsp"><%= JcmsUtil.glp(userLang, "ui.adm.mn.properties") %></a></p><% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
