package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.SelectorSettings;

/**
 * <p>
 * This class is to use when no specific control settings are needed.
 * </p>
 * <p>
 * {@code Control} library will use default components associated with returned field's value class or defined type.
 * </p>
 * 
 */
public class DefaultSettings extends SelectorSettings<DefaultSettings> {

  /**
   * UNDEFINED leaves the control library to pick the component from the field's value class or
   * declared type.
   */
  @Override
  public ControlType getType() {
    return ControlType.UNDEFINED;
  }

  @Override
  protected DefaultSettings getThis() {
    return this;
  }

}
