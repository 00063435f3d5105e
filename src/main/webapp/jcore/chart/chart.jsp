<%--
  The render page of the charts of ChartTag (keys daldator.chart.render.Chart, .PieChart,
  .TimeChart): the title of the chart, its legend (ChartUtil.writeLegend) and its figures, a table
  with a row for each label (a time for a TimeChart) and a column for each series. The chart's
  Chart.js configuration (getJsonConfiguration: its <Class>_DefaultOption.json with its series,
  which gives a series without a colour one of com.daldator.chart.default-colors) is in the
  attribute data-daldator-chart; it is built first, so that the legend shows these colours, whose
  squares css/daldator/core/components/chart/chart.css draws.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag, com.daldator.jcms.chart.*, com.daldator.jcms.chart.series.*" %><%
  AbstractChart<?> chart = (AbstractChart<?>) IncludeTag.getIncludeObject(request, "chart", null);
  String configuration = chart.getJsonConfiguration().toString();
  jcmsContext.addCSSHeader("css/daldator/core/components/chart/chart.css");
  // The series names, and one row a label: the value of each series
  List<String> columns = new ArrayList<String>();
  Map<String, Object[]> rows = new LinkedHashMap<String, Object[]>();
  List<Map<String, Object>> seriesValues = new ArrayList<Map<String, Object>>();
  String legend = "";
  if (chart instanceof Chart) {
    legend = ChartUtil.writeLegend((Chart) chart, userLang);
    for (ChartSeries<?> series : ((Chart) chart).getSeriesList()) {
      Map<String, Object> values = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, DataPoint> point : series.getDataMap().entrySet()) {
        values.put(point.getKey(), point.getValue().getValue());
      }
      columns.add(series.getName());
      seriesValues.add(values);
    }
  } else if (chart instanceof PieChart) {
    legend = ChartUtil.writeLegend((PieChart) chart, userLang);
    for (RatioSeries series : ((PieChart) chart).getSeriesList()) {
      Map<String, Object> values = new LinkedHashMap<String, Object>();
      for (Map.Entry<String, RatioData> point : series.getDataMap().entrySet()) {
        values.put(JcmsUtil.glp(userLang, point.getKey()), point.getValue().getValue());
      }
      columns.add(series.getName());
      seriesValues.add(values);
    }
  } else if (chart instanceof TimeChart) {
    legend = ChartUtil.writeLegend((TimeChart) chart, userLang);
    for (TimeChartSeries series : ((TimeChart) chart).getSeriesList()) {
      Map<String, Object> values = new LinkedHashMap<String, Object>();
      for (Map.Entry<Long, DataPoint> point : series.getDataMap().entrySet()) {
        values.put(channel.getDateTimeFormat(userLang).format(new Date(point.getKey())), point.getValue().getValue());
      }
      columns.add(series.getName());
      seriesValues.add(values);
    }
  }
  for (int i = 0; i < seriesValues.size(); i++) {
    for (Map.Entry<String, Object> value : seriesValues.get(i).entrySet()) {
      if (!rows.containsKey(value.getKey())) {
        rows.put(value.getKey(), new Object[columns.size()]);
      }
      rows.get(value.getKey())[i] = value.getValue();
    }
  }
%><div class="<%= HttpUtil.encodeForHTMLAttribute(("chart " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" id="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "id", "")) %>" data-daldator-chart="<%= HttpUtil.encodeForHTMLAttribute(configuration) %>">
<% if (!chart.isHideTitle() && Util.notEmpty(chart.getChartTitle())) { %><div class="chart-title"><%= HttpUtil.encodeForHTML(chart.getChartTitle()) %></div><% } %>
<% if (!chart.isHideLegend()) { %><%= legend %><% } %>
<table>
<tr><th></th><% for (String column : columns) { %><th><%= Util.isEmpty(column) ? "" : HttpUtil.encodeForHTML(JcmsUtil.glp(userLang, column)) %></th><% } %></tr>
<% for (Map.Entry<String, Object[]> row : rows.entrySet()) { %>
<tr><th><%= HttpUtil.encodeForHTML(row.getKey()) %></th><% for (Object value : row.getValue()) { %><td><%= Util.getString(value, "") %></td><% } %></tr>
<% } %>
</table>
</div>
