/*
 * Declares a JSP scripting variable named by the tag's name attribute, of type PagerHandler,
 * visible from the start tag on. The declare attribute decides whether the variable is newly
 * declared, and it is false when the attribute is absent.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.handler.PagerHandler;
import com.daldator.util.Util;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Customize name and scope of Pager tag object
 * @small
 */
public class PagerTagExtraInfo extends TagExtraInfo {

  public static final String REVISION = "$Revision: 27753 $";

  public VariableInfo[] getVariableInfo(TagData tagData) {
    return new VariableInfo[] {
      new VariableInfo(tagData.getAttributeString("name"), 
                        PagerHandler.class.getName(), 
                        Util.toBoolean(tagData.getAttribute("declare"), false), 
                        VariableInfo.AT_BEGIN)
    };
  }
}
