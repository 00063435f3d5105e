<%--
  A mail to members (MailEditHandler): to emails, groups or members (toEmail, toGroups, toMembers),
  from an address (fromEmail), its subject and content; sent to all (opSendAll) or first to oneself
  (opSendMe).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MailEditHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.adminMail") %></h1>
<form method="post" action="admin/mail/adminMail.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mail.from") %> <input type="text" name="fromEmail" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(channel.getDefaultEmail(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mail.to-email") %> <input type="text" name="toEmail"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mail.to-groups") %> <input type="text" name="toGroups"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.adm.mail.to-members") %> <input type="text" name="toMembers"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mail.subject") %> <input type="text" name="subject"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mail.content") %> <textarea name="content"></textarea></label></p>
  <input type="hidden" name="redirect" value="admin/mail/adminMail.jsp">
  <button type="submit" name="opSendMe" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.mail.send-me") %></button>
  <button type="submit" name="opSendAll" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.mail.send-all") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
