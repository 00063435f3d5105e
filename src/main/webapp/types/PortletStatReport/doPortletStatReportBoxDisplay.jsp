<%--
  The display of a statistics report (PortletStatReport). While StatManager writes the report
  (session attribute StatHandler, the analysis): the analysed period, then each statistic of the
  report with its own display. Elsewhere: the last report written for its workspace
  (upload/stats/<workspace>/<report>/report-<date>.html), which shows the title.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="java.io.File, java.nio.file.Files, com.daldator.jcms.portlet.PortalManager, com.daldator.jcms.stat.StatHandler, com.daldator.jcms.stat.StatManager, generated.PortletStatReport" %><%
  PortletStatReport report = (PortletStatReport) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  StatHandler statHandler = (StatHandler) session.getAttribute("StatHandler");
%><div class="PortletStatReport">
<% if (statHandler != null) { %>
<h2><%= HttpUtil.encodeForHTML(report.getTitle(userLang)) %></h2>
<p><%= HttpUtil.encodeForHTML(JcmsUtil.glp(userLang, "ui.statreport.lbl.period", channel.getDateTimeFormat(userLang).format(new Date(statHandler.getStartReportDate())),
    channel.getDateTimeFormat(userLang).format(new Date(statHandler.getEndReportDate())))) %></p>
<%   for (Object stat : StatManager.getStatPortletSet(report)) { %>
<daldator:include pub="<%= (Publication) stat %>"/>
<%   }
   } else {
     Set reports = StatManager.getAllReport(report.getWorkspace(), report);
     if (reports.isEmpty()) { %>
<h2><%= HttpUtil.encodeForHTML(report.getTitle(userLang)) %></h2>
<p><%= JcmsUtil.glp(userLang, "ui.statreport.lbl.no-report") %></p>
<%   } else {
       File last = (File) reports.iterator().next(); %>
<p><%= HttpUtil.encodeForHTML(JcmsUtil.glp(userLang, "ui.statreport.lbl.report-date", channel.getDateTimeFormat(userLang).format(StatManager.getReportDate(last.getName())))) %></p>
<%= new String(Files.readAllBytes(last.toPath()), "UTF-8") %>
<%   }
   } %>
</div>
