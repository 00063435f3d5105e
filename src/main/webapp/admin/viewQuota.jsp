<%--
  The quota of the files of the site (the line without a workspace) and of each workspace (QuotaManager): size, maximum, alert
  threshold; the address of the quota alert mails.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.viewQuota") %></h1>
<%
  com.daldator.jcms.quota.QuotaManager quotaManager = com.daldator.jcms.quota.QuotaManager.getInstance();
%><table>
<tr><th></th><th><%= JcmsUtil.glp(userLang, "ui.adm.quota.size") %></th><th><%= JcmsUtil.glp(userLang, "ui.adm.quota.max") %></th><th>%</th><th><%= JcmsUtil.glp(userLang, "ui.adm.quota.threshold") %></th></tr>
<% for (Map.Entry<com.daldator.jcms.workspace.Workspace, com.daldator.jcms.quota.QuotaElement> entry : quotaManager.getElements().entrySet()) { com.daldator.jcms.quota.QuotaElement element = entry.getValue(); %>
<tr class="quota"><th><%= HttpUtil.encodeForHTML(entry.getKey() == null ? channel.getName() : entry.getKey().getTitle(userLang)) %></th><td><%= Util.formatFileSize(element.getQuota(), userLocale, true) %></td><td><%= Util.formatFileSize(element.getQuotaMaxValue(), userLocale, true) %></td><td><%= element.getPercentage() %></td><td><%= element.getAlertThreshold() %></td></tr>
<% } %>
</table>
<%@ include file="/admin/doAdminFooter.jsp" %>
