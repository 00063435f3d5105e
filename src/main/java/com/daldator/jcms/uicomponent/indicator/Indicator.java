package com.daldator.jcms.uicomponent.indicator;

/**
 * The figure shown by an indicator portlet: a value, optionally compared to a target value (a
 * ratio), with a unit or as a percentage, a label and an optional link.
 */
public class Indicator {

  private double value;
  /** 0 when there is no target. */
  private double targetValue;
  private boolean percentage;
  private String unit;
  private String label;
  private String link;
  private String linkLabel;

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public double getTargetValue() {
    return targetValue;
  }

  public void setTargetValue(double targetValue) {
    this.targetValue = targetValue;
  }

  /**
   * @return true when the value is shown against a target value (a positive target)
   */
  public boolean isRatio() {
    return targetValue > 0;
  }

  public boolean isPercentage() {
    return percentage;
  }

  public void setPercentage(boolean percentage) {
    this.percentage = percentage;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getLinkLabel() {
    return linkLabel;
  }

  public void setLinkLabel(String linkLabel) {
    this.linkLabel = linkLabel;
  }

}
