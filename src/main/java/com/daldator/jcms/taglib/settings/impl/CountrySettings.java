/*
 * Settings for the country control type, tied to the chooser named "country"; getChooserOption
 * returns null for any options map, so no extra chooser option is derived from it.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractChooserSettings;

import java.util.Map;

public class CountrySettings extends AbstractChooserSettings<CountrySettings> {

  @Override
  public ControlType getType() {
    return ControlType.COUNTRY;
  }

  @Override
  protected CountrySettings getThis() {
    return this;
  }

  @Override
  protected String getChooserName() {
    return "country";
  }

  @Override
  protected String getChooserOption(Map<String, String[]> options) {
    return null;
  }

}
