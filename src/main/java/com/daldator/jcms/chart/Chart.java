/*
 * Gathers the series for one chart and emits its full JSON configuration: the parent's defaults,
 * one dataset per series, labels and an optional point style. Horizontal mode switches the root
 * type to horizontalBar and allows only bar series, checked both when series are added and again
 * when the JSON is built. Building the JSON also writes default colors onto series that have none,
 * so it changes the series it reads.
 */
package com.daldator.jcms.chart;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.daldator.jcms.chart.series.BarSeries;
import com.daldator.jcms.chart.series.ChartSeries;
import com.daldator.jcms.chart.series.LineSeries;
import com.daldator.jcms.chart.series.Series;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class Chart extends AbstractChart<Chart> {

  public Chart(String title) {
    super(title);
  }

  /**
   * With no title the title is also hidden, so the empty string is never displayed.
   */
  public Chart() {
    super("");
    hideTitle();
  }

  @Override
  protected Chart getThis() {
    return this;
  }


  // ----------------------------------------------------------------
  //
  //   Series List
  //
  // ----------------------------------------------------------------
  private List<ChartSeries<?>> seriesList = new ArrayList<>();
  private Series.PointStyle pointStyle = null;
  private boolean horizontal = false;

  @SuppressWarnings("unchecked")
  public Chart addSeries(final ChartSeries<?>... colSeries) {
    // Only the array itself is checked; null elements are added as they are and fail later, when
    // the JSON is built.
    if (colSeries == null) {
      throw new IllegalArgumentException("Series cannot be null");
    }
    // This covers only series added while the chart is already horizontal; line series added
    // before horizontal() is called are rejected when the JSON is built instead.
    if (isHorizontal()) {
      for (ChartSeries<?> series : colSeries) {
        if (series instanceof LineSeries) {
          throw new IllegalStateException("Horizontal chart cannot have lineSeries, only Barseries are available.");
        }
      }
    }
    seriesList.addAll(Arrays.asList(colSeries));
    return getThis();
  }

  public List<ChartSeries<?>> getSeriesList() {
    return seriesList;
  }

  /**
   * The given list is kept rather than copied, so later addSeries calls append to the caller's
   * list.
   */
  public Chart setSeriesList(List<ChartSeries<?>> seriesList) {
    this.seriesList = seriesList;
    return getThis();
  }

  public Series.PointStyle getPointStyle() {
    return pointStyle;
  }

  public Chart setPointStyle(Series.PointStyle pointStyle) {
    this.pointStyle = pointStyle;
    return getThis();
  }

  public boolean isHorizontal() {
    return horizontal;
  }

  public Chart setHorizontal(boolean horizontal) {
    this.horizontal = horizontal;
    return getThis();
  }

  public Chart horizontal() {
    return setHorizontal(true);
  }

  @Override
  public ObjectNode getJsonConfiguration() throws JsonProcessingException {
    List<ChartSeries<?>> colSeries = getSeriesList();
    String[] colorList = ChartManager.getInstance().getDefaultColors();
    if (Util.getSize(colorList) > 0) {
      // Colors go by position in the whole list and wrap around: with three default colors, the
      // fifth series (index 4) gets colorList[1]. A series that already has a color still uses up
      // its index.
      for (int i = 0; i < getSeriesList().size(); i++) {
        ChartSeries<?> series = colSeries.get(i);
        if (Util.isEmpty(series.getColor())) {
          series.setColor(colorList[i % colorList.length]);
        }
      }
    }

    final ObjectMapper objectMapper = new ObjectMapper();

    final ObjectNode chartOptions = super.getJsonConfiguration();

    if (isHorizontal()) {
      chartOptions.put("type", "horizontalBar");
    }

    final ArrayNode dataArray = objectMapper.createArrayNode();
    for (ChartSeries<?> series: colSeries) {
      final ObjectNode dataNode = series.getJsonDataNode(objectMapper);
      if (isHorizontal()) {
        if (series instanceof BarSeries) {
          // Removing the dataset's own type leaves the root horizontalBar type to apply to it.
          dataNode.remove("type");
        } else {
          throw new IllegalStateException("Horizontal chart cannot have lineSeries, only Barseries are available.");
        }
      }
      dataArray.add(dataNode);
    }

    chartOptions.with("data").set("datasets", dataArray);

    // The labels are only the first series' keys, in that map's order. An empty series list gives
    // no labels.
    chartOptions.with("data").set("labels", getLabelsNode(objectMapper));


    ObjectNode optionNode = chartOptions.with("options");

    // The point style is set once for the whole chart under options.elements.point, not per
    // dataset.
    if (getPointStyle() != null) {
      optionNode.with("elements").with("point").put("pointStyle", getPointStyle().getLabel());
    }

    return chartOptions;
  }

  private ArrayNode getLabelsNode(final ObjectMapper objectMapper) {
    ArrayNode array = objectMapper.createArrayNode();
    if (getSeriesList().isEmpty()) {
      return array;
    }

    for(Map.Entry<String, ?> entry : getSeriesList().get(0).getDataMap().entrySet()){
      array.add(entry.getKey());
    }
    return array;
  }

}
