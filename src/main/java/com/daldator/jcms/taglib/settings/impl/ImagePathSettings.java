/*
 * Configures an image path text chooser that opens the "image" chooser with no parameters of its
 * own and uses the current workspace.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextChooserSettings;

import java.util.Map;

/**
 * Encapsulates basics settings for control with {@code imagepath} type.
 * 
 */
public class ImagePathSettings extends AbstractTextChooserSettings<ImagePathSettings> {

  @Override
  public ControlType getType() {
    return ControlType.IMAGEPATH;
  }
  
  @Override
  protected ImagePathSettings getThis() {
    return this;
  }
  
  @Override
  protected String getChooserName() {
    return "image";
  }

  @Override
  protected String getChooserOption(Map<String,String[]> params) {
    // Returns null: this control contributes no chooser parameters.
    return null;
  }
  
  @Override
  protected boolean useCurrentWorkspace() {
    return true;
  }

}
