/*
 * Configures an icon text control, adding only the iconPropPrefix option to the inherited text
 * settings.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.AbstractTextSettings;

public class IconSettings extends AbstractTextSettings<IconSettings> {

  public static final String ICON_PROP_PREFIX = "iconPropPrefix";
  
  @Override
  public ControlType getType() {
    return ControlType.ICON;
  }

  @Override
  protected IconSettings getThis() {
    return this;
  }

  /**
   * Value for the attribute iconPropPrefix. E.g: <code>icon.component.</code>
   */
  public IconSettings iconPropPrefix(String prefix) {
    // Returns this directly, the same instance getThis gives, so chaining still works.
    addOption(ICON_PROP_PREFIX, prefix);
    return this;
  }

}
