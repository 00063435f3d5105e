/*
 * Reuses the media path chooser options unchanged but reports the PUBLICATION control type.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;

public class MediaSettings extends MediaPathSettings {
  
  /**
   * Same "media" key as the parent, so both read and write one option.
   */
  public static final String MEDIA = "media";

  @Override
  public ControlType getType() {
    return ControlType.PUBLICATION;
  }

  @Override
  protected MediaSettings getThis() {
    return this;
  }
  
}
