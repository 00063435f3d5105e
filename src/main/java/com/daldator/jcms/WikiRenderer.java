/*
 * Funnels the older wiki2html signatures into the locale-and-hints form of the parent renderer.
 */
package com.daldator.jcms;

import java.util.Locale;

/**
 * Keeps the com.daldator.jcms name; every overload delegates to com.daldator.jcms.wiki.WikiRenderer.
 */
public class WikiRenderer extends com.daldator.jcms.wiki.WikiRenderer {
  
  @Deprecated
  public static String wiki2html(String text) {
    return wiki2html(text, null, null);
  } 
  
  @Deprecated
  public static String wiki2html(String text, String currentUrl, boolean isJsync, Locale locale) {
    // Bundles the URL and jsync flag into hints, with the locale moved ahead of them.
    return wiki2html(text, locale, new WikiRenderingHints(currentUrl, isJsync));
  }
  
  public static String wiki2html(String text, Locale locale, WikiRenderingHints hints) {
    // The call is qualified because an unqualified call would recurse into this method.
    return com.daldator.jcms.wiki.WikiRenderer.wiki2html(text, locale, hints);
  }

}
