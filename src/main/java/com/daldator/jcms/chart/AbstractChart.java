/*
 * Keeps the title, legend and pattern flags shared by chart types and turns them into a Jackson
 * JSON tree. Setters return getThis(), so calls can chain while keeping the concrete subclass
 * type. getJsonConfiguration reads a fresh copy of the class's default options resource on each
 * call. It then sets responsive mode, the title and the legend settings on that copy's options
 * object, and replaces data with an empty object for subclasses to fill.
 */
package com.daldator.jcms.chart;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * The self-bound type parameter lets inherited setters return the subclass, so a Chart call chain
 * can go on with Chart-only methods.
 */
public abstract class AbstractChart<T extends AbstractChart<T>> {

  private static Logger logger = Logger.getLogger(AbstractChart.class);

  private String chartTitle   = null;
  private boolean hideLegend  = false;
  private boolean hideTitle   = false;
  private boolean addPattern  = false;

  public boolean isAddPattern() {
    return addPattern;
  }

  public T setAddPattern(boolean addPattern) {
    this.addPattern = addPattern;
    return getThis();
  }

  public T addPattern() {
    return setAddPattern(true);
  }

  protected AbstractChart(final String title) {
    this.chartTitle = title;
  }

  protected abstract T getThis();

  public String getChartTitle() {
    return chartTitle;
  }

  public T setChartTitle(final String chartTitle) {
    this.chartTitle = chartTitle;
    return getThis();
  }

  public boolean isHideLegend() {
    return hideLegend;
  }

  public T setHideLegend(final boolean hideLegend) {
    this.hideLegend = hideLegend;
    return getThis();
  }

  public T hideLegend() {
    return setHideLegend(true);
  }

  public boolean isHideTitle() {
    return hideTitle;
  }

  public T setHideTitle(final boolean hideTitle) {
    this.hideTitle = hideTitle;
    return getThis();
  }

  public T hideTitle() {
    return setHideTitle(true);
  }

  protected ObjectNode getDefaultconfiguration() {
    // The options file is found from the runtime class. Chart resolves to
    // com/daldator/jcms/chart/Chart_DefaultOption.json, so each concrete subclass needs its own file
    // or this throws IllegalStateException.
    final String resourcePath = this.getClass().getName().replaceAll("\\.", "/") + "_DefaultOption.json";
    final URL jsonFile = this.getClass().getClassLoader().getResource(resourcePath);
    if (jsonFile == null) {
      throw new IllegalStateException("Cannot read default chart options from " + resourcePath + " : Resource doesn't exist.");
    }
    try (final InputStream inputStream = jsonFile.openStream()) {
      final ObjectMapper objectMapper = new ObjectMapper();
      final JsonFactory factory = objectMapper.getFactory();
      // These two parser features let the options files use unquoted keys and single-quoted
      // strings, as JavaScript object literals do; strict JSON would reject them.
      factory.enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);
      factory.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
      try (final JsonParser parser = factory.createParser(inputStream)) {
        // The resource's root must be a JSON object; an array or a bare value at the top level
        // makes this cast throw ClassCastException.
        return (ObjectNode) objectMapper.readTree(parser);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read default chart options from " + resourcePath, e);
    }

  }

  public ObjectNode getJsonConfiguration() throws JsonProcessingException {
    final ObjectMapper objectMapper = new ObjectMapper();

    final ObjectNode rootNode = getDefaultconfiguration();

    // with returns the existing options object or adds an empty one, so the resource need not
    // define it.
    final ObjectNode optionNode = rootNode.with("options");

    optionNode.put("responsive", true);

    // Display is only ever forced to false; when the title is shown, the display value from the
    // default file stays as it is.
    if (isHideTitle()) {
      optionNode.with("title").put("display", false);
    }
    optionNode.with("title").put("text", getChartTitle());

    if (isHideLegend()) {
      optionNode.with("legend").put("display", false);
    }
    // Any data object defined in the default file is thrown away here.
    rootNode.set("data", objectMapper.createObjectNode());

    return rootNode;
  }
}
