/*
 * Indexes publications into Lucene and runs full-text searches over them. indexData turns one
 * publication in one language into a Document: an _id_ key, title and abstract text, exact-match
 * filter terms (class, isDBData, authors, pstatus, workspaces, categories), searchable type fields
 * folded into _allfields_, numeric doc values for date sorting, and the text content of file
 * documents. Both search methods build their query the same way: buildQuery parses the user text,
 * buildAdvancedQuery adds the refinement filters, and getSort orders the hits. The first search
 * method resolves non-DB publications through the channel into a QueryResultSet. The second
 * returns DB data ids with scores and also matches the texts of the query history. Each search
 * acquires a searcher and releases it in a finally block.
 */
package com.daldator.jcms.search;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.fileprocessor.FPUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.search.queryparser.ParseOptions;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcms.wysiwyg.WysiwygRenderer;
import com.daldator.jcms.wysiwyg.WysiwygRenderingHints;
import com.daldator.util.DateUtil;
import com.daldator.util.HtmlUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;

/**
 * Implementation of {@link PublicationSearchEngine} based on the Lucene search engine.
 * 
 */
public class LucenePublicationSearchEngine extends LuceneDataSearchEngine implements PublicationSearchEngine, JcmsConstants {

  /** SVN revision marker. */
  public static final String REVISION = "$Revision: 135599 $";
  
  /** QueryResultSet attribute holding the spell suggestion for the searched text. */
  public static final String SPELLSUGGEST_ATTRIBUTE = "SpellSuggest.suggestion";
  
  // Logger
  private static final Logger logger = Logger.getLogger(LucenePublicationSearchEngine.class);

  
  // Engine and index directory names
  protected static final String PUBLICATION_ENGINE_NAME     = "Publication";
  protected static final String PUBLICATION_INDEX_DIRECTORY = "PublicationsIndices";

  // Field names used in Lucene index
  public static final String TITLE_FIELD = "title";
  public static final String ABSTRACT_FIELD = "abstract";
  /**
   * Catch-all text field. It receives the title, the raw text of String-typed searchable fields
   * and enumerate labels, and it is searched by default together with title and abstract.
   */
  public static final String ALLFIELDS_FIELD = "_allfields_";
  /**
   * Holds the exact class name as one untokenized term, so class filters must use fully qualified
   * names.
   */
  public static final String CLASS_FIELD = "class";
  /**
   * Holds "true" or "false" from String.valueOf, and buildAdvancedQuery matches it with the same
   * form to split JStore data from DB data.
   */
  public static final String ISDBDATA_FIELD = "isDBData";
  public static final String AUTHORID_FIELD = "authorId";
  public static final String OPAUTHORID_FIELD = "opAuthorId";
  /**
   * Holds the status integer as a decimal string, the same form buildAdvancedQuery uses in its
   * status and trash terms.
   */
  public static final String PSTATUS_FIELD = "pstatus";
  public static final String WORKSPACEID_FIELD = "workspaceId";
  public static final String CATEGORYID_FIELD = "categoryId";
  /**
   * The cdate, mdate, udate and pdate names carry numeric doc values on every document for
   * sorting. Every date name gets a DateTools text value only when the map-all-fields property is
   * on.
   */
  public static final String CDATE_FIELD = "cdate";
  public static final String MDATE_FIELD = "mdate";
  public static final String UDATE_FIELD = "udate";
  public static final String PDATE_FIELD = "pdate";
  public static final String SDATE_FIELD = "sdate";
  public static final String EDATE_FIELD = "edate";
  public static final String ADATE_FIELD = "adate";
  public static final String VERSION_FIELD = "version";

  /** Field containing the content-type of the {@link FileDocument}, if any. */
  public static final String FILEDOCUMENT_CONTENT_TYPE_FIELD = "fdContentType";

  /** Field containing the extension of the {@link FileDocument}, if any. */
  public static final String FILEDOCUMENT_FILE_EXTENSION_FIELD = "fdFileExtension";

  /** Field containing the filename of the {@link FileDocument}, if any. */
  public static final String FILEDOCUMENT_FILENAME_FIELD = "fdFilename";

  /** Field containing the original filename of the {@link FileDocument}, if any. */
  public static final String FILEDOCUMENT_ORIGINAL_FILENAME_FIELD = "fdOriginalFilename";

  /** Field containing the last modified date of the {@link FileDocument}, if any. */
  public static final String FILEDOCUMENT_MODIFIED_FIELD = "fdModified";

  /** Field containing the indexing date of the {@link FileDocument}, if any. */
  public static final String FILEDOCUMENT_INDEXING_DATE_FIELD = "fdIdxDate";

  /** Field containing the FileDocument content. */
  public static final String FILEDOCUMENT_CONTENT = "fdContent";

  /** Channel property name for timeout to get hits */
  public static final String HITS_TIMEOUT_PROP = "dbpub.search.fulltext.hits.timeout";

  // To format date to index, using 'yyyyMMdd' pattern
  public static final DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
  
  /** Timeout in ms to iterate on hits, read once from dbpub.search.fulltext.hits.timeout (in seconds). */
  protected static final long HITS_TIMEOUT = Channel.getChannel().getIntegerProperty(HITS_TIMEOUT_PROP, 3) * 1000L;

  // Spell check engine to suggest query search typo. 
  protected SpellSuggestEngine spellSuggestEngine = new SpellSuggestEngine();
  
  // QueryHandler attributes set when the maximum number of results is reached
  public static final String LIMIT_REACHED_DURING_JSTORE_SEARCH = "com.daldator.jcms.search.LucenePublicationSearchEngine.LIMIT_REACHED_DURING_JSTORE_SEARCH";
  /**
   * Set only together with the limit flag and holds Lucene's total match count. For example, with
   * a maximum of 1000 results and 1500 matches, the flag is true and this attribute is 1500.
   */
  public static final String TOTAL_HITS_DURING_JSTORE_SEARCH = "com.daldator.jcms.search.LucenePublicationSearchEngine.TOTAL_HITS_DURING_JSTORE_SEARCH";
  /**
   * The DB-side counterparts of the two JStore attributes, set by search(QueryHandler) under the
   * same truncation rule.
   */
  public static final String LIMIT_REACHED_DURING_DB_SEARCH = "com.daldator.jcms.search.LucenePublicationSearchEngine.LIMIT_REACHED_DURING_DB_SEARCH";
  public static final String TOTAL_HITS_DURING_DB_SEARCH = "com.daldator.jcms.search.LucenePublicationSearchEngine.TOTAL_HITS_DURING_DB_SEARCH";
  
  /**
   * Instantiate the lucene search engine for publications.
   * 
   * @throws Exception
   */
  public LucenePublicationSearchEngine() throws Exception {
    // Passes this engine's name and index directory to the base class, which provides the
    // searchers acquired below.
    super(PUBLICATION_ENGINE_NAME, PUBLICATION_INDEX_DIRECTORY, true);
  }

  /**
   * Add the specified publication to the index.
   * 
   * @param pub the publication to add.
   */
  @Override
  public void add(Publication pub) {
    // The fields written for each publication come from indexData in this class. The same holds
    // for update and the collection variants.
    addData(pub);
  }

  /**
   * Update the specified publication from the index.
   * 
   * @param pub the publication to update.
   */
  @Override
  public void update(Publication pub) {
    updateData(pub);
  }

  /**
   * Delete the specified publication from the index.
   * 
   * @param pub the publication to delete.
   */
  @Override
  public void delete(Publication pub) {
    deleteData(pub);
  }

  /**
   * Add the specified collection of publication to the index.
   * 
   * @param pubs the collection of publication to add.
   */
  @Override
  public void add(Collection<? extends Publication> pubs) {
    addDataCollection(pubs);
  }

  /**
   * Update the specified collection of publication from the index.
   * 
   * @param pubs the collection of publication to update.
   */
  @Override
  public void update(Collection<? extends Publication> pubs) {
    updateDataCollection(pubs);
  }

  /**
   * Delete the specified collection of publication from the index.
   * 
   * @param pubs the collection of publication to delete.
   */
  @Override
  public void delete(Collection<? extends Publication> pubs) {
    deleteDataCollection(pubs);
  }

  /**
   * Get the indexing date of the specified publication.
   * 
   * @param publication the publication to check.
   * @return the indexing date.
   */
  @Override
  public Date getIndexingDate(Publication publication) {
    // The cast picks the inherited Data overload. Without it the call would resolve to this method
    // and recurse forever.
    return getIndexingDate((Data) publication);
  }

  // Contains the indexed fields
  private static String[] SEARCHED_FIELDS_ALL = { TITLE_FIELD, ABSTRACT_FIELD, ALLFIELDS_FIELD };

  // Construct a lucene query from the user query according the search options handler, the user query
  private Query buildQuery(QueryHandler qh, String userQuery, String indexingLang) {
    Query query = null;
    // A null return tells both callers that there is no text to match: search(qh, set, result)
    // then returns false, and search(qh) skips that history entry.
    if (Util.isEmpty(userQuery)) {
      return null;
    }
    try { 	 
      // Uses the caller's field list when one is given, otherwise title, abstract and _allfields_.
      String[] searchedFields = Util.isEmpty(qh.getSearchedFields())? SEARCHED_FIELDS_ALL : qh.getSearchedFields();
      
      if (qh.getSearchInFiles()) {  	  	  
         // Widens the field list for file search. For example, {"title"} becomes {"title",
         // "fdContent"}, so the text also matches extracted file content.
         searchedFields = (String[]) Util.addAll(searchedFields, new String[] { FILEDOCUMENT_CONTENT });
      }
      
      ParseOptions parseOptions = new ParseOptions(searchedFields, qh, ParseOptions.Engine.PUBLICATION);
      // Parsing goes through the policy manager singleton with the analyzer chosen for the given
      // language, so terms are analyzed the same way they were when indexed in that language.
      query = LuceneSearchEnginePolicyManager.getInstance().parseQuery(userQuery, parseOptions, getAnalyzer(indexingLang, false)); 
    } catch (ParseException pe) {
    	// A parse error is swallowed: query stays null, so the caller treats the text as
    	// unsearchable. The user warning is shown only when the handler carries a request.
    	HttpServletRequest request= qh.getRequest();
    	if (request != null) {
            // The user text is HTML-encoded before it is placed into the localized message.
            JcmsContext.setWarningMsg(
              JcmsUtil.glp(indexingLang, "msg.query.lucene.parse-error", HttpUtil.encodeForHTML(userQuery)), request);
    	}
    }
    return query;
  }
  
  // Construct a lucene query from the search options handler and the user locale
  // If isDbData is true only DBData, else only JStore data
  private Query buildAdvancedQuery(QueryHandler qh, String ul, boolean isDbData) {
    // Every refinement becomes a FILTER clause, which restricts matches without changing scores,
    // or a MUST_NOT exclusion. The isDbData clause is always added, so the built query is never
    // empty.
    BooleanQuery.Builder builder = new BooleanQuery.Builder();

    // isDbData
    builder.add(new TermQuery(new Term(ISDBDATA_FIELD, String.valueOf(isDbData))) , BooleanClause.Occur.FILTER);
    
    // Classes filter
    if (qh.getClassSet() != null && !qh.getClassSet().contains(Publication.class)) {
      HashSet<Class> classes = new HashSet<Class>(qh.getClassSet());
      if (qh.getReplaceFileDoc()) {
        // When file documents should replace others, FileDocument is added so they pass the class
        // filter as well.
        classes.add(FileDocument.class);
      }
      if (!qh.getExactType()) {
        for(Class c : qh.getClassSet()) {
          // Without exact-type mode each requested class also admits all of its channel subtypes.
          classes.addAll(channel.getSubTypeList(c));
        }
      }
      
      BooleanQuery.Builder classQuery = new BooleanQuery.Builder();
      for(Class c : classes) {
        // Keeps only classes on the same storage side as isDbData. If none remain, the empty class
        // query matches no document, so this side returns nothing.
        if (isDbData == DBData.class.isAssignableFrom(c)) {
          classQuery.add(new TermQuery(new Term(CLASS_FIELD, c.getName())), BooleanClause.Occur.SHOULD);
        }
      }
      builder.add(classQuery.build(), BooleanClause.Occur.FILTER);
    }

    // Doc kind filter
    if (qh.getDocumentKinds() != null) {
      // A LinkedHashSet removes content types shared by several document kinds while keeping their
      // order.
      Set<String> types = new LinkedHashSet<String>();
      for(int i = 0; i < qh.getDocumentKinds().length; i++) {
        types.addAll(QueryHandler.getContentTypesFromDocumentKind(qh.getDocumentKinds()[i]));
      }

      if (Util.notEmpty(types)) {
        BooleanQuery.Builder contentTypeQuery = new BooleanQuery.Builder();
        for (String mimeType : types) {
          if (mimeType.endsWith("/*")) {
            String type = mimeType.substring(0, mimeType.length() - 1);
            contentTypeQuery.add(new PrefixQuery(new Term(FILEDOCUMENT_CONTENT_TYPE_FIELD, type)), BooleanClause.Occur.SHOULD);
          } else {
            contentTypeQuery.add(new TermQuery(new Term(FILEDOCUMENT_CONTENT_TYPE_FIELD, mimeType)), BooleanClause.Occur.SHOULD);
          }
        }
        
        builder.add(contentTypeQuery.build(), BooleanClause.Occur.FILTER);
      }
    }

    // Author filter
    if (Util.notEmpty(qh.getMids())) {
      // Authors are OR'ed: a publication passes if its main author is any of the given members.
      BooleanQuery.Builder authorQuery = new BooleanQuery.Builder();
      for(String mid : qh.getMids()) {
    	Query idQuery = new TermQuery(new Term(AUTHORID_FIELD, mid));
      	authorQuery.add(idQuery, BooleanClause.Occur.SHOULD);
      } 
      builder.add(authorQuery.build(), BooleanClause.Occur.FILTER);
    }
    
    // operational author filter
    if (Util.notEmpty(qh.getMidsOpAuthor())) {
          BooleanQuery.Builder opauthorQuery = new BooleanQuery.Builder();
          for(String mid : qh.getMidsOpAuthor()) {
            // Same OR logic for operational authors, matched against the opAuthorId term written
            // during indexing.
            opauthorQuery.add(new TermQuery(new Term(OPAUTHORID_FIELD, mid)), BooleanClause.Occur.SHOULD);
          } 
          builder.add(opauthorQuery.build(), BooleanClause.Occur.FILTER);
    }

    // Pstatus filter
    if (Util.notEmpty(qh.getPstatus())) {
      BooleanQuery.Builder pstatusQuery = new BooleanQuery.Builder();
      for(String pStatus : qh.getPstatus()) {
        // Any one of the given statuses lets a publication through.
        pstatusQuery.add(new TermQuery(new Term(PSTATUS_FIELD, pStatus)), BooleanClause.Occur.SHOULD);
      }
      builder.add(pstatusQuery.build(), BooleanClause.Occur.FILTER);
    }
    // Exclude publications in the trash (pstatus 1884)
    if (!qh.getSearchInTrash()) {
      // The term is built with String.valueOf so it matches the form written to the pstatus field
      // at indexing.
      TermQuery trashQuery = new TermQuery(new Term(PSTATUS_FIELD, String.valueOf(1884)));
      builder.add(LuceneUtils.zeroBoost(trashQuery), BooleanClause.Occur.MUST_NOT);
    }
            

    // Mids off filter (mids denied)
    if (Util.notEmpty(qh.getMidsOff())) {      
      // Each denied member adds its own MUST_NOT, so documents whose main author is any of them
      // are excluded. Blank ids are skipped.
      for(String mid: qh.getMidsOff()) {
        if (Util.notEmpty(mid)) {
          TermQuery termQuery = new TermQuery(new Term(AUTHORID_FIELD, mid));
          builder.add(LuceneUtils.zeroBoost(termQuery), BooleanClause.Occur.MUST_NOT);
        }
      }
    }
    
    //Add workspace refinements to Lucene query
    Set resolvedWorkspaceSet = qh.getResolvedWorkspaceSet();
    // The workspace filter applies only when workspaces are forced and resolved. Indexed documents
    // carry both the main and the attached workspace ids, so an attached publication also matches.
    if (qh.isWorkspaceForced() && Util.notEmpty(resolvedWorkspaceSet)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Converting " + resolvedWorkspaceSet.size() + " refine workspace(s) to Lucene query");
      }
              
      BooleanQuery.Builder workspaceQuery = new BooleanQuery.Builder();
      for (Iterator it = resolvedWorkspaceSet.iterator(); it.hasNext(); ) {
        Workspace workspace = (Workspace) it.next();
        workspaceQuery.add(new TermQuery(new Term(WORKSPACEID_FIELD, workspace.getId())), BooleanClause.Occur.SHOULD);
      }
      builder.add(workspaceQuery.build(), BooleanClause.Occur.FILTER);
    }
      
    // Categories filter
    Set<Category> categories = qh.getCategorySet(null);
    if (Util.notEmpty(categories)) {
      // Counts only descendant terms, not the chosen categories themselves, and stays 0 in exact
      // mode.
      int descendant = 0;

      BooleanQuery.Builder categoriesQuery = null;
      BooleanClause.Occur occur;
      try {

        // Categories refinement could be OR or AND
        occur = "or".equals(qh.getCatMode()) ?BooleanClause.Occur.SHOULD : BooleanClause.Occur.MUST;
        categoriesQuery = new BooleanQuery.Builder(); 
        for (Category category : categories) {

          Query categoryQuery;
          if (qh.getExactCat()) {
            // Exact mode matches the category id alone.
            categoryQuery = new TermQuery(new Term(CATEGORYID_FIELD, category.getId()));
          } else {
            // Each category expands to itself OR any descendant. A category with 3 descendants
            // yields 4 SHOULD terms and adds 3 to the descendant count.
            BooleanQuery.Builder subcategoryQuery = new BooleanQuery.Builder();
            subcategoryQuery.add(new TermQuery(new Term(CATEGORYID_FIELD, category.getId())), BooleanClause.Occur.SHOULD);
            
            for (Category d : category.getDescendantSet()) {
              subcategoryQuery.add(new TermQuery(new Term(CATEGORYID_FIELD, d.getId())),BooleanClause.Occur.SHOULD);
              descendant++;
        	}
        	categoryQuery = subcategoryQuery.build();
      	  }
      	  categoriesQuery.add(categoryQuery, occur);
      	}

       // Check that the number of descendant categories is not too large
       int maxSubcat = channel.getIntegerProperty("query.lucene.max-categories-count", BooleanQuery.getMaxClauseCount() / 2);

	// When too many descendants are involved, the category refinement is dropped entirely rather
	// than failing the search, so results get wider.
	if (descendant > maxSubcat) {
	  if (logger.isDebugEnabled()) {
	    logger.debug(
	    "Category refinement not used in lucene query. Query contains more than "+ maxSubcat 
                  + " categories ('query.lucene.max-categories-count'):\n" + qh);
          	}
      	 } else {
           // Attach queries to the category filter
	   builder.add(categoriesQuery.build(), BooleanClause.Occur.FILTER);
	 }
     	} catch (BooleanQuery.TooManyClauses e) {
          // A builder that exceeds the max clause count throws, and only the category refinement
          // is lost; the other filters stay in the query.
          if (logger.isDebugEnabled()) {
            logger.debug(
              "Category refinement not used in lucene query. BooleanQuery MaxClauseCount"+
              " was reached when trying to build lucene query:\n" + qh);
          }
      	}	
    }    

    return builder.build();
  }

  /**
   * Search the specified query using this engine, and filter publications that are not in the
   * specified collection.
   * <p>
   * Results are directly added to the specified <code>QueryResultSet</code> using the add() method.
   * 
   * @param qh the query handler to process
   * @param set the result set to apply query to
   * @param queryResult the result set of this query
   * @return <code>true</code> if query was searched, <code>false</code> otherwise
   */
  @Override
  public boolean search(QueryHandler qh, HashSet<? extends Publication> set, QueryResultSet queryResult) {
    if (qh == null) {
      throw new IllegalArgumentException("QueryHandler argument must not be null");
    }
    // A non-null empty set can admit no publication, so the search is skipped and false returned.
    // A null set means no restriction.
    if (set != null && set.isEmpty()) {
      return false;
    }

    // Get query to perform. If invalid exit
    String userQuery = qh.getText();
    // Falls back to the channel language when the user has none. This language drives parsing and
    // the spell suggestion.
    String userLang = Util.getString(qh.getUserLang(), channel.getLanguage());
    Query luceneQuery = buildQuery(qh, userQuery, userLang);
    // This path needs user text. With no text, or text that fails to parse, nothing is searched
    // and false is returned.
    if (luceneQuery == null) {
      return false;
    }

    // Build query to check index filter (class, author, pstatus, workspace, categories)
    BooleanQuery.Builder finalQueryBuilder = new BooleanQuery.Builder();
    // The text query is the only scoring part; the refinements below only filter.
    finalQueryBuilder.add(luceneQuery, BooleanClause.Occur.MUST);

    // false limits this search to JStore data; DB data is handled by search(QueryHandler).
    Query advQuery = buildAdvancedQuery(qh, qh.getUserLang(), false);
    if (advQuery != null) {
      finalQueryBuilder.add(advQuery, BooleanClause.Occur.FILTER);
    }

    org.apache.lucene.search.Query finalQuery = finalQueryBuilder.build();

    if (logger.isDebugEnabled()) {
      String msgPrefix = Integer.toHexString(qh.hashCode()) + " [search1-jstore] ";
      logger.info(msgPrefix + "lucene query = " + finalQuery);
    }

    IndexSearcher searcher = null;
    try {
      // use searcher
      searcher = acquireSearcher(qh.getContentLangs(), qh.getUserLang());

      // get hit
      int max = getMaximumResults();
      Sort sort = getSort(qh);
      // Here the text is known to be non-empty after the null check above, so scores are always
      // computed in this method.
      boolean computeScore = "relevance".equals(qh.getSort()) || Util.notEmpty(qh.getText()); // scores are needed for relevance sort or full-text search
      if (logger.isTraceEnabled()) {
        String msgPrefix = Integer.toHexString(qh.hashCode()) + " ";
        logger.trace(msgPrefix + "searcher = " + searcher);
        logger.trace(msgPrefix + "max result = " + max + ", sort = " + sort + ", computeScore = " + computeScore);
      }
      // Returns at most max hits in sort order. The two flags ask Lucene for per-hit scores and
      // the max score.
      TopDocs hits = searcher.search(finalQuery, max, sort, computeScore, computeScore);

      if (logger.isTraceEnabled()) {
        String msgPrefix = Integer.toHexString(qh.hashCode()) + " ";
        logger.trace(msgPrefix + "totalHits = " + hits.totalHits + ", maxScore = " + hits.getMaxScore());
      }
      
      // spell suggest to find query search typo
      if (Util.notEmpty(userQuery) 
            && Util.splitToList(userQuery, " \t\'").size() <= spellSuggestEngine.getWordsThreshold()
            && (hits.totalHits < spellSuggestEngine.getHitsThreshold() 
                  || (hits.totalHits != 0 && hits.scoreDocs[0].score < spellSuggestEngine.getScoreThreshold()))) {
        // A suggestion is tried only for short queries that did poorly. The token count splits on
        // space, tab and apostrophe, so "l'ordre du" counts 3. The query must also have fewer hits
        // than the hits threshold, or a first-hit score below the score threshold.
        spellSuggest(searcher, qh, userQuery, userLang, queryResult);
      }

      // No result
      if (hits.totalHits == 0) {
        // Zero hits still returns true because the search ran; a spell suggestion may already be
        // set on the result.
        return true;
      }
      
      // Remember that the maximum number of results was reached
      if (hits.scoreDocs.length < hits.totalHits) {
          // scoreDocs is capped at max. With 1500 matches and max 1000, only 1000 are processed
          // and the handler records the limit and the total.
          qh.setAttribute(LIMIT_REACHED_DURING_JSTORE_SEARCH,Boolean.TRUE);
          qh.setAttribute(TOTAL_HITS_DURING_JSTORE_SEARCH,hits.totalHits);
      }

      int count = 0;
      for (int i = 0; i < hits.scoreDocs.length; i++) {
        ScoreDoc hit = hits.scoreDocs[i];
        // Loads the stored fields to read the _id_ key written at indexing.
        Document doc = searcher.doc(hit.doc);
        float score = hit.score;

        // get associated pub
        String id = doc.get("_id_");
        // Ids recognized as DB data are skipped, since this method reports only publications
        // resolved through the channel.
        if (HibernateUtil.isDBDataJcmsId(id)) { 
          continue;
        }
        // The index can be ahead of or behind the channel, so the lookup may return null.
        Publication pub = channel.getPublication(id);
        
        // Add to return list. Don't throw exception if pub is null (may occurs if index is not up to date)
        if (pub != null && (set == null || set.contains(pub)) && !queryResult.contains(pub)) {
          // A publication is added only if it resolves, passes the optional set, and is not
          // already in the result. A duplicate keeps the score it was first added with.
          count++;
          // Without trace logging, only the first, middle and last hits are logged. For a
          // totalHits of 9 those are i = 0, 4 and 8.
          if (logger.isDebugEnabled() && (logger.isTraceEnabled() || i == 0 || i == hits.totalHits / 2 || i + 1 == hits.totalHits)) {
            String msgPrefix = Integer.toHexString(qh.hashCode()) + " ";
            if (logger.isTraceEnabled()) {
              logger.trace(msgPrefix + "Pub#" + count + " ------------------------------------------------------- ");
            }
            logger.debug(msgPrefix + "Pub#" + count + " " + id + ", \"" + pub + "\", score = " + score);
            if (logger.isTraceEnabled()) {
              logger.trace(msgPrefix + "Pub#" + count + " score explanation:\n" +
                           searcher.explain(finalQuery, hit.doc));
            }
          }
          queryResult.add(pub, score);
        }
      }      
    } catch (Exception e) {
      // Any failure is logged with the query and the method still returns true, keeping whatever
      // was added before the error.
      logger.warn("Search error [" + finalQuery.toString() + "]", e);
    } finally {
      // release searcher
      releaseSearcher(qh.getContentLangs(), qh.getUserLang(), searcher);
    }
   
    // Search action has been actually performed
    return true;
    
  }
  
  Sort getSort(QueryHandler qh) {
    // Date sorts pass !reverse, so without reverse the newest come first. Title sorts ascend
    // unless reverse is set.
    String sortType = qh.getSort();
    boolean reverse = qh.getReverse();
    
    Sort sort;
    if ("cdate".equals(sortType)) {
      sort = new Sort(new SortedNumericSortField(CDATE_FIELD, SortField.Type.LONG, !reverse));
    } else if ("mdate".equals(sortType)) {
      // Ties on the modification date are broken by creation date, in the same direction. The
      // udate and pdate sorts do the same.
      sort = new Sort(new SortedNumericSortField(MDATE_FIELD, SortField.Type.LONG, !reverse),
                      new SortedNumericSortField(CDATE_FIELD, SortField.Type.LONG, !reverse));
    } else if ("udate".equals(sortType)) {
      sort = new Sort(new SortedNumericSortField(UDATE_FIELD, SortField.Type.LONG, !reverse),
                      new SortedNumericSortField(CDATE_FIELD, SortField.Type.LONG, !reverse));
    } else if ("pdate".equals(sortType)) {
      sort = new Sort(new SortedNumericSortField(PDATE_FIELD, SortField.Type.LONG, !reverse),
                      new SortedNumericSortField(CDATE_FIELD, SortField.Type.LONG, !reverse));
    } else if ("title".equals(sortType)) {
      // Reads the lowercased title doc value written at indexing, so the order ignores case.
      // Publications without a title have no value.
      sort = new Sort(new SortField(TITLE_FIELD, SortField.Type.STRING, reverse));
    } else {
      // Force relevance
      sort = new Sort(SortField.FIELD_SCORE, new SortedNumericSortField(CDATE_FIELD, SortField.Type.LONG, !reverse));
    }
    return sort;
  }
 
  /**
   * Maximum number of results in queries.
   */
  public static int getMaximumResults() {
    // Read on every call, so a change to the property applies to the next search. The default is
    // 1000.
    return Channel.getChannel().getIntegerProperty("query.lucene.pub.max-results", 1000);
  }

  /**
   * Search the specified query (and the queries of its history) using this engine and returns the
   * ids of the matching DBData publications with corresponding scores, in sort order.
   * 
   * @param qh the query handler to process
   * @return the list of publication ids with corresponding scores
   */
  @Override
  public LinkedHashMap<String, Float> search(QueryHandler qh) {
    if (qh == null) {
      throw new IllegalArgumentException("QueryHandler argument must not be null");
    }

    // Build ft query to perform on the index
    BooleanQuery.Builder finalQueryBuilder = new BooleanQuery.Builder();
    // Each entry of the history chain that has usable text adds a MUST clause. A current search
    // "report" with an earlier search "budget" requires both words.
    for (QueryHandler hist : extractQueryHandlerFromHistory(qh)) {
      
      String userQuery = hist.getText();
      if (Util.isEmpty(userQuery)) {
        continue;
      }
      
      // Each history entry is parsed in its own user language, falling back to the channel
      // language.
      String ul = Util.getString(hist.getUserLang(), channel.getLanguage());
      Query luceneQuery = buildQuery(hist, userQuery, ul);
      if (luceneQuery == null) {
        continue;
      }
      
      finalQueryBuilder.add(luceneQuery, BooleanClause.Occur.MUST);
    }
    
    // Build query to check index filter (class, author, pstatus, workspace, categories)
    Query advQuery = buildAdvancedQuery(qh, qh.getUserLang(), true);
    if (advQuery != null) {
      finalQueryBuilder.add(advQuery, BooleanClause.Occur.FILTER);
    }
    
    // Set query
    Query finalQuery = finalQueryBuilder.build();
    
    if (logger.isDebugEnabled()) {
      String msgPrefix = Integer.toHexString(qh.hashCode()) + " [search2-dbdata] ";
      logger.info(msgPrefix + "lucene query = " + finalQuery);
    }
    
    // Perform query
    IndexSearcher searcher = null;
    try { 
      searcher = acquireSearcher(qh.getContentLangs(), qh.getUserLang());
      int max = getMaximumResults();
      Sort sort = getSort(qh);
      // Only the current handler's text and sort decide this, even when older history texts add
      // MUST clauses.
      boolean computeScore = "relevance".equals(qh.getSort()) || Util.notEmpty(qh.getText()); // scores are needed for relevance sort or full-text search
      if (logger.isTraceEnabled()) {
        String msgPrefix = Integer.toHexString(qh.hashCode()) + " ";
        logger.trace(msgPrefix + "searcher = " + searcher);
        logger.trace(msgPrefix + "max result = " + max + ", sort = " + sort + ", computeScore = " + computeScore);
      }
      TopDocs hits = searcher.search(finalQuery, max, sort, computeScore, computeScore);
      
      if (logger.isTraceEnabled()) {
        String msgPrefix = Integer.toHexString(qh.hashCode()) + " ";
        logger.trace(msgPrefix + "totalHits = " + hits.totalHits + ", maxScore = " + hits.getMaxScore());
      }
      
      // No result
      if (hits.totalHits == 0) {
        // A fresh empty map is returned rather than null, so callers can iterate directly.
        return new LinkedHashMap<String, Float>();
      }
      
      // Remember that the maximum number of results was reached
      if (hits.scoreDocs.length < hits.totalHits) {
        qh.setAttribute(LIMIT_REACHED_DURING_DB_SEARCH,Boolean.TRUE);
        qh.setAttribute(TOTAL_HITS_DURING_DB_SEARCH,hits.totalHits);
      }
      // Iterate on hits, within HITS_TIMEOUT ms
      long end = System.currentTimeMillis() + HITS_TIMEOUT;
      
      // return value
      LinkedHashMap<String, Float> dbData = new LinkedHashMap<String, Float>();
      
      // Hit iteration is bounded by HITS_TIMEOUT, with a default of 3 seconds, so 3000 ms. When
      // time runs out, the ids collected so far are returned in sort order.
      for (int i = 0; i < hits.scoreDocs.length; i++) {
        // Stop iteration after HITS_TIMEOUT ms
        if (System.currentTimeMillis() > end) {
          logger.warn("Hit Iteration stopped (after " + 
              i + " iterations processed in " +  
              DateUtil.formatDuration(System.currentTimeMillis() - end + HITS_TIMEOUT) +
              ", the timeout configured in " + HITS_TIMEOUT_PROP + " is " +
              DateUtil.formatDuration(HITS_TIMEOUT) + ")");
          logger.info("\t QueryHandler QS : " + qh.getQueryString());
          logger.info("\t Lucene Query : " + finalQuery);
          if (logger.isTraceEnabled()) {
            if (channel.getCurrentServletRequest() != null) {
                logger.trace("\t Requested URL : " + ServletUtil.getUrl(channel.getCurrentServletRequest(), false));
            }
            logger.trace("\t Stack trace : \n" + Util.getCurrentStackTrace());
          }
          return dbData;
        }
        
        // add in return list 
        ScoreDoc hit = hits.scoreDocs[i];
        Document doc = searcher.doc(hit.doc);
        float score = hit.score;
        String id = doc.get("_id_");

        // The LinkedHashMap keeps hit order. If an id was already present, it keeps its first
        // position and its score is replaced.
        dbData.put(id, score);

        if (logger.isDebugEnabled() && (logger.isTraceEnabled() || i == 0 || i == hits.totalHits / 2 || i + 1 == hits.totalHits)) {
          String msgPrefix = Integer.toHexString(qh.hashCode()) + " ";
          if (logger.isTraceEnabled()) {
            logger.trace(msgPrefix + "Pub#" + i + " ------------------------------------------------------- ");
          }
          logger.debug(msgPrefix + "Pub#" + i + " " + id + ", score = " + score);
          if (logger.isTraceEnabled()) {
            logger.trace(msgPrefix + "Pub#" + i + " score explanation:\n" +
                         searcher.explain(finalQuery, hit.doc));
          }
        }
        
      }
      
      return dbData;
    } catch(Exception e) {
      // On error the partial map is discarded and the empty map below is returned.
      logger.warn("Search error [" + finalQuery.toString() + "]", e);
    } finally {
      // release searcher
      releaseSearcher(qh.getContentLangs(), qh.getUserLang(), searcher);
    }
    
    // No result
    return new LinkedHashMap<String, Float>();
    
  }
  
  /*
   * Extracts the list of QueryHandler from the history: the current query handler is first, then
   * the previous one and so on. Extraction stops at the first invalid history. The list can
   * contain only the current query handler, received as parameter.
   */
  private List<QueryHandler> extractQueryHandlerFromHistory(QueryHandler qh) {
    
    List<QueryHandler> list = new ArrayList<QueryHandler>();
    QueryHandler queryHandler = qh;
    while (queryHandler != null) {
      list.add(queryHandler);
      
      if (queryHandler.getHist() == null) {
        break;
      }
      
      try {
        // Parses the history string into a new handler with the original request. That handler's
        // own history is followed on the next pass, walking back one search at a time.
        queryHandler = new QueryHandler(queryHandler.getHist(), qh.getRequest());
      } catch(IllegalArgumentException e) {
        // An unparsable history ends the chain, but the handlers collected so far are kept.
        if (logger.isDebugEnabled()) {
          logger.debug("Invalid history specified in query : " + queryHandler.getHist(), e);
        }
        break;
      }
    }

    return list;
    
  }
  
  public SpellSuggestEngine getSpellSuggestEngine() {
    return spellSuggestEngine;
  }

  private void spellSuggest(IndexSearcher searcher, QueryHandler qh, String userQuery, String indexingLang, 
                            QueryResultSet queryResult) {
    
    try {
      // Checks the words against the _allfields_ terms of the current index reader, split only on
      // whitespace so every word is looked up as typed.
      SpellSuggestQueryParser suggestQueryParser =
        new SpellSuggestQueryParser(ALLFIELDS_FIELD, new WhitespaceAnalyzer(), spellSuggestEngine.getSpellChecker(),
                                    searcher.getIndexReader());
      // The text is escaped so Lucene operators in user input are treated as plain words.
      Query spellSuggestQuery = suggestQueryParser.parse(Util.escapeLuceneQuery(userQuery));
      // The attribute is set only when the parser actually replaced a word.
      if (suggestQueryParser.hasSuggestedQuery()) {
        // toString with the default field leaves out the field prefix, giving plain text the user
        // can search again.
        String suggest = spellSuggestQuery.toString(ALLFIELDS_FIELD);
        if (Util.notEmpty(suggest)) {
          queryResult.setAttribute(SPELLSUGGEST_ATTRIBUTE, suggest);
        }
      }
    } catch (ParseException e) {
      // A failed parse only means no suggestion; the search results stay as they are.
      logger.debug("Could not parse query while trying to find a search suggestion for \"" + userQuery + "\"", e);
    }
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  protected DataIterator<Data> getDataIterator(ReindexOptions options) {
    // Reindexing covers the Publication class plus a copy of the channel's DB publication class
    // list.
    return options.getDataIterator(Publication.class, new ArrayList(channel.getDBPublicationClassList()));
  }

  @Override
  protected void indexData(IndexWriter indexWriter, Data data, String language) throws IOException {

    // Anything that is not a publication with an id, or that lacks a writer or a language, is
    // skipped silently without writing a document.
    if (indexWriter == null || data == null || language == null || data.getId() == null  || !(data instanceof Publication)) {
      return;
    }

    Locale locale = I18nUtil.getLocale(language);
    // When false, the default, the per-name date and field values are not indexed, and type fields
    // reach the index only through _allfields_ and the fixed filter fields.
    boolean indexAllFields = channel.getBooleanProperty("lucene.pub-indexing.map-all-pub-fields-to-lucene-fields", false);

    Publication pub = (Publication) data;

    Document document = new Document();
    BufferedReader reader = null;

    try {

      // Id field
      document.add(new StringField("_id_", pub.getId(), Field.Store.YES));

      // Indexing date field
      document.add(new StoredField("_idxdate_", System.currentTimeMillis()));
      // The lucene.indexing-date extra info entry of the publication is removed as the new
      // _idxdate_ value is written.
      pub.removeExtraInfo("lucene.indexing-date");

      // Main raw title fields
      TypeEntry typeEntry = channel.getTypeEntry(pub.getClass());
      // Defaults to true: when the language has no value, titles, abstracts and fields fall back
      // to the main language.
      boolean defaultToMain = channel.getBooleanProperty("lucene.pub-indexing.default-to-main-language", true);
      String title = pub.getTitle(language, defaultToMain);
      // The title is indexed when the type is unknown or its title is searchable. It is stored
      // only when debug logging is on at indexing time.
      if (typeEntry == null || typeEntry.isTitleSearchable()) {
	    if(logger.isDebugEnabled()){
	      addTextFieldStored(document, pub, language, TITLE_FIELD, title);
	    } else {
	      addTextFieldNotStored(document, pub, language, TITLE_FIELD, title);
	    }
        addTextFieldNotStored(document, pub, language, ALLFIELDS_FIELD, title);
      }
      // The sort value is added even when the title is not searchable, so title sorting still
      // works.
      if (title != null) {
        // for sort only
        document.add(new SortedDocValuesField(TITLE_FIELD, new BytesRef(title.toLowerCase())));
      }
      
      // Abstract field
      TypeFieldEntry abstractAttribute = channel.getTypeAbstractFieldEntry(pub.getClass());
      // The abstract is indexed unless the type marks it as not searchable. With no field entry,
      // getRawText returns it unchanged.
      if (abstractAttribute == null || abstractAttribute.isSearchable()) {
        String theAbstract = getRawText(abstractAttribute, pub.getAbstract(language, defaultToMain), locale);
        addTextFieldNotStored(document, pub, language, ABSTRACT_FIELD, theAbstract);
      }

      // Date fields
      if (indexAllFields && pub.getCdate() != null) {
        // DateTools at millisecond resolution gives a 17-digit yyyyMMddHHmmssSSS string, whose
        // text order matches date order.
        addTextFieldNotStored(document, pub, language, CDATE_FIELD, DateTools.dateToString(pub.getCdate(), DateTools.Resolution.MILLISECOND));
      }
      if (indexAllFields && pub.getMdate() != null) {
        addTextFieldNotStored(document, pub, language, MDATE_FIELD, DateTools.dateToString(pub.getMdate(), DateTools.Resolution.MILLISECOND));
      }
      if (indexAllFields && pub.getUdate() != null) {
        addTextFieldNotStored(document, pub, language, UDATE_FIELD, DateTools.dateToString(pub.getUdate(), DateTools.Resolution.MILLISECOND));
      }
      if (indexAllFields && pub.getPdate() != null) {
        addTextFieldNotStored(document, pub, language, PDATE_FIELD, DateTools.dateToString(pub.getPdate(), DateTools.Resolution.MILLISECOND));
      }
      if (indexAllFields && pub.getSdate() != null) {
        addTextFieldNotStored(document, pub, language, SDATE_FIELD, DateTools.dateToString(pub.getSdate(), DateTools.Resolution.MILLISECOND));
      }
      if (indexAllFields && pub.getEdate() != null) {
        addTextFieldNotStored(document, pub, language, EDATE_FIELD, DateTools.dateToString(pub.getEdate(), DateTools.Resolution.MILLISECOND));
      }
      if (indexAllFields && pub.getAdate() != null) {
        addTextFieldNotStored(document, pub, language, ADATE_FIELD, DateTools.dateToString(pub.getAdate(), DateTools.Resolution.MILLISECOND));
      }
      
      Date cdate = pub.getCdate();
      Date mdate = pub.getMdate();
      Date udate = pub.getUdate();
      Date pdate = pub.getPdate();

      // for sort only
      if (cdate != null) {
        // Doc values are written whatever the property says, as epoch milliseconds for getSort.
        // The sdate, edate and adate fields get none, so they cannot be sorted.
        document.add(new NumericDocValuesField(CDATE_FIELD, cdate.getTime()));
      }
      if (mdate != null) {
        document.add(new NumericDocValuesField(MDATE_FIELD, mdate.getTime()));
      }
      if (udate != null) {
        document.add(new NumericDocValuesField(UDATE_FIELD, udate.getTime()));
      }
      if (pdate != null) {
        document.add(new NumericDocValuesField(PDATE_FIELD, pdate.getTime()));
      }

      // Version field
      if (pub.getVersionString() != null) {
        // Stored so the indexed version can be read back from the document.
        addTextFieldStored(document, pub, language, VERSION_FIELD, pub.getVersionString());
      }

      // Class field
      addStringFieldNotStored(document, pub, language, CLASS_FIELD, pub.getClass().getName());
      
      // IsDBData field
      addStringFieldNotStored(document, pub, language, ISDBDATA_FIELD, String.valueOf(pub.isDBData()));

      // Main author field
      Member mainAuthor = pub.getAuthor();
      // Publications without an author get no authorId term, so author filters never match them
      // and author exclusions never remove them.
      if(mainAuthor != null) {
        addStringFieldNotStored(document, pub, language, AUTHORID_FIELD, mainAuthor.getId());
      }

      // operational author field
      Member mainOpAuthor = pub.getOpAuthor();
      if(mainOpAuthor != null) {
        addStringFieldNotStored(document, pub, language, OPAUTHORID_FIELD, mainOpAuthor.getId());
      }

      // Pstatus field
      addStringFieldNotStored(document, pub, language, PSTATUS_FIELD, String.valueOf(pub.getPstatus()));
      
      // Main Workspace Id field

      Workspace mainWorkspace = pub.getWorkspace();
      // Attached workspaces are indexed only when a main workspace exists.
      if (mainWorkspace != null) {
        
        // Main workspace
        addStringFieldNotStored(document, pub, language, WORKSPACEID_FIELD, mainWorkspace.getId());
      
        // Attached workspace(s)
        if (pub.getHasAttachWS()) {
          for(Workspace ws : pub.getAttachWorkspaceSet()) {
            addStringFieldNotStored(document, pub, language, WORKSPACEID_FIELD, ws.getId());
          }
        }
      } 

      // Categories fields
      Category categories[] = pub.getCategories();
      if (categories != null) {
        for (Category category : categories) {
          if (category != null) {
            // Null entries in the category array are skipped.
            addStringFieldNotStored(document, pub, language, CATEGORYID_FIELD, JcmsUtil.getId(category));
          }
        }
      }	

      // Attributes fields
      TypeFieldEntry fields[] = channel.getAllTypeFieldEntries(pub.getClass());
      for (int i = 0; i < fields.length; i++) {
        
        TypeFieldEntry attr = fields[i];
        String name = attr.getName();
        
        // Fields that are not searchable, or that have no name, contribute nothing to the
        // document.
        if (!attr.isSearchable() || Util.isEmpty(name)) {
          continue;
        }

        try {
          // Date
          if (attr.isTypeDate()) {
            if (indexAllFields) {
              // Dates are stored as exact 8-digit yyyyMMdd terms under the field name and never
              // reach _allfields_.
              Date date = (Date) attr.getObject(pub, language, defaultToMain);
              if (date != null) {
                addStringFieldStored(document, pub, language, name, dateFormatter.format(date));
              }
            }
          }
          // Date[]
          else if (attr.isTypeDateArray()) {
            if (indexAllFields) {
              Date dates[] = (Date[]) attr.getObject(pub, language, defaultToMain);
              if (dates != null) {
                for (Date date : dates) {
                  if (date != null) {
                    addStringFieldStored(document, pub, language, name, dateFormatter.format(date));
                  }
                }
              }
            }
          }
          // Others
          else {

            if (attr.isTypeMV()) {
              // Each value of a multivalued field is handled separately, so each one becomes its
              // own term set.
              String values[] = attr.getFieldValueAsStringArray(pub, language, defaultToMain);
              if (values != null) {
                for (String str : values) {
                  
                  // Raw text of Wiki / Wysiwyg field
                  boolean isString = "String".equals(attr.getTypeShort());
                  // Only fields whose short type is "String" get wiki or wysiwyg markup stripped;
                  // other values, such as ids, stay as they are.
                  String rawText = (isString) ? getRawText(attr, str, locale) : str; 
                  
                  if (indexAllFields) {
                    if (isString) {
                      // Strings are analyzed text under their own name, while other types become
                      // exact stored terms. Only strings also feed _allfields_.
                      addTextFieldNotStored(document, pub, language, name, rawText);
                    } else {
                      addStringFieldStored(document, pub, language, name, rawText);
                    }
                  }
                  if (isString) {
                    addTextFieldNotStored(document, pub, language, ALLFIELDS_FIELD, rawText);
                  }
                }
              }
            } else {
              // Unlike the multivalued branch, the single value is passed through getRawText
              // whatever its type.
              String str = attr.getFieldValueAsString(pub, language, defaultToMain);
              if (str != null) {

                // Raw text of Wiki / Wysiwyg field
                str = getRawText(attr, str, locale);
                
                if (indexAllFields) {
                  if (attr.isTypeString()) {
                    addTextFieldNotStored(document, pub, language, name, str);
                  } else {
                    addStringFieldStored(document, pub, language, name, str);
                  }
                }
                if (attr.isTypeString()) {
                  addTextFieldNotStored(document, pub, language, ALLFIELDS_FIELD, str);
                }
              }
            }
          }

          // Index also enumerate values
          if (attr.isEnumerate()) {
            // Enumerate fields are read again as an array, a single value being wrapped, so both
            // cases share the label lookup.
            String fieldValues[] = attr.isTypeMV() ? attr.getFieldValueAsStringArray(pub, language, defaultToMain) :
                                   new String[] { attr.getFieldValueAsString(pub, language, defaultToMain)};
            String enumerateValues[] = attr.getEnumerateValues();
            HashMap enumerateLabels = attr.getEnumerateLabelsMap();

            if (Util.notEmpty(fieldValues) && enumerateValues != null && enumerateLabels != null) {
              for(String value: fieldValues) {
                if (value == null) {
                  continue;
                }
                
                // Gets label enumerate value
                for(int j = 0; j < enumerateValues.length; j++) {
                  if (value.equals(enumerateValues[j])) {
                    // Labels match values by index. A value equal to the second entry of the
                    // enumerate values takes the second label of the indexing language, then of
                    // the channel language if the first is missing.
                    String label = Util.getString((String[])enumerateLabels.get(language), j, Util.getString((String[])enumerateLabels.get(channel.getLanguage()), j, null));
                    if (label != null) {
                      if (indexAllFields) {
                        addTextFieldNotStored(document, pub, language, name, label);
                      }
                      addTextFieldNotStored(document, pub, language, ALLFIELDS_FIELD, label);
                    }
                    // Stops at the first enumerate value that matches.
                    break;
                  }
                }
              }
            }
          }
        } catch(NoSuchFieldException ex) {
          // A missing field is logged and skipped, and indexing continues with the next field.
          logger.warn("Could not index field: " + attr + " for " + pub.getClass(), ex);
        }
      }
 
      // fileDocument main content fields
      if (pub instanceof FileDocument) { 
        FileDocument fd = (FileDocument) pub;
        
        // Content type, extension and filename are exact terms. The content type supports the
        // document-kind filter, including its prefix form.
        addStringFieldNotStored(document, pub, language, FILEDOCUMENT_CONTENT_TYPE_FIELD, fd.getContentType());
        addStringFieldNotStored(document, pub, language, FILEDOCUMENT_FILE_EXTENSION_FIELD, IOUtil.getExtension(fd.getFile()));
        addStringFieldNotStored(document, pub, language, FILEDOCUMENT_FILENAME_FIELD, fd.getFilename());
        // The original filename is analyzed text, so parts of it can be matched.
        addTextFieldNotStored(document, pub, language, FILEDOCUMENT_ORIGINAL_FILENAME_FIELD, fd.getOriginalFilename());
      
        // FileDocument Main content field
        File file = (Util.notEmpty(fd.getFilename()))? fd.getFile() : null;
        // Without a filename there is no file to read.
        File textFile = FPUtil.getAssociatedTextFile(file);
        
        // Use textFile if it exists and file is not plain text or is not newer than textFile, otherwise use file.
        File fileToInclude = (file != null && textFile != null && ( (!FPUtil.isPlainText(file) ||  (file.lastModified() <= textFile.lastModified()))))?  textFile : file;
        
        // A text copy is used when the original is not plain text, or is not newer than the copy.
        // A plain-text original changed after its copy is read directly.
        if (fileToInclude != null && fileToInclude.exists()) {
          
          long length = fileToInclude.length();
          // The default limit is 50,000,000 bytes.
          long maxSize = channel.getLongProperty("query.lucene.file-indexing.max-file-size", 50000000L);
          // Oversized content is left out with a warning, but all other fields of the document are
          // still indexed.
          if (length > maxSize) {
            logger.warn("Size of text file " + fileToInclude + " (" + Util.formatFileSize(length) + ") exceeds the "
                + "maximum file size allowed to be indexed (" + Util.formatFileSize(maxSize) + "). FILE WILL NOT BE INDEXED. "
                + "You may change the default limit using property 'query.lucene.file-indexing.max-file-size"
                + "' expressed in bytes.");
          } else {
            // The file is read with the configured encoding, UTF-8 by default.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileToInclude), channel.getProperty(
                "query.lucene.file-indexing.encoding", "UTF-8")));
            // A Reader-backed TextField is consumed only during addDocument, which is why the
            // reader stays open until the finally block.
            document.add(new TextField(FILEDOCUMENT_CONTENT, reader));
            // Records the original file's modification time, or 0 when there is no original file.
            long lastModifiedMs = (file != null)? file.lastModified() : 0;
            document.add(new StoredField(FILEDOCUMENT_MODIFIED_FIELD, lastModifiedMs));
            document.add(new StoredField(FILEDOCUMENT_INDEXING_DATE_FIELD, System.currentTimeMillis())); 
          }          
        }
      }

      // Filter document on last step
      LuceneSearchEnginePolicyManager.getInstance().filterPublicationDocument(document, pub, language);

      // Add document to index
      indexWriter.addDocument(document);
      
    } finally {
      // Closes the file reader after addDocument has consumed it, and also when indexing fails.
      IOUtil.closeQuietly(reader);
    }

  }

  /**
   * One hints instance is shared by every getRawText call, with the indexing flag set for wysiwyg
   * rendering.
   */
  private static final WysiwygRenderingHints INDEXING_RENDERING_HINTS = new WysiwygRenderingHints().setIndexing(true);

  private String getRawText(TypeFieldEntry field, String text, Locale locale) {

    if (field == null) {
      // No field entry: text is returned as is
      return text;
    }

    // Clears attributes left by the previous rendering so they do not carry into this one.
    if (INDEXING_RENDERING_HINTS.getAttributeMap() != null) {
      INDEXING_RENDERING_HINTS.getAttributeMap().clear();
    }

    // Wysiwyg content is rendered for indexing, then reduced to plain text.
    if (field.isWysiwyg()) {
      String wysiwyg = WysiwygRenderer.processWysiwyg(text, locale, INDEXING_RENDERING_HINTS);
      return HtmlUtil.html2text(wysiwyg);
    }

    if (field.isFieldWiki()) {
      // A wiki field holding JHTML is handled like wysiwyg.
      if (JHTMLUtils.isJHTML(field, text)) {
        String wysiwyg = WysiwygRenderer.processWysiwyg(text, locale, INDEXING_RENDERING_HINTS);
        return HtmlUtil.html2text(wysiwyg);
      } else {
        // When this property is off, wiki markup is indexed as it is.
        if (channel.getBooleanProperty("lucene.extract-raw-text-from-wiki", true)) {
          return WikiRenderer.wiki2RawText(text, locale, null);
        }
      }
    }

    return text;

  }

  /**
   * Analyzed and stored. A null content becomes an empty string, so a field is always added.
   */
  public void addTextFieldStored(Document doc, Publication pub, String lang, String name, String content) {
     Field field = new TextField(name, Util.getString(content, ""), Field.Store.YES);
     doc.add(field);
  }
  
  /**
   * Analyzed but not stored: it can be searched but not read back, and null becomes an empty
   * string.
   */
  public void addTextFieldNotStored(Document doc, Publication pub, String lang, String name, String content) {
     Field field = new TextField(name, Util.getString(content, ""), Field.Store.NO);
     doc.add(field);
  }

  /**
   * One exact untokenized term that is also stored, with null treated as an empty string.
   */
  public void addStringFieldStored(Document doc, Publication pub, String lang, String name, String content) {
     Field field = new StringField(name, Util.getString(content, ""), Field.Store.YES);
     doc.add(field);
  }
  
  /**
   * One exact untokenized term, not stored. It is used for filter fields such as class, author and
   * status, with null treated as an empty string.
   */
  public void addStringFieldNotStored(Document doc, Publication pub, String lang, String name, String content) {
     Field field = new StringField(name, Util.getString(content, ""), Field.Store.NO);
     doc.add(field);
  }
  
}
