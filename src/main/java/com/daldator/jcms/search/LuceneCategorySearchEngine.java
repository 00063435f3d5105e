/*
 * Indexes categories in Lucene and uses category matches to raise or add publications in a query
 * result. indexData turns each Category into a document holding its stored id and timestamp and
 * analysed name, synonym and description text, then lets policy filters adjust it. search parses
 * the handler's text against name and synonyms, resolves each hit to a category, and passes every
 * publication in it to a pluggable scoring object. That object's class comes from a channel
 * property at construction and must extend LuceneCategorySearchEngineScoring.
 */
package com.daldator.jcms.search;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryManager;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.search.queryparser.ParseOptions;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/**
 * Lucene based CategorySearchEngine implementation
 */
public class LuceneCategorySearchEngine extends LuceneDataSearchEngine implements CategorySearchEngine, JcmsConstants {

  public static final String REVISION = "$Revision: 129677 $";

 /**
  * The matched categories for query search results of the last search.
  */
  public static final String MATCHED_CATEGORIES_ATTRIBUTE = "LuceneCategorySearchEngine.MatchedCategories";

  private static final Logger logger = Logger.getLogger(LuceneCategorySearchEngine.class);

  protected static final String CATEGORY_ENGINE_NAME   = "Category";
  protected static final String CATEGORY_INDEX_DIRECTORY = "CategoriesIndices";


  public static final String NAME_FIELD = "name";
  /** searched / indexed by lucene */
  public static final String SYNONYMS_FIELD = "synonyms";  // ex value string: "'baro','baromètre'"
  /** searched / indexed by lucene */
  public static final String DESCRIPTION_FIELD = "description";
  /** concatenated copy of all Strings */
  public static final String ALLFIELDS_FIELD = "_allfields_";

  /**
   * Field initializers run after the superclass constructor returns; if loading fails,
   * construction of the engine throws.
   */
  public final LuceneCategorySearchEngineScoring scoring = initScoringEngine();

  public LuceneCategorySearchEngine() throws Exception {
    super(CATEGORY_ENGINE_NAME, CATEGORY_INDEX_DIRECTORY, true);
  }

  @SuppressWarnings("unchecked")
  LuceneCategorySearchEngineScoring initScoringEngine() throws Exception {

    final Class<LuceneCategorySearchEngineScoring> clazz              = LuceneCategorySearchEngineScoring.class;
    // When the hook property is unset, the base scoring class name is used as the default.
    final String                                 scoringEngineClass = Util.getString(channel.getProperty("hook.cat-search-engine.scoring.class", null), clazz.getName());

    if (!scoringEngineClass.equals(clazz.getName())) {
      logger.info("Using " + engineName + " " + scoringEngineClass);
    }
    try {
      final Class<LuceneCategorySearchEngineScoring> result = (Class<LuceneCategorySearchEngineScoring>) channel.getClass(scoringEngineClass);
      // A class that is not a subclass is rejected here; the catch below logs and rethrows, so the
      // engine cannot be built.
      if (!LuceneCategorySearchEngineScoring.class.isAssignableFrom(result)) {
        throw new Exception(scoringEngineClass + " must extends " + clazz + " to be used by LuceneCategorySearchEngine");
      }
      // The scoring class needs a no-argument constructor.
      return result.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      logger.error("Could not load " + engineName);
      throw e;
    }
  }

  // ------------------------------------------------------------------------------------------

  @Override
  public void add(Category data) {
    // These overrides route the typed Category operations to the base engine's generic Data
    // methods.
    addData(data);
  }

  @Override
  public void update(Category data) {
    updateData(data);
  }

  @Override
  public void delete(Category data) {
    deleteData(data);
  }

  @Override
  public void add(Collection<Category> dataCollection) {
    addDataCollection(dataCollection);
  }

  @Override
  public void update(Collection<Category> dataCollection) {
    updateDataCollection(dataCollection);
  }

  @Override
  public void delete(Collection<Category> dataCollection) {
    deleteDataCollection(dataCollection);
  }

  @Override
  public Date getIndexingDate(Category data) {
    // The cast selects the Data overload; without it this call would recurse into itself.
    return getIndexingDate((Data)data);
  }

  // ------------------------------------------------------------------------------------------

  private Query buildQuery(final QueryHandler handler, final String searchText, final String lang) {

    // No text yields no query, which search reports as not handled.
    if (Util.isEmpty(searchText)) {
      return null;
    }

    Query query = null;
    try {
      // Only name and synonyms are queried; description and the combined field are indexed but not
      // searched here.
      final String[] fields       = { NAME_FIELD, SYNONYMS_FIELD };
      final ParseOptions options = new ParseOptions(fields, handler, ParseOptions.Engine.CATEGORY);
      // Query parsing goes through the policy filters, with the default parser as fallback. On a
      // parse error the method returns null and, when a request exists, sets a warning with the
      // text HTML-encoded.
      query = LuceneSearchEnginePolicyManager.getInstance().parseQuery(searchText, options, getAnalyzer(lang, false));
    } catch (ParseException pe) {
      HttpServletRequest request = handler.getRequest();
      if (request != null) {
        JcmsContext.setWarningMsg(JcmsUtil.glp(lang, "msg.query.lucene.parse-error", HttpUtil.encodeForHTML(searchText)), request);
      }
    }
    return query;
  }

  /**
   * Adds data match given text to resultPublication
   * @param handler
   * @param oldResult IF null -> result is not a refinement
   * @param result
   * @return true if category search engine is handling search, false else
   */
  @Override
  public boolean search(final QueryHandler handler, final HashSet<? extends Publication> oldResult, final QueryResultSet result) {

    // The handler supplies the text, languages, exact-category flag and request, so it cannot be
    // null.
    if (handler == null) {
      throw new IllegalArgumentException("QueryHandler argument must not be null");
    }
    // Refining an empty previous result cannot match anything, so the search is declined.
    if (oldResult != null && oldResult.isEmpty()) {
      return false;
    }

    // The query language falls back to the channel language when the user has none.
    final Query query = buildQuery(handler, handler.getText(), Util.getString(handler.getUserLang(), channel.getLanguage()));
    if (query == null) {
      return false;
    }

    IndexSearcher searcher = null;
    try {
      searcher = acquireSearcher(handler.getContentLangs(), handler.getUserLang());
      // Hits are capped at the configured maximum, 2000 by default.
      final TopDocs topDocs = searcher.search(query, getMaximumResults());

      if (topDocs.totalHits == 0) {
        // no matching category: search is still considered handled
        return true;
      }

      // Temporary set to avoid multiple score increase for a single pub (see below)
      // -> If a pub is in two categories both matching the query, then its score should raise by the sum of 2 adjustments
      final HashMap<Publication, HashSet<Category>> cat4pub = new HashMap<>();

      // Create search engine attribute (this will be saved in result HashMap)
      final HashSet<Category> attr = new HashSet<>();
      // The set is attached before the loop and filled as categories match, so the result holds
      // every matched category.
      result.setAttribute(MATCHED_CATEGORIES_ATTRIBUTE, attr);

      // Read once before any score changes, so boosts made in this loop never raise the reference
      // used for later publications.
      final float maxScore = result.getMaxScore();
      // TopDocs is sorted by descending score, so the first hit is the best. The 0 case only
      // arises with no hits, and then the loop never runs and nothing is divided by it.
      final float topScore = topDocs.scoreDocs.length <= 0 ? 0 : topDocs.scoreDocs[0].score;

      float              currentScore, pubNewScore, score;
      String             catId;
      Category           category;
      HashSet<Publication> pubs;
      // Counts distinct matched categories; used only in log lines.
      int catIdx = 0;
      for (int i = 0; i < topDocs.scoreDocs.length; i++) {
        final ScoreDoc scoreDoc = topDocs.scoreDocs[i];
        Document       d        = searcher.doc(scoreDoc.doc);

        score = scoreDoc.score;
        // "_id_" is the only stored identifier, written by indexData.
        catId = d.get("_id_");

        category = channel.getCategory(catId);
        // Ids that no longer resolve to a category, and categories already handled, are skipped.
        if (category != null && !attr.contains(category)) {
          attr.add(category); // cache match

          // Set pubs to scored category exact/not depth

          if (handler.getExactCat()) {
            // The publication set is copied because retainAll below would otherwise modify the
            // category's own set.
            pubs = new HashSet<>(category.getPublicationSet());
          } else {
            pubs = new HashSet<>(category.getAllPublicationSet());
          }

          if (oldResult != null) {
            // In a refinement, publications outside the previous result are dropped.
            pubs.retainAll(oldResult);
          }

          // Update result publication score
          catIdx++;

          // Without TRACE, debug output covers only the first, middle and last hits: with 9 hits,
          // i = 0, 4 and 8.
          if (logger.isDebugEnabled() && (logger.isTraceEnabled() || i == 0 || i == topDocs.totalHits / 2 || (i + 1) == topDocs.totalHits)) {

            final String hashcode = Integer.toHexString(handler.hashCode());
            if (logger.isTraceEnabled()) {
              logger.trace(hashcode + " Cat#" + catIdx + " ------------------------------------------------------- ");
            }
            logger.debug(hashcode + " Cat#" + catIdx + " " + catId + ", \"" + category + "\", score = " + score);

            if (logger.isTraceEnabled()) {
              logger.debug(hashcode + " Cat#" + catIdx + " score explanation:\n" + searcher.explain(query, scoreDoc.doc));
            }
          }

          for (Publication p : pubs) {
            // cat4pub ensures a publication is boosted once per matching category, not once per
            // hit of the same category.
            if (result.contains(p)) {
              HashSet<Category> pubCategories = cat4pub.get(p);
              if (pubCategories == null) {
                cat4pub.put(p, pubCategories = new HashSet<>());
              }
              if (!pubCategories.contains(category)) { // update category and score
                pubCategories.add(category);
                currentScore = result.getScore(p);
                // With default scoring, an existing publication gets max(maxScore, current) +
                // categoryScore / 2^d, where d = 1 + log2(1 + maxScore - current). With maxScore
                // 10 and current 10, d is 1 and a category score of 2 gives 11. With current 3, d
                // is 4 and the result is 10.125.
                pubNewScore  = scoring.getPublicationNewScore(handler, result, category, score, topScore, p, currentScore, maxScore, false);

                if (logger.isTraceEnabled()) {
                  final String hashcode = Integer.toHexString(handler.hashCode());
                  logger.trace(hashcode + " Cat#" + catIdx + " Changing score of publication " + p.getId() + ", \"" + p + "\" from " + currentScore + " to " + pubNewScore);
                }
                result.add(p, pubNewScore);
              }
            } else {
              // new matched pub
              // this pub was not retrived by publication
              if (!QueryManager.matchLucenePublicationRefinement(handler, p)) {
                continue;
              }

              // With default scoring, a new publication gets categoryScore / topScore * maxScore:
              // a score of 2 with topScore 4 and maxScore 10 gives 5.
              pubNewScore = scoring.getPublicationNewScore(handler, result, category, score, topScore, p, 0, maxScore, true);

              if (logger.isTraceEnabled()) {
                final String hashcode = Integer.toHexString(handler.hashCode());
                logger.trace(hashcode + " Cat#" + catIdx + " Adding publication " + p.getId() + ", \"" + p + "\", score = " + pubNewScore);
              }
              result.add(p, pubNewScore);
            }
          }
        }
      }
    } catch (Exception e) {
      // Errors are logged and the search still returns true, keeping whatever scores were already
      // applied.
      logger.warn("Search error [" + query.toString() + "]", e);
    } finally {
      // Released with the same language arguments used to acquire it.
      releaseSearcher(handler.getContentLangs(), handler.getUserLang(), searcher);
    }

    return true;
  }

  public static int getMaximumResults() {
    // Read from the channel on every call, so property changes apply to the next search.
    return Channel.getChannel().getIntegerProperty("query.lucene.cat.max-results", 2000);
  }

  public Collection<Category> searchCategories(final QueryHandler qh) {
    // Empty text gives a null query, and the overload below then returns an empty collection.
    return searchCategories(buildQuery(qh, qh.getText(), Util.getString(qh.getUserLang(), channel.getLanguage())));
  }

  public Collection<Category> searchCategories(final Query query) {

    // Insertion order keeps hits in score order; duplicates and unknown ids are dropped.
    final LinkedHashSet<Category> res = new LinkedHashSet<>();

    if (query == null) {
      return res;
    }

    IndexSearcher searcher = null;
    try {
      // Lang params are unused when it comes to categories
      searcher = acquireSearcher(null, null);
      final TopDocs topDocs = searcher.search(query, getMaximumResults());

      if (topDocs.totalHits == 0) {
        return res;
      }

      Document d;
      String   id;
      Category cat;

      for (int i = 0; i < topDocs.scoreDocs.length; i++) {
        d   = searcher.doc(topDocs.scoreDocs[i].doc);
        id  = d.get("_id_");
        cat = channel.getCategory(id);
        if (cat == null || res.contains(cat)) {
          continue;
        }
        res.add(cat);
      }
    } catch (Exception e) {
      logger.warn("Search error [" + query.toString() + "]", e);
    } finally {
      releaseSearcher(null, null, searcher);
    }
    return res;
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }

  @Override
  protected DataIterator<Data> getDataIterator(ReindexOptions options) {
    // Reindexing iterates over Category instances only.
    return options.getDataIterator(Category.class, null);
  }

  @Override
  protected void indexData(IndexWriter writer, Data data, String templateName) throws IOException {

    // Incomplete input writes nothing to the index.
    if (writer == null || data == null || templateName == null) {
      return;
    }

    if ((data.getId() == null) || !(data instanceof Category)) {
      return;
    }

    Category category = (Category) data;

    // Set up Lucene Document
    Document doc = new Document();

    // We record the id : it is used to retrieve the category
    doc.add(new StringField("_id_", category.getId(), Field.Store.YES));

    // We record indexing timestamp
    doc.add(new StoredField("_idxdate_", System.currentTimeMillis()));
    // Clears the category's "lucene.indexing-date" extra info; the document's stored "_idxdate_"
    // field records the indexing time.
    category.removeExtraInfo("lucene.indexing-date");

    // Texts are read for templateName, which is also passed to the policy filters as their
    // language argument.
    final String name = category.getName(templateName);
    // name and synonyms field
    addUnStoredField(doc, category, templateName, NAME_FIELD    , name, true);
    addUnStoredField(doc, category, templateName, ALLFIELDS_FIELD, name, true);

    String synonym;
    final String[] synonyms = category.getSynonyms();
    // A null synonyms array adds no synonym fields.
    for (int i = 0; synonyms != null && i < synonyms.length; i++) {
      synonym = synonyms[i];
      // isFirst is true only for the first synonym; the base addUnStoredField ignores it, so it
      // matters only to overrides.
      addUnStoredField(doc, category, templateName, SYNONYMS_FIELD , synonym, i == 0);
      addUnStoredField(doc, category, templateName, ALLFIELDS_FIELD, synonym, i == 0);
    }

    // description field
    final String description = category.getDescription(templateName);
    addUnStoredField(doc, category, templateName, DESCRIPTION_FIELD, description, true);
    addUnStoredField(doc, category, templateName, ALLFIELDS_FIELD  , description, true);

    // Apply document for customization
    LuceneSearchEnginePolicyManager.getInstance().filterCategoryDocument(doc, category, templateName);

    writer.addDocument(doc);
  }

  protected void addUnStoredField(final Document doc, final Category data, final String templateName, final String name, final String value, final boolean isFirst) {
    // TextField is analysed but not stored: searchable, but not readable from hits. The value goes
    // through Util.getString with an empty default.
    doc.add(new TextField(name, Util.getString(value, ""), Field.Store.NO));
  }

  protected void addKeywordField(final Document doc, final Category data, final String templateName, final String name, final String value, final boolean isFirst) {
    // StringField is indexed as one untokenized term and stored.
    doc.add(new StringField(name, Util.getString(value, ""), Field.Store.YES));
  }

}
