package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.BasicSettings;

/**
 * This class configures a {@code jcmsui:password} tag.
 * 
 */
public class PasswordSettings extends BasicSettings<PasswordSettings> {

  /**
   * If true, adds a show password reveal button.<br/>
   * If false, it won't be available.
   */
  public static final String SHOW_PASSWORD_REVEAL_PROP          = "widget.password.show-password-reveal";
  /**
   * Default value for the SHOW_PASSWORD_REVEAL_PROP property.
   */
  public static final boolean SHOW_PASSWORD_REVEAL_DEFAULT_VALUE = true;
  
  /**
   * Option keys for this tag. They are separate from the configuration property name above.
   */
  public static final String SHOW_PASSWORD_REVEAL = "showPasswordReveal";
  public static final String AUTOCOMPLETE         = "passwordAutocomplete";

  /**
   * Set if the password reveal button is visible or not.
   */
  public PasswordSettings showRevealPassword(boolean show) {
    // Stored as a Boolean, so false is kept explicitly rather than leaving the option unset.
    addOption(SHOW_PASSWORD_REVEAL, show);
    return this;
  }

  @Override
  public ControlType getType() {
    return ControlType.PASSWORD;
  }
  
  /**
   * Set the password autocomplete type.
   */
  public PasswordSettings autocomplete(String value) {
    // The value is stored as given, with no check against known autocomplete values.
    addOption(AUTOCOMPLETE, value);
    return this;
  }

  @Override
  protected PasswordSettings getThis() {
    return this;
  }

}
