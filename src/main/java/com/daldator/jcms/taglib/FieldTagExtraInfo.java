/*
 * Declares the scripting variables that the field tag exposes to the JSP page: six names taken
 * from FieldTag constants, each newly declared and visible from the start tag onward. FieldTag's
 * doBeforeBody refreshes these page attributes before each body pass.
 */
package com.daldator.jcms.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class FieldTagExtraInfo extends TagExtraInfo {

  public static final String REVISION = "$Revision: 27752 $";
  
  public VariableInfo[] getVariableInfo(TagData data) {
    // The declared types match what FieldTag stores: fieldValues is a String array and cptField an
    // Integer.
    return new VariableInfo[] {
        new VariableInfo(FieldTag.FIELD_NAME, "String", true, VariableInfo.AT_BEGIN),            // fieldName
        new VariableInfo(FieldTag.FIELD_VALUE, "String", true, VariableInfo.AT_BEGIN),           // fieldValue    
        new VariableInfo(FieldTag.FIELD_VALUES, "String[]", true, VariableInfo.AT_BEGIN),        // fieldValues
        new VariableInfo(FieldTag.FIELD_ID, "String", true, VariableInfo.AT_BEGIN),              // fieldId
        new VariableInfo(FieldTag.CPT_LANG, "String", true, VariableInfo.AT_BEGIN),              // cptLang 
        new VariableInfo(FieldTag.CPT_FIELD, "Integer", true, VariableInfo.AT_BEGIN)             // cptField
    };
  }
}
