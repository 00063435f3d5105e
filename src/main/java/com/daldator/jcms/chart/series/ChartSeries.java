/*
 * Holds a labelled series of DataPoint values and turns it into a dataset node. Points live in a
 * LinkedHashMap, so serialization emits values and their additional data in insertion order.
 * Color, background, fill and line-visibility flags are set fluently and read when the node is
 * built, after Series has supplied the label and border width.
 */
package com.daldator.jcms.chart.series;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.daldator.jcms.chart.DataPoint;
import com.daldator.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class ChartSeries<T extends ChartSeries<T>> extends Series<T> {
  /**
   * Insertion order is what lines values up with the chart labels. Adding an existing label
   * replaces its point but keeps its first position, so adding a=1, b=2 and then a=3 yields values
   * [3, 2].
   */
  private Map<String, DataPoint> dataMap = new LinkedHashMap<>();
  private String bgColor;
  private String color;
  private boolean filled = false;
  private boolean hideLine = false;

  public ChartSeries(String name) {
    super(name);
  }

  public Map<String, DataPoint> getDataMap() {
    return dataMap;
  }

  public DataPoint get(String label) {
    return dataMap.get(label);
  }

  /**
   * Takes a LinkedHashMap so the key order used for serialization stays defined.
   */
  public T setDataMap(LinkedHashMap<String, DataPoint> dataMap) {
    this.dataMap = dataMap;
    return getThis();
  }

  public T add(String label, double value) {
    dataMap.put(label, new DataPoint(value));
    return getThis();
  }

  public T add(String label, DataPoint data) {
    dataMap.put(label, data);
    return getThis();
  }

  public boolean isFilled() {
    return filled;
  }

  public T setFilled(boolean filled) {
    this.filled = filled;
    return getThis();
  }

  public T fill() {
    return setFilled(true);
  }

  public boolean isHideLine() {
    return hideLine;
  }

  public T setHideLine(boolean hideLine) {
    this.hideLine = hideLine;
    return getThis();
  }

  public T hideLine() {
    return setHideLine(true);
  }

  public String getColor() {
    return color;
  }

  public T setColor(String color) {
    this.color = color;
    return getThis();
  }

  public String getBgColor() {
    return bgColor;
  }

  public T setBgColor(String bgColor) {
    this.bgColor = bgColor;
    return getThis();
  }

  @Override
  public ObjectNode getJsonDataNode(ObjectMapper objectMapper) {
    ObjectNode jsonObject = super.getJsonDataNode(objectMapper);
    ArrayNode additionalData = objectMapper.createArrayNode();
    ArrayNode data = objectMapper.createArrayNode();

    Set<Entry<String, DataPoint>> entrySet = getDataMap().entrySet();
    for (Entry<String, DataPoint> currentEntry : entrySet) {
      DataPoint dataPoint = currentEntry.getValue();
      data.add(dataPoint.getValue());
      // Both arrays are filled in the same pass, so entry n of additionalData belongs to entry n
      // of data.
      additionalData.add(dataPoint.getAdditionalData());
    }

    if (!isHideLine()) {
      jsonObject.put("borderWidth", 1);
    }
    String color = getColor();
    // A missing or empty color writes no key, leaving that field out of the dataset.
    if (Util.notEmpty(color)) {
      jsonObject.put("borderColor", color);
    }
    String bgColor = getBgColor();
    if (Util.notEmpty(bgColor)) {
      jsonObject.put("backgroundColor", bgColor);
    }

    jsonObject.put("fill", isFilled());
    jsonObject.set("data", data);
    jsonObject.set("additionalData", additionalData);

    return jsonObject;
  }

}
