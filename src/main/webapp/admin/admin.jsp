<%--
  The home of the administration area: a link to each administration page.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.lbl.admin-area") %></h1>
<%
  String[][] sections = {
    { "ui.adm.mn.site", "admin/adminProperties.jsp", "admin/restart.jsp", "admin/mail/adminMail.jsp", "admin/cacheManager.jsp",
      "admin/adminSearchEngines.jsp", "admin/portalProfiler.jsp", "admin/logsDownload.jsp", "admin/avoidanceLinkAdminEdit.jsp" },
    { "ui.adm.mn.users", "admin/memberList.jsp", "admin/dbmemberList.jsp", "admin/groupList.jsp", "admin/import/importCSVMember.jsp",
      "admin/syncLdap.jsp", "admin/checkRights.jsp", "admin/accessManager.jsp", "admin/authKeyGenerator.jsp", "admin/jwtGenerator.jsp" },
    { "ui.adm.mn.dev", "admin/typeListEditor.jsp", "admin/wfList.jsp", "admin/editDataId.jsp", "admin/importManager.jsp",
      "admin/exportCatList.jsp", "admin/importCatList.jsp", "admin/storeCleaner.jsp", "admin/loadJcms5Data.jsp",
      "admin/tools/categoryCleaner/categoryCleaner.jsp", "admin/processL10n.jsp" },
    { "ui.adm.mn.server", "admin/jsync/jsync.jsp", "admin/pluginManager.jsp", "admin/deploy/deployMgr.jsp", "admin/deploy/upgradeMgr.jsp",
      "admin/fileprocessor/adminFileProcessor.jsp" },
    { "ui.adm.mn.stats", "admin/stat/exportRawData.jsp", "admin/viewQuota.jsp", "admin/analyticsAdmin.jsp", "admin/analyticsReport.jsp",
      "admin/monitoringChart.jsp" },
  };
  for (String[] section : sections) {
%><h2><%= JcmsUtil.glp(userLang, section[0]) %></h2>
<ul>
<% for (int i = 1; i < section.length; i++) { %>
  <li><a href="<%= section[i] %>"><%= JcmsUtil.glp(userLang, "ui.adm.mn." + section[i].replaceAll("^.*/|\\.jsp$", "")) %></a></li>
<% } %>
</ul>
<% } %>
<%@ include file="/admin/doAdminFooter.jsp" %>
