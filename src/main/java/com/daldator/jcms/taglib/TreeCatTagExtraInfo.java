package com.daldator.jcms.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * VariableInfo Class for jcms :treecat Tag
 * 
 */
public class TreeCatTagExtraInfo extends TagExtraInfo {

  public static final String REVISION = "$Revision: 27753 $";

  /**
   * PageScope counterTreeCat attribute corresponding to the widget counter
   * 
   * @param data tag info
   * @return VariableInfo
   */
  @Override
  public VariableInfo[] getVariableInfo(TagData data) {
    // This default must equal the initial widgetCounterName in TreeCatTag. A null value means the
    // attribute was not given.
    String counterName = data.getAttributeString("widgetCounterName");
    if (counterName == null) {
      counterName = "counterTreeCat";
    }
    // Declares a new Integer scripting variable that is visible only after the end tag, where the
    // counter has been set.
    return new VariableInfo[] { new VariableInfo(counterName, "Integer", true, VariableInfo.AT_END) };
  }
}
