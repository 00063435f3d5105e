package com.daldator.jcms.taglib.card;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * <code>CardsDataTagExtraInfo</code> is the TagExtraInfo of the CardsDataTag
 */
public class CardsDataTagExtraInfo extends TagExtraInfo {

	/**
	 * Declares the body variables at translation time. The names must match what CardsDataTag uses
	 * at runtime, so the same defaults apply when an attribute is absent.
	 */
	@Override
  public VariableInfo[] getVariableInfo(TagData data) {
		// get name of count variable
		String counterName = data.getAttributeString("counterName");
		if (counterName == null) {
		  counterName = CardsDataTag.DEFAULT_COUNTER_NAME;
		}
		
		// get name of data variable
		String varData = data.getAttributeString("var");
		if(varData == null) {
		  varData = CardsDataTag.DEFAULT_VAR_NAME;
		}

		return new VariableInfo[] {
		    // count variable, of type Integer, available inside the tag body
		    new VariableInfo(counterName, "Integer", true, VariableInfo.NESTED),
		    // data variable, of type Object, available inside the tag body
		    new VariableInfo(varData, "Object", true, VariableInfo.NESTED),
        };
	}
}
