<%--
  Uploads documents or a new file of a document (id) (DocUploadHandler): files, title, workspace,
  categories, and the unzip of archives (unzipUploadedFiles); lists the documents made; links the media browser. The
  upload carries the opener's form and element (openerForm, nbElt, startElt), redirect and refresh to its end. Also the
  body of docChooserModal.jsp and of the unified insert's file and media items, which include it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.upload.DocUploadHandler" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.upload.DocUploadHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  formHandler.internalInit();
  if (formHandler.validate()) {
    return;
  }
  Map<String, String> uploadStatus = formHandler.handleUpload();
  if (Util.notEmpty(uploadStatus)) {
    jcmsContext.setWarningMsg(formHandler.handleUploadError(uploadStatus));
  } else if (Util.notEmpty(formHandler.getAvailableFileDocuments())) {
    // In a pop-up or a modal, the upload's end (getNextUploadStep) gives the documents to the page that opened it.
    jcmsContext.addJavaScriptCode("if (window.opener || window.parent !== window) {\n" + formHandler.getNextUploadStep() + "}");
  }
  FileDocument doc = formHandler.getAvailableFileDocument();
  String action = ServletUtil.getResourcePath(request);
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, doc == null ? "ui.work.docupload.title" : "ui.filedocument.lbl.update") %><%= doc == null ? "" : ": " + HttpUtil.encodeForHTML(doc.getTitle(userLang)) %></h1>
<% if (formHandler.getAvailableFileDocuments() != null) { %>
<ul>
<% for (FileDocument created : formHandler.getAvailableFileDocuments()) { %>
  <li><a href="<%= created.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(created.getTitle(userLang)) %></a> (<%= created.getId() %>)</li>
<% } %>
</ul>
<% } %>
<form method="post" action="<%= action %>" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (doc != null) { %><input type="hidden" name="id" value="<%= doc.getId() %>"><% } %>
  <% for (String carried : new String[] { "openerForm", "nbElt", "startElt", "redirect", "refresh" }) { if (Util.notEmpty(request.getParameter(carried))) { %><input type="hidden" name="<%= carried %>" value="<%= HttpUtil.encodeForHTMLAttribute(request.getParameter(carried)) %>"><% } } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.file") %> <input type="file" name="filename"<%= doc == null ? " multiple" : "" %>></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %> <input type="text" name="title"></label></p>
  <% if (doc == null) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="ws" value="<%= formHandler.getWorkspace().getId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.categories") %> <input type="text" name="cids"></label></p>
  <p><label><input type="checkbox" name="unzipUploadedFiles" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.docupload.lbl.unzip") %></label></p>
  <% } %>
  <button type="submit" name="opUpload" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.upload") %></button>
</form>
<p><a href="work/mediaBrowser.jsp"><%= JcmsUtil.glp(userLang, "ui.work.mediabrowser.title") %></a></p>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
