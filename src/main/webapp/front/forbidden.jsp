<%-- The page of a request that the member may not make (JcmsContext.sendForbidden). --%><%@ include file="/jcore/doInitPage.jsp" %><%
  response.setStatus(HttpServletResponse.SC_FORBIDDEN);
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.lbl.forbidden") %></h1>
<p><%= JcmsUtil.glp(userLang, loggedMember == null ? "ui.com.txt.forbidden-login" : "ui.com.txt.forbidden") %></p>
<%@ include file="/jcore/doFooter.jsp" %>
