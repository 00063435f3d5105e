package com.daldator.jcms.chart;

/**
 * Standard data points
 *
 */
public class DataPoint {

  /**
   * Construct a new DataPoint with the given yVal
   * 
   * @param v
   *          Y value
   */
  public DataPoint(double v) {
    // The value is boxed and the point has no additional data.
    this(v, null);
  }

  /**
   * The value may be null, but ChartUtil aggregates then throw NullPointerException when unboxing
   * it.
   */
  public DataPoint(Double v, String additionalData) {
    this.value = v;
    this.additionalData = additionalData;
  }

  /**
   * Y value of the dataPoint
   */
  private Double value;

  /**
   * Y value of the dataPoint
   */
  public Double getValue() {
    return value;
  }

  /**
   * Y value of the dataPoint
   */
  public void setValue(Double value) {
    this.value = value;
  }

  /**
   * Additional data of the dataPoint
   */
  private String additionalData;

  public String getAdditionalData() {
    return additionalData;
  }

  public void setAdditionalData(String additionalData) {
    this.additionalData = additionalData;
  }
}
