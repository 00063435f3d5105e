package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextSettings;

/**
 * Class that encapsulates basics settings for input text type {@code email}.
 * 
 */
public class EmailSettings extends AbstractTextSettings<EmailSettings> {

  /**
   * Only the control type is set here. Text options come from AbstractTextSettings.
   */
  @Override
  public ControlType getType() {
    return ControlType.EMAIL;
  }

  @Override
  protected EmailSettings getThis() {
    return this;
  }
  
}
