<%--
  Sign-up of a visitor (EditMemberHandler, operation opSignup; page of jcms.resource.signup):
  login (parameter mbrLogin: "login" is the parameter of the login form), password, name, first
  name and email of the new account. With channel.sign-up off, the
  handler sends the visitor to the home; with a validation step, to jcms.resource.signupv.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditMemberHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="login" param="mbrLogin"/><%
  %><jsp:setProperty name="formHandler" property="anonymousOpOnly" value="true"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.signup.title") %></h1>
<form method="post" action="front/signup.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.login") %>
    <input type="text" name="mbrLogin" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("mbrLogin"), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %> <input type="password" name="password1"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password-confirm") %> <input type="password" name="password2"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.first-name") %>
    <input type="text" name="firstName" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("firstName"), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("name"), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.email") %>
    <input type="text" name="email" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("email"), "")) %>"></label></p>
  <button type="submit" name="opSignup" value="true"><%= JcmsUtil.glp(userLang, "ui.fo.signup.btn") %></button>
</form>
<p><a href="<%= ResourceHelper.getMailPassword() %>"><%= JcmsUtil.glp(userLang, "ui.fo.resetpass.link") %></a></p>
<%@ include file="/jcore/doFooter.jsp" %>
