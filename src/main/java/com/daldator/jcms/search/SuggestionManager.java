package com.daldator.jcms.search;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * This is a utility class implementing features used by the search engine.
 * <ul>
 * <li>Lexical similarity between text: cosine distance between vectors of TD-IDF.</li>
 * <li>Language autodetection based on NGram technology</li>
 * </ul>
 */
public class SuggestionManager {

  /**
   * Class constants
   */
  private static final Logger logger = Logger.getLogger(LucenePublicationSearchEngine.class);
  private static final Channel channel = Channel.getChannel();

  /**
   * Return a SuggestionManager singleton.
   * 
   * @return SuggestionManager
   */
  public static SuggestionManager getInstance() {
    // Built on first use. The NGram fingerprints are loaded once per instance, in the constructor.
    if (singleton != null) {
      return singleton;
    }
    singleton = new SuggestionManager();
    return singleton;
  }

  public SuggestionManager() {
    this.ngram = new NGramCategorizer();
  }

  /**
   * Singleton instance of SuggestionManager
   */
  private static transient SuggestionManager singleton;

  /**
   * NGram instance used to identify the language of a query
   */
  private NGramCategorizer ngram = null;

  /**
   * Guess the language of a query
   * 
   * @param query Query from which the language will be detected
   * @param defaultLanguage Default language to return if the algorithm fails to detect the language
   * @return The detected language value or the defaultLanguage value if the algorithm failed
   */
  public String guessLanguage(String query, String defaultLanguage) {
    // Queries under ten characters categorize to an empty string, so they always fall back to
    // defaultLanguage.
    String result = ngram.categorize(query);
    if (Util.isEmpty(result)) {
      return defaultLanguage;
    }
    return result;
  }

  /**
   * Return a query TF-IDF vector for a specific features based as reference the channel search
   * engine
   */
  public static Collection<String> getTfIdfVector(String query, String lang) {
    return getTfIdfVectorFromPublications(query, lang);
  }

  /**
   * Return a query TF-IDF vector based on the publication index.
   */
  public static Collection<String> getTfIdfVectorFromPublications(String query, String lang) {

    // tfidf vector of the query
    LucenePublicationSearchEngine engine = (LucenePublicationSearchEngine) channel.getQueryManager()
        .getPublicationSearchEngine();

    FSDirectory dir = engine.getDirectory(lang);
    Map<String, Double> queryVector;

    IndexReader ir = null;
    queryVector = new HashMap<String, Double>();

    // Without an index for the language, the result is an empty list rather than null.
    if (dir == null) {
      return new ArrayList<String>(0);
    }

    // The reader is opened read-only and closed in finally. Errors are only logged, leaving the
    // vector empty.
    try {
      ir = IndexReader.open(dir, true);
      queryVector = getTfIdfVector(query, lang, ir, "_allfields_");
    } catch (Exception e) {
      logger.warn("Could not open index reader for directory " + dir, e);
    } finally {
      if (ir != null) {
        try {
          ir.close();
        } catch (Exception e) {
        }
      }
    }

    // Terms ordered by decreasing TF-IDF weight.
    return getSortedList(queryVector);
  }

  /**
   * Find publications similar to the given text.
   * 
   * @param text a string containing text
   * @param lang the language of the text and publication results
   * @return a sorted (desc) set of publications similar to the given text
   */
  public static SortedSet<Publication> getPublicationsLikeThis(String text, String lang) {
    if (text == null) {
      throw new IllegalArgumentException("moreLikeThis: text argument must not be null");
    }
    lang = Util.getString(lang, channel.getLanguage());
    Query query = getPublicationsLikeThisQuery(text, lang);
    QueryHandler qh = new QueryHandler();
    // The query can be null when the text is empty or the index cannot be opened.
    qh.setAttribute("lucene-custom-query", query);
    return qh.getResultSet().getAsSortedSet();
  }

  private static Query getPublicationsLikeThisQuery(String text, String language) {
    LucenePublicationSearchEngine engine = (LucenePublicationSearchEngine) channel.getQueryManager()
        .getPublicationSearchEngine();
    return getLikeThisQuery(text, language, engine.getDirectory(language), "_allfields_");
  }

  public static Collection<String> getTfIdfVectorFromCategories(String query, String lang) {

    // tfidf vector of the query
    LuceneCategorySearchEngine se = (LuceneCategorySearchEngine) channel.getQueryManager()
        .getCategorySearchEngine();

    FSDirectory dir = se.getDirectory(lang);
    Map<String, Double> queryVector;

    IndexReader ir = null;
    queryVector = new HashMap<String, Double>();

    if (dir == null) {
      return new ArrayList<String>(0);
    }

    try {
      ir = IndexReader.open(dir, true);
      queryVector = getTfIdfVector(query, lang, ir, "_allfields_");
    } catch (Exception e) {
      logger.warn("Could not open index reader for directory " + dir, e);
    } finally {
      if (ir != null) {
        try {
          ir.close();
        } catch (Exception e) {
        }
      }
    }

    return getSortedList(queryVector);
  }

  /**
   * Find categories similar to the given text.
   * 
   * @param text a string containing text
   * @param language the language of the text and category results
   * @return list of category like this param
   */
  public static Collection<Category> getCategoriesLikeThis(String text, String language) {
    if (text == null) {
      throw new IllegalArgumentException("moreLikeThis: text argument must not be null");
    }
    language = Util.getString(language, channel.getLanguage());
    LuceneCategorySearchEngine se = (LuceneCategorySearchEngine) channel.getQueryManager()
        .getCategorySearchEngine();
    Query query = getLikeThisQuery(text, language, se.getDirectory(language), "_allfields_");
    return se.searchCategories(query);
  }

  private static Query getLikeThisQuery(String text, String language, Directory directory, String field) {

    Query query = null;

    IndexReader ir = null;
    try {
      // Returns null when the reader cannot be opened. Errors on close are ignored.
      ir = IndexReader.open(directory, true);
      query = getLikeThisQuery(text, language, ir, field);
    } catch (Exception e) {
      logger.warn("Could not open index reader for directory " + directory, e);
    } finally {
      if (ir != null) {
        try {
          ir.close();
        } catch (Exception e) {
        }
      }
    }

    return query;
  }

  /**
   * Define a query from the text: its most significant TF-IDF terms, boosted by their weight.
   */
  private static Query getLikeThisQuery(String text, String language, IndexReader ir, String field) {
    // Empty text or a missing reader yields null, not an empty query.
    if (Util.isEmpty(text) || ir == null) {
      return null;
    }

    BooleanQuery bq = new BooleanQuery();
    Map<String, Double> queryVector = getTfIdfVector(text, language, ir, field);

    // Each term's share p = tfidf² / squared magnitude, so all shares sum to 1.
    double querySquareMagnitude = 0.;
    for (String t : queryVector.keySet()) {
      double tfidf = queryVector.get(t);
      querySquareMagnitude += tfidf * tfidf;
    }

    double sum = 0.;
    // Terms are taken by decreasing weight. With shares 0.6, 0.3, 0.08 and 0.02, the running sums
    // are 0.6, 0.9 and 0.98, so only the first two terms become clauses. The term crossing 0.95 is
    // itself left out, unless it is the first term. An empty vector gives an empty BooleanQuery.
    for (String t : getSortedList(queryVector)) {
      double tfidf = queryVector.get(t);
      double p = tfidf * tfidf / querySquareMagnitude;
      sum += p;

      // avoid the long tail of 'insignificant' terms
      if (sum > 0.95 && bq.getClauses().length > 0) {
        break;
      }

      Term term = new Term(field, t);
      TermQuery tq = new TermQuery(term);
      // Each term's boost is its share of the squared magnitude.
      tq.setBoost((float) p);
      bq.add(new BooleanClause(tq, BooleanClause.Occur.SHOULD));
    }

    return bq;
  }

  /**
   * Compute the TF/IDF vector of the text against the given index.
   */
  private static Map<String, Double> getTfIdfVector(String text, String language, IndexReader ir, String field) {
    Map<String, Double> tfidf = new HashMap<String, Double>();

    // The text is indexed alone in memory with the language analyzer, so its terms are tokenised
    // as in the searched index. Term vectors are stored so that frequencies can be read back.
    RAMDirectory ramTextIndex = new RAMDirectory();

    IndexWriter iw = null;
    try {
      iw = new IndexWriter(ramTextIndex, channel.getPolicyManager().getAnalyzer(language, true), true,
          IndexWriter.MaxFieldLength.UNLIMITED);

      Document doc = new Document();
      doc.add(new Field("text", text, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES));

      iw.addDocument(doc);
      iw.optimize();
    } catch (IOException e) {
      logger.warn("Could not index text for Tf/Idf computation", e);
      // An indexing failure gives an empty vector.
      return tfidf;
    } finally {
      if (iw != null) {
        try {
          iw.close();
        } catch (Exception e) {
        }
      }
    }

    TermFreqVector vector;
    IndexReader reader = null;
    try {
      reader = IndexReader.open(ramTextIndex, true);
      // Document 0 is the only document added to this in-memory index.
      vector = reader.getTermFreqVector(0, "text");
    } catch (Exception e) {
      logger.warn("Could not read document for Tf/Idf computation", e);
      return tfidf;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
        }
      }
    }
    // With no term vector there is nothing to weigh, so an empty map is returned.
    if (vector == null) {
      return tfidf;
    }

    String[] terms = vector.getTerms();
    int[] freqs = vector.getTermFrequencies();
    double totalTerms = 0;

    for (int i = 0; i < vector.size(); i++) {
      // totalTerms is the number of tokens in the text; tf is a term's share of it.
      totalTerms += freqs[i];
    }

    try {
      double totalDoc = ir.numDocs();

      for (int i = 0; i < vector.size(); i++) {
        String termText = terms[i].intern();
        double tf = freqs[i] / totalTerms;
        double docFreq = ir.docFreq(new Term(field, termText));

        // Terms absent from the field of the searched index are dropped, which also avoids
        // dividing by zero. With 1000 documents and docFreq 10, idf = ln(100) ≈ 4.6. A term seen 2
        // times among 20 tokens has tf 0.1 and weight about 0.46. A term in every document has idf
        // 0 and is kept with weight 0.
        if (docFreq != 0) {
          double idf = Math.log(totalDoc / docFreq);
          double tfidfv = tf * idf;
          tfidf.put(termText, Double.valueOf(tfidfv));
        }
      }
    } catch (IOException e) {
      // On a read error, the weights computed so far are returned.
      logger.warn("Could not read publication lucene index for Tf/Idf computation", e);
    }
    return tfidf;
  }

  /**
   * Order a list of words based on their scores.
   * 
   * @param fmap the score of each word
   * @return list of words ordered by decreasing score
   */
  protected static List<String> getSortedList(Map<String, ? extends Comparable> fmap) {
    List<String> list = new ArrayList<String>(fmap.keySet());
    sortStringList(list, fmap);
    return list;
  }

  private static void sortStringList(List<String> list, final Map<String, ? extends Comparable> fmap) {
    // Reversing ascending value order gives decreasing scores. Ties keep the key set's order,
    // which a HashMap leaves unspecified.
    Collections.sort(list, Collections.reverseOrder(new Comparator<String>() {
      @Override
      public int compare(String s1, String s2) {
        return fmap.get(s1).compareTo(fmap.get(s2));
      }
    }));
  }
}
