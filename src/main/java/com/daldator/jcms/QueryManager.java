package com.daldator.jcms;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.CategorizedDBData;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.search.CategorySearchEngine;
import com.daldator.jcms.search.LuceneCategorySearchEngine;
import com.daldator.jcms.search.LucenePublicationSearchEngine;
import com.daldator.jcms.search.PublicationSearchEngine;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;

/**
 * Query Manager is the main interface to query the JStore data.<br>
 * This is a singleton class, see {@link #getInstance()}.<br>
 * Note that all the logic is encapsulated here. Advanced developpers may overload any function for
 * their needs.
 * <p>
 * 
 * Here is the algorithm:<br>
 * {@link #query(QueryHandler, ServletRequest, Set)} is the top most query
 * method. It filters the QueryHandler with the registered QueryFilters,
 * performs a query in the memory of JCMS ({@link #performJStoreQuery}) and,
 * if requested, a query in the database, then filters the result set with the
 * registered QueryFilters.
 * {@link #reduceDataSetWithHistoryRefinement(QueryHandler, Set, HttpServletRequest, HashSet, HashSet, boolean[])}
 * applies the query recursively if the history is not null.
 * <p>
 * the query in memory consists of a succession of filtering steps on the whole datas set. Note that
 * the <code>java.util.Set (HashSet)</code> used is never copied ( the parameter selectedSet is
 * transfered from methods to other methods), and each filtering steps update this set. Each
 * filtering step consists in testing the inclusion of an object in a small subset (ex: category
 * set), if so then we add the object to the selectedSet, if not than we add it to the avoidSet if
 * it concerns the negation of a QueryHandler parameter.<br>
 * The relevent methods are:
 * <ol>
 * <li>{@link #reduceDataSetWithTextEngine(QueryHandler, HashSet, HashSet, boolean[])}</li>
 * <li>{@link #getQueryCategorySet(QueryHandler)}, {@link #getQueryAvoidCategorySet(QueryHandler)} and
 * {@link #reduceDataSetWithCategories(QueryHandler, HashSet, HashSet, boolean[])}</li>
 * <li>{@link #getQueryClassSet(QueryHandler, boolean)} and
 * {@link #reduceDataSetWithTypes(QueryHandler, HashSet, HashSet, boolean[])}</li>
 * <li>{@link #getQueryMemberSet(QueryHandler)}, {@link #getQueryAvoidMemberSet(QueryHandler)} and
 * {@link #reduceDataSetWithMembers(QueryHandler, HashSet, HashSet, boolean[])}</li>
 * <li>{@link #getQueryPortalElementSet(QueryHandler)} and
 * {@link #reduceDataSetWithPortalElements(QueryHandler, HashSet, HashSet, boolean[])}</li>
 * <li>{@link #reduceDataSetWithHistoryRefinement(QueryHandler, Set, HttpServletRequest, HashSet, HashSet, boolean[])}</li>
 * </ol>
 * Finally we apply a final filter on the selectedSet (using the other parts of the Query handler
 * that were not used in the previous filtering steps) with a QueryPublicationSelector. see:
 * {@link #getQueryClassSet(QueryHandler, boolean)}, {@link #getQueryAvoidClassSet(QueryHandler)},
 * {@link #getQueryGroupSet(QueryHandler)}, {@link #getQueryAvoidGroupSet(QueryHandler)},
 * {@link #performJStoreQuery(QueryHandler, HttpServletRequest, Set)}
 */

public class QueryManager implements JcmsConstants {

  public static final String REVISION = "$Revision: 136216 $";

  public static final String QUERY_MANAGER_STEP_ATTRIBUTE = "query-manager-step";

  private static final Logger logger = Logger.getLogger(QueryManager.class);

  // The Channel
  private static Channel channel = Channel.getChannel();

  // The Publication Search Engine
  private final PublicationSearchEngine pubse;

  // The Category Search Engine
  private final CategorySearchEngine catse;

  // Set of QueryFilter
  protected Set<QueryFilter> queryFilterSet = new TreeSet<QueryFilter>();

  // Unique Id Counter
  protected int idCount = 0;

  /**
   * Must stay below the channel field. Static fields are initialized in text order, so channel is
   * already set when this constructor runs. If SINGLETON were moved above channel, the constructor
   * would see a null channel and leave both search engines null.
   */
  private static QueryManager SINGLETON = new QueryManager();

  private static final String DOCUMENT_KIND_VALID_CONTENT_TYPE_SET = "document-kind.valid-content-type-set";

  /**
   * Get an instance of QueryManager
   * <p>
   * An instance of QueryManager is accessible through the method:
   *
   * <pre>
   * QueryManager qm = QueryManager.getQueryManager();
   * </pre>
   *
   * @see QueryManager#getInstance()
   * @return QueryManager, the instance of QueryManager
   */
  public static QueryManager getQueryManager() {
    return getInstance();
  }

  /**
   * Get an instance of QueryManager
   * <p>
   * An instance of QueryManager is accessible through the method:
   *
   * <pre>
   * QueryManager qm = QueryManager.getInstance();
   * </pre>
   *
   * @return QueryManager, the instance of QueryManager
   */
  public static QueryManager getInstance() {
    return SINGLETON;
  }

  /**
   * Private constructor. The QueryManager instance must be accessed
   * using the Singleton.
   *
   * @see #getInstance()
   */
  private QueryManager() {
    PublicationSearchEngine pubseEngine = null;
    CategorySearchEngine catseEngine = null;

    // When the channel is null, both engines stay null. If the first engine fails, the exception
    // also skips the second one, so both stay null. The error is logged and the manager is still
    // built.
    try {
      if (channel != null) {
        logger.info("Init the QueryManager");

        pubseEngine = (PublicationSearchEngine) initEngine("PublicationSearchEngine",
            "hook.pub-search-engine.class", LucenePublicationSearchEngine.class,
            PublicationSearchEngine.class);

        catseEngine = (CategorySearchEngine) initEngine("CategorySearchEngine",
            "hook.cat-search-engine.class", LuceneCategorySearchEngine.class,
            CategorySearchEngine.class);
      }
    } catch (Exception e) {
      logger.error("An exception occured while initializing the QueryManager", e);
    }

    pubse = pubseEngine;
    catse = catseEngine;
  }

  private Object initEngine(String name, String property, Class<?> defaultEngine, Class<?> unique)
      throws Exception {
    // The hook property overrides the default class. The class must be assignable to unique and
    // have a no-argument constructor.
    String className = Util.getString(channel.getProperty(property, null),
        defaultEngine.getName());
    if (!className.equals(defaultEngine.getName())) {
      logger.info("Using " + name + " " + className);
    }

    try {
      Class engineClass = channel.getClass(className);

      if (!unique.isAssignableFrom(engineClass)) {
        throw new Exception(className + " must implements " + unique
            + " to be used by Query Manager");
      }

      return engineClass.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      // Logged, then rethrown, so that the constructor's handler leaves the engine null.
      logger.error("Could not load " + name);
      throw e;
    }
  }

  /**
   * Access the Publication Search Engine
   *
   * @return the engine
   */
  public PublicationSearchEngine getPublicationSearchEngine() {
    return pubse;
  }

  /**
   * Access the Category Search Engine
   *
   * @return the engine
   */
  public CategorySearchEngine getCategorySearchEngine() {
    return catse;
  }

  /**
   * Attach a query filter to this query manager.<br>
   * A query filter is used to filter query handler and result set<br>
   * A QueryFilter is attached to this QueryManager instance.
   *
   * @param qf QueryFilter
   */
  public void addQueryFilter(QueryFilter qf) {
    if (channel.isAvailable()) {
      // Once the channel is available, the set is copied, changed and then swapped in with a
      // single assignment. A query already looping over queryFilterSet keeps the set it started
      // with. Before that, the set is changed in place. Being a TreeSet, filters are kept in their
      // natural order, and a filter that compares equal to a registered one is not added.
      TreeSet newSet = new TreeSet<QueryFilter>(queryFilterSet);
      newSet.add(qf);
      queryFilterSet = newSet;
    } else {
      queryFilterSet.add(qf);
    }
  }

  /**
   * Remove a QueryFilter from this QueryManager instance.
   *
   * @param qf QueryFilter
   */
  public void removeQueryFilter(QueryFilter qf) {
    if (channel.isAvailable()) {
      TreeSet newSet = new TreeSet<QueryFilter>(queryFilterSet);
      newSet.remove(qf);
      queryFilterSet = newSet;
    } else {
      queryFilterSet.remove(qf);
    }
  }

  /**
   * Access the internal Set of QueryFilter
   */
  public Set<QueryFilter> getQueryFilterSet() {
    return queryFilterSet;
  }

  /**
   * public method to prepare the access of a data external to jstore.
   *
   * @param pub a publication not registered into the store.
   */
  public synchronized void prepareExternalResult(Publication pub) {
    Date now = new Date();
    // Ids run "extResult_0", "extResult_1" and so on, from a counter kept per manager and never
    // reset.
    pub.setId("extResult_" + idCount++);
    pub.setCdate(now);
    pub.setMdate(now);
    pub.setPdate(now);
    pub.setAuthor(channel.getDefaultAdmin());
  }

  /**
   * Query interface with additional context for QueryFilters.<br>
   * Query the content of JStore with the user defined query handler, prepare a query result.
   *
   * @param qh QueryHandler, the query handler
   * @param request ServletRequest, optional servlet request
   * @param proposedDataSet an optional Set of publications the query is restricted to
   * @return QueryResultSet, the result of the query
   */
  public QueryResultSet query(QueryHandler qh, ServletRequest request, Set<? extends Publication> proposedDataSet) {

    if (logger.isDebugEnabled()) {
      logger.debug(Integer.toHexString(qh.hashCode()) + " query:" + qh);
    }

    QueryResultSet qrs = internalQuery(qh, request, proposedDataSet);

    // Compute history info
    if (request != null) {
      // Walks the history chain. Each description is inserted at index 0, so the list ends up
      // oldest first. For qh with history h1, whose history is h2, the list is [h2, h1, qh]. The
      // walk stops at the first history that cannot be parsed.
      QueryHandler hist = qh;
      List<String> histList = new LinkedList<String>();
      histList.add(0, qh.getDescription());
      while (hist.getHist() != null) {
        QueryHandler old = hist;
        try {
          hist = new QueryHandler(old.getHist(), (HttpServletRequest) request);
        } catch (IllegalArgumentException e) {
          if (logger.isDebugEnabled()) {
            logger.debug("Invalid history specified in query : " + qh.getHist(), e);
          }
          break;
        }
        hist.setCheckPstatus(old.getCheckPstatus());
        hist.setLoggedMember(old.getLoggedMember());
        hist.setHistLevel(old.getHistLevel() + 1);
        histList.add(0, hist.getDescription());
      }
      qh.setHistoryList(histList);
    }

    return qrs;
  }

  private QueryResultSet internalQuery(QueryHandler qh, ServletRequest request, Set<? extends Publication> proposedDataSet) {
    // Create context QueryFilter Map
    Map<String, Object> context = new HashMap<String, Object>();
    // The handler's context is copied first, so "request" and "proposedDataSet" override keys of
    // the same name. "proposedDataSet" is only present when a set was given.
    context.putAll(qh.getQueryFilterContext());
    context.put("request", request);
    if (proposedDataSet != null) {
      context.put("proposedDataSet", proposedDataSet);
    }

    // Filter QueryHandler
    for (QueryFilter qf : queryFilterSet) {
      qh = qf.filterQueryHandler(qh, context);
    }

    // Read after the query filters ran, so a filter may switch hybrid search on or off.
    boolean isHybridSearch = qh.isHybridSearch();

    // Hooks
    internalBeforeQuery(qh, request);

    // Query JStore
    qh.setAttribute(QUERY_MANAGER_STEP_ATTRIBUTE, QueryStep.JSTORE);
    QueryResultSet jstoreResult = performJStoreQuery(qh, (HttpServletRequest) request, proposedDataSet);

    // Query DB
    QueryResultSet dbResult = null;

    // The DB is queried only when the query has no history or carries text. performDBQuery also
    // returns null inside a history refinement.
    if (qh.getHist() == null || Util.notEmpty(qh.getText())) {
      qh.setAttribute(QUERY_MANAGER_STEP_ATTRIBUTE, QueryStep.DB);
      try {
        dbResult = qh.getSearchInDB() ? performDBQuery(qh, isHybridSearch) : null;
      } catch (Exception e) {
        logger.warn("An exception occured while querying the database", e);
      }
    }
    qh.removeAttribute(QUERY_MANAGER_STEP_ATTRIBUTE);

    // There are three cases. If the DB returned rows, they are merged in, or they replace an empty
    // JStore result. If it returned no rows but a positive total, only its count and status are
    // carried over. Otherwise the JStore result is kept as is. Either merge marks the result as
    // hybrid.
    if (Util.notEmpty(dbResult)) {
      if (Util.isEmpty(jstoreResult)) {
        jstoreResult = dbResult;
      } else {
        jstoreResult.addAll(dbResult);
        jstoreResult.setHybrid(true);
      }
    } else if (dbResult != null && dbResult.getTotalSize() > 0) {
      // We need to update the total size of the QueryResultSet
      jstoreResult.setTotalSize(jstoreResult.getTotalSize() + dbResult.getTotalSize());
      jstoreResult.setStatus(dbResult.getStatus());
      jstoreResult.setHybrid(true);
    }

    // Display message warning for timeout search
    if (dbResult != null) {
      PageResult.Status dbStatus = dbResult.getStatus();
      // A timeout is always reported. Too many publications is only reported outside hybrid
      // search.
      if (dbStatus != null
          && (dbStatus == PageResult.Status.TIMEOUT || (!isHybridSearch && dbStatus == PageResult.Status.TOO_MANY_PUBLICATIONS))) {
        JcmsContext jcmsContext = channel.getCurrentJcmsContext();
        if (jcmsContext != null) {
          jcmsContext.setInfoMsg(dbResult.getStatus().getMessage(channel.getCurrentUserLang()));
        }
      }
    }
    
    // These flags and hit counts are handler attributes written by the search engine. When either
    // limit was hit, the message shows the sum of both counts, with 0 for a missing count.
    boolean limit_reached_during_jstore_search = Util.toBoolean(qh.getAttribute("com.daldator.jcms.search.LucenePublicationSearchEngine.LIMIT_REACHED_DURING_JSTORE_SEARCH"), false);
    boolean limit_reached_during_db_search = Util.toBoolean(qh.getAttribute("com.daldator.jcms.search.LucenePublicationSearchEngine.LIMIT_REACHED_DURING_DB_SEARCH"), false);

    if(limit_reached_during_jstore_search || limit_reached_during_db_search) {
      long total_hits_during_jstore_search = Util.toLong(qh.getAttribute("com.daldator.jcms.search.LucenePublicationSearchEngine.TOTAL_HITS_DURING_JSTORE_SEARCH"), 0L);
      long total_hits_during_db_search = Util.toLong(qh.getAttribute("com.daldator.jcms.search.LucenePublicationSearchEngine.TOTAL_HITS_DURING_DB_SEARCH"), 0L);
      long total_hits = total_hits_during_jstore_search + total_hits_during_db_search;
      
      JcmsContext jcmsContext = channel.getCurrentJcmsContext();
      if (jcmsContext != null) {
        jcmsContext.setInfoMsg(JcmsUtil.glp(channel.getCurrentUserLang(), "ui.work.query.lucene.msg.too-many-pub", total_hits));
      }
    }
    
    // Filter QueryResultSet
    for (QueryFilter qf : queryFilterSet) {
      try {
        jstoreResult = qf.filterResultSet(qh, jstoreResult, context);
      } catch (Throwable t) {
        logger.warn("An exception occured while calling QueryFilter " + qf, t);
      }
    }

    // If the result has a total size the final result is not accurate
    if (jstoreResult != null && jstoreResult.isTotalAccurate()) {
      jstoreResult.setTotalAccurate(dbResult == null ? true : dbResult.isTotalAccurate());
    }

    return jstoreResult;
  }

  // Prepare QueryHandler and handle DocumentKind parameter
  private void internalBeforeQuery(QueryHandler qh, ServletRequest request) {
    // The engines are asked for every hit from the first one up to the end of the requested page.
    // For example, start 20 with page size 10 becomes start 0 with page size 30. This runs after
    // the query filters, so the filters saw the original paging.
    qh.setPageSize(qh.getStart() + qh.getPageSize());
    qh.setStart(0);

    // Handle DocumentKind parameter
    if (qh.getDocumentKinds() != null) {
      Set<String> allContentType = new LinkedHashSet<String>();
      for (int i = 0; i < qh.getDocumentKinds().length; i++) {
        allContentType.addAll(QueryHandler.getContentTypesFromDocumentKind(qh.getDocumentKinds()[i]));
      }
      qh.setAttribute(DOCUMENT_KIND_VALID_CONTENT_TYPE_SET, allContentType);
    } else {
      qh.removeAttribute(DOCUMENT_KIND_VALID_CONTENT_TYPE_SET);
    }
  }

  // This is the implementation of the equation between the lengthy query
  // and the QueryResultSet.
  protected QueryResultSet performJStoreQuery(QueryHandler qh, HttpServletRequest request, Set<? extends Publication> proposedDataSet) {

    if (logger.isTraceEnabled()) {
      logger.trace(Integer.toHexString(qh.hashCode())
          + " - performJStoreQuery() proposedDataSet=" + (proposedDataSet != null ? "yes" : "no"));
    }

    QueryResultSet selectedSet = new QueryResultSet();
    QueryResultSet avoidedSet = new QueryResultSet();
    // Contains the way how the selectedSet has been filled (all datas or a
    // dataset).
    boolean[] selectedSetBuilding = new boolean[] { false };

    if (proposedDataSet != null) {
      // Put the proposed data set (if any) into the selectedSet so that all
      // filtering methods can directly work on the proposed data set
      selectedSet.addAll(proposedDataSet);
      // An empty proposed set still switches the flag on. The query then returns an empty result
      // at the first check instead of scanning every publication.
      setKeepSetUsed(selectedSetBuilding);
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>

    // QUERY BY TEXT SEARCH

    // >>>>>>>>>>>>>>>>>>>>>>>>

    reduceDataSetWithTextEngine(qh, selectedSet, avoidedSet, selectedSetBuilding);

    // With the flag set, later steps only call retainAll, so an empty selectedSet can never grow
    // again and the remaining steps are skipped. The same check follows each step.
    if (hasKeepSet(selectedSetBuilding) && selectedSet.isEmpty()) {
      return selectedSet;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>

    // QUERY BY CATEGORIES

    // >>>>>>>>>>>>>>>>>>>>>>>>

    reduceDataSetWithCategories(qh, selectedSet, avoidedSet, selectedSetBuilding);

    if (hasKeepSet(selectedSetBuilding) && selectedSet.isEmpty()) {
      return selectedSet;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>

    // QUERY BY TYPES

    // >>>>>>>>>>>>>>>>>>>>>>>>

    boolean typeReduction = reduceDataSetWithTypes(qh, selectedSet, avoidedSet, selectedSetBuilding);

    if (hasKeepSet(selectedSetBuilding) && selectedSet.isEmpty()) {
      return selectedSet;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>

    // QUERY BY MEMBERS

    // >>>>>>>>>>>>>>>>>>>>>>>>

    reduceDataSetWithMembers(qh, selectedSet, avoidedSet, selectedSetBuilding);

    if (hasKeepSet(selectedSetBuilding) && selectedSet.isEmpty()) {
      return selectedSet;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    // QUERY BY PORTAL ELEMENT

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    reduceDataSetWithPortalElements(qh, selectedSet, avoidedSet, selectedSetBuilding);

    if (hasKeepSet(selectedSetBuilding) && selectedSet.isEmpty()) {
      return selectedSet;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    // QUERY BY HISTORY REFINEMENT

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

    QueryResultSet lastHistSet = reduceDataSetWithHistoryRefinement(qh, proposedDataSet, request, selectedSet, avoidedSet, selectedSetBuilding);

    if (hasKeepSet(selectedSetBuilding) && selectedSet.isEmpty()) {
      return selectedSet;
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>

    // FINAL FILTERING

    // >>>>>>>>>>>>>>>>>>>>>>>>

    // Prepare for filtering the selectedSet

    // Collect the information used for filtering
    // Extract the set of DBData contained in queryMemberSet, and their
    // ids.
    Set<Member> queryMemberSet = getQueryMemberSet(qh);

    Set<String> queryDBMemberIdSet = new HashSet<String>();
    if (queryMemberSet != null) {
      for (Member m : queryMemberSet) {
        if (m instanceof DBData) { // For DBData always use id
          queryDBMemberIdSet.add(m.getId());
        }
      }
    }

    Set<Member> queryOpAuthorMemberSet = channel.getDataSet(qh.getMidsOpAuthor(), Member.class,
        true);

    Date[] beginAndEndDates = getBeginAndEndDates(qh);

    // Apply the final filtering selector
    QueryPublicationSelector selector = new QueryPublicationSelector(typeReduction
        && !qh.getExactType() ? null : getQueryClassSet(qh, qh.getReplaceFileDoc()),
        getQueryAvoidClassSet(qh), // queryAvoidClassSet
        beginAndEndDates[0], beginAndEndDates[1], getDateType(qh), getQueryGroupSet(qh),
        getQueryAvoidGroupSet(qh),
        // Do not apply member filtering after a dataset selection,
        // only the member id filtering of DBData.
        null, null, queryDBMemberIdSet,
        qh.getIntPstatus(), qh.getLangs(), qh.getLoggedMember(), qh.getResolvedWorkspaceSet(),
        true, qh.getAbility(), qh.getExactCat(), qh.getCatMode(), null, null, null, (Set<String>) qh.getAttribute(DOCUMENT_KIND_VALID_CONTENT_TYPE_SET));
    selector.queryOpAuthorMemberSet = queryOpAuthorMemberSet;
    selector.searchInTrash = qh.getSearchInTrash();
    QueryResultSet resultSet;

    // Apply selector to selectedSet if a keepSet was built, else apply
    // the selector to the whole data set.
    if (hasKeepSet(selectedSetBuilding)) {
      resultSet = selectedSet;
      // Avoided publications are removed before the selector runs. The scan branch below skips
      // them too.
      resultSet.removeAll(avoidedSet);
      JcmsUtil.applyDataSelector(resultSet, selector);
    } else {
      resultSet = new QueryResultSet();
      // Without a candidate set, the selector runs over every publication of the channel.
      for (Publication p : channel.getDataSet(Publication.class)) {
        if (!avoidedSet.contains(p) && selector.isSelected(p)) {
          resultSet.add(p);
        }
      }
    }

    if (Util.isEmpty(resultSet)) {
      return resultSet;
    }

    // The referrer selector also applies the member sets and the last history result, and it does
    // not add FileDocument to the classes. This keeps referrers within the query.
    if (qh.getReplaceFileDoc()) {
      // Replace FileDocuments by their referrers. Continue to apply the
      // final filter to not send back referrers out of selection
      Set<Member> allQueryMemberSet = getQueryMemberSet(qh);
      Set<Member> allAvoidQueryMemberSet = getQueryAvoidMemberSet(qh);
      QueryPublicationSelector referrerSelector = new QueryPublicationSelector(
          getQueryClassSet(qh, false), getQueryAvoidClassSet(qh), beginAndEndDates[0],
          beginAndEndDates[1], getDateType(qh), getQueryGroupSet(qh), getQueryAvoidGroupSet(qh),
          allQueryMemberSet, allAvoidQueryMemberSet, queryDBMemberIdSet,
          qh.getIntPstatus(), qh.getLangs(), qh.getLoggedMember(), qh.getResolvedWorkspaceSet(), true,
          qh.getAbility(), qh.getExactCat(), qh.getCatMode(), null, null, lastHistSet,
          (Set<String>) qh.getAttribute(DOCUMENT_KIND_VALID_CONTENT_TYPE_SET));
      referrerSelector.queryOpAuthorMemberSet = queryOpAuthorMemberSet;
      referrerSelector.searchInTrash = qh.getSearchInTrash();
      replaceFileDocByReferrers(qh, resultSet, referrerSelector);
    }

    return resultSet;
  }

  /**
   * Null means the DB was not consulted. An empty set means it was, but there were no types to
   * query.
   */
  private QueryResultSet performDBQuery(QueryHandler qh, boolean isHybridSearch) {
    if (logger.isTraceEnabled()) {
      logger.trace(Integer.toHexString(qh.hashCode()) + " - performDBQuery() isHybridSearch="
          + isHybridSearch);
    }

    // Disable DB search if inside history refinement so that the reference
    // result set in history contains only Publications in JStore (and not
    // DBData).
    if (qh.getHistLevel() > 0) {
      return null;
    }

    // No DB Publications have groups so no request to DB if gids
    if (Util.getSize(qh.getGids()) > 0) {
      return null;
    }

    // Disabling DB search in the following cases until full text search on
    // DB data is considered
    if (qh.getTextSearch() && Util.isEmpty(qh.getText())) {
      return null;
    }

    if (isHybridSearch && !qh.getTextSearch() && qh.getPageSize() < 0) { // Virtual modes
      return null;
    }

    QueryResultSet resultSet = new QueryResultSet();
    boolean total_accurate = true;

    Set<Class<? extends Publication>> classSet = qh.getClassSet();
    if (classSet == null) {
      // Force classSet to avoid performing a global query in DB
      return resultSet;
    }

    // When querying categories, only keep the types (and sub types) which are categorized and searchable in DB
    if (Util.notEmpty(channel.getDataSet(qh.getCids(), Category.class, true))) {
      // After narrowing, only types that are both searchable in DB and CategorizedDBData remain.
      // If none remain, the loop below does nothing and an empty result with status OK is
      // returned.
      Set<Class<? extends Publication>> initialClassSet = new HashSet<>(classSet);
      classSet = new HashSet<>();
      for (Class<? extends Publication> currentClass : initialClassSet) {
        for (Iterator<? extends Class<? extends Publication>> i = channel.getSubTypeList(currentClass).iterator(); i.hasNext();) {
          Class<? extends Publication> subClass = i.next();
          if (HibernateManager.getInstance().canBeSearchedInDB(subClass) && CategorizedDBData.class.isAssignableFrom(subClass)) {
            classSet.add(subClass);
          }
        }
        if (HibernateManager.getInstance().canBeSearchedInDB(currentClass) && CategorizedDBData.class.isAssignableFrom(currentClass)) {
          classSet.add(currentClass);
        }
      }
    }

    // If the classSet contains 2 classes (type1, type2) with a inheritance relationship
    // so the youngest class (subclass) has to be skipped from the classSet avoid overlapping results
    // between the parentClass and its subClasses, e.g. ContentPage with two registered types (ContentPage, DatedContentPage),
    Set<Class<? extends Publication>> superClasses = new HashSet<>();
    // superClasses receives class1, the subclass of the pair, so after removal only the most
    // general types of each hierarchy are queried. This also drops subtypes added by the category
    // narrowing above whenever their parent type is still in the set.
    for (Class<? extends Publication> class1 : classSet) {
      for (Class<? extends Publication> class2 : classSet) {
        if(class1 != class2 && class2.isAssignableFrom(class1)) {
          // In this case class1 is subClass of class2
          superClasses.add(class1);
        }
      }
    }
    classSet.removeAll(superClasses);
    
    PageResult.Status overrideStatus = PageResult.Status.OK;
    for (Class<? extends Publication> type : classSet) {

      // Types that cannot be searched in DB are skipped without any message.
      if (!HibernateManager.getInstance().canBeSearchedInDB(type)) {
        continue;
      }
      PublicationCriteria criteria = new PublicationCriteria(type).setQueryHandler(qh);
      PageResult pr = channel.getDBPublicationList(criteria);
      PageResult.Status status = pr.getStatus();
      // Keeps the worst status among the per-type results, starting from OK.
      if (status.isWorseThan(overrideStatus)) {
        overrideStatus = status;
      }
      resultSet.addAll(pr);
      // multiple PageResult = NOT accurate
      total_accurate = total_accurate && pr.isTotalAccurate();
    }
    resultSet.setStatus(overrideStatus);
    resultSet.setTotalAccurate(total_accurate);
    return resultSet;
  }

  private static final void setKeepSetUsed(boolean[] selectedSetBuilding) {
    selectedSetBuilding[0] = true;
  }

  private static final boolean hasKeepSet(boolean[] selectedSetBuilding) {
    return selectedSetBuilding[0];
  }

  /** Used by the final selection of the query manager */
  public static class QueryPublicationSelector implements DataSelector {
    protected HashSet<Class<? extends Publication>> queryClassSet;
    protected HashSet<Class<? extends Publication>> queryAvoidClassSet;
    protected Date beginDate;
    protected Date endDate;
    protected int dateType;
    protected boolean checkDates = false;
    protected Set<Group> queryGroupSet;
    protected Set<Group> queryAvoidGroupSet;
    protected Set<Member> queryMemberSet;
    protected Set<Member> queryAvoidMemberSet;
    protected Set<String> queryDBMemberIdSet;
    Set<Member> queryOpAuthorMemberSet;
    protected int[] pstatus;
    protected String[] langs;
    protected boolean checkLangs = false;
    protected Member loggedMember;
    protected Set<Workspace> workspaceSet;
    protected boolean checkReadRights;
    protected DataSelector abilitySelector;
    protected boolean isExactCat;
    protected String catMode;
    protected HashSet<Category> queryCategorySet;
    protected HashSet<Category> queryAvoidCategorySet;
    protected Set<Publication> historySet;
    protected boolean refineOnWorkspace;
    Set<String> allContentTypeSet;
    boolean searchInTrash = false;

    /**
     * Constructor for QueryPublicationSelector <br>
     *
     * @param classSet HashSet containing classes of publications
     * @param avoidClassSet HashSet containing classes of publications to avoid
     * @param beginDate Date before which no publication is expected
     * @param endDate Date after which no publication is expected
     * @param dateType int (cdate, mdate, edate, pdate) sdate
     * @param groupSet Set of Groups the author of publications must belong to
     * @param avoidGroupSet Set of Groups who's authors of publications must not belong to
     * @param memberSet Set of Members the author of publications must be
     * @param avoidMemberSet Set of Members who's must not be the author of publications
     * @param memberIdSet Set of ids the author of publications must have
     * @param pstatus Authorized status of the publications
     * @param langs Locale of the publications
     * @param member the logged member (necessary for filtering on read rights)
     * @param workspaceSet Set of Workspaces the publications must belong or be attached to
     * @param checkReadRights check on the read rights or not
     * @param ability String with the ability name to check on the member (A1|A2|A3)
     * @param catSet Set of the categories to filter for the publications selection
     * @param avoidCatSet Set of the categories to filter out from the publications selection
     * @param historySet Set of publications the selected publications must belong to
     * @param allContentTypeSet Set of the valid content-types of file documents
     */
    public QueryPublicationSelector(HashSet<Class<? extends Publication>> classSet,
                                    HashSet<Class<? extends Publication>> avoidClassSet,
                                    Date beginDate,
                                    Date endDate,
                                    int dateType,
                                    Set<Group> groupSet,
                                    Set<Group> avoidGroupSet,
                                    Set<Member> memberSet,
                                    Set<Member> avoidMemberSet,
                                    Set<String> memberIdSet,
                                    int[] pstatus,
                                    String[] langs,
                                    Member member,
                                    Set<Workspace> workspaceSet,
                                    boolean checkReadRights,
                                    String ability,
                                    boolean isExactCat,
                                    String catMode,
                                    HashSet<Category> catSet,
                                    HashSet<Category> avoidCatSet,
                                    Set<Publication> historySet,
                                    Set<String> allContentTypeSet) {
      this.queryClassSet = classSet;
      this.queryAvoidClassSet = avoidClassSet;
      this.beginDate = beginDate;
      this.endDate = endDate;
      this.dateType = dateType;
      // Dates are only checked when at least one bound is given.
      if (beginDate != null || endDate != null) {
        checkDates = true;
      }
      this.queryGroupSet = groupSet;
      this.queryAvoidGroupSet = avoidGroupSet;
      this.queryMemberSet = memberSet;
      this.queryAvoidMemberSet = avoidMemberSet;
      this.queryDBMemberIdSet = memberIdSet;
      this.pstatus = pstatus;
      this.langs = langs;
      this.workspaceSet = workspaceSet;
      // The workspace restriction applies only when the set has elements. A null or empty set
      // means any workspace.
      if (Util.notEmpty(workspaceSet)) {
        refineOnWorkspace = true;
      }
      this.checkReadRights = checkReadRights;
      if (Util.notEmpty(langs)) {
        checkLangs = true;
      }
      this.loggedMember = member;
      if (ability != null) {
        this.abilitySelector = PortalElement.getAbilitySelector(ability);
      }
      this.isExactCat = isExactCat;
      this.catMode = catMode;
      this.queryCategorySet = catSet;
      this.queryAvoidCategorySet = avoidCatSet;
      this.historySet = historySet;
      // Copied because matchDocumentKind adds matched content types to this set, and the copy
      // keeps the handler attribute from growing.
      this.allContentTypeSet = allContentTypeSet != null ? new HashSet<String>(allContentTypeSet) : null;
    }

    /**
     * Select the Data given the defined filtering criteria.
     * <p>
     * Disjonction for avoided items: If one (or more) element(s) of avoid(..) are contained in the
     * data, then the data is rejected.<br>
     * Conjonction for retained items: If one element is not contained in the data then the data is
     * rejected.<br>
     */
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      Publication pub = (Publication) data;

      Workspace ws = pub.getWorkspace();
      Set<Workspace> attachwslist = null;
      if (channel.isWSAttachmentEnabled()) {
        attachwslist = pub.getAttachWorkspaceSet();
      }
      // Use interassociated workspace list
      if (refineOnWorkspace) {
        // A publication passes when it has no workspace, when its workspace is in the set, or when
        // one of its attached workspaces is. Attached workspaces are only read while workspace
        // attachment is enabled.
        if (ws != null && !workspaceSet.contains(ws)
            && Util.isEmpty(Util.interSet(workspaceSet, attachwslist))) {
          return false;
        }
      }

      if (queryClassSet != null && !queryClassSet.contains(pub.getClass())) {
        return false;
      }

      if (queryAvoidClassSet != null && queryAvoidClassSet.contains(pub.getClass())) {
        return false;
      }

      // If opAuthorMemberSet is set
      if (queryOpAuthorMemberSet != null && !queryOpAuthorMemberSet.isEmpty()) {
        if (pub.getOpAuthor() == null || !queryOpAuthorMemberSet.contains(pub.getOpAuthor())) {
          return false;
        }
      }

      if (checkDates) {
        Date d = null;
        // The case numbers follow getDateType. An unknown dateType leaves d null, and a null date
        // fails any bound that is given.
        switch (dateType) {
          case 0:
            d = pub.getCdate();
            break;
          case 1:
            d = pub.getMdate();
            break;
          case 2:
            d = pub.getPdate();
            break;
          case 3:
            d = pub.getEdate();
            break;
          case 4:
            d = pub.getSdate();
            break;
          case 5:
            d = pub.getAdate();
            break;
          case 6:
            d = pub.getUdate();
            break;
          default:
            break;
        }
        if (beginDate != null && (d == null || d.before(beginDate)))
          return false;
        if (endDate != null && (d == null || d.after(endDate)))
          return false;
      }

      // The author must belong to at least one listed group. A publication without an author is
      // rejected here, but it passes the avoid-group test below.
      if (queryGroupSet != null && !queryGroupSet.isEmpty()) {
        boolean contain = false;
        Group[] groups = pub.getAuthor() != null ? pub.getAuthor().getGroups() : null;

        for (int i = 0; groups != null && i < groups.length; i++) {
          if (queryGroupSet.contains(groups[i])) {
            contain = true;
            break;
          }
        }
        if (!contain) {
          return false;
        }
      }

      if (queryAvoidGroupSet != null && !queryAvoidGroupSet.isEmpty()) {
        Group[] groups = pub.getAuthor() != null ? pub.getAuthor().getGroups() : null;
        for (int i = 0; groups != null && i < groups.length; i++) {
          if (queryAvoidGroupSet.contains(groups[i])) {
            return false;
          }
        }
      }

      if (queryMemberSet != null && !queryMemberSet.isEmpty()) {
        if (!queryMemberSet.contains(pub.getAuthor())) {
          return false;
        }
      }

      // Matches by author id. After a dataset selection this is the only member test, since
      // memberSet is passed as null there.
      if (queryDBMemberIdSet != null && !queryDBMemberIdSet.isEmpty()) {
        if (!queryDBMemberIdSet.contains(pub.getAuthorId())) {
          return false;
        }
      }

      if (queryAvoidMemberSet != null && !queryAvoidMemberSet.isEmpty()) {
        if (queryAvoidMemberSet.contains(pub.getAuthor())) {
          return false;
        }
      }

      // A null pstatus accepts every status. An empty array accepts none.
      if (this.pstatus != null) {
        int status = pub.getPstatus();
        boolean statusIsOK = false;
        for (int i = 0; i < pstatus.length; i++) {
          if (status == pstatus[i]) {
            statusIsOK = true;
            break;
          }
        }
        if (!statusIsOK) {
          return false;
        }
      }
      // Publications in the trash are only selected when searching in the trash
      if (!searchInTrash && pub.getPstatus() == WorkflowConstants.TRASHED_PSTATUS) {
        return false;
      }

      if (checkReadRights) {
        if (!pub.canBeReadBy(loggedMember)) {
          return false;
        }
      }

      if (checkLangs) {
        boolean inLangs = false;
        for (int i = 0; i < langs.length; i++) {
          if (pub.checkLang(langs[i])) {
            inLangs = true;
            break;
          }
        }
        if (!inLangs) {
          return false;
        }
      }

      // Import conflict copies are always excluded.
      if (pub.isImportConflictCopy()) {
        return false;
      }

      if (abilitySelector != null && !abilitySelector.isSelected(pub)) {
        return false;
      }

      if (Util.notEmpty(queryCategorySet)) {
        Collection availableCatSet;
        // Any catMode other than "or", including null, requires every category. "or" requires at
        // least one.
        boolean mustContainAll = !"or".equals(catMode);
        boolean found = false;

        for (Category cat : queryCategorySet) {
          availableCatSet = isExactCat ? cat.getPublicationSet() : cat.getAllPublicationSet();
          boolean contain = availableCatSet.contains(pub);
          if (mustContainAll && !contain) {
            return false;
          }
          found = found || contain;
        }
        if (!mustContainAll && !found) {
          return false;
        }
      }

      if (Util.notEmpty(queryAvoidCategorySet)) {
        Collection availableCatSet;
        for (Category cat : queryAvoidCategorySet) {
          availableCatSet = isExactCat ? cat.getPublicationSet() : cat.getAllPublicationSet();
          if (availableCatSet.contains(pub)) {
            return false;
          }
        }
      }

      // A null historySet means no history restriction.
      if (historySet != null && !historySet.contains(pub)) {
        return false;
      }

      if (!matchDocumentKind(allContentTypeSet, pub)) {
        return false;
      }

      return true;
    }

  }

  /**
   * Return the dateType to build the QueryPublicationSelector
   */
  protected static int getDateType(QueryHandler qh) {
    int dateType = 0;
    String queryDateType = qh.getDateType();
    // These numbers must match the switch in QueryPublicationSelector.isSelected. Null falls back
    // to 0 (cdate), and so does any unknown name.
    if (queryDateType == null || queryDateType.equals("cdate")) {
      dateType = 0;
    } else if (queryDateType.equals("mdate")) {
      dateType = 1;
    } else if (queryDateType.equals("pdate")) {
      dateType = 2;
    } else if (queryDateType.equals("edate")) {
      dateType = 3;
    } else if (queryDateType.equals("sdate")) {
      dateType = 4;
    } else if (queryDateType.equals("adate")) {
      dateType = 5;
    } else if (queryDateType.equals("udate")) {
      dateType = 6;
    }
    return dateType;
  }

  /**
   * Access the begin and end dates
   * <p>
   * By default this method delegates the process to
   * {@link QueryHandler#getBeginAndEndDates()}
   *
   * @param qh the current QueryHandler
   * @return an array containing the begin date at index 0, and the end
   *         date at index 1
   */
  protected Date[] getBeginAndEndDates(QueryHandler qh) {
    return qh.getBeginAndEndDates();
  }

  /**
   * Build the Category Set for a QueryHandler
   */
  protected HashSet<Category> getQueryCategorySet(QueryHandler qh) {
    HashSet<Category> queryCategorySet = new HashSet<Category>();
    if (qh.getCids() != null) {
      for (int i = 0; i < qh.getCids().length; i++) {
        Category c = channel.getCategory(qh.getCids()[i]);
        if (c != null)
          queryCategorySet.add(c);
      }
    }
    return queryCategorySet;
  }

  /**
   * Build the Avoid Category Set for a QueryHandler.
   */
  protected HashSet<Category> getQueryAvoidCategorySet(QueryHandler qh) {
    HashSet<Category> queryAvoidCategorySet = new HashSet<Category>();
    if (qh.getCidsOff() != null) {
      for (int i = 0; i < qh.getCidsOff().length; i++) {
        Category c = channel.getCategory(qh.getCidsOff()[i]);
        if (c != null)
          queryAvoidCategorySet.add(c);
      }
    }
    return queryAvoidCategorySet;
  }

  /**
   * Build the Member Set for a QueryHandler.
   */
  protected HashSet<Member> getQueryMemberSet(QueryHandler qh) {
    HashSet<Member> queryMemberSet = new HashSet<Member>();
    if (qh.getMids() != null) {
      for (int i = 0; i < qh.getMids().length; i++) {
        Member a = channel.getMember(qh.getMids()[i]);
        if (a != null)
          queryMemberSet.add(a);
      }
    }
    return queryMemberSet;
  }

  /**
   * Build the Avoid Member Set for a QueryHandler
   */
  protected HashSet<Member> getQueryAvoidMemberSet(QueryHandler qh) {
    HashSet<Member> queryAvoidMemberSet = new HashSet<Member>();
    if (qh.getMidsOff() != null) {
      for (int i = 0; i < qh.getMidsOff().length; i++) {
        Member a = channel.getMember(qh.getMidsOff()[i]);
        if (a != null)
          queryAvoidMemberSet.add(a);
      }
    }
    return queryAvoidMemberSet;
  }

  /**
   * Build the Group Set for a QueryHandler
   */
  protected HashSet<Group> getQueryGroupSet(QueryHandler qh) {
    HashSet<Group> queryGroupSet = new HashSet<Group>();
    if (qh.getGids() != null) {
      for (int i = 0; i < qh.getGids().length; i++) {
        Group g = channel.getGroup(qh.getGids()[i]);
        if (g != null)
          queryGroupSet.add(g);
      }
    }

    // Unlike the category and member builders, the group builders return null when nothing was
    // found. The selector treats null and empty alike.
    return queryGroupSet.isEmpty() ? null : queryGroupSet;
  }

  /**
   * Build the Avoid Group Set for a QueryHandler
   */
  protected HashSet<Group> getQueryAvoidGroupSet(QueryHandler qh) {
    HashSet<Group> queryAvoidGroupSet = new HashSet<Group>();
    if (qh.getGidsOff() != null) {
      for (int i = 0; i < qh.getGidsOff().length; i++) {
        Group g = channel.getGroup(qh.getGidsOff()[i]);
        if (g != null)
          queryAvoidGroupSet.add(g);
      }
    }

    return queryAvoidGroupSet.isEmpty() ? null : queryAvoidGroupSet;
  }

  /**
   * Build the PortalElement Set for a QueryHandler
   */
  protected HashSet<PortalElement> getQueryPortalElementSet(QueryHandler qh) {
    HashSet<PortalElement> queryPortalElement = new HashSet<PortalElement>();
    if (qh.getPortalIds() != null) {
      for (int i = 0; i < qh.getPortalIds().length; i++) {
        PortalElement sp = (PortalElement) channel.getData(qh.getPortalIds()[i]);
        if (sp != null) {
          queryPortalElement.add(sp);
          // Each portal element brings its whole subtree of children with it.
          queryPortalElement.addAll(sp.getAllTreeChildren());
        }
      }
    }

    return queryPortalElement;
  }

  /**
   * Build the Class Set for a QueryHandler.<br>
   * The default implementation add all the sub class of the types of QueryHandler (type = ...).<br>
   *
   * @param qh QueryHandler
   * @param buildParent if true, FileDocument is added to the class set
   * @return HashSet containing the classes in the channel applying the query.
   */
  protected HashSet<Class<? extends Publication>> getQueryClassSet(QueryHandler qh, boolean buildParent) {
    // Null when the handler names no types, which means no class restriction.
    HashSet<Class<? extends Publication>> queryClassSet = null;
    boolean allPublication = false;
    if (qh.getClassSet() != null) {
      queryClassSet = new HashSet<Class<? extends Publication>>(qh.getClassSet());
      // Asking for Publication adds every publication type, so no subtype walk is needed. For
      // example, types {Article} without exact typing yield Article plus its subtypes, and
      // buildParent adds FileDocument to that.
      if (queryClassSet.contains(Publication.class)) {
        queryClassSet.addAll(channel.getPublicationTypeList());
        allPublication = true;
      }
      if (!allPublication && !qh.getExactType()) {
        for (Iterator<Class<? extends Publication>> iter = qh.getClassSet().iterator(); iter.hasNext();) {
          Class<? extends Publication> aClass = iter.next();
          queryClassSet.addAll(channel.getSubTypeList(aClass));
        }
      }
      if (buildParent) {
        queryClassSet.add(FileDocument.class);
      }
    }

    return queryClassSet;
  }

  /**
   * Build the Avoid Class Set for a QueryHandler.
   */
  protected HashSet<Class<? extends Publication>> getQueryAvoidClassSet(QueryHandler qh) {
    HashSet<Class<? extends Publication>> queryAvoidClassSet = null;
    if (qh.getClassOffSet() != null) {
      queryAvoidClassSet = qh.getClassOffSet();
    }

    return queryAvoidClassSet;
  }

  /**
   * Reduce the selected set using the result of the text search engine.
   *
   * @param qh
   * @param selectedSet
   * @param avoidedSet
   * @param selectedSetBuilding
   */
  protected void reduceDataSetWithTextEngine(QueryHandler qh,
                                             HashSet<Publication> selectedSet,
                                             HashSet<Publication> avoidedSet,
                                             boolean[] selectedSetBuilding) {
    // The flag is set without filling selectedSet. Unless a proposed set was given, the check
    // after this step then returns an empty result, so a text search with empty text yields
    // nothing.
    if (qh.getTextSearch() && Util.isEmpty(qh.getText())) {
      // Only return publications with a query on text and when text is empty
      setKeepSetUsed(selectedSetBuilding);
      return;
    }

    if (Util.isEmpty(qh.getText())) {
      // Don't perform a fulltext search if text is empty
      return;
    }

    // STEP 1 : SEARCH
    // Text search

    QueryResultSet qrs = new QueryResultSet();
    // A false return means no engine ran, so this step is ignored and the flag is left unchanged.
    // When a candidate set exists, it is handed to the engines so they can restrict their hits to
    // it.
    if (!searchFulltext(qh, hasKeepSet(selectedSetBuilding) ? selectedSet : null, qrs)) {
      return;
    }

    // STEP 2 : AVOID
    // Done on the next steps

    // STEP 3 : BUILD SELECTED SET
    // If selectedSet exist, it's a filter
    if (hasKeepSet(selectedSetBuilding)) {
      selectedSet.retainAll(qrs);
    } else {
      selectedSet.addAll(qrs);
    }
    setKeepSetUsed(selectedSetBuilding);
  }

  /**
   * Reduce the selected set using the query on types.
   *
   * @param qh
   * @param selectedSet
   * @param avoidedSet
   * @param selectedSetBuilding
   * @return true if the selected set is reduced with types.
   */
  protected boolean reduceDataSetWithTypes(QueryHandler qh,
                                           HashSet<Publication> selectedSet,
                                           HashSet<Publication> avoidedSet,
                                           boolean[] selectedSetBuilding) {
    HashSet<Class<? extends Publication>> queryClassSet = getQueryClassSet(qh, qh.getReplaceFileDoc());
    boolean typeReduction = true;

    // STEP 1 : SEARCH
    // Search types
    if (queryClassSet != null) {
      // A class set containing Publication or Content gives no reduction here. The class check is
      // then left to the final selector, and false is returned.
      typeReduction = typeReduction
          & (!queryClassSet.contains(Publication.class))
          & (!queryClassSet.contains(Content.class));
      if (typeReduction) { // Only if queryClassSet does not contain Publication.class nor Content.class
        HashSet<Publication> dataTmpSet = new HashSet<Publication>();
        for (Class<? extends Publication> cl : queryClassSet) {

          // DBData types are left to the DB query.
          if (DBData.class.isAssignableFrom(cl)) {
            continue;
          }

          TreeSet<? extends Publication> set = channel.getDataSet(cl);
          if (set == null) {
            continue;
          }
          // Without a candidate set, the types are unioned straight into selectedSet. With one,
          // they are unioned into dataTmpSet, which is then intersected with selectedSet.
          if (hasKeepSet(selectedSetBuilding)) {
            dataTmpSet.addAll(set);
          } else {
            selectedSet.addAll(set);
          }
        }
        if (hasKeepSet(selectedSetBuilding)) {
          selectedSet.retainAll(dataTmpSet);
        }
        setKeepSetUsed(selectedSetBuilding);
      }
    }
    // STEP 2 : AVOID
    // no avoid

    // STEP 3 : BUILD SELECTED SET
    // done in step 1

    return queryClassSet != null ? typeReduction : false;
  }

  /**
   * Reduce the selected set using the query on categories.
   *
   * @param qh
   * @param selectedSet
   * @param avoidedSet
   * @param selectedSetBuilding
   */
  protected void reduceDataSetWithCategories(QueryHandler qh,
                                             HashSet<Publication> selectedSet,
                                             HashSet<Publication> avoidedSet,
                                             boolean[] selectedSetBuilding) {
    boolean exactSearch = qh.getExactCat();
    boolean isOr = "or".equals(qh.getCatMode());
    Collection availableCatSet;
    HashSet<Publication> orCatSet = isOr ? new HashSet<Publication>() : null;

    // STEP 1 : SEARCH
    // Categories
    HashSet<Category> queryCategorySet = getQueryCategorySet(qh);
    if (!queryCategorySet.isEmpty()) {
      Iterator categorySetIterator = queryCategorySet.iterator();
      // When there is no candidate set yet, the first category seeds the selection, and later ones
      // only intersect it. In "or" mode all categories are first unioned into orCatSet, then
      // merged once. Example: with A={p1,p2} and B={p2,p3}, "and" gives {p2} and "or" gives
      // {p1,p2,p3}.
      Category cat = (Category) categorySetIterator.next();
      availableCatSet = exactSearch ? cat.getPublicationSet() : cat.getAllPublicationSet();

      // "or" mode: union of the categories, otherwise intersection
      if (isOr && orCatSet != null) {
        orCatSet.addAll(availableCatSet);
      } else if (hasKeepSet(selectedSetBuilding)) {
        selectedSet.retainAll(availableCatSet);
      } else {
        selectedSet.addAll(availableCatSet);
      }
      while (categorySetIterator.hasNext()) {
        cat = (Category) categorySetIterator.next();
        availableCatSet = exactSearch ? cat.getPublicationSet() : cat.getAllPublicationSet();
        if (isOr && orCatSet != null) {
          orCatSet.addAll(availableCatSet);
        } else {
          selectedSet.retainAll(availableCatSet);
        }
      }
      if (isOr) {
        if (hasKeepSet(selectedSetBuilding)) {
          selectedSet.retainAll(orCatSet);
        } else {
          selectedSet.addAll(orCatSet);
        }
      }
      setKeepSetUsed(selectedSetBuilding);
    }

    // STEP 2 : AVOID
    // Categories avoid
    HashSet<Category> queryAvoidCategorySet = getQueryAvoidCategorySet(qh);
    if (!queryAvoidCategorySet.isEmpty()) {
      Iterator categoryAvoidSetIterator = queryAvoidCategorySet.iterator();
      while (categoryAvoidSetIterator.hasNext()) {
        Category cat = (Category) categoryAvoidSetIterator.next();
        availableCatSet = exactSearch ? cat.getPublicationSet() : cat.getAllPublicationSet();
        // Nothing is removed here. avoidedSet is subtracted during the final filtering in
        // performJStoreQuery.
        avoidedSet.addAll(availableCatSet);
      }
    }

    // STEP 3 : BUILD SELECTED SET
    // done in step 1
  }

  /**
   * Reduce the selected set using the query on members.
   *
   * @param qh
   * @param selectedSet
   * @param avoidedSet
   * @param selectedSetBuilding
   */
  protected void reduceDataSetWithMembers(QueryHandler qh,
                                          HashSet<Publication> selectedSet,
                                          HashSet<Publication> avoidedSet,
                                          boolean[] selectedSetBuilding) {
    HashSet<Member> queryMemberSet = getQueryMemberSet(qh);
    // Only one DBData in members => no request to JStore
    if (Util.getSize(queryMemberSet) == 1 && Util.getFirst(queryMemberSet) instanceof DBData) {
      return;
    }
    // STEP 1 : SEARCH
    // Members
    if (!queryMemberSet.isEmpty()) {
      Set<Publication> availableMemberSet = new HashSet<Publication>();
      for (Member member : queryMemberSet) {

        // DBData members are matched only by author id in the final selector.
        if (member instanceof DBData) {
          continue;
        }

        availableMemberSet.addAll(member.getPublicationSet());
      }
      if (!hasKeepSet(selectedSetBuilding)) {
        selectedSet.addAll(availableMemberSet);
      } else {
        selectedSet.retainAll(availableMemberSet);
      }
      setKeepSetUsed(selectedSetBuilding);
    }

    // STEP 2 : AVOID
    // Members avoid
    HashSet<Member> queryAvoidMemberSet = getQueryAvoidMemberSet(qh);
    if (!queryAvoidMemberSet.isEmpty()) {
      Iterator memberSetIterator = queryAvoidMemberSet.iterator();
      while (memberSetIterator.hasNext()) {
        Member member = (Member) memberSetIterator.next();
        avoidedSet.addAll(member.getPublicationSet());
      }
    }

    // STEP 3 : BUILD SELECTED SET
    // done in step 1
  }

  /**
   * Reduce the selected set using the query on portal elements.
   *
   * @param qh
   * @param selectedSet
   * @param avoidedSet
   * @param selectedSetBuilding
   */
  protected void reduceDataSetWithPortalElements(QueryHandler qh,
                                                 HashSet<Publication> selectedSet,
                                                 HashSet<Publication> avoidedSet,
                                                 boolean[] selectedSetBuilding) {
    HashSet<PortalElement> portalElements = getQueryPortalElementSet(qh);
    // STEP 1 : SEARCH
    if (!portalElements.isEmpty()) {
      if (!hasKeepSet(selectedSetBuilding)) {
        selectedSet.addAll(portalElements);
      } else {
        selectedSet.retainAll(portalElements);
      }
      setKeepSetUsed(selectedSetBuilding);
    }

    // STEP 2 : AVOID
    // not implemented

    // STEP 3 : BUILD SELECTED SET
    // done in step 1
  }

  /**
   * Reduce the selected set using the history refinement and return the
   * {@link QueryResultSet} if one will be computed, null otherwise.
   * <p>
   *
   * @param qh
   * @param proposedDataSet
   * @param request
   * @param selectedSet
   * @param avoidedSet
   * @param selectedSetBuilding
   * @return the query result set of the last history, null if non-existent
   */
  protected QueryResultSet reduceDataSetWithHistoryRefinement(QueryHandler qh,
                                                              Set<? extends Publication> proposedDataSet,
                                                              HttpServletRequest request,
                                                              HashSet<Publication> selectedSet,
                                                              HashSet<Publication> avoidedSet,
                                                              boolean[] selectedSetBuilding) {
    // Refinement with history
    if (qh.getHist() != null) {
      QueryHandler hs;
      try {
        hs = new QueryHandler(qh.getHist(), request);
      } catch (IllegalArgumentException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Invalid history specified in query : " + qh.getHist(), e);
        }
        hs = null;
      }
      // An unparsable history is ignored, and the selection is left unchanged.
      if (hs == null) {
        return null;
      }
      // Copied so the history query checks status and read rights for the same member.
      hs.setCheckPstatus(qh.getCheckPstatus());
      hs.setLoggedMember(qh.getLoggedMember());
      hs.setHistLevel(qh.getHistLevel() + 1);
      // This recurses: the history handler runs the whole internalQuery one level deeper,
      // including its own history, filters and hooks. Its DB step yields nothing because
      // performDBQuery returns null above level 0. The result is also returned so the referrer
      // selector can restrict to it.
      QueryResultSet hsqrs = internalQuery(hs, request, proposedDataSet);
      if (!hasKeepSet(selectedSetBuilding)) {
        selectedSet.addAll(hsqrs);
      } else {
        selectedSet.retainAll(hsqrs);
      }
      setKeepSetUsed(selectedSetBuilding);
      return hsqrs;
    }

    return null;
  }

  /**
   * The QueryPublicationSelector selects publications without considering that some pubs could be replacements of
   * FileDocuments. If replacing is not asked, FileDocuments with no referrer fitting the query criterias must remain
   * in resultSet. <br/>
   * If replacing is asked, FileDocuments with no referrer fitting the query criterias are removed from resultSet and
   * their referrers matching resultSet are added. <br/>
   * Then this method checks in resultSet that all referrers fits the selector's criterias.
   *
   * @param qh QueryHandler
   * @param resultSet Non-null final result set of jstore
   * @param selector DataSelector selector filtering the final result with the criterias of qh
   */
  protected void replaceFileDocByReferrers(QueryHandler qh, QueryResultSet resultSet, DataSelector selector) {
    QueryResultSet replaced = new QueryResultSet();
    // When FileDocument is not among the requested types, each FileDocument is removed even if no
    // referrer matched. Otherwise it stays unless one of its referrers was selected.
    HashSet<Class<? extends Publication>> requestedClassSet = getQueryClassSet(qh, false);
    boolean discardedFileDoc = requestedClassSet != null && !requestedClassSet.contains(FileDocument.class);
    Iterator<Publication> i = resultSet.iterator();
    while (i.hasNext()) {
      Publication pub = i.next();
      if (!(pub instanceof FileDocument)) {
        continue;
      }
      FileDocument fdoc = (FileDocument) pub;
      boolean foundReferrer = false;
      Set<? extends Publication> referrers = fdoc.getLinkIndexedDataSet(Publication.class);
      if (Util.notEmpty(referrers)) {
        // Get score
        float score = resultSet.getScore(fdoc);
        for (Publication ref : referrers) {
          if (ref != null && selector.isSelected(ref)) {
            foundReferrer = true;
            if (!resultSet.contains(ref)) {
              // A referrer takes the score of the file document that led to it. Referrers already
              // in the result are not added again.
              replaced.add(ref, score);
            }
          }
        }
      }
      // Case where a fileDoc has no referrer but is required by the query
      if (foundReferrer || discardedFileDoc) {
        i.remove();
      }
    }
    // Added after the loop so that removal through the iterator does not meet other changes to
    // resultSet. The added referrers are not examined again.
    resultSet.addAll(replaced);
  }

  /**
   * Perform a full text search and return true is the text search engines were provided and
   * execuded (so the result set can be empty !).<br>
   * ASSERT(queryHandler.getText() != null) this is true.
   */
  protected boolean searchFulltext(QueryHandler queryHandler,
                                   HashSet<Publication> proposedDataSet,
                                   QueryResultSet resultSet) {
    String text = queryHandler.getText();
    String mode = queryHandler.getMode();

    if (Util.notEmpty(text) && logger.isDebugEnabled()) {
      logger.debug(Integer.toHexString(queryHandler.hashCode()) + " Full text search: '" + text
          + "' mode: '" + mode + "'");
    }

    boolean rc = false;

    // Search in Content
    if (queryHandler.getSearchInPub() || queryHandler.getSearchInFiles()) {
      // An engine that failed to initialize stays null and is simply not called.
      if (pubse != null) {
        // addAll Resultset with raw score results
        rc |= pubse.search(queryHandler, proposedDataSet, resultSet);
      }
    }

    // Search in Categories
    if (queryHandler.getCatName()) {
      if (catse != null) {
        rc |= catse.search(queryHandler, proposedDataSet, resultSet);
      }
    }

    return rc;
  }

  /* ********************************************* */

  /**
   * Add your lucene refinement here.
   * <p>
   * This method is called when performing a PublicationSearch Lucene Query
   *
   * @param qh
   * @param pub
   * @return true if and only if all refinement has been done for the publication
   */
  public static boolean matchLucenePublicationRefinement(QueryHandler qh, Publication pub) {
    return matchDocumentKind(qh, pub);
  }

  /** Filtering the publications given their attribute DocumentKind */
  @SuppressWarnings("unchecked")
  static boolean matchDocumentKind(QueryHandler qh, Publication pub) {
    // Without document kinds, every publication matches. With kinds but no attribute, because
    // internalBeforeQuery did not run on this handler, the set is null and every publication
    // matches as well.
    if (qh.getDocumentKinds() == null) {
      return true;
    }
    Set<String> set = (Set<String>) qh.getAttribute(DOCUMENT_KIND_VALID_CONTENT_TYPE_SET);
    return matchDocumentKind(set, pub);
  }

  /**
   * Filtering the publications given a set of valid content-types, this set is instanciated during
   * the process {@link QueryManager#internalBeforeQuery(QueryHandler, ServletRequest)}
   *
   * @param allContentType set contains content-types
   * @param pub the publication to test
   * @return true if the (file)publication matches the set of allowed types, false otherwise
   */
  static boolean matchDocumentKind(Set<String> allContentType, Publication pub) {
    // Only FileDocuments are filtered. A null or empty set accepts every file.
    if (!(pub instanceof FileDocument)) {
      return true;
    }
    if (Util.isEmpty(allContentType)) {
      return true;
    }
    FileDocument fdoc = (FileDocument) pub;
    // Check against contentType -> mimeType
    String contentType = fdoc.getContentType();
    boolean attachmentReferrerAllowed = allContentType.contains(contentType);
    if (!attachmentReferrerAllowed) {
      // Check against genericContentType -> mimeType/*
      String genericContentType = fdoc.getGenericContentType();
      attachmentReferrerAllowed = allContentType.contains(Util.notEmpty(genericContentType) ? genericContentType
          + "/*" : null);
      // Improve performance
      if (attachmentReferrerAllowed) {
        allContentType.add(contentType);
      }
    }
    return attachmentReferrerAllowed;
  }

  /* ******************************************************** */

  /**
   * The different kinds of searches. Depending on the current step during the search we might save
   * an attribute in the {@link QueryHandler} with the current {@link QueryStep}
   *
   * @see QueryManager#QUERY_MANAGER_STEP_ATTRIBUTE
   */
  public enum QueryStep {
    JSTORE ("Only data in JStored are retrieved in this step"),
    DB ("Only data in Database are retrieved in this step");

    private final String description;

    private QueryStep(String description) {
      this.description = description;
    }

    public String description() {
      return description;
    }
  }

  /* ******************************************************** */

  /**
   * Apply the registered filter to check if a {@link PublicationCriteria}
   * need to be filtered using a Java API for Criteria see
   * {@link #filterCriteria(PublicationCriteria, Criteria)}
   */
  public boolean callFilterDBResult(PublicationCriteria crit) {
    // True when any filter asks for it. With no filters registered, this is false.
    return queryFilterSet.stream().anyMatch(q -> q.callFilterDBResult(crit));
  }

  /**
   * Filter the given {@link Criteria} using the java API for Criteria
   *
   * @param crit the publicationCriteria defining the context
   * @param hibCrit the Hibernate Criteria to update
   */
  public void filterCriteria(PublicationCriteria crit, Criteria hibCrit) {
    queryFilterSet.stream().forEach(q -> {
      q.filterCriteria(crit, hibCrit);
    });
  }

  /**
   * Apply the different registered {@link QueryFilter} to check whether
   * the candidate should be returned by default: true or by the filters:
   * false.
   *
   * @param candidate a publication to test against the filters
   * @param context the context of the current filter execution
   * @return true or false given the registered filter
   */
  public boolean filterDBResult(Publication candidate, Map context) {
    // Every filter must accept the candidate. With no filters registered, this is true.
    return queryFilterSet.stream().allMatch(q -> q.filterDBResult(candidate, context));
  }

  /**
   * @param pub the main publication
   * @param loggedMember the logged member
   * @param classes the register publication types
   * @return a SortedSet of related {@link Publication} having at least one
   *         common category with the actual pub and restricted with the
   *         publication type classes
   */
  public SortedSet<? extends Publication> getRelatedPublicationSet(Publication pub,
                                                                   Member loggedMember,
                                                                   Class... classes) {

    if (classes == null) {
      return Collections.emptySortedSet();
    }

    final QueryHandler qh = new QueryHandler();
    qh.setSort("pdate");
    qh.setLoggedMember(loggedMember);
    // The handler's types are the names of the given classes, sorted by pdate.
    qh.setTypes(Arrays.stream(classes).map(c -> c.getName()).toArray(i -> new String[i]));

    return getRelatedPublicationSet(pub, qh);
  }

  /**
   * @param pub the main publication
   * @param qh the {@link QueryHandler}, if null an empty set is returned
   * @return a SortedSet of related {@link Publication} having at least one
   *         common category with the actual pub and restricted to the given
   *         {@link QueryHandler}
   */
  public SortedSet<? extends Publication> getRelatedPublicationSet(Publication pub,
                                                                   QueryHandler qh) {
    // Without a publication there are no categories to match, so the result is empty.
    if (pub == null) {
      return Collections.emptySortedSet();
    }
    SortedSet<? extends Publication> res = getRelatedPublicationSet(pub.getCategorySet(),
        qh, null);
    if (Util.notEmpty(res)) {
      // To ensure that a publication is not a related content of itself
      res.remove(pub);
    }
    return res;
  }

  /**
   * @param categorySet the category to "match" in the related content
   *          query.
   * @param qh the main {@link QueryHandler}, set at least the registered
   *          publication types and a bean to execute the query like a memebr
   * @param comparator an optional publication comparator
   * @return a SortedSet of related {@link Publication} having at least one
   *         common category with the category set and restricted to the
   *         given publication types
   */
  public SortedSet<? extends Publication> getRelatedPublicationSet(Set<Category> categorySet,
                                                                   QueryHandler qh,
                                                                   Comparator<? extends Publication> comparator) {
    if (Util.isEmpty(categorySet)) {
      return Collections.emptySortedSet();
    }
    if (qh == null) {
      return Collections.emptySortedSet();
    }
    Set<Category> categoryAndChildSet = new HashSet<Category>();
    categorySet.stream().forEach(p -> {
      categoryAndChildSet.add(p);
      categoryAndChildSet.addAll(p.getDescendantSet());
    });

    // Update QueryHandler
    qh.setCatMode("or");
    qh.setCids(JcmsUtil.dataCollectionToIdList(categorySet).toArray(new String[]{}));

    return qh.getResultSet().getAsSortedSet(new Publication.RelatedCategoryComparator(categoryAndChildSet, comparator));
  }
}
