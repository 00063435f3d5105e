package com.daldator.jcms.chart;

/**
 * Data point of a ratio series (one slice of a pie chart): a {@link DataPoint} with its own color.
 * A null color is filled by the chart from its default colors.
 */
public class RatioData extends DataPoint {

  /**
   * Color of the slice, e.g. "#3a87ad"
   */
  private String color;

  /**
   * Construct a new RatioData with the given value, no color and no additional data
   *
   * @param v value
   */
  public RatioData(double v) {
    this(v, null, null);
  }

  /**
   * @param v value
   * @param color color of the slice, or null
   * @param additionalData additional data of the point, or null
   */
  public RatioData(double v, String color, String additionalData) {
    super(v, additionalData);
    this.color = color;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

}
