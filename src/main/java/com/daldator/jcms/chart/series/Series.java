/*
 * Roots the fluent series hierarchy. Subclasses supply getThis so that setters return their own
 * type, and getJsonDataNode starts each dataset node with the label and border width for
 * subclasses to extend. PointStyle maps style names to the strings written into configurations,
 * with NONE carrying null.
 */
package com.daldator.jcms.chart.series;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public abstract class Series<T extends Series<T>> {
  public enum PointStyle {
    CIRCLE("circle"),
    TRIANGLE("triangle"),
    RECT("rect"),
    RECT_ROUNDED("rectRounded"),
    RECT_ROT("rectRot"),
    CROSS("cross"),
    CROSS_ROT("crossRot"),
    STAR("star"),
    LINE("line"),
    DASH("dash"),
    NONE(null);

    private String label;

    private PointStyle(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    /**
     * Enum constants are single shared instances, so a label changed here applies to every use of
     * that constant.
     */
    public void setLabel(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  };

  protected String name;
  private int borderWidth = 1;

  protected Series(String name) {
    this.name = name;
  }

  protected abstract T getThis();

  public String getName() {
    return name;
  }

  public T setName(String name) {
    this.name = name;
    return getThis();
  }

  public int getBorderWidth() {
    return borderWidth;
  }

  public T setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;
    return getThis();
  }

  public ObjectNode getJsonDataNode(ObjectMapper objectMapper) {
    ObjectNode jsonObject = objectMapper.createObjectNode();
    jsonObject.put("label", getName());
    jsonObject.put("borderWidth", borderWidth);
    return jsonObject;
  }

}
