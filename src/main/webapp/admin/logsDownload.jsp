<%--
  The logs of the site (WEB-INF/data/logs) as a zip file, for an administrator (open in fail safe
  mode too).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (!jcmsContext.isAdmin()) {
    jcmsContext.sendForbidden();
    return;
  }
  java.io.File logs = new java.io.File(channel.getDataPath("logs"));
  response.setContentType("application/zip");
  response.setHeader("Content-Disposition", "attachment; filename=\"logs_" + channel.getUrid() + ".zip\"");
  out.clearBuffer();
  java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(response.getOutputStream());
  com.daldator.io.IOUtil.zipWriter(logs, zip, logs.getParentFile().getAbsolutePath().length() + 1, null);
  zip.finish();
  zip.flush();
%>
