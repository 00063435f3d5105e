/*
 * Builds a pie or doughnut chart configuration as a Jackson tree on top of the base chart's JSON.
 * Fluent setters record the shape, cutout, label mode and animation flag, and RatioSeries objects
 * hold the slices. getJsonConfiguration first fills missing slice colors from ChartManager's
 * default palette. It then extends the base options and writes one dataset per series, plus a
 * label list taken from the first series. Filling colors changes the series objects themselves, so
 * the chosen colors stay after the call.
 */
package com.daldator.jcms.chart;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.daldator.jcms.chart.series.RatioSeries;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class PieChart extends AbstractChart<PieChart> {
  public PieChart(String id) {
    super(id);
  }

  public PieChart() {
    this("");
    hideTitle();
  }

  @Override
  protected PieChart getThis() {
    return this;
  }

  private List<RatioSeries> seriesList = new ArrayList<>();
  private boolean isDoughnut = false;
  private boolean halfCut = false;
  /**
   * Holds at most one piece-label mode. showPercent, showValue and showLabel each overwrite it, so
   * the last call wins, and null means no pieceLabel block is written.
   */
  private String showAttribute = null;
  /**
   * Stays null unless doughnut(int) sets it, and it is only written when the chart is also a
   * doughnut at render time.
   */
  private Integer cutoutPercentage = null;
  private boolean isAnimate = true;

  public boolean isDoughnut() {
    return isDoughnut;
  }

  public PieChart setDoughnut(boolean isDoughnut) {
    this.isDoughnut = isDoughnut;
    return getThis();
  }

  public PieChart doughnut() {
    return setDoughnut(true);
  }

  public PieChart doughnut(int cutoutPercentage) {
    this.cutoutPercentage = cutoutPercentage;
    return setDoughnut(true);
  }

  public boolean isShowPercent() {
    return "percentage".equals(showAttribute);
  }

  public PieChart showPercent() {
    showAttribute = "percentage";
    return getThis();
  }

  public boolean isShowValue() {
    return "value".equals(showAttribute);
  }

  public PieChart showValue() {
    showAttribute = "value";
    return getThis();
  }

  public boolean isShowLabel() {
    return "label".equals(showAttribute);
  }

  public PieChart showLabel() {
    showAttribute = "label";
    return getThis();
  }

  public boolean isHalfCut() {
    return halfCut;
  }

  public PieChart setHalfCut(boolean halfCut) {
    this.halfCut = halfCut;
    return getThis();
  }

  public PieChart halfCut() {
    return setHalfCut(true);
  }

  public boolean isAnimate() {
    return isAnimate;
  }

  public PieChart animate(boolean animate) {
    isAnimate = animate;
    return getThis();
  }

  /**
   * A null array is rejected, but null elements inside it are added as given.
   */
  public PieChart addSeries(RatioSeries... series) {
    if (series == null) {
      throw new IllegalArgumentException("Series cannot be null");
    }

    seriesList.addAll(Arrays.asList(series));
    return getThis();
  }

  public List<RatioSeries> getSeriesList() {
    return seriesList;
  }

  /**
   * Keeps the given list itself, so later changes to that list show up in the chart.
   */
  public PieChart setSeriesList(List<RatioSeries> seriesList) {
    this.seriesList = seriesList;
    return getThis();
  }

  @Override
  public ObjectNode getJsonConfiguration() throws JsonProcessingException {
    final String[] ds = ChartManager.getInstance().getDefaultColors();
    if (Util.getSize(ds) > 0) {
      List<RatioSeries> series = getSeriesList();
      for (int j = 0; j < series.size(); j++) {
        RatioSeries dataSet = series.get(j);
        int i = 0;
        for (RatioData dataPoint : dataSet.getDataMap().values()) {
          // The counter advances only for uncolored points, so the palette cycles over those
          // points alone and restarts for each series. With three palette colors and points A
          // (none), B (red), C (none), D (none) and E (none), A, C and D get entries 0, 1 and 2,
          // and E wraps back to entry 0.
          if (dataPoint.getColor() == null) {
            dataPoint.setColor(ds[i % ds.length]);
            i++;
          }
        }
      }
    }
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode jsonObject = super.getJsonConfiguration();
    if (isDoughnut()) {
      jsonObject.put("type", "doughnut");
    }

    // with() returns the options object already in the base configuration, or creates and attaches
    // one.
    ObjectNode options = jsonObject.with("options");
    if (isHalfCut()) {
      // The values are radians, so the chart spans half a turn starting from the rotation offset.
      options.put("rotation", -Math.PI);
      options.put("circumference", Math.PI);
    }
    if (isDoughnut() && cutoutPercentage != null) {
      options.put("cutoutPercentage", cutoutPercentage);
    }

    if (showAttribute != null) {
      options.with("pieceLabel").put("mode", showAttribute);
    }

    ObjectNode dataNode = jsonObject.with("data");
    dataNode.set("datasets", getDataSetNode(objectMapper));
    dataNode.set("labels", getLabelsNode(objectMapper));

    return jsonObject;
  }

  private ArrayNode getDataSetNode(ObjectMapper objectMapper) {
    ArrayNode datasets = objectMapper.createArrayNode();
    for (final RatioSeries set : getSeriesList()) {
      datasets.add(set.getJsonDataNode(objectMapper));
    }
    return datasets;
  }

  private ArrayNode getLabelsNode(ObjectMapper objectMapper) {
    ArrayNode labels = objectMapper.createArrayNode();
    // With no series the labels stay empty. Labels follow the first series' key order, so
    // every series should use the same keys in the same order for the values to line up.
    if (getSeriesList().isEmpty()) {
      return labels;
    }
    Set<Entry<String, RatioData>> entrySet = getSeriesList().get(0).getDataMap().entrySet();
    for (Entry<String, RatioData> currentEntry : entrySet) {
      labels.add(currentEntry.getKey());
    }
    return labels;
  }
}
