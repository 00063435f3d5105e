/*
 * Configures a language chooser control, which opens the "language" chooser and forwards only the
 * multiple option to it.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractChooserSettings;
import com.daldator.jcms.taglib.settings.ControlUtils;

import java.util.Map;

public class LanguageSettings extends AbstractChooserSettings<LanguageSettings> {

  @Override
  public ControlType getType() {
    return ControlType.LANGUAGE;
  }
  
  @Override
  protected LanguageSettings getThis() {
    return this;
  }
  
  @Override
  public LanguageSettings chooser() {
    super.chooser();
    // Added after the parent setup, so it overrides any clearButton value that super.chooser() may
    // have set.
    addOption("clearButton", false);
    return getThis();
  }
  
  @Override
  protected String getChooserName() {
    return "language";
  }

  @Override
  protected String getChooserOption(Map<String,String[]> params) {
    StringBuilder opt = new StringBuilder();
    
    // Left out of the query when never set; otherwise sent as "true" or "false".
    Boolean multiple = (Boolean) getOption("multiple");
    if (multiple != null) {
      ControlUtils.appendQueryStringParam(opt, "multiple", String.valueOf(multiple));
    }
    
    return opt.toString();
  }
  

}
