<%--
  Logout of the logged member (AuthenticationManager.logout, which checks the CSRF token and
  redirects to the parameter redirect or to index.jsp); without a token, a form that sends it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.authentication.AuthenticationManager" %><%
  if (loggedMember == null || HttpUtil.hasParameter(request, HttpUtil.CSRF_TOKEN_PARAM)) {
    AuthenticationManager.getInstance().logout(request, response, userLang, loggedMember);
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<form method="post" action="front/logout.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("redirect"), "")) %>">
  <p><%= JcmsUtil.glp(userLang, "ui.com.alt.logout.confirm") %></p>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.alt.logout") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
