<%--
  Batch operations on the members of the caddy (MemberCaddyManagerHandler): their password (password1, password2), a search and replace in their names, their deletion; their removal from the caddy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.MemberCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String managerAction = "work/caddy/memberCaddyManager.jsp";
  String managerTitle = "ui.com.lbl.members";
  Collection<? extends Data> caddyItems = Caddy.getCaddy(request).getMemberList();
%><%@ include file="/work/caddy/doCaddyManagerStart.jsp" %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %> <input type="password" name="password1"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password-confirm") %> <input type="password" name="password2"></label></p>
<%@ include file="/work/caddy/doCaddyManagerEnd.jsp" %>
