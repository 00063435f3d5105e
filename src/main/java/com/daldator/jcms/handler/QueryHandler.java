/*
 * Holds the criteria of a publication search and converts them to and from query strings:
 * parseQueryStringParam applies one parameter at a time through validating setters, and
 * printParams prints the non-default values back. Many parameters, and every unknown one, are also
 * kept in a URL-encoded advanced string, which printParams replays through parseAdvancedParam
 * before printing. The category set, the type class sets and the all-cid set are built lazily and
 * cached, and setCids, setTypes and setTypesOff reset them. The hist parameter holds the previous
 * query string, which getAllCidSet and the highlight helpers parse level by level into new
 * handlers.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.WFState;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class QueryHandler extends AbstractQueryHandler<Publication> {

  public static final String REVISION = "$Revision: 135843 $";

  private static final Logger logger = Logger.getLogger(QueryHandler.class);

  @Override
  protected Logger getLogger() {
    return logger;
  }

  // **********************************************************************
  // Modes

  public static final String TEXT_MODE_ALL_WORDS = "all";
  /**
   * These constants and TEXT_MODE_ALL_WORDS above are the only values setMode accepts. The mode
   * starts as TEXT_MODE_ALL_WORDS, and printParams leaves it out of the query string while it
   * still has that value.
   */
  public static final String TEXT_MODE_ANY_WORD = "any";
  public static final String TEXT_MODE_EXACT = "exact";
  public static final String TEXT_MODE_ADVANCED = "advanced";

  // **********************************************************************
  // Attributes

  String text = null;
  /**
   * Set only through setTextSearch in this class; printParams emits textSearch=true when it is on
   * and nothing otherwise.
   */
  boolean textSearch = false;
  String advancedText = null;

  String mode = TEXT_MODE_ALL_WORDS;
  /**
   * Empty means the default combination. setCatMode accepts only "or" or "and", and both
   * printParams and getDescription treat an empty value the same as "and".
   */
  String catMode = "";
  boolean catName = false;
  boolean exactCat = false;

  boolean searchInPub = true;
  boolean searchInFiles = false;
  boolean searchInDB = true;
  boolean searchInMembers = false;
  boolean searchInSubWorkspaces = false;
  boolean searchInTrash = false; // Search through trashed content

  /**
   * These identifier lists filter on categories, members and groups, and the Off variants exclude.
   * Every setter checks the entries against an id pattern: an optional leading $ followed by
   * letters, digits, underscore, hyphen or dot.
   */
  String[] cids;
  String[] cidsOff;

  String[] mids;
  String[] midsOff;
  /**
   * Members used as operation authors. Only setMidsOpAuthor and parseAdvancedParam set it, so a
   * midsOpAuthor query parameter reaches it through the advanced string, which is replayed when
   * printParams runs.
   */
  String[] midsOpAuthor;

  String[] gids;
  String[] gidsOff;

  String[] portalIds;

  /**
   * Absolute bounds. When non-null they take precedence over the day, month and year fields in
   * getBeginAndEndDates. setBeginDate and setEndDate also overwrite the matching day, month and
   * year fields.
   */
  Date beginDate;
  Date endDate;

  /**
   * A value of -1 in any of day, month or year leaves that bound unset. Months use Calendar
   * numbering, with 0 for January, which is why printParams tests month >= 0 but day and year > 0.
   */
  int beginDay = -1;
  int beginMonth = -1;
  int beginYear = -1;
  int endDay = -1;
  int endMonth = -1;
  int endYear = -1;

  String dateType = "";
  /**
   * Number of days back from now. A positive value replaces both explicit bounds in
   * getBeginAndEndDates, and 0 means there is no relative window.
   */
  int dateSince = 0;

  String hist = null; // Query string of the previous query
  int histLevel = 0; // Level of history

  String sort = null;
  boolean reverse = false;

  /**
   * Stays this single default unless replaced. setHist may swap it for Content plus UserContent,
   * and getDescription mentions types only when they differ from these two defaults.
   */
  String types[] = { "com.daldator.jcms.Content" }; // Types of objects researched
  String typesOff[]; // Types of objects excluded
  /**
   * While false, a null types or typesOff falls back to the channel's default query types in the
   * getters.
   */
  boolean ignoreDefaultTypes = false;
  boolean exactType;

  String[] pstatus;
  /**
   * Parallel to pstatus: setPstatus fills both arrays together, with each numeric status at the
   * same index as its string. An entry that cannot be parsed stays 0.
   */
  int[] intPstatus;
  /**
   * When true and no statuses are set, getIntPstatus returns the channel's visible statuses. The
   * copy constructor copies this field by hand because printParams never prints it.
   */
  boolean checkPstatus = true; // Publication statuses filtering
  private String wfId; // workflowId for search

  String langs[]; // Language(s) researched
  /**
   * The languages as given, with "user" left unreplaced. printParams emits this form, so
   * re-parsing the printed string resolves "user" again against the user language of that time.
   */
  String[] unresolvedLangs;
  boolean userLangSearch;

  String contentLangs[]; // Content language(s) researched
  String[] unresolvedContentLangs;
  boolean contentUserLangSearch;

  boolean replaceFileDoc = false;

  String searchedFields[] = null;

  String ability = null;

  // Pager
  int start;
  /**
   * Pager state. None of start, pageSize or pagerAll is read from or printed to the query string
   * in this class.
   */
  int pageSize = PagerHandler.DEFAULT_PAGE_SIZE;
  boolean pagerAll = false;

  String[] documentKinds;

  /**
   * getQueryFilterContext returns this map itself, not a copy, so callers that change it change
   * this handler's state.
   */
  Map<String, Object> queryFilterContext = new HashMap<>();

  // **********************************************************************
  // Constructor

  public QueryHandler() {
    super();
  }

  /**
   * Applies each argument through its setter, so validation and derived fields behave as they do
   * for a parsed query. Date order matters: setBeginDate first fills or resets beginDay,
   * beginMonth and beginYear, then the explicit int arguments overwrite them. A non-null beginDate
   * still wins in getBeginAndEndDates. dateSince goes through the String setter after conversion
   * to its decimal text.
   */
  public QueryHandler(String text, // Text to search
      String mode, // Look for all, any or exact string
      boolean catName, boolean exactCat, boolean searchInPub, // search in publications
      boolean searchInFiles, // search in browsable files
      String[] cids, String[] cidsOff, // Categories to search in
      String[] mids, String[] midsOff, String[] gids,
      String[] gidsOff, Date beginDate, int beginDay, int beginMonth, int beginYear, Date endDate, int endDay, int endMonth,
      int endYear, String dateType, // Type of date to search in
      int dateSince, // Nb days to search in
      String[] types, String[] typesOff, boolean exactType, String[] pstatus, boolean checkPstatus, String[] langs,
      boolean replaceFileDoc) {

    super();

    // Text
    setText(text);
    setMode(mode);
    setCatName(catName);
    setExactCat(exactCat);
    setSearchInPub(searchInPub);
    setSearchInFiles(searchInFiles);

    // Categories and Members
    setCids(cids);
    setCidsOff(cidsOff);
    setMids(mids);
    setMidsOff(midsOff);
    setGids(gids);
    setGidsOff(gidsOff);

    // Date
    setBeginDate(beginDate);
    setBeginDay(beginDay);
    setBeginMonth(beginMonth);
    setBeginYear(beginYear);
    setEndDate(endDate);
    setEndDay(endDay);
    setEndMonth(endMonth);
    setEndYear(endYear);
    setDateType(dateType);
    setDateSince(String.valueOf(dateSince));

    // Types
    setTypes(types);
    setTypesOff(typesOff);
    setExactType(exactType);
    setPstatus(pstatus);
    setCheckPstatus(checkPstatus);

    // Lang
    setLangs(langs);

    setReplaceFileDoc(replaceFileDoc);
  }

  /**
   * Same as passing a null request.
   */
  public QueryHandler(String queryString) {
    this(queryString, null);
  }

  public QueryHandler(String queryString, HttpServletRequest req) {
    super();
    init(queryString, req);
  }

  /**
   * Rebuilds the copy by re-parsing the source's printed query string. It then copies state the
   * string does not carry: the data set, the attributes, the logged member and checkPstatus.
   * Workspaces are taken from the source objects, preferring an explicit workspace set and
   * otherwise the single refined workspace, if there is one.
   */
  public QueryHandler(QueryHandler mh) {
    this(mh.getQueryString());

    setDataSet(mh.getDataSet());
    getAttributeMap().putAll(mh.getAttributeMap());

    setLoggedMember(mh.getLoggedMember());

    if (Util.notEmpty(mh.getWorkspaceSet())) {
      setWorkspaceSet(mh.getWorkspaceSet());
    } else if (mh.getRefinedWorkspace() != null) {
      setWorkspace(mh.getRefinedWorkspace());
    }

    setCheckPstatus(mh.getCheckPstatus());
  }

  // **********************************************************************
  // Parsing

  @Override
  protected void parseQueryStringParam(String name, String[] value) {

    // Publication
    if (name.equals("text")) {
      // Each known parameter goes to its setter, and single-valued ones read only value[0].
      // Booleans and ints pass the current value as the fallback to Util.toBoolean and Util.toInt.
      // Many parameters are also recorded through appendAdvanced so that printParams can reproduce
      // them.
      setText(value[0]);
      appendAdvanced("text", text);
    } else if (name.equals("mode")) {
      setMode(value[0]);
      appendAdvanced("mode", getMode());
    } else if (name.equals("catName")) {
      setCatName(Util.toBoolean(value[0], getCatName()));
      appendAdvanced("catName", getCatName());
    } else if (name.equals("exactCat")) {
      setExactCat(Util.toBoolean(value[0], getExactCat()));
    } else if (name.equals("searchInPub")) {
      setSearchInPub(Util.toBoolean(value[0], getSearchInPub()));
      appendAdvanced("searchInPub", getSearchInPub());
    } else if (name.equals("searchInFiles")) {
      setSearchInFiles(Util.toBoolean(value[0], getSearchInFiles()));
      appendAdvanced("searchInFiles", getSearchInFiles());
    } else if (name.equals("searchInDB")) {
      setSearchInDB(Util.toBoolean(value[0], getSearchInDB()));
      appendAdvanced("searchInDB", getSearchInDB());
    } else if (name.equals("searchInMembers")) {
      setSearchInMembers(Util.toBoolean(value[0], getSearchInMembers()));
      appendAdvanced("searchInMembers", getSearchInMembers());
    } else if (name.equals("searchInSubWorkspaces")) {
      setSearchInSubWorkspaces(Util.toBoolean(value[0], getSearchInSubWorkspaces()));
    } else if (name.equals("searchInTrash")) {
      setSearchInTrash(Util.toBoolean(value[0], getSearchInTrash()));
    } else if (name.equals("catMode")) {
      setCatMode(value[0]);
    } else if (name.equals("cids")) {
      setCids(value);
    } else if (name.equals("cidsOff")) {
      setCidsOff(value);
      appendAdvanced("cidsOff", getCidsOff());
    } else if (name.equals("mids")) {
      setMids(value);
    } else if (name.equals("midsOff")) {
      setMidsOff(value);
      appendAdvanced("midsOff", getMidsOff());
    } else if (name.equals("gids")) {
      setGids(value);
    } else if (name.equals("gidsOff")) {
      setGidsOff(value);
      appendAdvanced("gidsOff", getGidsOff());
    } else if (name.equals("portalIds")) {
      setPortalIds(value);
      appendAdvanced("portalIds", getPortalIds());
    } else if (name.equals("dateType")) {
      setDateType(value[0]);
    } else if (name.equals("dateSince")) {
      setDateSince(value[0]);
    } else if (name.equals("beginDay")) {
      setBeginDay(Util.toInt(value[0], getBeginDay()));
    } else if (name.equals("beginMonth")) {
      setBeginMonth(Util.toInt(value[0], getBeginMonth()));
    } else if (name.equals("beginYear")) {
      setBeginYear(Util.toInt(value[0], getBeginYear()));
    } else if (name.equals("beginDateW3c")) {
      setBeginDateW3c(value[0]); // Must be after beginXXX args
    } else if (name.equals("beginDateStr")) {
      setBeginDateStr(value[0]); // Must be after beginXXX args
    } else if (name.equals("endDay")) {
      setEndDay(Util.toInt(value[0], getEndDay()));
    } else if (name.equals("endMonth")) {
      setEndMonth(Util.toInt(value[0], getEndMonth()));
    } else if (name.equals("endYear")) {
      setEndYear(Util.toInt(value[0], getEndYear()));
    } else if (name.equals("endDateW3c")) {
      setEndDateW3c(value[0]); // Must be after endXXX args
    } else if (name.equals("endDateStr")) {
      setEndDateStr(value[0]); // Must be after endXXX args
    } else if (name.equals("hist")) {
      setHist(value[0]);
      appendAdvanced("hist", getHist());
    } else if (name.equals("sort")) {
      setSort(value[0]);
      appendAdvanced("sort", sort);
    } else if (name.equals("types")) {
      setTypes(value);
    } else if (name.equals("typesOff")) {
      setTypesOff(value);
      appendAdvanced("typesOff", typesOff);
    } else if (name.equals("exactType")) {
      setExactType(Util.toBoolean(value[0], getExactType()));
    } else if (name.equals("pstatus")) {
      setPstatus(value);
    } else if (name.equals("wfId")) {
      setWfId(value[0]);
    } else if (name.equals("langs")) {
      setLangs(value);
    } else if (name.equals("contentLangs")) {
      setContentLangs(value);
      appendAdvanced("contentLangs", getContentLangs());
    } else if (name.equals("replaceFileDoc")) {
      setReplaceFileDoc(Util.toBoolean(value[0], getReplaceFileDoc()));
    } else if (name.equals("wrkspc")) {
      setWrkspc(value);
    } else if (name.equals("searchedFields")) {
      setSearchedFields(value);
      appendAdvanced("searchedFields", searchedFields);
    } else if (name.equals("ability")) {
      setAbility(value[0]);
      appendAdvanced("ability", ability);
    } else if (name.equals("documentKinds")) {
      setDocumentKinds(value);
    } else {
      // An unrecognised parameter is kept only in the advanced string. It reappears when
      // printParams replays that string and prints what is left over.
      appendAdvanced(name, value);
    }
  }

  /**
   * Replays one advanced-string parameter while printParams runs. Unlike parseQueryStringParam, it
   * appends the list values of cids, mids, midsOpAuthor, gids, types and pstatus to the existing
   * ones instead of replacing them. For example, cids [a] plus an advanced cids=b gives [a, b].
   * Other known keys overwrite their fields, and unknown keys are ignored.
   */
  private void parseAdvancedParam(String name, String[] value) {
    // Publication
    if (name.equals("text")) {
      setText(value[0]);
    } else if (name.equals("mode")) {
      setMode(value[0]);
    } else if (name.equals("catName")) {
      setCatName(Util.toBoolean(value[0], getCatName()));
    } else if (name.equals("searchInPub")) {
      setSearchInPub(Util.toBoolean(value[0], getSearchInPub()));
    } else if (name.equals("searchInFiles")) {
      setSearchInFiles(Util.toBoolean(value[0], getSearchInFiles()));
    } else if (name.equals("searchInDB")) {
      setSearchInDB(Util.toBoolean(value[0], getSearchInDB()));
    } else if (name.equals("searchInMembers")) {
      setSearchInMembers(Util.toBoolean(value[0], getSearchInMembers()));
    } else if (name.equals("cids")) {
      String[] cids = getCids();
      if (Util.notEmpty(cids)) {
        value = ArrayUtils.addAll(cids, value);
      }
      setCids(value);
    } else if (name.equals("cidsOff")) {
      setCidsOff(value);
    } else if (name.equals("mids")) {
      String[] mids = getMids();
      if (Util.notEmpty(mids)) {
        value = ArrayUtils.addAll(mids, value);
      }
      setMids(value);
    } else if (name.equals("midsOff")) {
      setMidsOff(value);
    } else if (name.equals("midsOpAuthor")) {
      String[] midsAuth = getMidsOpAuthor();
      if (Util.notEmpty(midsAuth)) {
        value = ArrayUtils.addAll(midsAuth, value);
      }
      setMidsOpAuthor(value);
    } else if (name.equals("gids")) {
      String[] gids = getGids();
      if (Util.notEmpty(gids)) {
        value = ArrayUtils.addAll(gids, value);
      }
      setGids(value);
    } else if (name.equals("gidsOff")) {
      setGidsOff(value);
    } else if (name.equals("portalIds")) {
      setPortalIds(value);
    } else if (name.equals("hist")) {
      setHist(value[0]);
    } else if (name.equals("sort")) {
      setSort(value[0]);
    } else if (name.equals("types")) {
      String[] types = getTypes();
      if (Util.notEmpty(types)) {
        value = ArrayUtils.addAll(types, value);
      }
      setTypes(value);
    } else if (name.equals("typesOff")) {
      setTypesOff(value);
    } else if (name.equals("pstatus")) {
      String[] pstatus = getPstatus();
      if (Util.notEmpty(pstatus)) {
        value = ArrayUtils.addAll(pstatus, value);
      }
      setPstatus(value);
    } else if (name.equals("langs")) {
      setLangs(value);
    } else if (name.equals("contentLangs")) {
      setContentLangs(value);
    } else if (name.equals("wrkspc")) {
      setWrkspc(value);
    } else if (name.equals("searchedFields")) {
      setSearchedFields(value);
    } else if (name.equals("ability")) {
      setAbility(value[0]);
    } else if (name.equals("documentKinds")) {
      setDocumentKinds(value);
    }
  }

  // **********************************************************************
  // Printing

  @Override
  protected String printParams(QueryHandlerPrinter qhp) {
    // Replays the advanced string first, which can change fields read below. Each known parameter
    // is then printed only when it differs from its default, and its key is removed from the map;
    // the keys that remain are unknown ones and are printed last. For example, mode "all" and
    // catMode "and" are omitted, and searchInPub and searchInDB print only when false.
    Map<String, String[]> advancedParams = processAdvancedParams();
    // types is printed unconditionally, so defaults supplied by getTypes end up in the string.
    qhp.printParam("types", getTypes());
    advancedParams.remove("types");
    if (Util.notEmpty(getTypesOff())) {
      qhp.printParam("typesOff", getTypesOff());
    }
    advancedParams.remove("typesOff");
    if (getExactType()) {
      qhp.printParam("exactType", true);
    }
    advancedParams.remove("exactType");
    if (getTextSearch()) {
      qhp.printParam("textSearch", true);
    }
    advancedParams.remove("textSearch");
    if (Util.notEmpty(getText())) {
      qhp.printParam("text", getText());
    }
    advancedParams.remove("text");
    if (getCatName()) {
      qhp.printParam("catName", true);
    }
    advancedParams.remove("catName");
    if (!getSearchInPub()) {
      qhp.printParam("searchInPub", false);
    }
    advancedParams.remove("searchInPub");
    if (getSearchInFiles()) {
      qhp.printParam("searchInFiles", true);
    }
    advancedParams.remove("searchInFiles");
    if (getSearchInMembers()) {
      qhp.printParam("searchInMembers", true);
    }
    advancedParams.remove("searchInMembers");
    if (getSearchInSubWorkspaces()) {
      qhp.printParam("searchInSubWorkspaces", true);
    }
    advancedParams.remove("searchInSubWorkspaces");
    if (getSearchInTrash()) {
      qhp.printParam("searchInTrash", true);
    }
    advancedParams.remove("searchInTrash");
    if (!getSearchInDB()) {
      qhp.printParam("searchInDB", false);
    }
    advancedParams.remove("searchInDB");
    if (Util.notEmpty(getMode()) && !TEXT_MODE_ALL_WORDS.equals(getMode())) {
      qhp.printParam("mode", getMode());
    }
    advancedParams.remove("mode");
    if (Util.notEmpty(getCids())) {
      qhp.printParam("cids", getCids());
    }
    advancedParams.remove("cids");
    if (Util.notEmpty(getCidsOff())) {
      qhp.printParam("cidsOff", getCidsOff());
    }
    advancedParams.remove("cidsOff");
    if (getExactCat()) {
      qhp.printParam("exactCat", true);
    }
    advancedParams.remove("exactCat");
    if (Util.notEmpty(getCatMode()) && !"and".equalsIgnoreCase(getCatMode())) {
      qhp.printParam("catMode", getCatMode());
    }
    advancedParams.remove("catMode");
    if (Util.notEmpty(getMids())) {
      qhp.printParam("mids", getMids());
    }
    advancedParams.remove("mids");
    if (Util.notEmpty(getMidsOff())) {
      qhp.printParam("midsOff", getMidsOff());
    }
    advancedParams.remove("midsOff");
    if (Util.notEmpty(getMidsOpAuthor())) {
      qhp.printParam("midsOpAuthor", getMidsOpAuthor());
    }
    advancedParams.remove("midsOpAuthor");
    if (Util.notEmpty(getGids())) {
      qhp.printParam("gids", getGids());
    }
    advancedParams.remove("gids");
    if (Util.notEmpty(getGidsOff())) {
      qhp.printParam("gidsOff", getGidsOff());
    }
    advancedParams.remove("gidsOff");
    // dateType is printed only together with a relative window or an explicit begin day, because
    // it qualifies one of those.
    if (Util.notEmpty(getDateType()) && (getDateSinceInt() > 0 || getBeginDay() > 0)) {
      qhp.printParam("dateType", getDateType());
    }
    advancedParams.remove("dateType");
    if (getDateSinceInt() > 0) {
      qhp.printParam("dateSince", getDateSinceInt());
    }
    advancedParams.remove("dateSince");
    if (getBeginDay() > 0) {
      qhp.printParam("beginDay", getBeginDay());
    }
    advancedParams.remove("beginDay");
    if (getBeginMonth() >= 0) {
      qhp.printParam("beginMonth", getBeginMonth());
    }
    advancedParams.remove("beginMonth");
    if (getBeginYear() > 0) {
      qhp.printParam("beginYear", getBeginYear());
    }
    advancedParams.remove("beginYear");
    if (getEndDay() > 0) {
      qhp.printParam("endDay", getEndDay());
    }
    advancedParams.remove("endDay");
    if (getEndMonth() >= 0) {
      qhp.printParam("endMonth", getEndMonth());
    }
    advancedParams.remove("endMonth");
    if (getEndYear() > 0) {
      qhp.printParam("endYear", getEndYear());
    }
    advancedParams.remove("endYear");
    if (Util.notEmpty(getHist())) {
      qhp.printParam("hist", getHist());
    }
    advancedParams.remove("hist");
    if (Util.notEmpty(getSort())) {
      qhp.printParam("sort", getSort());
    }
    advancedParams.remove("sort");
    if (Util.notEmpty(getPortalIds())) {
      qhp.printParam("portalIds", getPortalIds());
    }
    advancedParams.remove("portalIds");
    if (getReplaceFileDoc()) {
      qhp.printParam("replaceFileDoc", true);
    }
    advancedParams.remove("replaceFileDoc");
    if (Util.notEmpty(getPstatus())) {
      qhp.printParam("pstatus", getPstatus());
    }
    advancedParams.remove("pstatus");
    if (Util.notEmpty(getWfId())) {
      qhp.printParam("wfId", getWfId());
    }
    advancedParams.remove("wfId");
    // Prints the unresolved forms so that a "user" entry stays symbolic instead of being fixed to
    // the language of this request.
    if (Util.notEmpty(getUnresolvedLangs())) {
      qhp.printParam("langs", getUnresolvedLangs());
    }
    advancedParams.remove("langs");
    if (Util.notEmpty(getUnresolvedContentLangs())) {
      qhp.printParam("contentLangs", getUnresolvedContentLangs());
    }
    advancedParams.remove("contentLangs");
    // Workspaces are printed only when the refinement is forced. "user" stands for the logged
    // member's workspaces; otherwise the ids of the explicit set are printed.
    if (isWorkspaceForced()) {
      if (userWorkspacesSearch) {
        qhp.printParam("wrkspc", "user");
      } else if (Util.notEmpty(getWorkspaceSet())) {
        List<String> idList = JcmsUtil.dataCollectionToIdList(getWorkspaceSet());
        qhp.printParam("wrkspc", idList.toArray(new String[getWorkspaceSet().size()]));
      }
    }
    advancedParams.remove("wrkspc");
    if (Util.notEmpty(getSearchedFields())) {
      qhp.printParam("searchedFields", getSearchedFields());
    }
    advancedParams.remove("searchedFields");
    if (getAbility() != null) {
      qhp.printParam("ability", getAbility());
    }
    advancedParams.remove("ability");
    if (getDocumentKinds() != null) {
      qhp.printParam("documentKinds", getDocumentKinds());
    }
    advancedParams.remove("documentKinds");

    // The remaining entries are parameters this class does not model, and each is printed with all
    // its values.
    if (!advancedParams.isEmpty()) {
      for (Map.Entry<String, String[]> p : advancedParams.entrySet()) {
        qhp.printParam(p.getKey(), p.getValue());
      }
    }

    return qhp.toString();
  }

  @Override
  public String toString() {
    // Debug summary of the main criteria. It resolves the workspace set, which also gathers
    // sub-workspaces when searchInSubWorkspaces is on.
    final Set<Workspace> workspaceSet = getResolvedWorkspaceSet();

    StringBuilder s = new StringBuilder();
    s.append("loggedMember=[").append(getLoggedMember()).append("]");
    s.append(" text=[").append(text).append("]");
    s.append(" cids=[").append(Util.join(getCids(), ", ")).append("]");
    s.append(" mids=[").append(Util.join(getMids(), ", ")).append("]");
    s.append(" gids=[").append(Util.join(getGids(), ", ")).append("]");
    s.append(" types=[").append(Util.join(getTypes(), ", ")).append("]");
    s.append(" typesOff=[").append(Util.join(getTypesOff(), ", ")).append("]");
    s.append(" dateType=[").append(getDateType()).append("]");
    s.append(" beginDate=[").append(getBeginDate()).append("]");
    s.append(" endDate=[").append(getEndDate()).append("]");
    s.append(" catName=[").append(getCatName()).append("]");
    s.append(" pstatus=[").append(Util.join(getPstatus(), ", ")).append("]");
    s.append(" langs=[").append(Util.join(getLangs(), ", ")).append("]");
    s.append(" contentLangs=[").append(Util.join(getContentLangs(), ", ")).append("]");
    s.append(" wrkspc=[").append(getRefinedWorkspace() != null ? getRefinedWorkspace().getTitle() : "").append("]");
    s.append(" workspaceSet=[").append(Util.notEmpty(workspaceSet) ? "{" + Util.join(workspaceSet, ", ") + "}" : "").append("]");
    s.append(" searchInSubWorkspaces=[").append(getSearchInSubWorkspaces()).append("]");
    s.append(" hist=[").append(getHist()).append("]");
    s.append(" histLevel=[").append(getHistLevel()).append("]");
    s.append(" sort=[").append(getSort()).append("]");

    return s.toString();
  }

  // **********************************************************************
  // QueryHandler object

  public QueryResultSet getResultSet() {
    // Runs the search through the channel with this handler, the current request and getDataSet().
    return channel.query(this, request, getDataSet());
  }

  // **********************************************************************

  boolean categorySetComputed = false;
  /**
   * Cache for getCategorySet, valid while categorySetComputed is true; setCids clears the flag.
   */
  TreeSet<Category> categorySet;

  /**
   * Resolves cids to Category objects once and caches them. Ids with no matching category are
   * dropped. The set is sorted by the natural order of Category and is empty, not null, when cids
   * is null.
   */
  public Set<Category> getCategorySet(String userLang) {
    if (categorySetComputed)
      return categorySet;
    categorySet = new TreeSet<>();
    categorySetComputed = true;
    if (cids == null)
      return categorySet;

    for (int i = 0; i < cids.length; i++) {
      Category cat = channel.getCategory(cids[i]);
      if (cat != null) {
        categorySet.add(cat);
      }
    }

    return categorySet;
  }

  /**
   * True when cat has any of the selected categories as a descendant. For example, if cids
   * resolves to a category C under A, isExpanded(A) is true.
   */
  public boolean isExpanded(Category cat, String userLang) {
    Set<Category> categorySet = getCategorySet(null);
    if (categorySet != null) {
      for (Category current : getCategorySet(null)) {
        if (cat.containsDescendant(current)) {
          return true;
        }
      }
    }
    return false;
  }

  // **********************************************************************

  public void setIgnoreDefaultTypes(boolean b) {
    ignoreDefaultTypes = b;
  }

  /**
   * Returns the base workspace only when a workspace refinement was forced, and null otherwise,
   * even if a workspace is set.
   */
  public Workspace getRefinedWorkspace() {
    if (isWorkspaceForced()) {
      return getWorkspace();
    }

    return null;
  }

  /**
   * Explicit workspaces to refine on. They are ignored in favour of the logged member's workspaces
   * while userWorkspacesSearch is true.
   */
  Set<Workspace> workspaceSet = new TreeSet<>();
  boolean userWorkspacesSearch = false;

  public Set<Workspace> getWorkspaceSet() {
    return workspaceSet;
  }

  /**
   * Builds a new sorted set on each call. The source is the logged member's workspaces in
   * user-workspace mode (empty without a logged member), and otherwise a copy of workspaceSet.
   * With searchInSubWorkspaces on, the sub-workspaces of each entry are added. For example, {W},
   * where W has sub-workspaces S1 and S2, gives {W, S1, S2}.
   */
  public Set<Workspace> getResolvedWorkspaceSet() {
    final Set<Workspace> set = new TreeSet<>();
    if (userWorkspacesSearch) {
      // If refining with user workspaces, it's the loggedMember's workspaces that are considered
      if (this.loggedMember != null) {
        set.addAll(this.loggedMember.getWorkspaceSet());
      }
    } else {
      // Otherwise, it's the set of workspaces explicitly stored in the query
      set.addAll(this.workspaceSet);
    }

    if (!searchInSubWorkspaces) {
      return set;
    }

    Set<Workspace> subS = new TreeSet<>();
    subS.addAll(set);
    for (Workspace w : set) {
      Set<Workspace> s = w.getAllSubWorkspaces();
      if (Util.notEmpty(s))
        subS.addAll(s);
    }
    return subS;
  }

  /**
   * A single value "user" switches to the logged member's workspaces. setWorkspaceSet(null) runs
   * first: it empties the set and forces the refinement without touching the flag, and only then
   * is the flag raised. Any other values, including "user" mixed with others, are resolved as
   * workspace ids through the channel.
   */
  public void setWrkspc(String... values) {
    // "user" refines on the logged member's workspaces
    if (values != null && values.length == 1 && "user".equals(values[0])) {
      setWorkspaceSet(null);
      userWorkspacesSearch = true;
      if (logger.isDebugEnabled()) {
        logger.debug("Setting refine on logged member workspaces");
      }
    } else {
      setWorkspaceSet(channel.getDataSet(values, Workspace.class, true));
    }
  }

  /**
   * Keeps the single workspace and the set consistent. The workspace becomes a one-element set,
   * which also marks the refinement as forced.
   */
  @Override
  public void setWorkspace(final Workspace workspace) {
    super.setWorkspace(workspace);
    setWorkspaceSet(Util.getTreeSet(new Workspace[] { this.workspace }));
  }

  /**
   * Copies the input into a fresh TreeSet and forces the refinement, even for null or empty input,
   * which gives an empty set. Only a non-empty input turns off user-workspace mode. The base
   * workspace becomes the first element in sort order.
   */
  public void setWorkspaceSet(final Set<Workspace> alist) {
    workspaceSet = new TreeSet<>();
    if (Util.notEmpty(alist)) {
      workspaceSet.addAll(alist);
      userWorkspacesSearch = false;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Setting refine on " + workspaceSet.size() + " workspace(s): " + Util.join(workspaceSet, ", "));
    }
    workspaceForced = true;
    super.setWorkspace(Util.getFirst(workspaceSet));
  }

  /**
   * Cached union of cids across the history chain; setCids clears it so it is rebuilt.
   */
  HashSet<String> allCidSet;

  /**
   * Walks this handler and each hist query string, parsing each one into a new QueryHandler with
   * the same request, and gathers their cids. A hist that throws IllegalArgumentException while
   * parsing ends the walk, keeping the ids found so far. For example, this handler with cids [a]
   * and a hist with cids [b] and no further hist gives {a, b}.
   */
  public Set<String> getAllCidSet() {
    if (allCidSet == null) {
      QueryHandler qm = this;
      allCidSet = new HashSet<>();
      while (qm != null) {
        String[] cids = qm.getCids();
        if (cids != null) {
          for (int i = 0; i < cids.length; i++) {
            allCidSet.add(cids[i]);
          }
        }
        if (qm.getHist() != null) {
          try {
            qm = new QueryHandler(qm.getHist(), request);
          } catch (IllegalArgumentException iae) {
            if (logger.isDebugEnabled()) {
              logger.debug("Invalid history specified in query : " + qm.getHist(), iae);
            }
            qm = null;
          }
        } else {
          qm = null;
        }
      }
    }
    return allCidSet;
  }

  /**
   * Falls back only when there is no request and the base class gives no language. In that case it
   * reads the userLang attribute of the channel's current servlet request, unless the
   * query.lucene.default-search-in-current-language property is false. The result can still be
   * null.
   */
  @Override
  public String getUserLang() {
    String lang = super.getUserLang();

    if (request == null && Util.isEmpty(lang)) {
      boolean inCurrentLang = channel.getBooleanProperty("query.lucene.default-search-in-current-language", true);
      HttpServletRequest hreq = channel.getCurrentServletRequest();
      if (inCurrentLang) {
        lang = hreq != null ? (String) hreq.getAttribute("userLang") : null;
      }
    }

    return lang;
  }

  // **********************************************************************

  public String getDescription() {
    return getDescription(getUserLang());
  }

  /**
   * Builds a localized sentence by appending one fragment for each active criterion after the
   * msg.query.hist.search prefix. Ids are turned into labels through the channel before they are
   * joined. isEmpty records whether any fragment was added; if none was, msg.query.hist.all is
   * returned in place of the whole text.
   */
  public String getDescription(String lang) {
    boolean isEmpty = true;
    StringBuffer sb = new StringBuffer(JcmsUtil.glp(lang, "msg.query.hist.search"));
    if (Util.notEmpty(text)) {
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.text", text));
      isEmpty = false;
      if (getSearchInFiles()) {
        sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.search-in-files"));
      }
    }

    if (!getSearchInDB()) {
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.dont-search-in-db"));
    }

    if (Util.notEmpty(cids)) {
      if (cids.length != 1) {
        // The and/or connector is shown only for two or more categories, and an empty catMode
        // reads as "and".
        String key = "msg.query.hist.cat-mode." + Util.getString(catMode, "and").toLowerCase();
        sb.append(" ").append(JcmsUtil.glp(lang, key));
      }
      sb.append(" ")
          .append(JcmsUtil.glp(lang, "msg.query.hist.categories",
              JcmsUtil.join(channel.getDataSet(cids).iterator(), ", ", lang)));
      isEmpty = false;
    }
    if (Util.notEmpty(cidsOff)) {
      sb.append(" ")
          .append(JcmsUtil.glp(lang, "msg.query.hist.categories-off",
              JcmsUtil.join(channel.getDataSet(cidsOff).iterator(), ", ", lang)));
      isEmpty = false;
    }

    if (Util.notEmpty(mids)) {
      Set<String> ids = new HashSet<>(Arrays.asList(mids));

      // loggedMember is a pseudo-id for the current member. It gets its own message and is removed
      // so that it is not looked up as a real member id.
      if (ids.remove("loggedMember")) {
        sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.logged-member"));
      }
      if (Util.notEmpty(ids)) {
        sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.member",
            Util.join(JcmsUtil.idCollectionToDataList(ids, Member.class).iterator(), ", ")));
      }
      isEmpty = false;
    }

    if (Util.notEmpty(midsOff)) {
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.member-off", Util
          .join(channel.getDataSet(midsOff).iterator(), ", ")));
      isEmpty = false;
    }

    if (Util.notEmpty(midsOpAuthor)) {
      Set<String> ids = new HashSet<>(Arrays.asList(midsOpAuthor));
      if (ids.remove("loggedMember")) {
        sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.op-author-logged-member"));
      }
      if (Util.notEmpty(ids)) {
        sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.op-author-member",
            Util.join(JcmsUtil.idCollectionToDataList(ids, Member.class).iterator(), ", ")));
      }
      isEmpty = false;
    }

    if (Util.notEmpty(gids)) {
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.group", Util
          .join(channel.getDataSet(gids).iterator(), ", ")));
      isEmpty = false;
    }
    if (Util.notEmpty(gidsOff)) {
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.group-off", Util
          .join(channel.getDataSet(gidsOff).iterator(), ", ")));
      isEmpty = false;
    }

    if (Util.notEmpty(portalIds)) {
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.portal",
          Util.join(channel.getDataSet(portalIds).iterator(), ", ")));
      isEmpty = false;
    }

    // Uses the same computed bounds as the search, so an inverted range or a dateSince window is
    // described as it is applied.
    Date[] dates = getBeginAndEndDates();

    Date beginDate = dates[0];
    Date endDate = dates[1];

    if (beginDate != null || endDate != null) {
      sb.append(" ").append(JcmsUtil.glp(lang, "ui.work.search.date." + dateType));
      // A relative window is described by its day count, not by formatted dates, because
      // getBeginAndEndDates derives its begin from the current time.
      if (dateSince > 0) {
        sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.date-since", dateSince));
      } else {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, I18nUtil.getLocale(lang));
        if (endDate == null) {
          sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.date-begin", df.format(beginDate)));
        } else if (beginDate == null) {
          sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.date-end", df.format(endDate)));
        } else {
          sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.date-range", df.format(beginDate), df
              .format(endDate)));
        }
      }
      isEmpty = false;
    }
    // Types are described only when they are neither of the two defaults: Content alone, or
    // Content followed by UserContent in that order.
    boolean contentOnly = types != null && types.length == 1 && types[0].equals("com.daldator.jcms.Content");
    boolean contentAndUserContent = types != null && types.length == 2 && types[0].equals("com.daldator.jcms.Content") && types[1]
        .equals("com.daldator.jcms.UserContent");
    if (Util.notEmpty(types) && !contentOnly && !contentAndUserContent) {
      StringBuffer typesMsg = new StringBuffer(512);
      int typeDone = 0;
      for (int i = 0; i < types.length; i++) {
        if (typeDone > 0) {
          typesMsg.append(", ");
        }
        try {
          Class<?> clazz = channel.getClass(types[i]);
          typesMsg.append(channel.getTypeLabel(clazz, getWorkspace(), lang));
        } catch (ClassNotFoundException cnfe) {
          typesMsg.append(types[i]);
        }
        typeDone++;
      }
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.types", typesMsg.toString()));
      isEmpty = false;
    }

    // Status labels come from the workflow named by wfId, or else from the default workflow. A
    // status with no matching state, or with no workflow at all, is shown as its raw pstatus
    // string. Indexing getIntPstatus alongside pstatus works because setPstatus fills both arrays
    // together.
    if ((Util.notEmpty(wfId) || WorkflowManager.getInstance().getDefaultWorkflow() != null) && Util.notEmpty(pstatus)) {
      Workflow workflow = Util.notEmpty(wfId) ? WorkflowManager.getInstance().getWorkflow(wfId) : WorkflowManager
          .getInstance().getDefaultWorkflow();
      StringBuffer psMsg = new StringBuffer();
      for (int i = 0; i < getIntPstatus().length; i++) {
        if (i > 0) {
          psMsg.append(", ");
        }

        WFState st = workflow != null ? workflow.getState(getIntPstatus()[i]) : null;
        if (st != null) {
          psMsg.append(st.getLabel(lang));
        } else {
          psMsg.append(pstatus[i]);
        }
      }
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.pstatus", new Integer(pstatus.length), psMsg.toString()));
      isEmpty = false;
    } else if (Util.isEmpty(pstatus) && !getCheckPstatus() && isLogged()) {
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.allpstatus"));
      isEmpty = false;
    } else if (getSearchInTrash() && isLogged()) {
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.trashed"));
      isEmpty = false;
    }

    if (Util.notEmpty(unresolvedLangs)) {
      if (userLangSearch) {
        sb.append(" " + JcmsUtil.glp(lang, "msg.query.hist.user-lang"));
      } else {
        StringBuffer msgLangs = new StringBuffer();
        for (int i = 0; i < unresolvedLangs.length; i++) {
          String curLang = unresolvedLangs[i];
          if (i > 0)
            msgLangs.append(", ");
          // Each language name is read from the channel property formed by the code followed by
          // ".lang".
          msgLangs.append(" ").append(channel.getProperty(curLang + ".lang"));

        }
        sb.append(" " + JcmsUtil.glp(lang, "msg.query.hist.langs", msgLangs.toString()));
      }
      isEmpty = false;
    }

    if (Util.notEmpty(unresolvedContentLangs)) {
      if (contentUserLangSearch) {
        sb.append(" " + JcmsUtil.glp(lang, "msg.query.hist.content-user-lang"));
      } else {
        StringBuffer msgLangs = new StringBuffer();
        for (int i = 0; i < unresolvedContentLangs.length; i++) {
          String curLang = unresolvedContentLangs[i];
          if (i > 0)
            msgLangs.append(", ");
          msgLangs.append(" ").append(channel.getProperty(curLang + ".lang"));

        }
        sb.append(" " + JcmsUtil.glp(lang, "msg.query.hist.content-langs", msgLangs.toString()));
      }
      isEmpty = false;
    }

    // Workspaces are mentioned only when the refinement is forced and there is either
    // user-workspace mode or a non-empty explicit set.
    if (isWorkspaceForced() && (userWorkspacesSearch || Util.notEmpty(getWorkspaceSet()))) {
      if (userWorkspacesSearch) {
        sb.append(" " + JcmsUtil.glp(lang, "msg.query.hist.user-workspace"));
      } else {
        sb.append(" " + JcmsUtil.glp(lang, "msg.query.hist.workspace", JcmsUtil.join(getWorkspaceSet(), ", ", lang)));
      }
      if (searchInSubWorkspaces) {
        sb.append(" " + JcmsUtil.glp(lang, "msg.query.hist.sub-workspace"));
      }
      isEmpty = false;
    }

    if (Util.notEmpty(documentKinds)) {
      StringBuffer msgKinds = new StringBuffer();
      for (int i = 0; i < documentKinds.length; i++) {
        String kind = JcmsUtil.glp(lang, "file-document.kinds." + documentKinds[i]);
        if (i > 0)
          msgKinds.append(", ");
        msgKinds.append(kind);
      }
      sb.append(" ").append(JcmsUtil.glp(lang, "msg.query.hist.kinds", msgKinds.toString()));
      isEmpty = false;
    }

    if (!isEmpty) {
      return sb.toString();
    }

    return JcmsUtil.glp(lang, "msg.query.hist.all");
  }

  /**
   * Returns {begin, end}, either of which may be null. Explicit Date fields win. Otherwise a bound
   * is built from day, month and year only when all three are set: the begin at 00:00:00.000 and
   * the end at 23:59:59.999, so the end day is included. A begin after the end clears both and
   * posts an error message to the current context, if there is one. A positive dateSince then
   * replaces both.
   */
  public Date[] getBeginAndEndDates() {
    Calendar cal = null;
    Date now = new Date();

    Date beginDate = null;
    if (getBeginDate() != null) {
      beginDate = getBeginDate();
    } else if (getBeginDay() != -1 && getBeginMonth() != -1 && getBeginYear() != -1) {
      // Calendar.getInstance starts at the current time, and each getTime call makes the calendar
      // recompute its fields before the next set. DATE is set to 1 before MONTH so that a short
      // month does not roll over. For example, if today is the 31st and month 1 (February) were
      // set directly, the date would move into March; starting from day 1, it stays in February
      // until the real day is set.
      cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, getBeginYear());
      cal.getTime();
      cal.set(Calendar.DATE, 1);
      cal.getTime();
      cal.set(Calendar.MONTH, getBeginMonth());
      cal.getTime();
      cal.set(Calendar.DATE, getBeginDay());
      cal.getTime();
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.getTime();
      cal.set(Calendar.MINUTE, 0);
      cal.getTime();
      cal.set(Calendar.SECOND, 0);
      cal.getTime();
      cal.set(Calendar.MILLISECOND, 0);
      beginDate = cal.getTime();
    }

    Date endDate = null;
    if (getEndDate() != null) {
      endDate = getEndDate();
    } else if (getEndDay() != -1 && getEndMonth() != -1 && getEndYear() != -1) {
      // Same stepwise construction as the begin bound, ending on the last millisecond of the day.
      cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, getEndYear());
      cal.getTime();
      cal.set(Calendar.DATE, 1);
      cal.getTime();
      cal.set(Calendar.MONTH, getEndMonth());
      cal.getTime();
      cal.set(Calendar.DATE, getEndDay());
      cal.getTime();
      cal.set(Calendar.HOUR_OF_DAY, 23);
      cal.getTime();
      cal.set(Calendar.MINUTE, 59);
      cal.getTime();
      cal.set(Calendar.SECOND, 59);
      cal.getTime();
      cal.set(Calendar.MILLISECOND, 999);
      endDate = cal.getTime();
    }

    if (beginDate != null && endDate != null && beginDate.after(endDate)) {
      JcmsContext jcmsContext = channel.getCurrentJcmsContext();
      if (jcmsContext != null) {
        SimpleDateFormat sdf = channel.getDateTimeFormat(jcmsContext.getUserLang());
        String beginDateString = sdf.format(beginDate);
        String endDateString = sdf.format(endDate);
        jcmsContext.setErrorMsg(jcmsContext.glp("msg.query.begin-date-after-end-date", beginDateString, endDateString));
      }

      beginDate = null;
      endDate = null;
    }

    int dateSinceInt = getDateSinceInt();
    if (dateSinceInt > 0) {
      endDate = null;
      // The long cast keeps the product from overflowing int: 30 days is 2,592,000,000 ms, which
      // is above Integer.MAX_VALUE (2,147,483,647).
      beginDate = new Date(now.getTime() - ((long) dateSinceInt * 24L * 60L * 60L * 1000L));
    }
    return new Date[] { beginDate, endDate };
  }

  // **********************************************************************
  // Highlighted Member

  Member highlightedMember;
  /**
   * Set once getHighlightedMember has run. Nothing in this class clears it, so the cached value,
   * null included, is returned from then on.
   */
  boolean highlightedMemberComputed = false;

  /**
   * Get the highlighted member if a single member is selected in the query handler and
   * this member is not in history
   */
  public Member getHighlightedMember() {
    if (!highlightedMemberComputed) {
      if (mids != null && mids.length == 1) {
        if (hist == null) {
          highlightedMember = channel.getMember(mids[0]);
        }
      }
      highlightedMemberComputed = true;
    }

    return highlightedMember;
  }

  // **********************************************************************
  // Type management

  java.util.HashSet<Class<? extends Publication>> classSet;
  /**
   * Caches for getClassSet and getClassOffSet; setTypes and setTypesOff clear them.
   */
  java.util.HashSet<Class<? extends Publication>> classOffSet;

  /**
   * Turns type names into classes once and caches the set, skipping names the channel cannot load.
   * When the types field is null it is filled from getTypes, so channel defaults become this
   * handler's types. Null is returned only when there are no types at all.
   */
  public HashSet<Class<? extends Publication>> getClassSet() {

    if (classSet != null) {
      return classSet;
    }

    if (types == null) {
      types = getTypes();
      if (types == null) {
        return null;
      }
    }

    classSet = new HashSet<>();
    for (int i = 0; i < types.length; i++) {
      try {
        classSet.add(channel.getClass(types[i]));
      } catch (ClassNotFoundException cnfe) {
        if (logger.isDebugEnabled()) {
          logger.debug("Could not find class " + types[i]);
        }
      }
    }

    // Special case when the search is on documentKinds.
    if (Util.notEmpty(getDocumentKinds())) {
      // If documentKinds are requested but no resolved type is a FileDocument subtype, the set is
      // replaced by FileDocument and, while searchInDB is on, DBFileDocument. For example, a set
      // holding only non-file types gives {FileDocument, DBFileDocument}. If any file type is
      // present, the set stays as resolved.
      final boolean hasDeclaredDBFile = classSet.contains(DBFileDocument.class);
      final boolean hasDeclaredFile = classSet.contains(FileDocument.class);

      boolean hasDBFiles = false;
      boolean hasFiles = false;
      for (Class<? extends Publication> c : classSet) {
        if (FileDocument.class.isAssignableFrom(c)) {
          if (DBData.class.isAssignableFrom(c)) {
            hasDBFiles = true;
          } else {
            hasFiles = true;
          }
        }
      }

      boolean fix = !hasDBFiles && !hasFiles;

      if (fix) {
        classSet.clear();
        if (hasDeclaredFile || fix) {
          classSet.add(FileDocument.class);
        }
        if (getSearchInDB() && (hasDeclaredDBFile || fix)) {
          classSet.add(DBFileDocument.class);
        }
      }

      return classSet;
    } else {
      return classSet;
    }
  }

  /**
   * Same caching and default-filling as getClassSet, applied to excluded types. A name that fails
   * to load for any reason is skipped; the failure is logged at debug level, with the stack trace
   * only at trace level.
   */
  public HashSet<Class<? extends Publication>> getClassOffSet() {
    if (classOffSet != null) {
      return classOffSet;
    }

    if (typesOff == null) {
      typesOff = getTypesOff();
      if (typesOff == null) {
        return null;
      }
    }

    classOffSet = new HashSet<>();
    for (int i = 0; i < typesOff.length; i++) {
      try {
        classOffSet.add(channel.getClass(typesOff[i]));
      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Cannot find class " + typesOff[i] + " (use TRACE level to display the exception)");
          if (logger.isTraceEnabled()) {
            logger.trace("Cannot find class " + typesOff[i], e);
          }
        }
      }
    }

    return classOffSet;
  }

  // **********************************************************************
  // Highlight methods

  protected static void getMostRecentTextInHistoryVisitor(String textAndMode[], QueryHandler visitedQueryHandler) {
    // Recurses down the hist chain while the text is empty, overwriting both slots at each level.
    // The array ends with the nearest non-empty text and its mode, or with the empty text and mode
    // of the oldest level. For example, empty text here and a hist with text foo and mode exact
    // gives [foo, exact].
    textAndMode[0] = visitedQueryHandler.getText();
    textAndMode[1] = visitedQueryHandler.getMode();

    if (Util.isEmpty(textAndMode[0]) && Util.notEmpty(visitedQueryHandler.getHist())) {
      getMostRecentTextInHistoryVisitor(textAndMode, new QueryHandler(visitedQueryHandler.getHist(), visitedQueryHandler
          .getRequest()));
    }
  }

  protected String[] getMostRecentTextAndModeInHistory() {
    String textAndMode[] = new String[2];
    getMostRecentTextInHistoryVisitor(textAndMode, this);
    return textAndMode;
  }

  /**
   * Stores the most recent text and mode found in the history as highlight attributes on the
   * request, through PortalManager.
   */
  public void addHighlightAttributes(HttpServletRequest request) {
    String textAndMode[] = getMostRecentTextAndModeInHistory();
    if (textAndMode != null && textAndMode.length == 2) {
      PortalManager.addHighlightAttributes(request, textAndMode[0], textAndMode[1]);
    }
  }

  public void clearHighlightAttributes(HttpServletRequest request) {
    PortalManager.clearHighlightAttributes(request);
  }

  // **********************************************************************
  // Bean properties

  public void setMode(String mode) {
    // An unknown mode, including null, is ignored, so the previous mode stays.
    if (TEXT_MODE_ALL_WORDS.equals(mode) || TEXT_MODE_ANY_WORD.equals(mode) || TEXT_MODE_EXACT.equals(mode) || TEXT_MODE_ADVANCED
        .equals(mode)) {
      this.mode = mode;
    } else if (logger.isDebugEnabled()) {
      logger.debug("Invalid text mode specified (" + mode + ")");
    }
  }

  public String getMode() {
    return mode;
  }

  public boolean isModeAll() {
    return TEXT_MODE_ALL_WORDS.equals(getMode());
  }

  public boolean isModeAny() {
    return TEXT_MODE_ANY_WORD.equals(getMode());
  }

  public boolean isModeExact() {
    return TEXT_MODE_EXACT.equals(getMode());
  }

  public boolean isModeAdvanced() {
    return TEXT_MODE_ADVANCED.equals(getMode());
  }

  public void setText(String text) {
    // Trimming turns a text made only of spaces into an empty string, which getDescription and
    // printParams treat as no text.
    this.text = text != null ? text.trim() : null;
  }

  public String getText() {
    return text;
  }

  public void setTextSearch(boolean textSearch) {
    this.textSearch = textSearch;
  }

  public boolean getTextSearch() {
    return textSearch;
  }

  public boolean getCatName() {
    return catName;
  }

  public void setCatName(boolean catName) {
    this.catName = catName;
  }

  public boolean getExactCat() {
    return exactCat;
  }

  public void setExactCat(boolean exactCat) {
    this.exactCat = exactCat;
  }

  public boolean getSearchInPub() {
    return searchInPub;
  }

  public void setSearchInPub(boolean searchPub) {
    this.searchInPub = searchPub;
  }

  public boolean getSearchInFiles() {
    return searchInFiles;
  }

  public void setSearchInFiles(boolean searchFiles) {
    this.searchInFiles = searchFiles;
  }

  public boolean getSearchInDB() {
    return searchInDB;
  }

  public void setSearchInDB(boolean searchInDB) {
    this.searchInDB = searchInDB;
  }

  public boolean getSearchInMembers() {
    return searchInMembers;
  }

  public void setSearchInMembers(boolean searchInMembers) {
    this.searchInMembers = searchInMembers;
  }

  public boolean getSearchInSubWorkspaces() {
    return searchInSubWorkspaces;
  }

  public void setSearchInSubWorkspaces(boolean searchInSubWorkspaces) {
    this.searchInSubWorkspaces = searchInSubWorkspaces;
  }

  public String[] getCids() {
    return cids;
  }

  /**
   * Validates the ids and also invalidates the category-set and all-cid caches, because both are
   * built from cids.
   */
  public void setCids(String... cids) {
    this.cids = HttpUtil.validateStringValues(cids, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
    categorySetComputed = false;
    allCidSet = null;
  }

  public String[] getCidsOff() {
    return cidsOff;
  }

  public void setCidsOff(String... cidsOff) {
    this.cidsOff = HttpUtil.validateStringValues(cidsOff, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
  }

  public String[] getMids() {
    return mids;
  }

  public void setMids(String... mids) {
    this.mids = HttpUtil.validateStringValues(mids, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
  }

  public String[] getMidsOff() {
    return midsOff;
  }

  public void setMidsOff(String... midsOff) {
    this.midsOff = HttpUtil.validateStringValues(midsOff, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
  }

  public String[] getMidsOpAuthor() {
    return midsOpAuthor;
  }

  public void setMidsOpAuthor(String... midsOpAuthor) {
    this.midsOpAuthor = HttpUtil.validateStringValues(midsOpAuthor, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
  }

  public String[] getGids() {
    return gids;
  }

  public void setGids(String... gids) {
    this.gids = HttpUtil.validateStringValues(gids, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
  }

  public String[] getGidsOff() {
    return gidsOff;
  }

  public void setGidsOff(String... gidsOff) {
    this.gidsOff = HttpUtil.validateStringValues(gidsOff, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
  }

  public String[] getPortalIds() {
    return portalIds;
  }

  public void setPortalIds(String... portalIds) {
    this.portalIds = HttpUtil.validateStringValues(portalIds, "^\\$?[0-9a-zA-Z_\\-\\.]+$");
  }

  public Date getBeginDate() {
    return beginDate;
  }

  /**
   * Keeps the day, month and year fields in step with the Date. A non-null date is split into its
   * calendar parts, with a 0-based month. Null resets all three to -1, which makes
   * getBeginAndEndDates treat the bound as unset.
   */
  public void setBeginDate(Date beginDate) {
    this.beginDate = beginDate;

    if (this.beginDate != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(this.beginDate);
      setBeginDay(cal.get(Calendar.DAY_OF_MONTH));
      setBeginMonth(cal.get(Calendar.MONTH));
      setBeginYear(cal.get(Calendar.YEAR));
    } else {
      setBeginDay(-1);
      setBeginMonth(-1);
      setBeginYear(-1);
    }
  }

  /**
   * Parses with the channel date format for the user language, or for the channel language when
   * that is empty. An empty string clears the bound, while an unparsable one leaves the previous
   * bound untouched.
   */
  public void setBeginDateStr(String beginDateStr) {
    try {
      Date d = null;
      if (Util.notEmpty(beginDateStr)) {
        d = channel.getDateFormat(Util.getString(getUserLang(), channel.getLanguage())).parse(beginDateStr);
      }
      setBeginDate(d);
    } catch (ParseException pe) {
      // Ignore
    }
  }

  public void setBeginDateW3c(String beginDateW3c) {
    setBeginDate(DateUtil.parseW3cDate(beginDateW3c));
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
    if (this.endDate != null) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(this.endDate);
      setEndDay(cal.get(Calendar.DAY_OF_MONTH));
      setEndMonth(cal.get(Calendar.MONTH));
      setEndYear(cal.get(Calendar.YEAR));
    } else {
      setEndDay(-1);
      setEndMonth(-1);
      setEndYear(-1);
    }
  }

  /**
   * Works like setBeginDateStr, but moves the parsed instant, truncated to the hour, forward by 23
   * h 59 min 59.999 s. A day parsed at midnight therefore ends on its last millisecond, and the
   * whole day is included.
   */
  public void setEndDateStr(String endDateStr) {
    try {
      Date d = null;
      if (Util.notEmpty(endDateStr)) {
        d = Date.from(channel.getDateFormat(Util.getString(getUserLang(), channel.getLanguage())).parse(endDateStr).toInstant()
            .truncatedTo(ChronoUnit.HOURS).plus(23, ChronoUnit.HOURS).plus(59, ChronoUnit.MINUTES).plus(59, ChronoUnit.SECONDS)
            .plus(999, ChronoUnit.MILLIS));
      }
      setEndDate(d);
    } catch (ParseException pe) {
      // Ignore
    }
  }

  public void setEndDateW3c(String endDateW3c) {
    setEndDate(DateUtil.parseW3cDate(endDateW3c));
  }

  public int getBeginDay() {
    return beginDay;
  }

  public void setBeginDay(int beginDay) {
    this.beginDay = beginDay;
  }

  public int getBeginMonth() {
    return beginMonth;
  }

  public void setBeginMonth(int beginMonth) {
    this.beginMonth = beginMonth;
  }

  public int getBeginYear() {
    return beginYear;
  }

  public void setBeginYear(int beginYear) {
    this.beginYear = beginYear;
  }

  public int getEndDay() {
    return endDay;
  }

  public void setEndDay(int endDay) {
    this.endDay = endDay;
  }

  public int getEndMonth() {
    return endMonth;
  }

  public void setEndMonth(int endMonth) {
    this.endMonth = endMonth;
  }

  public int getEndYear() {
    return endYear;
  }

  public void setEndYear(int endYear) {
    this.endYear = endYear;
  }

  public String getDateType() {
    return dateType;
  }

  public void setDateType(String dateType) {
    // Only letters, digits, underscore and hyphen pass, and a rejected value leaves dateType as it
    // was. getDescription also builds the key ui.work.search.date.<dateType> from this value.
    String v = HttpUtil.validateString(dateType, "^[0-9a-zA-Z_\\-]+$");
    if (v != null)
      this.dateType = v;
  }

  public void setCatMode(String catMode) {
    String v = HttpUtil.validateString(catMode, "^(or|and)$");
    if (v != null)
      this.catMode = v;
  }

  public String getCatMode() {
    return catMode;
  }

  public int getDateSinceInt() {
    return dateSince;
  }

  /**
   * A non-numeric value leaves the previous count unchanged. Surrounding spaces are trimmed, so "
   * 7 " gives 7.
   */
  public void setDateSince(String dateSince) {
    try {
      this.dateSince = Integer.parseInt(dateSince.trim());
    } catch (NumberFormatException nfe) {
      // Do nothing
    }
  }

  public void setDateSince(int dateSince) {
    this.dateSince = dateSince;
  }

  public String getHist() {
    return hist;
  }

  /**
   * Stores the previous query string. When a request is present and has no non-empty types
   * parameter, types becomes Content plus UserContent. An explicit types parameter in the request
   * keeps whatever types were already set.
   */
  public void setHist(String hist) {
    this.hist = hist;
    if (Util.isEmpty(hist) || getRequest() == null) {
      return;
    }

    // Without explicit types in the request, a query coming from a history
    // searches contents and user contents
    String[] ptypes = getRequest().getParameterValues("types");

    if (Util.notEmpty(ptypes)) {
      for (int i = 0; i < ptypes.length; i++) {
        if (Util.notEmpty(ptypes[i])) {
          return;
        }
      }
    }

    types = new String[] { "com.daldator.jcms.Content", "com.daldator.jcms.UserContent" };
  }

  public int getHistLevel() {
    return histLevel;
  }

  public void setHistLevel(int histLevel) {
    this.histLevel = histLevel;
  }

  public String getSort() {
    return sort;
  }

  public void setSort(String sort) {
    String v = HttpUtil.validateString(sort, "^[0-9a-zA-Z_\\-]+$");
    if (v != null)
      this.sort = v;
  }

  public boolean getReverse() {
    return reverse;
  }

  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  /**
   * Returns the channel defaults while types is null and defaults are not ignored; the field
   * itself stays null.
   */
  public String[] getTypes() {
    if (types == null && !ignoreDefaultTypes) {
      return channel.getDefaultQueryTypes();
    }

    return types;
  }

  /**
   * Clears the class cache so that getClassSet rebuilds it from the new names.
   */
  public void setTypes(String... types) {
    classSet = null;
    this.types = validateTypesArray(types);
  }

  /**
   * Cleans the array with Util.cleanStringArray, then validates the names against a pattern of
   * letters, digits, underscores and dots.
   */
  protected static String[] validateTypesArray(String[] types) {
    return HttpUtil.validateStringValues(Util.cleanStringArray(types), "^[0-9a-zA-Z_\\.]+$");
  }

  public String[] getTypesOff() {
    if (typesOff == null && !ignoreDefaultTypes) {
      return channel.getDefaultQueryTypesOff();
    }

    return typesOff;
  }

  public void setTypesOff(String... typesOff) {
    classOffSet = null;
    this.typesOff = validateTypesArray(typesOff);
  }

  public boolean getExactType() {
    return exactType;
  }

  public void setExactType(boolean exactType) {
    this.exactType = exactType;
  }

  public String getWfId() {
    return wfId;
  }

  public void setWfId(String wfId) {
    this.wfId = wfId;
  }

  public String[] getPstatus() {
    return pstatus;
  }

  /**
   * Validates the values, then keeps the strings together with a parallel int array. For example,
   * ["10", "x"] gives pstatus [10, x] and intPstatus [10, 0], with a warning logged for x. If
   * nothing valid remains, both arrays become null, which lets getIntPstatus fall back to the
   * channel defaults.
   */
  public void setPstatus(String... pstatus) {
    String[] pstatusT = HttpUtil.validateStringValues(Util.trim(pstatus), "^[0-9a-zA-Z_\\-]+$");
    if (Util.notEmpty(pstatusT)) {
      this.pstatus = pstatusT;
      int[] intP = new int[this.pstatus.length];
      for (int i = 0; i < this.pstatus.length; i++) {
        if (!Util.isEmpty(this.pstatus[i])) {
          try {
            intP[i] = Integer.parseInt(this.pstatus[i]);
          } catch (Exception e) {
            logger.warn("An exception occured while setting pstatus in query handler", e);
          }
        }
      }
      this.intPstatus = intP;
    } else {
      this.pstatus = null;
      this.intPstatus = null;
    }
  }

  /**
   * With no explicit statuses, returns the channel's visible statuses while checkPstatus is on,
   * and null when it is off.
   */
  public int[] getIntPstatus() {
    if (intPstatus == null && checkPstatus) {
      return channel.getVisiblePstatus();
    }

    return intPstatus;
  }

  public boolean getCheckPstatus() {
    return checkPstatus;
  }

  public void setCheckPstatus(boolean checkPstatus) {
    this.checkPstatus = checkPstatus;
  }

  /**
   * A null argument keeps the current languages. Otherwise the validated codes are kept twice:
   * unresolvedLangs as given, and langs with each "user" replaced by getUserLang at call time,
   * which also sets userLangSearch. For example, [user, en] with user language fr gives langs [fr,
   * en].
   */
  public void setLangs(String... langs) {
    if (langs == null) {
      return;
    }

    this.unresolvedLangs = HttpUtil.validateStringValues(langs, "^[0-9a-zA-Z_\\-]+$");
    this.langs = this.unresolvedLangs.clone();

    for (int i = 0; i < this.langs.length; i++) {
      if (this.langs[i].equals("user")) {
        this.langs[i] = getUserLang();
        userLangSearch = true;
      }
    }
  }

  public String[] getLangs() {
    return langs;
  }

  public String[] getUnresolvedLangs() {
    return unresolvedLangs;
  }

  /**
   * Same resolution as setLangs, applied to content languages and tracked by
   * contentUserLangSearch.
   */
  public void setContentLangs(String... contentLangs) {
    if (contentLangs == null) {
      return;
    }

    this.unresolvedContentLangs = HttpUtil.validateStringValues(contentLangs, "^[0-9a-zA-Z_\\-]+$");
    this.contentLangs = this.unresolvedContentLangs.clone();

    for (int i = 0; i < this.contentLangs.length; i++) {
      if (this.contentLangs[i].equals("user")) {
        this.contentLangs[i] = getUserLang();
        contentUserLangSearch = true;
      }
    }
  }

  public String[] getContentLangs() {
    return contentLangs;
  }

  public String[] getUnresolvedContentLangs() {
    return unresolvedContentLangs;
  }

  public boolean getReplaceFileDoc() {
    return replaceFileDoc;
  }

  public void setReplaceFileDoc(boolean replaceFileDoc) {
    this.replaceFileDoc = replaceFileDoc;
  }

  public String[] getSearchedFields() {
    return searchedFields;
  }

  public void setSearchedFields(String... searchedFields) {
    this.searchedFields = HttpUtil.validateStringValues(searchedFields, "^[0-9a-zA-Z_\\-]+$");
  }

  public void setAbility(String ability) {
    this.ability = ability;
  }

  public String getAbility() {
    return ability;
  }

  public int getStart() {
    return start;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public boolean getPagerAll() {
    return pagerAll;
  }

  public void setPagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
  }

  private List<String> historyList;

  public List<String> getHistoryList() {
    return historyList;
  }

  public void setHistoryList(List<String> historyList) {
    this.historyList = historyList;
  }

  public void setDocumentKinds(String... documentKinds) {
    this.documentKinds = HttpUtil.validateStringValues(documentKinds, "^[0-9a-zA-Z_\\-]+$");
  }

  public String[] getDocumentKinds() {
    return documentKinds;
  }

  private String advanced;

  public String getAdvanced() {
    return advanced;
  }

  public void setAdvanced(String advanced) {
    this.advanced = advanced;
  }

  /**
   * Parses the advanced string back into a parameter map and replays each entry through
   * parseAdvancedParam, so calling it changes this handler. The returned map is the one
   * printParams reduces to unknown keys.
   */
  private Map<String, String[]> processAdvancedParams() {
    Map<String, String[]> advParams = URLUtils.parseUrlQueryString(advanced);
    if (!advParams.isEmpty()) {
      for (Map.Entry<String, String[]> p : advParams.entrySet()) {
        parseAdvancedParam(p.getKey(), p.getValue());
      }
      return advParams;
    }
    return advParams;
  }

  /**
   * Adds param=value to the advanced string, URL-encoding both and joining pairs with &. Null
   * names and empty values are skipped. For example, appending text=abc and then mode=any gives
   * text=abc&mode=any.
   */
  public void appendAdvanced(String param, Object value) {
    if (param == null || !Util.notEmpty(value)) {
      return;
    }
    if (advanced == null || advanced.length() == 0) {
      // param and value are url encoded key=>value
      advanced = Util.encodeUrl(param) + "=" + Util.encodeUrl(value.toString());
    } else {
      advanced += "&" + Util.encodeUrl(param) + "=" + Util.encodeUrl(value.toString());
    }
  }

  /**
   * String[] arguments resolve to this overload, because Java picks the more specific parameter
   * type. It appends one pair per element under the same key; for example, cidsOff [c1, c2] gives
   * cidsOff=c1&cidsOff=c2.
   */
  public void appendAdvanced(String param, Object[] values) {
    if (param == null || values == null) {
      return;
    }
    for (Object v : values) {
      appendAdvanced(param, v);
    }
  }

  /**
   * Takes each property key returned for the file-document.kinds-group. prefix and strips the
   * prefix to get the group name. Each group maps to the localized label of that same key, and the
   * TreeMap sorts the entries by group name.
   */
  public static Map<String, String> getDocumentKindsGroupMap(String lang) {
    Map<String, String> m = new TreeMap<>();
    String groupKey = "file-document.kinds-group.";
    Set<String> keys = (Set<String>) (Set) channel.getProperties(groupKey).keySet();
    for (String k : keys) {
      String group = k.substring(groupKey.length());
      m.put(group, JcmsUtil.glp(lang, groupKey + group));
    }
    return m;
  }

  /**
   * Reads the group property as a list separated by comma-space and maps each kind, in that order,
   * to the label at file-document.kinds.<kind>. For example, a value "a, b" gives a then b, each
   * with its label.
   */
  public static Map<String, String> getDocumentKindsMap(String lang, String group) {
    String groupKey = "file-document.kinds-group." + group;
    Map<String, String> m = new LinkedHashMap<>();
    List<String> kinds = Util.splitToList(channel.getProperty(groupKey), ", ");
    for (String k : kinds) {
      m.put(k, JcmsUtil.glp(lang, "file-document.kinds." + k));
    }
    return m;
  }

  /**
   * Reads file-document.kinds.<kind>.content-types, defaulting to an empty string, and splits it
   * on comma-space.
   */
  public static List<String> getContentTypesFromDocumentKind(String kind) {
    String key = "file-document.kinds." + kind + ".content-types";
    String classType = channel.getProperty(key, "");

    return Util.splitToList(classType, ", ");
  }

  /**
   * Returns false when DB search is off. Returns true when there is no class set, when a type is
   * Publication or a channel publication super type, or when a non-DBData type can be searched in
   * the database. Otherwise it is true only when both a DBData type and a plain type are present.
   * For example, {DBFileDocument} alone gives false.
   */
  public boolean isHybridSearch() {
    if (!searchInDB) {
      return false;
    }
    Set<Class<? extends Publication>> typeSet = this.getClassSet();
    if (typeSet == null) {
      return true;
    }
    Set<Class<? extends Publication>> superTypeSet = Util.getHashSet(channel.getPublicationSuperTypes());
    superTypeSet.add(Publication.class);
    boolean containPlain = false;
    boolean containDB = false;
    for (Class<? extends Publication> clazz : typeSet) {
      if (superTypeSet.contains(clazz)) {
        return true;
      }
      if (DBData.class.isAssignableFrom(clazz)) {
        containDB = true;
        continue;
      }
      if (HibernateManager.getInstance().canBeSearchedInDB(clazz)) {
        return true;
      }

      containPlain = true;
    }
    return containPlain && containDB;
  }

  /**
   * Merges the class sets of all non-null handlers. An empty merge, or one that contains
   * Publication, gives Publication, and a single class is returned as is. Otherwise the common
   * superclass is returned, with Publication as the fallback when that superclass is not a
   * Publication subtype.
   */
  public static Class<? extends Publication> getTypesCommonSuperClass(QueryHandler... qhList) {
    HashSet<Class<? extends Publication>> typesSet = new HashSet<>();
    if (qhList != null) {
      for (QueryHandler qh : qhList) {
        if (qh == null) {
          continue;
        }
        HashSet<Class<? extends Publication>> qhTypesSet = qh.getClassSet();
        if (qhTypesSet != null) {
          typesSet.addAll(qhTypesSet);
        }
      }
    }
    if (typesSet.size() == 0 || typesSet.contains(Publication.class)) {
      return Publication.class;
    }
    if (typesSet.size() == 1) {
      return Util.getFirst(typesSet);
    }
    Class<?>[] scList = typesSet.toArray(new Class<?>[typesSet.size()]);
    Class<?> scl = Util.getCommonSuperClass(scList);
    if (!Publication.class.isAssignableFrom(scl)) {
      return Publication.class;
    }
    return (Class<Publication>) scl;
  }

  public Map<String, Object> getQueryFilterContext() {
    return queryFilterContext;
  }

  public boolean getSearchInTrash() {
    return searchInTrash;
  }

  /**
   * getDescription reads this flag and adds the trashed note for a logged member when neither
   * status branch applied. printParams prints it only when it is true.
   */
  public void setSearchInTrash(boolean searchInTrash) {
    this.searchInTrash = searchInTrash;
  }
}
