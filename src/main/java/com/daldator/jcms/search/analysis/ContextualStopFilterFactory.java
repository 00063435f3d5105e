/*
 * Builds a Lucene stop-word filter whose word list depends on the language set for the
 * constructing thread through ContextualTokenFilterFactory. The comma-separated language property
 * query.lucene.stop-words is handed to LuceneSearchEnginePolicyManager, which returns the set
 * actually used. create then wraps each stream in a SuggestStopFilter or a plain StopFilter, or
 * returns it untouched when no set was built.
 */
package com.daldator.jcms.search.analysis;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.search.LuceneSearchEnginePolicyManager;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.search.suggest.analyzing.SuggestStopFilter;

public class ContextualStopFilterFactory extends ContextualTokenFilterFactory {

  private static final Logger logger = Logger.getLogger(ContextualStopFilterFactory.class);

  private static final Channel channel = Channel.getChannel();

  private final CharArraySet   stopWords;

  private final boolean        ignoreCase;

  private final boolean        useSuggestStopFilter;

  public ContextualStopFilterFactory(Map<String, String> args) {
    super(args);
    ignoreCase = getBoolean(args, "ignoreCase", false);
    useSuggestStopFilter = getBoolean(args, "useSuggestStopFilter", true);

    // The language is read once, at construction and not in create, so a factory built while the
    // thread had no language filters nothing for its whole life.
    String language = getCurrentLanguage();
    if (Util.isEmpty(language)) {
      logger.trace("Stop words will not be used as current language was not defined or explicitely set to null.");
      stopWords = null;
    } else {
      if (logger.isTraceEnabled()) {
        logger.trace("Stop words in '" + language + "' language will be used.");
      }

      String defaultStopWords = JcmsUtil.glp(language, "query.lucene.stop-words");
      List<String> stopwordList = Util.splitToList(defaultStopWords, ",");

      HashSet<String> stopSet = new HashSet<>(stopwordList);
      stopSet = LuceneSearchEnginePolicyManager.getInstance().getLanguageStopWordsSet(language, stopSet);
      // A null set is the marker create checks to skip filtering. ignoreCase is fixed into the
      // CharArraySet here and cannot change later.
      stopWords = Util.isEmpty(stopSet) ? null : new CharArraySet(stopSet, ignoreCase);
    }
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  @Override
  public TokenStream create(TokenStream input) {
    if (stopWords == null) {
      return input;
    }
    if (useSuggestStopFilter) {
      return new SuggestStopFilter(input, stopWords);
    }
    return new StopFilter(input, stopWords);
  }

}
