<%--
  The documents of a workspace (ws) and its quota (QuotaManager), each document with its size.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.workspace.Workspace, com.daldator.jcms.quota.*" %><%
  Workspace ws = jcmsContext.getWorkspace();
  if (loggedMember == null || ws == null || !loggedMember.isWorker(ws)) {
    jcmsContext.sendForbidden();
    return;
  }
  QuotaElement quota = QuotaManager.getInstance().getElement(ws);
  Set<FileDocument> docs = ws.getPublicationSet(FileDocument.class);
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.ws-data-report.title") %>: <%= HttpUtil.encodeForHTML(ws.getTitle(userLang)) %></h1>
<% if (quota != null) { %>
<p><%= Util.formatFileSize(quota.getQuota(), userLocale) %> / <%= Util.formatFileSize(quota.getQuotaMaxValue(), userLocale) %></p>
<% } %>
<table>
<% for (FileDocument doc : docs == null ? new TreeSet<FileDocument>() : docs) { %>
  <tr><td><a href="<%= doc.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(doc.getTitle(userLang)) %></a></td>
    <td><%= Util.formatFileSize(doc.getSize(), userLocale) %></td></tr>
<% } %>
</table>
<%@ include file="/jcore/doFooter.jsp" %>
