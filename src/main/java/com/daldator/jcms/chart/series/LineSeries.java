/*
 * Extends ChartSeries with line-specific dataset fields: point radius, hover radius, point style,
 * stepping and smoothing. getJsonDataNode builds on the parent node, then writes these fields and
 * ends with type line. Serializing can change the series' own radius fields, since point
 * visibility and the hover radius are decided during that call.
 */
package com.daldator.jcms.chart.series;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.daldator.util.Util;

public class LineSeries extends ChartSeries<LineSeries> {
  public LineSeries(String name) {
    super(name);
  }

  @Override
  protected LineSeries getThis() {
    return this;
  }

  private int pointRadius = 4;
  private int pointHoverRadius = 5;
  /**
   * Tells whether the hover radius came from the caller; while it is false, serialization derives
   * the hover radius from the point radius.
   */
  private boolean isPointHoverRadiusSet = false;
  private Series.PointStyle pointStyle = null;
  private boolean stepped = false;
  private boolean smooth = true;

  public boolean isSmooth() {
    return smooth;
  }

  public LineSeries setSmooth(boolean smooth) {
    this.smooth = smooth;
    return getThis();
  }

  public LineSeries disableSmoothing() {
    return setSmooth(false);
  }

  public int getPointRadius() {
    return pointRadius;
  }

  public LineSeries setPointRadius(int radius) {
    pointRadius = radius;
    return getThis();
  }

  public int getPointHoverRadius() {
    return pointHoverRadius;
  }

  public LineSeries setPointHoverRadius(int radius) {
    this.pointHoverRadius = radius;
    isPointHoverRadiusSet = true;
    return getThis();
  }

  public Series.PointStyle getPointStyle() {
    return pointStyle;
  }

  public LineSeries setPointStyle(Series.PointStyle pointStyle) {
    this.pointStyle = pointStyle;
    return getThis();
  }

  public boolean isStepped() {
    return stepped;
  }

  public LineSeries setStepped(boolean stepped) {
    this.stepped = stepped;
    return getThis();
  }

  public LineSeries stepped() {
    return setStepped(true);
  }

  @Override
  public ObjectNode getJsonDataNode(ObjectMapper objectMapper) {
    ObjectNode jsonObject = super.getJsonDataNode(objectMapper);
    String color = getColor();
    if (Util.notEmpty(color)) {
      jsonObject.put("borderColor", color);
    }
    String bgColor = getBgColor();
    if (Util.notEmpty(bgColor)) {
      jsonObject.put("backgroundColor", bgColor);
    }

    jsonObject.put("fill", isFilled());

    // With no point style, or with NONE, the radius field itself is set to 0, so a custom radius
    // only shows when a visible style is chosen.
    if (pointStyle != null) {
      if (pointStyle != Series.PointStyle.NONE) {
        jsonObject.put("pointStyle", getPointStyle().getLabel());
      }
      else {
        setPointRadius(0);
      }
    }
    else {
      setPointRadius(0);
    }

    int pointRadius = getPointRadius();

    jsonObject.put("pointRadius", pointRadius);

    if (!isPointHoverRadiusSet) {
      // The derived hover radius is 1.4 times the radius, truncated to int, so radius 4 gives 5
      // and radius 10 gives 14. Hidden points with radius 0 still get 5.
      setPointHoverRadius(pointRadius == 0 ? 5 : (int) (pointRadius * 1.4));
    }

    jsonObject.put("pointHoverRadius", getPointHoverRadius());

    if (isStepped()) {
      jsonObject.put("steppedLine", true);
    }

    if (isHideLine()) {
      jsonObject.put("showLine", false);
    }

    if (!isSmooth()) {
      // A tension of 0 draws straight segments between points instead of curves.
      jsonObject.put("lineTension", 0);
    }

    jsonObject.put("type", "line");

    return jsonObject;
  }

}
