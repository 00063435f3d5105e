<%--
  Mails a publication (MailPublicationHandler): its title, abstract and link, with the sender's
  message (message), to an email address (toEmail), from the logged member (else from fromTitle
  and fromEmail); opSendAll sends it, then the page of redirect (the publication's work display).
  Parameter id: the publication.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MailPublicationHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Publication pub = formHandler.getAvailablePublication();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.mailpub.title") %>: <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<form method="post" action="front/mailPublication.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <input type="hidden" name="redirect" value="work/displayWork.jsp?id=<%= pub.getId() %>">
  <% if (formHandler.isManageableFromTitle()) { %><p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> <input type="text" name="fromTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableFromTitle()) %>"></label></p><% } %>
  <% if (formHandler.isManageableFromEmail()) { %><p><label><%= JcmsUtil.glp(userLang, "ui.adm.mail.from") %> <input type="text" name="fromEmail" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableFromEmail(), "")) %>"></label></p><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.adm.mail.to-email") %> <input type="text" name="toEmail" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableToEmail(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.message") %> <textarea name="message"><%= HttpUtil.encodeForHTML(formHandler.getAvailableMessage()) %></textarea></label></p>
  <button type="submit" name="opSendAll" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.mail.send-all") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
