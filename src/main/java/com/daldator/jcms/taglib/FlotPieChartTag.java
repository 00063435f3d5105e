package com.daldator.jcms.taglib;

import com.daldator.jcms.analytics.AbstractFlotChart;
import com.daldator.jcms.analytics.FlotPieChart;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A subclass of AbstractFlotChartTag
 *
 * Tag Description :
 * Extends AbstractFlotChartTag with TAG attributes that are specifics to PIE Charts
 * TAG attributes :
 * - valuesMap : the data values of pie chart
 * - colorIndexList : the color to use for each slice of pie
 * - externalLegend : whether the legend is printed outside of the chart (defaults to true)
 */
public class FlotPieChartTag extends AbstractFlotChartTag {

  //
  // ---------- VARIABLES ---------- 
  //
  
  /* Logger */
  private static final Logger logger = Logger.getLogger(FlotPieChartTag.class);

  /* Tag attributes */
  private Map<String, Double> valuesMap;
  private List<Integer> colorIndexList = null;
  
  //
  // ---------- GETTERS / SETTERS ---------- 
  //

  public void setValuesMap(Map<String, Double> valuesMap) {
    this.valuesMap = valuesMap;
  }
  
  public void setColorIndexList(List<Integer> colorIndexList) {
    this.colorIndexList = colorIndexList;
  }
  
  
  //
  // ---------- METHODS ---------- 
  //
  
  @Override
  public void release() {
    // Calls super.release() first so the base attributes are reset as well.
    super.release();
    valuesMap = null;
    colorIndexList = null;
  }
  
  @Override
  protected void setProperties(AbstractFlotChart flotChart) {
    if (flotChart instanceof FlotPieChart) {
      FlotPieChart fpc = (FlotPieChart) flotChart;
      // Null attributes are passed through as null.
      fpc.setValuesMap(this.valuesMap);
      fpc.setColorIndexList(this.colorIndexList);
      // Unlike the base default, externalLegend defaults to "true" when unset.
      fpc.setExternalLegend( getExternalLegend() == null ? "true" : getExternalLegend() );
      // Legend selection is always turned off for pie charts, whatever the tag attributes.
      fpc.setSelectableLegend( "false" );
    }
  }

  @Override
  protected AbstractFlotChart createNewFlotInstance() {
    return new FlotPieChart();
  }
}
