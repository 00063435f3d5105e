<%--
  Mails a member a new password (MailPasswordHandler: mbrId, opChangePassword); the handler sends
  back to the administration home (or redirect) with its message.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (Util.notEmpty(request.getParameter("opChangePassword"))) {
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MailPasswordHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
    if (formHandler.validate()) {
      return;
    }
  }
  if (!jcmsContext.isAdmin() && !jcmsContext.checkAccess("admin/users/member") && !jcmsContext.checkAccess("admin/users/dbmember") && !jcmsContext.checkAccess("admin-ws/member-edit")) {
    jcmsContext.sendForbidden();
    return;
  }
  Member member = channel.getMember(request.getParameter("mbrId"));
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.adminMailPassword") %></h1>
<form method="post" action="admin/mail/adminMailPassword.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.member") %> <input type="text" name="mbrId" value="<%= member == null ? "" : member.getId() %>"></label>
  <%= member == null ? "" : HttpUtil.encodeForHTML(member.getFullName() + " " + Util.getString(member.getEmail(), "")) %></p>
  <p><%= JcmsUtil.glp(userLang, "ui.adm.mail-password.txt") %></p>
  <button type="submit" name="opChangePassword" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.mail-password.send") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
