/*
 * Configures a query control using the chooser named "query"; getChooserOption returns null, so it
 * adds no chooser options of its own.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextChooserSettings;

import java.util.Map;

public class QuerySettings extends AbstractTextChooserSettings<QuerySettings> {

  @Override
  public ControlType getType() {
    return ControlType.QUERY;
  }

  @Override
  protected QuerySettings getThis() {
    return this;
  }

  @Override
  protected String getChooserName() {
    return "query";
  }
  
  @Override
  protected String getChooserOption(Map<String, String[]> options) {
    return null;
  }

}
