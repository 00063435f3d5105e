<%--
  Confirmation of a sign-up (EditMemberHandler, operation opConfirmSignup; page of
  jcms.resource.signupv). After the sign-up (parameter mid) it tells the visitor that a mail was
  sent; from the link of that mail (mid, signupKey) it asks the password of the account, that the
  confirmation sets, and then logs the member in.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditMemberHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="anonymousOpOnly" value="true"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String signupKey = request.getParameter("signupKey");
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.signupv.title") %></h1>
<% if (Util.notEmpty(signupKey) && formHandler.getMember() != null && loggedMember == null) { %>
<form method="post" action="front/signupv.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="mid" value="<%= formHandler.getMember().getId() %>">
  <input type="hidden" name="signupKey" value="<%= HttpUtil.encodeForHTMLAttribute(signupKey) %>">
  <p><%= JcmsUtil.glp(userLang, "ui.fo.signupv.txt.confirm", HttpUtil.encodeForHTML(formHandler.getMember().getLogin())) %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %> <input type="password" name="password1"></label></p>
  <% if (formHandler.getShowCharter()) { %>
  <p><%= HttpUtil.encodeForHTML(channel.getProperty("channel.charter", "")) %></p>
  <p><label><input type="checkbox" name="charterAccepted" value="true"> <%= JcmsUtil.glp(userLang, "ui.fo.signupv.lbl.charter") %></label></p>
  <% } %>
  <button type="submit" name="opConfirmSignup" value="true"><%= JcmsUtil.glp(userLang, "ui.fo.signupv.btn") %></button>
</form>
<% } else if (loggedMember == null && formHandler.getMember() != null) { %>
<p><%= JcmsUtil.glp(userLang, "ui.fo.signupv.txt.sent", HttpUtil.encodeForHTML(formHandler.getMember().getEmail())) %></p>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
