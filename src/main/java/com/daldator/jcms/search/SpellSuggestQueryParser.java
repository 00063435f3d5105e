package com.daldator.jcms.search;

import java.io.IOException;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.search.spell.SuggestMode;

/**
 * Query parser building the suggested query of a user query: each word the index does not hold is
 * replaced by the most similar word of the spell checker, if any.
 * {@link #hasSuggestedQuery()} tells whether a word was replaced.
 *
 * @see SpellSuggestEngine
 */
public class SpellSuggestQueryParser extends QueryParser {

  private static final Logger logger = Logger.getLogger(SpellSuggestQueryParser.class);

  private final SpellChecker spellChecker;

  private final IndexReader reader;

  private boolean suggested = false;

  /**
   * @param field the default field of the query
   * @param analyzer the analyzer of the query
   * @param spellChecker the spell checker giving the suggestions, may be null
   * @param reader the index the words are looked for in
   */
  public SpellSuggestQueryParser(String field, Analyzer analyzer, SpellChecker spellChecker, IndexReader reader) {
    super(field, analyzer);
    this.spellChecker = spellChecker;
    this.reader = reader;
  }

  @Override
  protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
    String text = queryText;
    if (spellChecker != null && reader != null && queryText != null && !quoted) {
      String word = queryText.toLowerCase(Locale.ROOT);
      try {
        String searchField = field == null ? getField() : field;
        if (reader.docFreq(new Term(searchField, word)) == 0) {
          String[] suggestions = spellChecker.suggestSimilar(word, 1, reader, searchField, SuggestMode.SUGGEST_MORE_POPULAR);
          if (suggestions != null && suggestions.length > 0) {
            text = suggestions[0];
            suggested = true;
          }
        }
      } catch (IOException e) {
        logger.debug("Cannot find a suggestion for '" + queryText + "'", e);
      }
    }
    return super.getFieldQuery(field, text, quoted);
  }

  /**
   * @return true if a word of the parsed query was replaced by a suggestion
   */
  public boolean hasSuggestedQuery() {
    return suggested;
  }

}
