package com.daldator.jcms.chart;

/**
 * A straight line drawn across a chart: horizontal at a y value, or vertical at an x value, with
 * its style (color) and its text.
 *
 * @see TimeChart#addHLine(double, String, String)
 * @see TimeChart#addVLine(double, String, String)
 */
public class LineData {

  private final double value;
  private final String color;
  private final String title;
  private final boolean horizontal;

  /**
   * @param value the y value of a horizontal line, the x value of a vertical line
   * @param color the style (color) of the line
   * @param title the text of the line
   * @param horizontal true for a horizontal line
   */
  public LineData(double value, String color, String title, boolean horizontal) {
    this.value = value;
    this.color = color;
    this.title = title;
    this.horizontal = horizontal;
  }

  public double getValue() {
    return value;
  }

  public String getColor() {
    return color;
  }

  public String getTitle() {
    return title;
  }

  public boolean isHorizontal() {
    return horizontal;
  }

}
