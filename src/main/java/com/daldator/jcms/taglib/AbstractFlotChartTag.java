package com.daldator.jcms.taglib;

import com.daldator.jcms.analytics.AbstractFlotChart;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Creates the chart in doStartTag and exposes it to inner tags through a page attribute. It writes
 * the chart in doEndTag. Subclasses supply the chart type and its extra properties.
 */
public abstract class AbstractFlotChartTag extends TagSupport {

  /**
   * Attribute name used to expose the chart instance for inner tag of this one.
   */
  public static final String JCMS_TAG_FLOT_CHART_INSTANCE = "jcms.tag.flotChart.instance";

  private static final Logger logger = Logger.getLogger(AbstractFlotChartTag.class);

  protected AbstractFlotChart chartInstance = null;

  /**
   * The value save during doStartTag in order to handle nested declaration of
   * the same AbstractFlotChart (if AbstractFlotChart is the same instance from
   * parent JSP tag).
   */
  private Object oldValue = null;
  /**
   * setPageContext stores into this field rather than the inherited one, so every method here
   * reads pc.
   */
  private PageContext pc = null;

  private String name = null;
  private String width = null;
  private String height = null;
  private String externalLegend = null;
  private String selectableLegend = null;
  private String jsDisplayEventName = null;

  public String getSelectableLegend() {
    return selectableLegend;
  }

  /**
   * Define if the chart's legend is selectable
   * 
   * @param selectableLegend
   */
  public void setSelectableLegend(String selectableLegend) {
    this.selectableLegend = selectableLegend;
  }

  /**
   * @return the externalLegend
   */
  public String getExternalLegend() {
    return externalLegend;
  }

  /**
   * Define a jquery css selector in order to display the legend of the chart.<br>
   * If this attribute is set, the chart will not display the legend inside the
   * chart area. Legend displayed will be the one from the registered series on
   * this chart.
   * 
   * @param externalLegend
   */
  public void setExternalLegend(String externalLegend) {
    this.externalLegend = externalLegend;
  }

  public String getJsDisplayEventName() {
    return jsDisplayEventName;
  }

  public void setJsDisplayEventName(String jsDisplayEventName) {
    this.jsDisplayEventName = jsDisplayEventName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getWidth() {
    return width;
  }

  public void setWidth(String width) {
    this.width = width;
  }

  public String getHeight() {
    return height;
  }

  public void setHeight(String height) {
    this.height = height;
  }

  public PageContext getPageContext() {
    return this.pc;
  }

  /**
   * Drops the page, the saved enclosing chart and the current chart, so a pooled tag instance does
   * not hold them between uses.
   */
  public void release() {
    this.pc = null;
    this.oldValue = null;
    this.chartInstance = null;
    this.width = null;
    this.height = null;
    this.externalLegend = null;
  }

  public void setPageContext(PageContext pc) {
    this.pc = pc;
  }

  public int doStartTag() throws JspException {

    logger.warn("This tag is deprecated, you should use nes Daldator:chart tag instead. It will be remove in further release. current JSP is :"
        + getPageContext().getPage().getClass().getName());

    // Saves the enclosing tag's chart before this one replaces it, so doEndTag can restore it.
    oldValue = this.pc.getAttribute(JCMS_TAG_FLOT_CHART_INSTANCE);

    // Create the new AbstractFlotChart
    chartInstance = createNewFlotInstance();

    // Define the AbstractFlotChart has attribute
    getPageContext().setAttribute(JCMS_TAG_FLOT_CHART_INSTANCE, chartInstance);

    // Evaluate the rest of the JSP
    return TagSupport.EVAL_BODY_INCLUDE;
  }

  /**
   * In order to let extended class of this tag create they own AbstractFlotChart
   * implementation.
   * 
   * @return the created instance of {@link AbstractFlotChart}
   */
  protected abstract AbstractFlotChart createNewFlotInstance();

  /**
   * Let extended class defines custom properties for the chart that will be
   * output to JavaScript
   * 
   * @param chartInstance
   *          the instance to handle properties for
   */
  protected abstract void setProperties(AbstractFlotChart chartInstance);

  public int doEndTag() throws JspException {

    try {

      // Null when createNewFlotInstance returned null. Nothing is written then, but the finally
      // block still resets the attribute.
      if (chartInstance != null) {
        chartInstance.setName(getName());

        // Only attributes that were given override the values of the new chart. The name is always
        // set, even when null.
        String w = getWidth();
        if (w != null) {
          chartInstance.setWidth(w);
        }
        String h = getHeight();
        if (h != null) {
          chartInstance.setHeight(h);
        }

        String extLegend = getExternalLegend();
        if (extLegend != null) {
          chartInstance.setExternalLegend(extLegend);
        }

        String legSel = getSelectableLegend();
        if (legSel != null) {
          chartInstance.setSelectableLegend(legSel);
        }

        String event = getJsDisplayEventName();
        // An empty attribute falls back to the request attribute, which may itself be null.
        if (Util.isEmpty(event)) {
          event = (String) pc.getRequest().getAttribute("jsDisplayEventName");
        }
        // Subclass properties are applied after the common ones, so they can override them.
        chartInstance.setJsDisplayEventName(event);

        // Set all the properties
        setProperties(chartInstance);

        // Then write the result to jspwriter
        try {
          chartInstance.write(pc);
        } catch (IOException e) {
          // Logged here and rethrown as JspException. The finally block still restores the
          // attribute.
          logger.warn(e.getMessage(), e);
          throw new JspException(e.getMessage(), e);
        }
      }
    } finally {
      // Runs even on failure, so an inner tag's chart never stays visible to siblings. Without an
      // enclosing chart the attribute stays removed.
      pc.removeAttribute(JCMS_TAG_FLOT_CHART_INSTANCE);
      // Restore the instance of an enclosing tag when tags are nested
      if (oldValue != null) {
        pc.setAttribute(JCMS_TAG_FLOT_CHART_INSTANCE, oldValue);
      }
    }
    return TagSupport.EVAL_PAGE;
  }

}
