package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.BasicSettings;

/**
 * Encapsulates basics settings for control with {@code hidden} type.
 * 
 */
public class HiddenSettings extends BasicSettings<HiddenSettings> {

  /**
   * Only the control type is set here. Options come from BasicSettings.
   */
  @Override
  public ControlType getType() {
    return ControlType.HIDDEN;
  }

  @Override
  protected HiddenSettings getThis() {
    return this;
  }
  
}
