/*
 * Reuses ChartSeries serialization and only adds a type field set to bar, with getThis returning
 * the concrete type for fluent chaining.
 */
package com.daldator.jcms.chart.series;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class BarSeries extends ChartSeries<BarSeries> {
  public BarSeries(String name) {
    super(name);
  }

  @Override
  protected BarSeries getThis() {
    return this;
  }

  @Override
  public ObjectNode getJsonDataNode(ObjectMapper objectMapper) {
    ObjectNode jsonObject = super.getJsonDataNode(objectMapper);
    jsonObject.put("type", "bar");
    return jsonObject;
  }

}
