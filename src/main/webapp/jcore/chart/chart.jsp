<%--
  The render page of the charts of ChartTag (keys daldator.chart.render.Chart, .PieChart,
  .TimeChart): the title of the chart, its legend (ChartUtil.writeLegend) and its figures, a table
  of the values of each series.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag, com.daldator.jcms.chart.*, com.daldator.jcms.chart.series.*" %><%
  AbstractChart<?> chart = (AbstractChart<?>) IncludeTag.getIncludeObject(request, "chart", null);
  // One row a series: its name and its values by label
  Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();
  Set<String> columns = new LinkedHashSet<String>();
  String legend = "";
  if (chart instanceof Chart) {
    legend = ChartUtil.writeLegend((Chart) chart, userLang);
    for (ChartSeries<?> series : ((Chart) chart).getSeriesList()) {
      Map<String, Object> row = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, DataPoint> point : series.getDataMap().entrySet()) {
        row.put(point.getKey(), point.getValue().getValue());
      }
      rows.put(series.getName(), row);
    }
  } else if (chart instanceof PieChart) {
    legend = ChartUtil.writeLegend((PieChart) chart, userLang);
    for (RatioSeries series : ((PieChart) chart).getSeriesList()) {
      Map<String, Object> row = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, RatioData> point : series.getDataMap().entrySet()) {
        row.put(JcmsUtil.glp(userLang, point.getKey()), point.getValue().getValue());
      }
      rows.put(series.getName(), row);
    }
  } else if (chart instanceof TimeChart) {
    legend = ChartUtil.writeLegend((TimeChart) chart, userLang);
    for (TimeChartSeries series : ((TimeChart) chart).getSeriesList()) {
      Map<String, Object> row = new LinkedHashMap<String, Object>();
      for (Map.Entry<Long, DataPoint> point : series.getDataMap().entrySet()) {
        row.put(channel.getDateTimeFormat(userLang).format(new Date(point.getKey())), point.getValue().getValue());
      }
      rows.put(series.getName(), row);
    }
  }
  for (Map<String, Object> row : rows.values()) {
    columns.addAll(row.keySet());
  }
%><div class="<%= HttpUtil.encodeForHTMLAttribute(("chart " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" id="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "id", "")) %>">
<% if (!chart.isHideTitle() && Util.notEmpty(chart.getChartTitle())) { %><div class="chart-title"><%= HttpUtil.encodeForHTML(chart.getChartTitle()) %></div><% } %>
<% if (!chart.isHideLegend()) { %><%= legend %><% } %>
<table>
<tr><th></th><% for (String column : columns) { %><th><%= HttpUtil.encodeForHTML(column) %></th><% } %></tr>
<% for (Map.Entry<String, Map<String, Object>> row : rows.entrySet()) { %>
<tr><th><%= Util.isEmpty(row.getKey()) ? "" : HttpUtil.encodeForHTML(JcmsUtil.glp(userLang, row.getKey())) %></th><% for (String column : columns) { %><td><%= Util.getString(row.getValue().get(column), "") %></td><% } %></tr>
<% } %>
</table>
</div>
