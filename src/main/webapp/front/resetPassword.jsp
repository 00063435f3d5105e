<%--
  Reset of a forgotten password (ResetPasswordHandler; page of jcms.resource.mail-password): the
  request of a reset for an email address (operation opRequestReset), then, from the link of the
  mail (parameter passwordResetToken), the new password (operation opReset), after which the
  member is logged in.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.ResetPasswordHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.resetpass.title") %></h1>
<% if (formHandler.isResetFormDisplayed()) { %>
<form method="post" action="front/resetPassword.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="passwordResetToken" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getPasswordResetToken()) %>">
  <input type="hidden" name="selfResetRequest" value="<%= formHandler.isSelfResetRequest() %>">
  <p><%= JcmsUtil.glp(userLang, "ui.fo.resetpass.reset.txt", HttpUtil.encodeForHTML(formHandler.getMember().getLogin())) %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %> <input type="password" name="password1"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password-confirm") %> <input type="password" name="password2"></label></p>
  <button type="submit" name="opReset" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } else if (formHandler.isResetRequestFormDisplayed()) { %>
<form method="post" action="front/resetPassword.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><%= JcmsUtil.glp(userLang, "ui.fo.resetpass.request.txt") %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.email") %> <input type="text" name="email"></label></p>
  <button type="submit" name="opRequestReset" value="true"><%= JcmsUtil.glp(userLang, "ui.fo.resetpass.request.btn") %></button>
</form>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
