package com.daldator.jcms.i18n;

import java.util.ResourceBundle;

/**
 * Internal class that contains some common constants for I18N related classes
 */
public abstract class I18nConstants {

  /** Java regular expression that return true for any LanguageKey.properties like file */
  public static final String LANGUAGE_PROPERTIES_FILENAME_REGEX = "[a-zA-Z-]{2,20}\\.prop";

  /** Use by getJcmsTranslatedLanguageKey only not to fallback to the default LocaleControl */
  public static final ResourceBundle.Control PROPERTIES_ONLY_NO_FALLBACK_CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

}
