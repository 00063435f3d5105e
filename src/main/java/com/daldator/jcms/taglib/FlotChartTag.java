/*
 * Flot chart tag that creates a plain FlotChart for its chart. When properties are applied, it
 * gives the tag a default 500px width if an external legend is requested and no width was set.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.analytics.AbstractFlotChart;
import com.daldator.jcms.analytics.FlotChart;
import com.daldator.util.Util;

import org.apache.log4j.Logger;

/**
 * A subclass of AbstractFlotChartTag
 *
 */
public class FlotChartTag extends AbstractFlotChartTag {

  
  //
  // ---------- VARIABLES ---------- 
  //
  
  /* Logger */
  private static final Logger logger = Logger.getLogger(FlotChartTag.class);
  
  
  //
  // ---------- METHODS ---------- 
  //
  
  @Override
  protected AbstractFlotChart createNewFlotInstance() {
    return new FlotChart();
  }
  
  @Override
  protected void setProperties(AbstractFlotChart flotChart) {
    if (flotChart instanceof FlotChart) {
      FlotChart fC = (FlotChart) flotChart;

      // If external legend => no graph container => specific width
      if (Util.toBoolean(getExternalLegend(), false) && Util.isEmpty(getWidth())) {
        // The width is set on the tag itself, not on the chart instance.
        this.setWidth("500px");
      }
    }
  }
}
