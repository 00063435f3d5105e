<%--
  The download of the documents of a public link by anyone who has its address (PublicDownloadHandler:
  parameter id, the access id of the link; accessCode and opDownload when it has an access code).
  The handler hands the file, or a zip of the files, to BinaryFileServlet by a download ticket.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.publiclink.PublicDownloadHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() || request.getAttribute("redirect") != null) {
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.public-download.title") %></h1>
<% if (formHandler.showAccessCode()) { %>
<form method="post" action="front/publicLink/publicDownload.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getId()) %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.access-code") %>
    <input type="text" name="accessCode" maxlength="<%= formHandler.getAccessCodeLength() %>"></label></p>
  <button type="submit" name="opDownload" value="true"><%= JcmsUtil.glp(userLang, "ui.fo.public-download.btn") %></button>
</form>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
