package com.daldator.jcms.analytics;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Renders a Flot chart. The HTML container is written straight to the page, and the plotting
 * script is handed to the JcmsJspContext with the scripts that it calls.
 */
public abstract class AbstractFlotChart {

  /**
   * Option strings are merged in the order they were added.
   */
  private List<String> optionsList = new ArrayList<>();
  protected String jsDisplayEventName = null;
  protected String name = null;
  protected String width = "600px";
  protected String height = "300px";

  /**
   * These strings are read with Util.toBoolean, and anything that is not a boolean counts as
   * false.
   */
  protected String externalLegend = null;
  protected String selectableLegend = null;

  /**
   * Empty strings are ignored, so no empty option block is emitted.
   */
  public void addOptions(String optionsStr) {
    if (Util.isEmpty(optionsStr)) {
      return;
    }
    optionsList.add(optionsStr);
  }

  /**
   * Returns the optionsList.
   *
   * @return the optionsList
   */
  public List<String> getOptionsList() {
    return optionsList;
  }

  /**
   * Sets the optionsList.
   *
   * @param optionsList the optionsList to set
   */
  public void setOptionsList(List<String> optionsList) {
    this.optionsList = optionsList;
  }

  /**
   * Returns the jsDisplayEventName.
   *
   * @return the jsDisplayEventName
   */
  public String getJsDisplayEventName() {
    return jsDisplayEventName;
  }

  /**
   * Sets the jsDisplayEventName.
   *
   * @param jsDisplayEventName the jsDisplayEventName to set
   */
  public void setJsDisplayEventName(String jsDisplayEventName) {
    this.jsDisplayEventName = jsDisplayEventName;
  }

  /**
   * Returns the name.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name.
   *
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the width.
   *
   * @return the width
   */
  public String getWidth() {
    return width;
  }

  /**
   * Sets the width.
   *
   * @param width the width to set
   */
  public void setWidth(String width) {
    this.width = width;
  }

  /**
   * Returns the height.
   *
   * @return the height
   */
  public String getHeight() {
    return height;
  }

  /**
   * Sets the height.
   *
   * @param height the height to set
   */
  public void setHeight(String height) {
    this.height = height;
  }

  /**
   * Returns the externalLegend.
   *
   * @return the externalLegend
   */
  public String getExternalLegend() {
    return externalLegend;
  }

  /**
   * Sets the externalLegend.
   *
   * @param externalLegend the externalLegend to set
   */
  public void setExternalLegend(String externalLegend) {
    this.externalLegend = externalLegend;
  }

  /**
   * Returns the selectableLegend.
   *
   * @return the selectableLegend
   */
  public String getSelectableLegend() {
    return selectableLegend;
  }

  /**
   * Sets the selectableLegend.
   *
   * @param selectableLegend the selectableLegend to set
   */
  public void setSelectableLegend(String selectableLegend) {
    this.selectableLegend = selectableLegend;
  }

  /**
   * A null page context writes nothing.
   */
  public void write(PageContext pageContext) throws IOException {
    if (pageContext == null) {
      return;
    }
    StringBuilder htmlBuffer = generateHtmlBuffer();
    StringBuilder jsBuffer = generateJSBuffer();

    pageContext.getOut().write(htmlBuffer.toString());
    // Expects a JcmsJspContext in the "jcmsContext" request attribute.
    JcmsJspContext jContext = (JcmsJspContext) (((HttpServletRequest) pageContext.getRequest()).getAttribute("jcmsContext"));
    // The scripts that the plotting script calls: jQuery, Flot with its plugins, $.daldator.analytics
    jContext.addJavaScript(new String[] { "js/lib/jquery/jquery.min.js", "js/lib/flot/jquery.flot.js",
        "js/lib/flot/jquery.flot.time.js", "js/lib/flot/jquery.flot.pie.js", "js/daldator/core/daldator-analytics.js" });
    jContext.addJavaScriptCode(jsBuffer.toString());
  }

  abstract protected StringBuilder generateJSBuffer();

  /**
   * Each options entry is pasted in as a JavaScript expression and deep-merged in turn, so later
   * entries win. For example, "{a:1}" then "{a:2}" gives a=2. The default options are applied last
   * as the base, so the entries override them.
   */
  protected void appendJSOptionsCode(StringBuilder jsBuffer) {
    jsBuffer.append("    var options = {};\n");
    if (Util.notEmpty(optionsList)) {
      for (String oStr : optionsList) {
        jsBuffer.append("{\nvar tmpOptions = " + oStr + ";\n");
        jsBuffer.append("options = $.extend(true, {}, options, tmpOptions);\n}\n");
      }
    }
    jsBuffer.append("options = $.extend(true, {}, $.daldator.analytics.default_options, options);\n");
  }

  protected void appendPlotActionCode(StringBuilder jsBuffer) {
    if (Util.toBoolean(getExternalLegend(), false)) {
      if (Util.toBoolean(getSelectableLegend(), false)) {
        jsBuffer.append("var plotChart = $.daldator.analytics.addClickableLegend({ datasets: data, suffix : \"" + getName() + "\", \"options\":options});\n");
      } else {
        jsBuffer.append("var plotChart = $.daldator.analytics.addLegend({ datasets: data, suffix : \"" + getName() + "\", \"options\":options});\n");
      }
    }
    // When an event name is set, the plotting waits until that event is fired on the document.
    if (Util.notEmpty(getJsDisplayEventName())) {
      jsBuffer.append("$(document).on('" + HttpUtil.encodeForJavaScript(jsDisplayEventName) + "', function(event){\n");
    }

    if (Util.toBoolean(getExternalLegend(), false)) {
      jsBuffer.append("plotChart();");
    } else {
      // The id must match the one built in generateBasicHtmlBuffer.
      jsBuffer.append("jQuery.plot(jQuery(\"#chart" + getName() + "\"), data, options);\n");
      jsBuffer.append("$.daldator.analytics.addPlotHover(\"" + getName() + "\", options.tooltipFormatter);\n");
    }

    if (Util.notEmpty(getJsDisplayEventName())) {
      jsBuffer.append("});\n");
    }
  }

  /**
   * An external legend needs the table layout with a separate legend cell.
   */
  protected StringBuilder generateHtmlBuffer() {
    if (Util.toBoolean(getExternalLegend(), false)) {
      return generateHtmlBufferWithLegend();
    }
    return generateBasicHtmlBuffer();
  }

  protected StringBuilder generateBasicHtmlBuffer() {
    StringBuilder htmlBuffer = new StringBuilder();
    // The ids chart<name> and tooltip<name> are built from the name, so each chart on a page needs
    // its own name.
    htmlBuffer.append("<div id=\"chart" + getName() + "\" " + "style=\"width:" + getWidth() + ";height:" + getHeight() + "\" " + "class=\"chart\"></div>" + "<div id=\"tooltip" + getName() + "\"></div>\n");
    return htmlBuffer;
  }

  protected StringBuilder generateHtmlBufferWithLegend() {
    StringBuilder htmlBuffer = new StringBuilder();
    htmlBuffer.append("<table>");
    htmlBuffer.append("<tbody>");
    htmlBuffer.append("<tr>");

    // The chart
    htmlBuffer.append("<td class=\"report-chart\">");
    htmlBuffer.append(generateBasicHtmlBuffer());
    htmlBuffer.append("</td>");
    htmlBuffer.append("<td class=\"report-legend\">");
    htmlBuffer.append("<div class=\"legend custom-legend\" id=\"chart_legend" + getName() + "\"></div>");
    htmlBuffer.append("</td>");
    htmlBuffer.append("</tr>");
    htmlBuffer.append("</tbody>");
    htmlBuffer.append("</table>");

    return htmlBuffer;
  }

  /**
   * Builds a JSON-style array of [milliseconds, value] pairs in ascending date order. For example,
   * {2 Jan→3.0, 1 Jan→1.5} gives [[t1,1.5],[t2,3.0]]. A null or empty map gives "[]". A null date
   * throws in the TreeMap, and a null value throws when unboxed.
   */
  protected String getJSONArray(Map<Date, Double> map) {
    StringBuilder result = new StringBuilder("[");
    if (Util.notEmpty(map)) {
      // Sorts elements by date
      Map<Date, Double> treeMap = new TreeMap<Date, Double>();
      treeMap.putAll(map);
      for (Iterator<Map.Entry<Date, Double>> it = treeMap.entrySet().iterator(); it.hasNext();) {
        Map.Entry<Date, Double> e = it.next();
        result.append("[").append(e.getKey().getTime()).append(",").append(Double.toString(e.getValue())).append("]");
        if (it.hasNext()) {
          result.append(",");
        }
      }
    }
    result.append("]");
    return result.toString();
  }

}
