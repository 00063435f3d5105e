package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.SelectorSettings;

/**
 * Encapsulates basics settings for control with {@code enumerate} type.
 * 
 */
public class EnumerateSettings extends SelectorSettings<EnumerateSettings> {

  /**
   * Only the control type is set here. Selector options come from SelectorSettings.
   */
  @Override
  public ControlType getType() {
    return ControlType.ENUMERATE;
  }
  
  @Override
  protected EnumerateSettings getThis() {
    return this;
  }

}
