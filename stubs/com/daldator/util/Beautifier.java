/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.Locale;

/**
 * Turns a raw value (of a statistic, a chart...) into the text shown to the user. The base
 * implementation cuts the value at the truncate length (when above 0) and, unless html is set,
 * escapes it for HTML.
 */
public class Beautifier {

  /** Maximum length of the text shown; 0 or less for no limit. */
  protected int truncate;

  /** When true the text is given as it stands, without HTML escaping or markup. */
  protected boolean html;

  private final Locale locale = Locale.getDefault();

  public Beautifier(int truncate) {
    this.truncate = truncate;
  }

  public String beautify(String value) {
    if (value == null) {
      return "";
    }
    String text = truncate > 0 ? Util.truncate(value, truncate, "...") : value;
    return html ? text : Util.escapeHtml(text);
  }

  public void setHtml(boolean html) {
    this.html = html;
  }

  public Locale getLocale() {
    return locale;
  }
}
