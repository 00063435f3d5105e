/*
 * A chainable line-chart series that collects data points keyed by epoch milliseconds and turns
 * them, with their styling options, into a Jackson object node for the chart front end. Every
 * setter and add method returns the series through getThis, so calls can be chained.
 * getJsonDataNode starts from the parent's node, adds style keys, then writes each point as x, y
 * and additionalData. With the default TreeMap the points come out in ascending time order.
 * Serializing also writes derived values back into the series (background color, zero point
 * radius, hover radius), so a later call sees those instead of the original settings.
 */
package com.daldator.jcms.chart.series;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.daldator.jcms.chart.DataPoint;
import com.daldator.util.Util;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class TimeChartSeries extends Series<TimeChartSeries> {

  /**
   * Keys are epoch milliseconds, so adding a second point at the same instant replaces the first
   * one.
   */
  private Map<Long, DataPoint> dataMap = new TreeMap<Long, DataPoint>();

  private boolean              filled  = false;

  private int                  pointRadius        = 3;
  private int                  pointHoverRadius = 5;
  /**
   * Once this is true, getJsonDataNode stops deriving the hover radius. Serializing calls the
   * setter itself, so after the first call the derived value is fixed.
   */
  private boolean              isPointHoverRadiusSet = false;
  /**
   * When left null, serialization treats the series like PointStyle.NONE and forces the point
   * radius to 0.
   */
  private PointStyle           pointStyle         = null;
  private boolean              stepped            = false;
  private boolean              hideLine           = false;
  private boolean              smooth             = false;
  private String bgColor;
  private String color;

  public TimeChartSeries(String label) {
    super(label);
  }

  @Override
  protected TimeChartSeries getThis() {
    return this;
  }

  // Add point shortcuts
  public TimeChartSeries add(Calendar date, double val) {
    return add(date, new DataPoint(val));
  }

  public TimeChartSeries add(Date date, double val) {
    return add(date, new DataPoint(val));
  }


  public TimeChartSeries add(Long epoch, double val) {
    return add(epoch, new DataPoint(val));
  }

  public TimeChartSeries add(Calendar date, DataPoint point) {
    // The Calendar overload, like the Date overload below, only converts to milliseconds and
    // reuses the same map.
    dataMap.put(date.getTimeInMillis(), point);
    return getThis();
  }

  public TimeChartSeries add(Date date, DataPoint point) {
    dataMap.put(date.getTime(), point);
    return getThis();
  }

  public TimeChartSeries add(Long epoch, DataPoint point) {
    dataMap.put(epoch, point);
    return getThis();
  }

  public Map<Long, DataPoint> getDataMap() {
    return dataMap;
  }

  public DataPoint get(Long key) {
    return dataMap.get(key);
  }

  public TimeChartSeries setDataMap(Map<Long, DataPoint> dataMap) {
    // The given map is kept by reference. Output order then follows that map's own iteration order
    // instead of the TreeMap's time order.
    this.dataMap = dataMap;
    return getThis();
  }

  public boolean isFilled() {
    return filled;
  }

  public TimeChartSeries setFilled(boolean filled) {
    this.filled = filled;
    return getThis();
  }

  public TimeChartSeries fill() {
    return setFilled(true);
  }

  public int getPointRadius() {
    return pointRadius;
  }

  public TimeChartSeries setPointRadius(int pointRadius) {
    this.pointRadius = pointRadius;
    return getThis();
  }

  public PointStyle getPointStyle() {
    return pointStyle;
  }

  public TimeChartSeries setPointStyle(PointStyle pointStyle) {
    this.pointStyle = pointStyle;
    return getThis();
  }

  public boolean isStepped() {
    return stepped;
  }

  public TimeChartSeries setStepped(boolean stepped) {
    this.stepped = stepped;
    return getThis();
  }
  
  public TimeChartSeries stepped() {
    return setStepped(true);
  }

  public boolean isHideLine() {
    return hideLine;
  }

  /**
   * Passing true hides the line, despite the parameter name.
   */
  public TimeChartSeries setHideLine(boolean showLine) {
    this.hideLine = showLine;
    return getThis();
  }

  public TimeChartSeries hideLine() {
    return setHideLine(true);
  }

  public boolean isSmooth() {
    return smooth;
  }

  /**
   * With false, serialization emits lineTension 0; with true, it leaves the tension to the chart
   * default.
   */
  public TimeChartSeries setSmooth(boolean bezierCurve) {
    this.smooth = bezierCurve;
    return getThis();
  }

  public TimeChartSeries disableSmoothing() {
    return setSmooth(false);
  }

  public TimeChartSeries enableSmoothing() {
    return setSmooth(true);
  }

  public String getColor() {
    return color;
  }

  public TimeChartSeries setColor(String color) {
    this.color = color;
    return getThis();
  }

  public String getBgColor() {
    return bgColor;
  }

  public TimeChartSeries setBgColor(String bgColor) {
    this.bgColor = bgColor;
    return getThis();
  }

  public int getPointHoverRadius() {
    return pointHoverRadius;
  }

  public TimeChartSeries setPointHoverRadius(int pointHoverRadius) {
    this.pointHoverRadius = pointHoverRadius;
    // Marks the radius as explicit, so getJsonDataNode no longer overwrites it.
    isPointHoverRadiusSet = true;
    return getThis();
  }

  @Override
  public ObjectNode getJsonDataNode(ObjectMapper mapper) {
    ObjectNode nodeSeries = super.getJsonDataNode(mapper);

    // Border color
    String color = getColor();
    if (Util.notEmpty(color)) {
      nodeSeries.put("borderColor", color);
    }

    // Background color/fill
    boolean filled = isFilled();
    String bgColor = getBgColor();
    if (Util.notEmpty(bgColor)) {
      nodeSeries.put("backgroundColor", bgColor);
    } else if (filled && Util.notEmpty(color)) {
      // A filled series without bgColor derives it only from a color that Color.decode accepts. For example,
      // #3366CC gives rgba(51,102,204,0.2). Locale.ROOT keeps the decimal point as a dot.
      try {
        Color c = Color.decode(color);
        String bgColorString = String.format(Locale.ROOT, "rgba(%1d,%2d,%3d,%4.1f)", c.getRed(), c.getGreen(), c.getBlue(), 0.2D);
        // The derived color is stored back on the series, so later serializations take the plain
        // bgColor branch above.
        this.setBgColor(bgColorString);
        nodeSeries.put("backgroundColor", bgColorString);
      } catch (NumberFormatException e) {
        // Other color formats leave the background to the chart default.
      }
    }
    nodeSeries.put("fill", filled);

    // Point Style
    PointStyle pointStyle = getPointStyle();
    if (pointStyle != null) {
      if (pointStyle != PointStyle.NONE) {
        nodeSeries.put("pointStyle", getPointStyle().getLabel());
      } else {
        // Point style is none, so point radius must be 0.
        this.setPointRadius(0);
      }
    } else {
      // pointStyle is null, so point radius must be 0.
      this.setPointRadius(0);
    }

    // Read after the style check, so a null or NONE style has already reset the radius to 0 here.
    int pointRadius = getPointRadius();
    nodeSeries.put("pointRadius", pointRadius);
    
    if(!isPointHoverRadiusSet){
      // The hover radius is derived only when none was set. Radius 3 gives (int)(3*1.4) = (int)4.2
      // = 4, and radius 0 gives 5. Going through the setter sets the flag, so later radius changes
      // don't re-derive it.
      setPointHoverRadius(pointRadius == 0 ? 5 : (int)(pointRadius * 1.4));
    }
    nodeSeries.put("pointHoverRadius", getPointHoverRadius());

    if (isStepped()) {
      nodeSeries.put("steppedLine", true);
    }

    if (isHideLine()) {
      nodeSeries.put("showLine", false);
    }

    if (!isSmooth()) {
      nodeSeries.put("lineTension", 0);
    }

    nodeSeries.put("type", "line");
    
    ArrayNode nodeData = mapper.createArrayNode();

    // Each entry becomes one {x, y, additionalData} object, and the x values are the map keys in
    // milliseconds.
    for (Map.Entry<Long, DataPoint> point : this.getDataMap().entrySet()) {
      ObjectNode nodePoint = mapper.createObjectNode();
      nodePoint.put("x", point.getKey());
      DataPoint dataPoint = point.getValue();
      nodePoint.put("y", dataPoint.getValue());
      nodePoint.put("additionalData", dataPoint.getAdditionalData());
      nodeData.add(nodePoint);
    }

    nodeSeries.set("data", nodeData);
    return nodeSeries;
  }
}
