package com.daldator.jcms.policy;

import com.daldator.jcms.widget.WikiToolbar;
import com.daldator.jcms.wiki.WikiRenderingHints;

import java.util.Locale;

/**
 * The Interface WikiPolicyFilter.
 */
public interface WikiPolicyFilter extends PolicyFilter {

  /**
   * beforeRendering and afterRendering each receive the text and return the text to carry on with.
   * handleWikiToolbar returns nothing and adds its script by appending to the StringBuffer.
   */
  static final String REVISION = "$Revision: 112713 $";

  /**
   * Before rendering.
   *
   * @param text the text
   * @param locale the locale
   * @param hints the hints
   * @return the string
   */
  String beforeRendering(String text, Locale locale, WikiRenderingHints hints);

  /**
   * After rendering.
   *
   * @param text the text
   * @param locale the locale
   * @param hints the hints
   * @return the string
   */
  String afterRendering(String text, Locale locale, WikiRenderingHints hints);

  /**
   * Allows to dynamically complete the wiki toolbar.
   */
  void handleWikiToolbar(WikiToolbar toolbar, StringBuffer js);
}
