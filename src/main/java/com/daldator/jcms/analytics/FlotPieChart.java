/*
 * Generates the Flot pie-chart script from a map of label to value. The entries are sorted by
 * value, largest first. Each entry becomes one slice with an escaped label and a color taken from
 * the color index list or from its position. An empty map is replaced by a single grey slice
 * labeled with a localized no-result text. The pie options, including the legend container, are
 * put first in the option list before the superclass appends the options and plot code.
 */
package com.daldator.jcms.analytics;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A <code>FlotPieChart</code> is an implementation of {@link AbstractFlotChart}
 * which enable generating Flot pie chart code using the map of values 
 * 
 *
 */
public class FlotPieChart extends AbstractFlotChart {

  /**
   * Width and height of this chart, 300px by default, returned by the overridden getWidth and
   * getHeight in place of the superclass values.
   */
  protected String pieWidth = "300px";
  protected String pieHeight = "300px";
  
  private Map<String, Double> valuesMap = new HashMap<String, Double>();
  private List<Integer> colorIndexList = null;
  
  public FlotPieChart() {
    super();
  }
  
  /* 
   * (non-Javadoc)
   * @see com.daldator.jcms.analytics.AbstractFlotChart#getWidth()
   */
  @Override
  public String getWidth() {
    return pieWidth;
  }

  /* 
   * (non-Javadoc)
   * @see com.daldator.jcms.analytics.AbstractFlotChart#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String pieWidth) {
    this.pieWidth = pieWidth;
  }

  /* 
   * (non-Javadoc)
   * @see com.daldator.jcms.analytics.AbstractFlotChart#getHeight()
   */
  @Override
  public String getHeight() {
    return pieHeight;
  }

  /* 
   * (non-Javadoc)
   * @see com.daldator.jcms.analytics.AbstractFlotChart#setHeight(java.lang.String)
   */
  @Override
  public void setHeight(String pieHeight) {
    this.pieHeight = pieHeight;
  }

  /**
   * Get the map of values 
   * 
   * @return the map of values (String, Double)
   */
  public Map<String, Double> getValuesMap() {
    return valuesMap;
  }

  /**
   * Set the map of values 
   * 
   * @param valuesMap the map of values (String, Double) to set
   */
  public void setValuesMap(Map valuesMap) {
    this.valuesMap = valuesMap;
  }

  /**
   * Get the list of color index.
   * 
   * @return the color list of index
   */
  public List<Integer> getColorIndexList() {
    return colorIndexList;
  }

  /**
   * Set the list of color index.
   * 
   * @param colorIndexList the color list of index to set
   */
  public void setColorIndexList(List<Integer> colorIndexList) {
    this.colorIndexList = colorIndexList;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.analytics.AbstractFlotChart#generateJSBuffer()
   */
  @Override
  protected StringBuilder generateJSBuffer() {
    StringBuilder buff = new StringBuilder(); 
    buff.append("!function($){ \n");
    buff.append("  var data = [\n");
    
    int colorIndex = 0;
    // DoublePairComparator orders the slices largest value first, with ties broken by label, so
    // {a=2, b=5, c=2} yields b, a, c.
    Set<Object[]> pairList = new TreeSet<Object[]> (new DoublePairComparator());
    pairList.addAll(getPairList(valuesMap));
    boolean noResult = false;
    // With no values the pie would have nothing to draw, so a single slice of value 1 stands in,
    // and noResult forces the grey color.
    if (Util.isEmpty(pairList)) {
      Map<String, Double> map = new HashMap<String, Double>();
      map.put(JcmsUtil.glp(Channel.getChannel().getCurrentUserLang(), "ui.analytics.report.no-result"), 1d);
      pairList.addAll(getPairList(map));
      noResult = true;
    }
    
    for (Iterator<Object[]> iterator = pairList.iterator(); iterator.hasNext();) {
      Object[] pair = iterator.next();
      buff.append("    {\n");
      buff.append("      \"label\": \"" + HttpUtil.encodeForJavaScript((String) pair[0]) + "\",\n");
      buff.append("      \"data\": " + Double.toString((Double) pair[1])+ ",\n");
      if (noResult) {
        buff.append("      color : \"#CCCCCC\"\n");
      } else if (Util.notEmpty(colorIndexList) && colorIndex < colorIndexList.size()) { 
        buff.append("      color : "+colorIndexList.toArray()[colorIndex]+"\n");
      } else {
        buff.append("      color : "+colorIndex+"\n");
      }
      buff.append("    }");
      if (iterator.hasNext()) {
        buff.append(",\n");
      }
      colorIndex++;
    }
    buff.append("];\n");
    
    // The legend is drawn into the element whose id is chart_legend followed by the chart name.
    String piOptions = "{ series: { "+
        "  pie: { show: true}, "+ 
        "  lines: { show: false }, "+ 
        "  points: { show: false} }, "+
        "legend : { "+
        "  container:jQuery(\"#chart_legend"+getName()+"\"), "+
        " show:true}, }";

    // Inserted at index 0 so the pie options come before any options already in the list when
    // appendJSOptionsCode writes them.
    getOptionsList().add(0, piOptions);
    
    appendJSOptionsCode(buff);
    appendPlotActionCode(buff);
    
    buff.append("}(window.jQuery);\n");
    return buff;
  }
  
  private static List<Object[]> getPairList(Map<String,Double> map) {
    // An empty map gives an empty list, which leads generateJSBuffer to the no-result slice.
    if (Util.isEmpty(map)) {
      return Collections.emptyList();
    }
    List<Object[]> pairList = new ArrayList<Object[]>();
    for (Map.Entry<String, Double> current: map.entrySet()) {
      pairList.add(new Object[] {current.getKey(), current.getValue()});
    }
    return pairList;
  }
  
  /**
   * Compares pairs of label and value. Reversing the value comparison sorts in descending order,
   * and the label comparison breaks ties, so the TreeSet keeps two slices that have equal values.
   */
  private class DoublePairComparator implements Comparator<Object[]> {

    public int compare(Object[] thiz, Object[] that) {
      Double thizDbl = (Double) thiz[1];
      Double thatDbl = (Double) that[1];
      int compared = thatDbl.compareTo(thizDbl);
      if (compared == 0) {
        return ((String) thiz[0]).compareTo((String) that[0]);
      }
      return compared;
    }
  }

}
