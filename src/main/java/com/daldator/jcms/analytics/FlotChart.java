/*
 * Builds the Flot line-chart script. It writes one series entry per added FlotChartData in
 * insertion order, followed by the options and plot code from the superclass.
 */
package com.daldator.jcms.analytics;

import com.daldator.jcms.HttpUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FlotChart extends AbstractFlotChart {

  private List<FlotChartData> dataList = new ArrayList<FlotChartData>();

  public FlotChart() {
    super();
  }

  public void addData(FlotChartData data) {
    this.dataList.add(data);
  }
  
  public List<FlotChartData> getDataList() {
    return this.dataList;
  }
  
  protected StringBuilder generateJSBuffer() {
    StringBuilder buff = new StringBuilder(); 
    buff.append("!function($){ \n");
    buff.append("  var data = [\n");
    
    int colorIndex = 0;
    for (Iterator<FlotChartData> iterator = dataList.iterator();iterator.hasNext();) {
      FlotChartData flotChartData = iterator.next();
      buff.append("    {\n");
      buff.append("      \"label\": \"" + HttpUtil.encodeForJavaScript(flotChartData.getLabel()) + "\",\n");
      buff.append("      \"data\": " + getJSONArray(flotChartData.getValuesMap()) + ",\n");
      if (flotChartData.getColorIndex() != null) {
        buff.append("      color : "+flotChartData.getColorIndex()+"\n");
      } else {
        // A series without an explicit color uses its position. For three series where only the
        // second has color 5, the colors are 0, 5, 2, since the counter advances for every series.
        buff.append("      color : "+colorIndex+"\n");
      }
      buff.append("    }");
      // The comma is written only between entries, never after the last one.
      if (iterator.hasNext()) {
        buff.append(",\n");
      }
      colorIndex++;
    }
    buff.append("  ];\n");
    
    appendJSOptionsCode(buff);
    appendPlotActionCode(buff);
    
    buff.append("}(window.jQuery);\n");
    return buff;
  }
}
