package com.daldator.jcms.search.analysis;

import java.util.Map;

import org.apache.lucene.analysis.util.TokenFilterFactory;

// A different language is used for each thread, a simple ThreadLocal is OK
public abstract class ContextualTokenFilterFactory extends TokenFilterFactory {
  protected ContextualTokenFilterFactory(Map<String, String> args) {
    super(args);
  }

  /**
   * The value is per thread and is never cleared here, so a pooled thread keeps its last language
   * until it is set again.
   */
  private static ThreadLocal<String> contextualLanguageTL = new ThreadLocal<String>();

  /**
   * A null or empty value disables stop words in contextual factories built afterwards on this
   * thread.
   */
  public static void setCurrentLanguage(String lang) {
    contextualLanguageTL.set(lang);
  }

  public static String getCurrentLanguage() {
    return contextualLanguageTL.get();
  }

}
