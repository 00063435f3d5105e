/*
 * Static helpers for chart data: sum, mean, max and min of the point values in a series,
 * reordering a ratio series by value, building a ratio series from integer counts, and writing
 * HTML legend lists for time, standard and pie charts. The statistics read each series' data map
 * and return 0 for a null series or an empty map. A result of 0 therefore cannot tell an empty
 * series from one whose values total or average 0. Legends escape series names and keys, and pass
 * them through JcmsUtil.glp with the given language.
 */
package com.daldator.jcms.chart;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.chart.series.ChartSeries;
import com.daldator.jcms.chart.series.RatioSeries;
import com.daldator.jcms.chart.series.TimeChartSeries;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ChartUtil {

  private ChartUtil() {}

  /**
   * Calculate sum of {@link DataPoint} values from a {@link ChartSeries}
   */
  public static double sum(ChartSeries<?> series) {
    if(series == null) {
      return 0;
    }

    Map<?, ? extends DataPoint> dataMap = series.getDataMap();
    if(Util.isEmpty(dataMap)) {
      return 0;
    }

    // getValue returns a boxed Double that is unboxed here, so every point needs a non-null value
    // or this throws NullPointerException.
    return dataMap.values().stream().mapToDouble(dataPoint -> dataPoint.getValue()).sum();
  }

  /**
   * Calculate mean of {@link DataPoint} values from a {@link ChartSeries}
   */
  public static double mean(ChartSeries<?> series) {
    if(series == null) {
      return 0;
    }

    Map<?, ? extends DataPoint> dataMap = series.getDataMap();
    if(Util.isEmpty(dataMap)) {
      return 0;
    }

    // Divides the total by the number of entries: values 2, 4 and 9 give 15 / 3 = 5.
    return dataMap.values().stream().mapToDouble(dataPoint -> dataPoint.getValue()).sum()/dataMap.size();
  }

  /**
   * Extracts the max value of {@link DataPoint} values from a
   * {@link ChartSeries}
   */
  public static double max(ChartSeries<?> series) {
    if(series == null) {
      return 0;
    }

    Map<?, ? extends DataPoint> dataMap = series.getDataMap();
    if(Util.isEmpty(dataMap)) {
      return 0;
    }

    // getAsDouble cannot fail here because an empty map has already returned 0; the same holds for
    // min below.
    return dataMap.values().stream().mapToDouble(dataPoint -> dataPoint.getValue()).max().getAsDouble();
  }

  /**
   * Extracts the min value of {@link DataPoint} values from a
   * {@link ChartSeries}
   */
  public static double min(ChartSeries<?> series) {
    if(series == null) {
      return 0;
    }

    Map<?, ? extends DataPoint> dataMap = series.getDataMap();
    if(Util.isEmpty(dataMap)) {
      return 0;
    }

    return dataMap.values().stream().mapToDouble(dataPoint -> dataPoint.getValue()).min().getAsDouble();
  }

  /**
   * Calculate sum of {@link DataPoint} values from a {@link TimeChartSeries}
   */
  public static double sum(TimeChartSeries series) {
    // Mirrors the ChartSeries version: a null series or an empty map gives 0, and every point
    // value must be non-null.
    if(series == null) {
      return 0;
    }

    Map<?, ? extends DataPoint> dataMap = series.getDataMap();
    if(Util.isEmpty(dataMap)) {
      return 0;
    }

    return dataMap.values().stream().mapToDouble(dataPoint -> dataPoint.getValue()).sum();
  }

  /**
   * Calculate mean of {@link DataPoint} values from a {@link TimeChartSeries}
   */
  public static double mean(TimeChartSeries series) {
    if(series == null) {
      return 0;
    }

    Map<?, ? extends DataPoint> dataMap = series.getDataMap();
    if(Util.isEmpty(dataMap)) {
      return 0;
    }

    return dataMap.values().stream().mapToDouble(dataPoint -> dataPoint.getValue()).sum()/dataMap.size();
  }

  /**
   * Extracts the max value of {@link DataPoint} values from a
   * {@link TimeChartSeries}
   */
  public static double max(TimeChartSeries series) {
    if(series == null) {
      return 0;
    }

    Map<?, ? extends DataPoint> dataMap = series.getDataMap();
    if(Util.isEmpty(dataMap)) {
      return 0;
    }

    return dataMap.values().stream().mapToDouble(dataPoint -> dataPoint.getValue()).max().getAsDouble();
  }

  /**
   * Extracts the min value of {@link DataPoint} values from a
   * {@link TimeChartSeries}
   */
  public static double min(TimeChartSeries series) {
    if(series == null) {
      return 0;
    }

    Map<?, ? extends DataPoint> dataMap = series.getDataMap();
    if(Util.isEmpty(dataMap)) {
      return 0;
    }

    return dataMap.values().stream().mapToDouble(dataPoint -> dataPoint.getValue()).min().getAsDouble();
  }

  /**
   * Sort a Ratio serie in decreasing order of {@link RatioData#getValue()}
   */
  public static void sortRatioSeriesByValue(RatioSeries serie) {
    if(serie == null) {
      return;
    }

    Map<String,RatioData> dataMap = serie.getDataMap();
    if(Util.getSize(dataMap) == 0) {
      return;
    }

    // The entries are copied before the map is cleared, then put back in sorted order; the new
    // order only shows if the map keeps insertion order.
    final List<Map.Entry<String,RatioData>> initialList = new ArrayList<>(dataMap.entrySet());
    dataMap.clear();

    Comparator<RatioData> comparator = new Comparator<RatioData>() {
      /**
       * Compare data sorted by {@link RatioData#getValue()}.
       *
       * Return 0 if their value equals.
       */
      @Override
      public int compare(RatioData one, RatioData other) {

        // Null data or a null value sorts before any real value, and two nulls compare equal, so
        // nulls come first in the descending result: values 3, null, 7 give null, 7, 3.
        if(one == null || one.getValue() == null) {
          return (other == null || other.getValue() == null) ? 0 : -1;
        }
        if(other == null || other.getValue() == null) {
          return 1;
        }

        int cmp = one.getValue().compareTo(other.getValue());
        if(cmp == 0) {
          return 0;
        }

        // Negating the natural comparison puts larger values first.
        return -1 * cmp;
      }
    };

    // sorted on an ordered stream is stable, so entries with equal values keep their original
    // relative order.
    initialList.stream().sorted(Map.Entry.comparingByValue(comparator)).forEachOrdered(e -> dataMap.put(e.getKey(), e.getValue()));
  }

  /**
   * Convert a <code>Map&lt;String,Integer&gt;</code> to {@link RatioSeries}
   *
   * @param data the values to convert
   * @param keyFct optional function applied to each key
   * @return
   *  The converted {@link RatioSeries}
   */
  public static RatioSeries createRatioSeries(final Map<String,Integer> data, Function<String, String> keyFct) {
    RatioSeries results = new RatioSeries();
    // data must not be null; iterating over a null map throws NullPointerException.
    for(Map.Entry<String,Integer> entry : data.entrySet()) {
      // keyFct can map several keys onto one, and their values are then summed: with
      // String::toLowerCase, a=2 and A=3 give a single entry a=5.
      final String key = keyFct == null ? entry.getKey() : keyFct.apply(entry.getKey());
      // A null count is taken as 0, so its key still appears in the series.
      double value = 0d;
      if(entry.getValue() != null) {
        value = entry.getValue().doubleValue();
      }

      RatioData current = results.get(key);
      if(current != null) {
        results.add(key, current.getValue()+value);
      } else {
        results.add(key, value);
      }
    }

    return results;
  }

  public static String writeLegend(final TimeChart chart, final String lang) {
    StringBuilder sb = new StringBuilder("<ul class='legend list-unstyled'>");
    for(TimeChartSeries serie : chart.getSeriesList()) {
      sb.append("<li><span><div class='color-box' style='");
      sb.append("border-color:").append(serie.getColor()).append(";");
      // The background falls back to the border color when no background color is set, so the box
      // is filled.
      sb.append("background-color:").append(serie.getBgColor() != null ? serie.getBgColor() : serie.getColor()).append(";");
      // The name is escaped once for the data attribute and separately for the visible text, which
      // is first resolved with JcmsUtil.glp in the given language.
      sb.append("' data-daldator-chart-data='").append(HttpUtil.encodeForHTMLAttribute(serie.getName()));
      sb.append("' ></div>");
      sb.append("<div data-daldator-chart-data='").append(HttpUtil.encodeForHTMLAttribute(serie.getName()));
      sb.append("' >").append(HttpUtil.encodeForHTML(JcmsUtil.glp(lang, serie.getName()))).append("</div>");
      sb.append("</span></li>");
    }
    sb.append("</ul>");
    return sb.toString();
  }

  public static String writeLegend(final Chart chart, final String lang) {
    StringBuilder sb = new StringBuilder("<ul class='legend list-unstyled'>");
    // Builds the same markup as the time chart legend, with one item per series.
    for(ChartSeries<?> serie : chart.getSeriesList()) {
      sb.append("<li><span><div class='color-box' style='");
      sb.append("border-color:").append(serie.getColor()).append(";");
      sb.append("background-color:").append(serie.getBgColor() != null ? serie.getBgColor() : serie.getColor()).append(";");
      sb.append("' data-daldator-chart-data='").append(HttpUtil.encodeForHTMLAttribute(serie.getName()));
      sb.append("' ></div>");
      sb.append("<div data-daldator-chart-data='").append(HttpUtil.encodeForHTMLAttribute(serie.getName()));
      sb.append("' >").append(HttpUtil.encodeForHTML(JcmsUtil.glp(lang, serie.getName()))).append("</div>");
      sb.append("</span></li>");
    }
    sb.append("</ul>");
    return sb.toString();
  }

  public static String writeLegend(final PieChart chart, final String lang) {
    StringBuilder sb = new StringBuilder("<ul class='legend list-unstyled'>");
    // A pie legend has one item per data entry rather than per series, going through all series in
    // order. The entry color fills both border and background, the data attribute carries the
    // entry's additional data, and the text is its translated key.
    for(RatioSeries serie : chart.getSeriesList()) {
      for(Map.Entry<String,RatioData> entry : serie.getDataMap().entrySet()) {
        sb.append("<li><span>");
        sb.append("<div class='color-box' style='");
        sb.append("border-color:").append(entry.getValue().getColor()).append(";");
        sb.append("background-color:").append(entry.getValue().getColor()).append(";");
        sb.append("' data-daldator-chart-data='").append(HttpUtil.encodeForHTMLAttribute(entry.getValue().getAdditionalData()));
        sb.append("' ></div>");
        sb.append("<div data-daldator-chart-data='").append(HttpUtil.encodeForHTMLAttribute(entry.getValue().getAdditionalData()));
        sb.append("' >").append(HttpUtil.encodeForHTML(JcmsUtil.glp(lang, entry.getKey()))).append("</div>");
        sb.append("</span></li>");
      }

    }
    sb.append("</ul>");
    return sb.toString();
  }

}
