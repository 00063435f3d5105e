<%--
  The JavaScript and CSS files of a page-builder page (JPortalFrontFilesHandler: jPortal,
  fileExtension CSS or JS, currentFiles kept, frontFiles uploaded, opUpdateFrontFiles). The form
  always sends currentFiles (an empty one when no file is kept), and the extension is set first,
  since the handler checks the kept files against it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.jportal.handler.JPortalFrontFilesHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="fileExtension"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  AbstractJPortal jPortal = formHandler.getAvailableJPortal();
  if (loggedMember == null || jPortal == null || !loggedMember.canWorkOn(jPortal) || !formHandler.canUploadJPortalFrontFiles()) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate() && response.containsHeader("Location")) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, formHandler.getSectionLabel()) %> - <%= HttpUtil.encodeForHTML(jPortal.getTitle(userLang)) %></h1>
<form method="post" action="jcore/jportal/jportalFrontFiles.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="jPortal" value="<%= jPortal.getId() %>">
  <input type="hidden" name="fileExtension" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getFileExtension(), "CSS")) %>">
  <input type="hidden" name="currentFiles" value="">
<% for (String fileId : formHandler.getCurrentFileIds()) {
     FileDocument file = channel.getData(FileDocument.class, fileId); %>
  <p><label><input type="checkbox" name="currentFiles" value="<%= fileId %>" checked> <%= file == null ? fileId : HttpUtil.encodeForHTML(file.getTitle(userLang)) %></label></p>
<% } %>
  <p><input type="file" name="frontFiles"></p>
  <button type="submit" name="opUpdateFrontFiles" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
