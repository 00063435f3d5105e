<%--
  Uploads the PDF version of a document (id) (AssociatedPDFUploadHandler: the file pdffile),
  then shows the document.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.AssociatedPDFUploadHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    if (request.getAttribute("redirect") == null) {
      JcmsContext.sendRedirect(formHandler.getFileDocument().getDisplayUrl(userLocale), request, response);
    }
    return;
  }
  FileDocument doc = formHandler.getFileDocument();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "filedocument.pdfupload.title") %><%= doc == null ? "" : ": " + HttpUtil.encodeForHTML(doc.getTitle(userLang)) %></h1>
<form method="post" action="work/pdfUploadModal.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= formHandler.getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.file") %> <input type="file" name="pdffile" accept="application/pdf"></label></p>
  <button type="submit" name="opUpload" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.upload") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
