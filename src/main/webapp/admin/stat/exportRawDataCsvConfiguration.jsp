<%--
  The settings of the CSV export of raw statistics (CSVExportRawDataHandler, request attribute
  "exportHandler"), included in the form of admin/stat/exportRawData.jsp: field separator, escape
  mode, text qualifier.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  com.daldator.jcms.stat.CSVExportRawDataHandler csv = (com.daldator.jcms.stat.CSVExportRawDataHandler) request.getAttribute("exportHandler");
  if (csv == null) {
    return;
  }
%><fieldset><legend>CSV</legend>
  <label><%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.csv.separator") %> <input type="text" name="csvConfigurationFieldSeparator" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(csv.getCsvConfigurationFieldSeparator(), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.csv.escape-mode") %> <input type="text" name="csvConfigurationEscapeMode" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(csv.getAvailableCsvConfigurationEscapeMode(), "")) %>"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.statreport.exportRawData.csv.text-qualifier") %> <input type="text" name="csvConfigurationTextQualifier" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(csv.getCsvConfigurationTextQualifier(), "")) %>"></label>
</fieldset>
