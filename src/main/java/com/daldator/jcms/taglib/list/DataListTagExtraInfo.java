/*
 * Tells the JSP container which scripting variables DataListTag declares: the loop counter as
 * Integer and the current element as Object, both visible only inside the tag body. It uses the
 * same default names as the tag, so the declared names match the page attributes the tag sets.
 */
package com.daldator.jcms.taglib.list;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DataListTagExtraInfo extends TagExtraInfo {

    public DataListTagExtraInfo() {
        super();
    }

    @Override
    public VariableInfo[] getVariableInfo(TagData tdata) {
        String counterName = tdata.getAttributeString("counterName");
        if (counterName == null) {
            counterName = DataListTag.DEFAULT_COUNTER_NAME;
        }

        String var = tdata.getAttributeString("var");
        if (var == null) {
            var = DataListTag.DEFAULT_VAR_NAME;
        }

        // The second argument, true, declares new variables, and NESTED limits them to the body.
        return (new VariableInfo[] { new VariableInfo(counterName, "Integer", true, VariableInfo.NESTED), new VariableInfo(var, "Object", true, VariableInfo.NESTED) });
    }

}
