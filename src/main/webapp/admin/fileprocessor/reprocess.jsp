<%--
  The reprocessing of the files of the upload repository, which the file processor administration
  sends here (opCleanAndReprocess, with its CSRF token): the logs of the files not blacklisted are
  deleted and the repository is scanned again; then back to redirect.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.checkAccess("admin/operation/file-processor")) {
    jcmsContext.sendForbidden();
    return;
  }
  String redirect = Util.getString(HttpUtil.validateHttpUrl(request.getParameter("redirect")), "admin/fileprocessor/adminFileProcessor.jsp");
  com.daldator.jcms.fileprocessor.repository.Repository repository = com.daldator.jcms.fileprocessor.repository.RepositoryManager.getInstance().getRepository("JCMSUpload");
  if (request.getParameter("opCleanAndReprocess") != null && repository != null && HttpUtil.checkCSRF(request)) {
    repository.deleteAllNonBlacklistedLogs();
    repository.scanNow();
    JcmsContext.setInfoMsgSession(JcmsUtil.glp(userLang, "fileprocessor.adm.prop.allfilessubmittedagain"), request);
    response.sendRedirect(ServletUtil.getBaseUrl(request) + redirect);
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "fileprocessor.adm.reprocess") %></h1>
<form method="post" action="admin/fileprocessor/reprocess.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(redirect) %>">
  <button type="submit" name="opCleanAndReprocess" value="true"><%= JcmsUtil.glp(userLang, "fileprocessor.adm.reprocess") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
