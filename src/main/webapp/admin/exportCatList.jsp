<%--
  The export of a branch of categories as a text file, one category a line, indented by level
  (ExportCatListHandler: exportCatList_rootCatId, exportCatList_opExport); the file is downloaded.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.ExportCatListHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    com.daldator.jcms.servlet.BinaryFileServlet.DownloadTicket ticket = formHandler.getDownloadTicket();
    if (ticket != null && request.getAttribute("redirect") == null) {
      ticket.sendToDownloadUrl(request, response);
    }
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.exportCatList") %></h1>
<form method="post" action="admin/exportCatList.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.category") %> <input type="text" name="exportCatList_rootCatId" value="<%= channel.getRootCategory().getId() %>"></label></p>
  <button type="submit" name="exportCatList_opExport" value="true"><%= JcmsUtil.glp(userLang, "ui.adm.cat-list.export") %></button>
</form>
<%@ include file="/admin/doAdminFooter.jsp" %>
