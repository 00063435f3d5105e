/*
 * Builds a time-axis chart configuration as a Jackson tree, extending the base chart's JSON with
 * TimeChartSeries datasets, marker lines, axis settings and tooltip settings. Fluent setters and
 * add methods only record state, and getJsonConfiguration reads all of it in one pass. That pass
 * first gives each uncolored series a palette color from ChartManager, which changes the series
 * objects themselves. It then builds the datasets, point style, horizontal and vertical lines,
 * per-axis options and a tooltip title callback. Axis settings are applied only to axes the base
 * configuration already lists.
 */
package com.daldator.jcms.chart;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;
import com.daldator.jcms.chart.series.Series;
import com.daldator.jcms.chart.series.TimeChartSeries;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeChart extends AbstractChart<TimeChart> {

  private List<TimeChartSeries> seriesList = new ArrayList<TimeChartSeries>();
  /**
   * Holds horizontal and vertical marker lines together. The horizontal flag passed by addHLine or
   * addVLine decides which option array each line lands in.
   */
  private List<LineData> linesList = new ArrayList<LineData>();

  private Series.PointStyle pointStyle = null;

  private boolean ignoreTooltipFormat = false;
  private boolean displayTimeInTooltip = false;
  private boolean avoidBeginYAxesAtZero = false;
  private boolean logarithmicYAxes = false;
  /**
   * When not empty, it is passed as the time scale's round unit on every x axis; null leaves the
   * axes untouched.
   */
  private String roundXAxis = null;

  public TimeChart(String id) {
    super(id);
  }

  public TimeChart() {
    this("");
    hideTitle();
  }

  @Override
  protected TimeChart getThis() {
    return this;
  }

  public TimeChart addSeries(TimeChartSeries... series) {
    if (series == null) {
      throw new IllegalArgumentException("Series cannot be null");
    }

    seriesList.addAll(Arrays.asList(series));
    return this;
  }

  public List<TimeChartSeries> getSeriesList() {
    return seriesList;
  }

  public void setSeriesList(List<TimeChartSeries> seriesList) {
    this.seriesList = seriesList;
  }

  public List<LineData> getLinesList() {
    return linesList;
  }

  public void setLinesList(List<LineData> linesList) {
    this.linesList = linesList;
  }

  public TimeChart addHLine(double value, String style, String text) {
    linesList.add(new LineData(value, style, text, true));
    return this;
  }

  public TimeChart addVLine(double value, String style, String text) {
    linesList.add(new LineData(value, style, text, false));
    return this;
  }
  
  public Series.PointStyle getPointStyle() {
    return pointStyle;
  }
  
  public TimeChart setPointStyle(Series.PointStyle pointStyle) {
    this.pointStyle = pointStyle;
    return getThis();
  }

  public boolean isAvoidBeginYAxesAtZero() {
    return avoidBeginYAxesAtZero;
  }

  public TimeChart setAvoidBeginYAxesAtZero(boolean avoidBeginYAxesAtZero) {
    this.avoidBeginYAxesAtZero = avoidBeginYAxesAtZero;
    return getThis();
  }

  public TimeChart avoidBeginYAxesAtZero() {
    return setAvoidBeginYAxesAtZero(true);
  }

  public boolean isDisplayTimeInTooltip() {
    return displayTimeInTooltip;
  }

  public TimeChart setDisplayTimeInTooltip(boolean displayTimeInTooltip) {
    this.displayTimeInTooltip = displayTimeInTooltip;
    return getThis();
  }

  public TimeChart displayTimeInTooltip() {
    return setDisplayTimeInTooltip(true);
  }

  public boolean isIgnoreTooltipFormat() {
    return ignoreTooltipFormat;
  }

  public TimeChart setIgnoreTooltipFormat(boolean ignoreTooltipFormat) {
    this.ignoreTooltipFormat = ignoreTooltipFormat;
    return getThis();
  }

  public TimeChart ignoreTooltipFormat() {
    return setIgnoreTooltipFormat(true);
  }

  public boolean isLogarithmicYAxes() {
    return logarithmicYAxes;
  }

  public TimeChart setLogarithmicYAxes(boolean logarithmicYAxes) {
    this.logarithmicYAxes = logarithmicYAxes;
    return getThis();
  }

  public TimeChart logarithmicYAxes() {
    return setLogarithmicYAxes(true);
  }

  public String getRoundXAxis() {
    return roundXAxis;
  }

  public TimeChart setRoundXAxis(String roundXAxis) {
    this.roundXAxis = roundXAxis;
    return getThis();
  }

  @Override
  public ObjectNode getJsonConfiguration() throws JsonProcessingException {
    List<TimeChartSeries> series = getSeriesList();
    final String[] ds = ChartManager.getInstance().getDefaultColors();
    if (Util.getSize(ds) > 0) {
      for (int i = 0; i < series.size(); i++) {
        TimeChartSeries set = series.get(i);
        if (Util.isEmpty(set.getColor())) {
          // The palette index is the series position, not a count of uncolored series. With three
          // colors, the series at index 4 gets entry 1 even if earlier series had their own
          // colors.
          set.setColor(ds[i % ds.length]);
        }
      }
    }

    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode jsonObject = super.getJsonConfiguration();

    ArrayNode datasets = objectMapper.createArrayNode();
    for (final TimeChartSeries set : series) {
      datasets.add(set.getJsonDataNode(objectMapper));
    }

    jsonObject.with("data").set("datasets", datasets);

    ObjectNode options = jsonObject.with("options");
    if (getPointStyle() != null) {
      // PointStyle.NONE carries a null label, so choosing it writes a null pointStyle here.
      options.with("elements").with("point").put("pointStyle", getPointStyle().getLabel());
    }

    // Both arrays are written whenever any line exists, so a chart with only horizontal lines
    // still gets an empty verticalLine array.
    if (Util.notEmpty(linesList)) {
      ArrayNode horizontalLine = objectMapper.createArrayNode();
      ArrayNode verticalLine = objectMapper.createArrayNode();
      for (LineData lineData : linesList) {
        ObjectNode lineNode = objectMapper.createObjectNode();
        lineNode.put("style", lineData.getColor());
        lineNode.put("text", lineData.getTitle());
        if (lineData.isHorizontal()) {
          // A horizontal line is pinned at a y value and a vertical one at an x value; the same
          // value field feeds both.
          lineNode.put("y", lineData.getValue());
          horizontalLine.add(lineNode);
        } else {
          lineNode.put("x", lineData.getValue());
          verticalLine.add(lineNode);
        }
      }
      options.set("horizontalLine", horizontalLine);
      options.set("verticalLine", verticalLine);
    }

    // When the base configuration has no xAxes, withArray creates an empty array and the loop
    // changes nothing.
    ArrayNode xAxes = options.with("scales").withArray("xAxes");
    for (int i = 0; i < xAxes.size(); i++) {
      ObjectNode scale = (ObjectNode) xAxes.get(i);
      if (Util.notEmpty(getRoundXAxis())) {
        scale.with("time").put("round", getRoundXAxis());
      }
    }

    ArrayNode yAxes = options.with("scales").withArray("yAxes");
    for (int i = 0; i < yAxes.size(); i++) {
      ObjectNode scale = (ObjectNode) yAxes.get(i);

      if (isLogarithmicYAxes()) {
        scale.put("type", "logarithmic");
      }

      if (isAvoidBeginYAxesAtZero()) {
        scale.with("ticks").put("beginAtZero", false);
      }
    }

    if (!isIgnoreTooltipFormat()) {
      // The callback is JavaScript text. moment parses the x label with the 'x' token as a Unix
      // millisecond timestamp, then formats it with 'lll' (date and time) or 'll' (date only).
      String callback = "function (tooltipItems, data) { return moment(tooltipItems[0].xLabel,'x').format('" + (isDisplayTimeInTooltip() ? "lll" : "ll") + "'); }";
      // RawValue writes the function unquoted, so the serialized text holds a script literal
      // rather than strict JSON.
      options.with("tooltips").with("callbacks").putRawValue("title", new RawValue(callback));
    }

    return jsonObject;
  }
}
