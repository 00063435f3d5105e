package com.daldator.jcms.analytics;

import java.util.Date;
import java.util.Map;

/**
 * <code>FlotChartData</code>
 * is a data container for {@link FlotChart} 
 * 
 *
 */
public class FlotChartData {
  private String label;
  /**
   * The points of one series, one value per date.
   */
  private Map<Date, Double> valuesMap;
  /**
   * When this is null, FlotChart uses the series position as the colour.
   */
  private Integer colorIndex = null;

  /**
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * @param label the label to set
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * @return the color index
   */
  public Integer getColorIndex() {
    return colorIndex;
  }

  /**
   * @param colorIndex the color index to set
   */
  public void setColorIndex(Integer colorIndex) {
    this.colorIndex = colorIndex;
  }

  /**
   * @return the map of values (Date, Double)
   */
  public Map<Date, Double> getValuesMap() {
    return valuesMap;
  }

  /**
   * @param valuesMap the map of values (Date, Double) to set
   */
  public void setValuesMap(Map<Date, Double> valuesMap) {
    this.valuesMap = valuesMap;
  }
  
}
