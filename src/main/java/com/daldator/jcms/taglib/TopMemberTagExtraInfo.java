/*
 * Declares to the JSP translator the scripting variables that TopMemberTag sets on each pass, all
 * visible only inside the tag body.
 */
package com.daldator.jcms.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class TopMemberTagExtraInfo extends TagExtraInfo {
  public static final String REVISION = "$Revision: 27753 $";

  public VariableInfo[] getVariableInfo(TagData data) {
    String counterName = data.getAttributeString("counter");
    // Uses the tag's own default name when no counter attribute is given, so the declared variable
    // matches the one set at runtime.
    if (counterName == null) {
      counterName = "itCounter";
    }
    
    return new VariableInfo[] {
      new VariableInfo(counterName, "Integer", true, VariableInfo.NESTED),
      new VariableInfo("itMember", "com.daldator.jcms.Member", true, VariableInfo.NESTED),
      new VariableInfo("itMemberCount", "Integer", true, VariableInfo.NESTED),
      new VariableInfo("itMemberTrends", "Integer", true, VariableInfo.NESTED),
    };
  }
}
