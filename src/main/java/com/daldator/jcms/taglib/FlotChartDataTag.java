/*
 * Body-less JSP tag that adds one data series to the flot chart stored in page scope under
 * jcms.tag.flotChart.instance. Its attributes hold a label, date-keyed values and an optional
 * color index. On the end tag they are copied into a new FlotChartData, which is added to that
 * chart. Without a page context, or with no chart in page scope, the tag does nothing.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.analytics.FlotChart;
import com.daldator.jcms.analytics.FlotChartData;

import java.util.Date;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class FlotChartDataTag extends TagSupport {

  // ------------------------------------------------------------------------ 
  // Members
  // ------------------------------------------------------------------------ 
  private PageContext pc = null;
  
  private String label;
  private Map<Date, Double> valuesMap;
  private Integer colorIndex = null;
  
  
  // ------------------------------------------------------------------------ 
  // Builder's methods
  // ------------------------------------------------------------------------ 
  @Override
  public void release() {
    // Clears the stored page context and every attribute; until release runs, the handler keeps
    // them between uses.
    pc = null;
    valuesMap = null;
    label = null;
    colorIndex = null;
  }

  @Override
  public void setPageContext(PageContext pc) {
    // Keeps its own reference to the page context because doEndTag reads the chart from it.
    this.pc = pc;
  }

  // ------------------------------------------------------------------------ 
  // Setter / Getter
  // ------------------------------------------------------------------------ 
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
  
  public Map<Date, Double> getValuesMap() {
    return valuesMap;
  }

  public void setValuesMap(Map<Date, Double> valuesMap) {
    this.valuesMap = valuesMap;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public void setColorIndex(Integer colorIndex) {
    this.colorIndex = colorIndex;
  }
  

  // ------------------------------------------------------------------------ 
  // TAG's methods
  // ------------------------------------------------------------------------ 
  public int doStartTag() throws JspException {
    return SKIP_BODY;
  }
  
  public int doEndTag() throws JspException {
    
    if (pc != null) {
      // getAttribute without a scope reads page scope, so the chart must have been stored there
      // under this exact key.
      FlotChart flotChart = (FlotChart) pc.getAttribute("jcms.tag.flotChart.instance");
      if (flotChart != null) {
        FlotChartData data = new FlotChartData();
        data.setLabel(label);
        data.setColorIndex(colorIndex);
        data.setValuesMap(valuesMap);
        // Each end tag adds a new series, so the same tag used twice adds two entries.
        flotChart.addData(data);
      }
    }

    return EVAL_PAGE;
  }
}
