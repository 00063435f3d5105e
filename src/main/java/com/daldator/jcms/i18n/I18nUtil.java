package com.daldator.jcms.i18n;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internationalization (i18n) utility methods.
 */
public class I18nUtil extends I18nConstants {

  /** Current channel or <em>null</em> if undefined */
  private static Channel channel = Channel.getChannel();

  /**
   * The list of language keys matching the 2-letters language code that can be displayed on the
   * webapp
   */
  static HashSet<String> siteLanguageSet = ((channel != null) ? Util.getHashSet(channel.getLanguageList().toArray(new String[0])) : null);

  static {
    // The supported language set is rebuilt on every channel properties change. It uses the new
    // "channel.languages" value and falls back to the channel's current property.
    if (channel != null) {
      channel.addPropertiesListener(new JPropertiesListener() {
        @Override
        public void propertiesChange(JProperties jProperties) {
          siteLanguageSet = Util.getHashSet(Util.split(Util.getString(jProperties.getProperty("channel.languages"), channel.getProperty("channel.languages")), ", "));
        }
      });
    }
  }

  /**
   * Returns the {@link Locale} related to the specified {@code language} key as defined in the
   * current channel properties. The <i>country</i> of the {@link Locale} will be set to the empty
   * string.
   * 
   * @param language
   *          an {@link String} identifying the language key (can't be {@code null}).
   * @return a {@link Locale} related to the specified {@code language}
   */
  public static Locale getLocale(String language) {
    return getLocale(language, "");
  }

  /**
   * Returns the {@link Locale} related to the specified {@code language} and {@code country} keys
   * as defined in the current channel properties.
   * 
   * @param language
   *          an {@link String} identifying the language key (can't be {@code null}).
   * @param country
   *          an {@link String} identifying the country key (can't be {@code null})
   * @return the corresponding {@link Locale}
   */
  public static Locale getLocale (String language, String country) {
    // Both arguments are mandatory; an empty country is allowed.
    if (language == null) {
      throw new IllegalArgumentException("language must not be null");
    }
    if (country == null) {
      throw new IllegalArgumentException("country must not be null");
    }
    // A "languagekey-mapping.<language>" property can redirect a site key to another language tag.
    // Unmapped keys are used as given.
    String langKeyMapped = Util.getString(channel.getProperty("languagekey-mapping." + language, ""), language);

    // With an empty country the tag ends in a bare hyphen, such as "fr-", which forLanguageTag
    // reads as the language alone.
    return Locale.forLanguageTag(langKeyMapped + "-" + country);
  }

  /**
   * Get the language key associated to a {@link Locale}. It returns the language size key (2-
   * letters code) for the JCMS language properties if the mapping exist, else it returns this
   * size key posted in jcms properties mapping section, finally it returns the jcms preconfigured
   * languageKey from JVM locale. If no mapping exist for the current language configured in jcms,
   * then it returns the default channel language.<br>
   * The returned value is either the 2-letter size key of a language supported by the channel or
   * the default key for the channel.
   * 
   * @return a language key
   * 
   * @see LanguageKey.properties
   */
  static public String getLanguageKey(Locale locale) {
    // A null locale yields the channel default language.
    if (locale == null) {
      return channel.getLanguage(); // fallback language
    }
    // The key from the LanguageKey bundle takes precedence over the locale's own language code.
    String jcmsKey = getJcmsTranslatedLanguageKey(locale);

    // get from JVM locale if jcms key is null
    if (Util.isEmpty(jcmsKey)) {
      // Whichever key is found, it is returned only if the site supports it; otherwise the channel
      // default is used.
      jcmsKey = locale.getLanguage();
    }

    // Returns the key if we support it in jcms, else return the default channel language
    return (siteLanguageSet.contains(jcmsKey)) ? jcmsKey : channel.getLanguage();
  }

  /**
   * Return the jcms translated <b>language-key</b> from <b>LanguageKey.properties</b>.
   * 
   * @param locale
   *          the locale of the translation
   * @return the jcms language translation of the specified locale, <b>{@code null}</b> if any errors
   */
  public static String getJcmsTranslatedLanguageKey(Locale locale) {
    if (locale == null) {
      return null;
    }
    try {
      // The no-fallback control stops the lookup from using the JVM default locale's bundle, so an
      // unmatched locale gives null instead of another language's key.
      return ResourceBundle.getBundle("com.daldator.jcms.i18n.LanguageKey", locale, PROPERTIES_ONLY_NO_FALLBACK_CONTROL).getString("language-key");
    } catch (MissingResourceException e) {
      return null; // no values associated with the key
    }
  }

  /**
   * Get the language key associated to a 'languageKey' string. It returns the language (for ex:EN,
   * FR...) for the JCMS language properties if the mapping exist, this languageKey string being
   * posted in jcms properties mapping section, else it returns the default channel language from
   * the jcms language properties
   * 
   * @return a 2 letters language key or a default channel language or null if jcms default language
   *         is undefined
   * 
   * @see LanguageKey.properties
   */
  static public String getValidLanguageKey(String languageKey) {
    // A non-null key makes a round trip through a Locale, so an unsupported key resolves to the
    // channel default language.
    return (languageKey == null) ? channel.getLanguage() : getLanguageKey(getLocale(languageKey));
  }

}
