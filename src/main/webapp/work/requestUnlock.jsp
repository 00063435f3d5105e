<%--
  Asks the member who locked a publication to unlock it (EditPublicationHandler: opRequestUnlock,
  requestUnlockMessage).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditPublicationHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Publication pub = formHandler.getPublication();
  if (pub == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.request-unlock") %>: <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<form method="post" action="work/requestUnlock.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.message") %> <textarea name="requestUnlockMessage"></textarea></label></p>
  <% if (pub.canRequestUnlock(loggedMember)) { %><button type="submit" name="opRequestUnlock" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.send") %></button><% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
