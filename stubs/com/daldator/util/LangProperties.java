/*
 * Replacement, written for this project, for the maker's com.daldator.util library: properties
 * that also hold the localized texts ("fr.key", "en.key"...) and format them with arguments.
 */
package com.daldator.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Channel properties with localized texts: the text of key in language lang is the property
 * "lang.key".
 */
public class LangProperties extends JProperties {

  private static final long serialVersionUID = 1L;

  private static final String FALLBACK_LANG = "en";

  private static final ThreadLocal<Exception> LAST_FORMAT_EXCEPTION = new ThreadLocal<Exception>();

  private String defaultLangPrefix;

  private List<String> localizedLanguageList = new ArrayList<String>();

  public LangProperties() {
    super();
  }

  @Override
  protected JProperties newInstance() {
    LangProperties props = new LangProperties();
    props.defaultLangPrefix = defaultLangPrefix;
    props.localizedLanguageList = localizedLanguageList;
    return props;
  }

  /**
   * The language whose texts are used when a text is missing in the asked language ("en" or
   * "en." for English).
   */
  public void setDefaultLangPrefix(String prefix) {
    this.defaultLangPrefix = Util.isEmpty(prefix) ? null : (prefix.endsWith(".") ? prefix : prefix + '.');
  }

  /**
   * The languages that have texts; the first one is used when no language is asked.
   */
  public void setLocalizedLanguageList(List<String> list) {
    this.localizedLanguageList = list == null ? new ArrayList<String>() : list;
  }

  /**
   * The raw text of key in lang, looked up in lang, then in the default language, then in
   * English; null when there is none.
   */
  private String lookup(String key, String lang) {
    String language = lang;
    if (Util.isEmpty(language)) {
      language = defaultLangPrefix != null ? defaultLangPrefix.substring(0, defaultLangPrefix.length() - 1)
          : Util.getString(Util.getFirst(localizedLanguageList), FALLBACK_LANG);
    }
    String value = get(language + '.' + key);
    if (value == null && defaultLangPrefix != null) {
      value = get(defaultLangPrefix + key);
    }
    if (value == null) {
      value = get(FALLBACK_LANG + '.' + key);
    }
    return value;
  }

  /**
   * The text of key in lang, formatted with args (java.text.MessageFormat). A LangProperty
   * argument gives its own text in lang, a LangPropertyArgument its value for lang. A missing text
   * gives the key itself; a text that cannot be formatted is given as it stands and the error is
   * kept for {@link #popLastFormatException()}.
   */
  public String getExplicitLangProperty(String key, String lang, Object... args) {
    String value = lookup(key, lang);
    if (value == null) {
      return key;
    }
    if (args == null || args.length == 0) {
      return value;
    }
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      values[i] = resolve(args[i], lang);
    }
    try {
      return new MessageFormat(value, Util.isEmpty(lang) ? Locale.getDefault() : new Locale(lang)).format(values);
    } catch (IllegalArgumentException ex) {
      LAST_FORMAT_EXCEPTION.set(ex);
      return value;
    }
  }

  /**
   * The text of key in lang, each "{name}" being replaced by the value of name in placeHolders.
   */
  public String getExplicitLangProperty(String key, String lang, Map<String, String> placeHolders) {
    String value = lookup(key, lang);
    if (value == null) {
      return key;
    }
    if (placeHolders != null) {
      for (Map.Entry<String, String> entry : placeHolders.entrySet()) {
        value = value.replace("{" + entry.getKey() + "}", Util.getString(entry.getValue(), ""));
      }
    }
    return value;
  }

  public String getExplicitLangProperty(LangProperty property, String lang) {
    return property == null ? null : getExplicitLangProperty(property.getKey(), lang);
  }

  private Object resolve(Object arg, String lang) {
    if (arg instanceof LangProperty) {
      return getExplicitLangProperty((LangProperty) arg, lang);
    }
    if (arg instanceof LangPropertyArgument) {
      return ((LangPropertyArgument) arg).getLangPropertyValue(lang);
    }
    return arg;
  }

  /**
   * The error of the last text of this thread that could not be formatted, which is then
   * forgotten; null when there was none.
   */
  public Exception popLastFormatException() {
    Exception ex = LAST_FORMAT_EXCEPTION.get();
    LAST_FORMAT_EXCEPTION.remove();
    return ex;
  }
}
