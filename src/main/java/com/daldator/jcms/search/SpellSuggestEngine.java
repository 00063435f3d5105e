package com.daldator.jcms.search;

import com.daldator.jcms.Channel;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.FSDirectory;

/**
 * Spelling suggestions of the publication search: a Lucene spell checker index (in the lucene
 * directory "spellsuggest") filled with the words of the publication indexes. A query giving few
 * or poor results is answered with a suggested query (see SpellSuggestQueryParser).
 * <p>
 * The thresholds deciding when a suggestion is looked for are read from the properties
 * "query.suggest.spell.words-threshold" (the query has at most this many words, 3 by default),
 * "query.suggest.spell.hits-threshold" (it has fewer results, 1 by default: no result) and
 * "query.suggest.spell.score-threshold" (or its best result scores below this, 0 by default).
 */
public class SpellSuggestEngine {

  private static final Logger logger = Logger.getLogger(SpellSuggestEngine.class);

  private static final String DIRECTORY_NAME = "spellsuggest";

  private SpellChecker spellChecker;

  private volatile boolean indexing = false;

  /**
   * @return the spell checker, opened on first use; null if its index cannot be opened
   */
  public synchronized SpellChecker getSpellChecker() {
    if (spellChecker == null) {
      try {
        FSDirectory directory = FSDirectory.open(Paths.get(Channel.getChannel().getLucenePath(DIRECTORY_NAME)));
        spellChecker = new SpellChecker(directory);
      } catch (IOException e) {
        logger.warn("Cannot open the spell suggest index", e);
      }
    }
    return spellChecker;
  }

  /**
   * @return true while the spell checker is being filled
   */
  public boolean isIndexing() {
    return indexing;
  }

  /**
   * Adds to the spell checker the words of the publication indexes, in every language.
   */
  public void populateSpellChecker() {
    PublicationSearchEngine engine = Channel.getChannel().getQueryManager().getPublicationSearchEngine();
    if (!(engine instanceof LucenePublicationSearchEngine)) {
      return;
    }
    LucenePublicationSearchEngine luceneEngine = (LucenePublicationSearchEngine) engine;
    SpellChecker checker = getSpellChecker();
    if (checker == null) {
      return;
    }
    synchronized (this) {
      indexing = true;
      long start = System.currentTimeMillis();
      try {
        for (String lang : Channel.getChannel().getLanguageList()) {
          SearcherManager searcherManager = luceneEngine.getSearcherManager(lang);
          if (searcherManager == null) {
            continue;
          }
          IndexSearcher searcher = searcherManager.acquire();
          try {
            LuceneDictionary dictionary = new LuceneDictionary(searcher.getIndexReader(), LucenePublicationSearchEngine.ALLFIELDS_FIELD);
            checker.indexDictionary(dictionary, new IndexWriterConfig(new WhitespaceAnalyzer()), true);
          } finally {
            searcherManager.release(searcher);
          }
        }
        logger.info("Spell suggest index populated in " + (System.currentTimeMillis() - start) + " ms");
      } catch (IOException e) {
        logger.warn("Cannot populate the spell suggest index", e);
      } finally {
        indexing = false;
      }
    }
  }

  /**
   * Removes every word of the spell checker.
   */
  public void clearSpellChecker() {
    SpellChecker checker = getSpellChecker();
    if (checker == null) {
      return;
    }
    synchronized (this) {
      try {
        checker.clearIndex();
      } catch (IOException e) {
        logger.warn("Cannot clear the spell suggest index", e);
      }
    }
  }

  /**
   * @return the maximum number of words of a query for which a suggestion is looked for
   */
  public int getWordsThreshold() {
    return Channel.getChannel().getIntegerProperty("query.suggest.spell.words-threshold", 3);
  }

  /**
   * @return the number of results under which a suggestion is looked for
   */
  public int getHitsThreshold() {
    return Channel.getChannel().getIntegerProperty("query.suggest.spell.hits-threshold", 1);
  }

  /**
   * @return the score of the best result under which a suggestion is looked for
   */
  public float getScoreThreshold() {
    return Channel.getChannel().getFloatProperty("query.suggest.spell.score-threshold", 0f);
  }

}
