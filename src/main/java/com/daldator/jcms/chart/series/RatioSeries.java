/*
 * Holds labelled RatioData slices for pie-style charts and serializes them into one dataset node.
 * Each slice carries its own color, so the node has a per-slice backgroundColor array next to the
 * values and the additional data. The LinkedHashMap keeps insertion order, which keeps the three
 * arrays index-aligned with the chart labels.
 */
package com.daldator.jcms.chart.series;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.daldator.jcms.chart.RatioData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class RatioSeries extends Series<RatioSeries> {
  private Map<String, RatioData> dataMap = new LinkedHashMap<>();

  public RatioSeries(String name) {
    super(name);
  }

  /**
   * A series built here has a null name, which Series writes as the dataset label.
   */
  public RatioSeries() {
    super(null);
  }

  @Override
  protected RatioSeries getThis() {
    return this;
  }

  public Map<String, RatioData> getDataMap() {
    return dataMap;
  }

  public RatioData get(String label) {
    return dataMap.get(label);
  }

  public RatioSeries add(String label, double value) {
    dataMap.put(label, new RatioData(value));
    return getThis();
  }

  public RatioSeries add(String label, RatioData data) {
    dataMap.put(label, data);
    return getThis();
  }

  public RatioSeries setDataMap(LinkedHashMap<String, RatioData> dataMap) {
    this.dataMap = dataMap;
    return getThis();
  }

  @Override
  public ObjectNode getJsonDataNode(ObjectMapper objectMapper) {
    ObjectNode jsonObject = super.getJsonDataNode(objectMapper);

    ArrayNode data = objectMapper.createArrayNode();
    ArrayNode colors = objectMapper.createArrayNode();
    ArrayNode additionalData = objectMapper.createArrayNode();

    Set<Entry<String, RatioData>> entrySet = getDataMap().entrySet();
    for (Entry<String, RatioData> currentEntry : entrySet) {
      RatioData dataPoint = currentEntry.getValue();
      // A slice with no color adds a null entry, which keeps this array the same length as data.
      colors.add(dataPoint.getColor());
      additionalData.add(dataPoint.getAdditionalData());
      data.add(dataPoint.getValue());
    }

    jsonObject.set("data", data);
    jsonObject.set("backgroundColor", colors);
    jsonObject.set("additionalData", additionalData);

    return jsonObject;
  }

}
