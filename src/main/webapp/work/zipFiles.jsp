<%--
  Downloads files and folders of the web app (absolute paths under it) as a zip (opZip), or their
  list as CSV (opCSV) (ZipFilesHandler, for the members with the right admin/dev/upgrade-mgr).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.ZipFilesHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() || response.isCommitted() || request.getAttribute("jcms.forbidden") != null) {
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.zip-files.title") %></h1>
<form method="post" action="work/zipFiles.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><%= HttpUtil.encodeForHTML(channel.getWebappPath()) %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.files") %> <input type="text" name="files" size="80"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.folders") %> <input type="text" name="dirs" size="80"></label></p>
  <p><label><input type="checkbox" name="addDatabase" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.zip-files.lbl.database") %></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.filename") %> <input type="text" name="saveAs"></label></p>
  <button type="submit" name="opZip" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.download") %></button>
  <button type="submit" name="opCSV" value="true">CSV</button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
