/*
 * Builds one NGramFingerPrint per channel language whose ngram property is non-empty, tagged with
 * that language. To classify a text, it fingerprints the text, lets that fingerprint categorize
 * itself against the loaded list, and reads back its category or per-category distances. The list
 * is fixed until init runs again.
 */
package com.daldator.jcms.search;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * Guesses the category (language) of a text by comparing its NGram fingerprint with the
 * fingerprints loaded from the "query.suggest.ngram.&lt;lang&gt;" properties.
 */
public class NGramCategorizer {

  /**
   * Buffers shorter than this many characters get "" with no fingerprint built.
   */
  private static final int UNKNOWN_LIMIT = 10;

  private ArrayList<NGramFingerPrint> categories = new ArrayList<NGramFingerPrint>();

  public NGramCategorizer() {
    init();
  }

  /**
   * Clearing first means a second call reloads the list instead of appending duplicates.
   */
  protected void init() {
    categories.clear();
    for (String lang : Channel.getChannel().getLanguageList()) {
      String prop = Channel.getChannel().getProperty("query.suggest.ngram." + lang);
      if (Util.isEmpty(prop)) {
        continue;
      }
      NGramFingerPrint fp = new NGramFingerPrint();
      fp.load(prop);
      fp.setCategory(lang);
      categories.add(fp);
    }
  }

  public String categorize(String buffer) {
    // A 5-character query returns "" here; a null buffer throws NullPointerException.
    if (buffer.length() < UNKNOWN_LIMIT) {
      return "";
    }

    NGramFingerPrint mainFP = new NGramFingerPrint();
    mainFP.create(buffer);
    mainFP.categorize(categories);
    return mainFP.getCategory();
  }

  public String categorize(String buffer, int size) {
    // With a 20-character buffer, size 20 uses the whole text while size 19 takes substring(0,
    // 19); a size of 8 then falls under the 10-character limit and yields "".
    if (size > buffer.length() - 1) { return categorize(buffer); }
    return categorize(buffer.substring(0, size));
  }

  /**
   * No length check here, so even very short texts are fingerprinted.
   */
  public Map<String, Integer> getCategoryDistances(String buffer) {
    NGramFingerPrint mainFP = new NGramFingerPrint();
    mainFP.create(buffer);
    mainFP.categorize(categories);
    return mainFP.getCategoryDistances();
  }

}
