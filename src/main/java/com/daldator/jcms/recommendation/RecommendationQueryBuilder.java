package com.daldator.jcms.recommendation;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PagerParams;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.db.FakeCriteria;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.PagerHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Factory used to build a query that will fetch Recommendation objects depending on defined filters.
 *
 */
public class RecommendationQueryBuilder {

  /**
   * Revision identifier.
   */
  public static final String REVISION = "$Revision: 97278 $";


  private static final Logger LOGGER     = Logger
      .getLogger(RecommendationQueryBuilder.class);
  private static final Channel                CHANNEL    = Channel.getChannel();

  private static final String DEFAULT_SORT = "cdate";

  /**
   * Shared by every builder and returned whenever the filters are invalid or match nothing, so
   * callers always get a non-null page.
   */
  private static final PageResult<Recommendation> EMPTY_PAGE_RESULT = new PageResult<>();

  /**
   * Filled by the first successful getResults call and returned as is afterwards, so later filter
   * or pager changes are not reflected in it.
   */
  private PageResult<Recommendation> results;

  // Filters definition
  private SendMode           sendMode;
  private Member             author;
  private Member             recipient;
  private Alert.Level[]      levels;
  private Date               startDate;
  private Date               endDate;
  private Workspace          workspace;

  private PagerParams pager = new PagerParams();

  public RecommendationQueryBuilder() {
    // Recommendations are ordered by creation date unless sort is called.
    pager.sort(DEFAULT_SORT);
  }

  /**
   * Create new query builder from an already existing one.
   *  
   * @param recommendationQueryBuilder
   */
  public RecommendationQueryBuilder(RecommendationQueryBuilder recommendationQueryBuilder) {
    // Runs the default constructor first so the pager exists; it is then replaced by a copy of the
    // source pager, so the source's sort wins. Cached results and dateCriterion are not carried
    // over, so the new builder queries afresh.
    this();
    author(recommendationQueryBuilder.author);
    recipient(recommendationQueryBuilder.recipient);
    levels(recommendationQueryBuilder.levels);
    startDate(recommendationQueryBuilder.startDate);
    endDate(recommendationQueryBuilder.endDate);
    sendMode(recommendationQueryBuilder.sendMode);
    workspace(recommendationQueryBuilder.workspace);
    pager = new PagerParams(recommendationQueryBuilder.pager);
  }
  
  /**
   * Get the count of {@link #getResults()}.
   * 
   * @return The count of results querying with set criteria.
   */
  public int getResultsCount() {
    // validateCriteria either returns true or throws IllegalArgumentException when sendMode or the
    // member it needs is null.
    if (!validateCriteria()) {
      return 0;
    }

    Criteria criteria;
    try {
      criteria = getCriteria();
    } catch (InvalidFilterException e) {
      return 0;
    }

    // Each call builds a new Criteria, so the count query carries no order or paging.
    return HibernateUtil.queryCount(criteria);
  }

  /**
   * Execute query and return {@link PageResult} with recommendations matching the criteria.
   * <p>
   * Set criteria can be invalid and will cause no result.
   * </p>
   * <p>
   * If the result count equals 0 an empty PageResult is returned.
   * </p>
   * 
   * @return all recommendations matching the criteria
   * @see PageResult
   */
  public PageResult<Recommendation> getResults() {
    if (results != null) {
      return results;
    }
    if (!validateCriteria()) {
      return EMPTY_PAGE_RESULT;
    }
    // The total is fetched first so paging can be clamped against it, and a zero total skips the
    // list query altogether.
    int tmpCount = getResultsCount();
    if (tmpCount <= 0) {
      return EMPTY_PAGE_RESULT;
    }

    try {
      // Init
      Criteria criteria = getCriteria();
      setCriteriaPaging(criteria, tmpCount);
      results = queryRecommendations(criteria, tmpCount);

      if (LOGGER.isDebugEnabled()) {
        // Shadows the field on purpose to log only the current page.
        List<Recommendation> results = this.results.getResultList();
        LOGGER.debug(MessageFormat.format("{0}/{1} results. {2}, {3}", results.size(),
            tmpCount, this, criteria));

        if (LOGGER.isTraceEnabled()) {
          int index = 0;
          for (Recommendation recommendation : results) {
            LOGGER.trace("\tResult\u00a0#" + ++index + "."
                + recommendation.getDataName(CHANNEL.getLanguage()));
          }
        }
      }
    } catch (InvalidFilterException e) {
      // Caches the shared empty page, so a filter error is not retried on later calls.
      results = EMPTY_PAGE_RESULT;
    }

    return results;
  }

  /**
   * Get base criteria for queries, to which, depending on options, more restrictions will be added
   * to widden or narrow the set of results.
   *
   * @param useCache
   *          true to use the cache
   * @return base criteria (without filter restrictions)
   */
  private Criteria getCriteria(final boolean useCache) {
    Criteria criteria;
    // In fail-safe mode no Hibernate session is opened and a FakeCriteria is used instead.
    if (!CHANNEL.isFailSafeMode()) {
      criteria = HibernateUtil.getSession().createCriteria(Recommendation.class);
      criteria.setCacheable(useCache);
    } else {
      criteria = new FakeCriteria();
    }
    return criteria;
  }

  protected static final String RECEIVED_RECIPIENT_EXCEPTION_EXPECTED_MESSAGE = "In sendMode "
      + SendMode.RECEIVED.getValue() + ", recipient filter must not be null";

  protected static final String SEND_AUTHOR_EXCEPTION_EXPECTED_MESSAGE = "In sendMode"
      + SendMode.SENT.getValue() + ", author filter must not be null";

  protected static final String SEND_MODE_EXCEPTION_EXPECTED_MESSAGE = "sendMode must not be null.";

  /**
   * Overwritten by each getCriterion call with the result of getDateCriterion, which hands back
   * any non-null value it already holds. Once it is set explicitly or by a first query, it takes
   * precedence over startDate and endDate for every later query of this builder.
   */
  Criterion dateCriterion;

  /**
   * Fails fast with IllegalArgumentException instead of returning false. RECEIVED needs a
   * recipient and SENT needs an author.
   */
  private boolean validateCriteria() {
    if (getSendMode() == null) {
      throw new IllegalArgumentException(SEND_MODE_EXCEPTION_EXPECTED_MESSAGE);
    }
    if (getSendMode() == SendMode.SENT && getAuthor() == null) {
      throw new IllegalArgumentException(SEND_AUTHOR_EXCEPTION_EXPECTED_MESSAGE);
    }
    if (getSendMode() == SendMode.RECEIVED && getRecipient() == null) {
      throw new IllegalArgumentException(RECEIVED_RECIPIENT_EXCEPTION_EXPECTED_MESSAGE);
    }
    return true;
  }

  private Criteria getCriteria() throws InvalidFilterException {
    // The base Criteria is built first and handed to the filters.
    Criteria criteria = getCriteria(true);

    Criterion criterion = getCriterion(criteria);
    if (criterion != null) {
      criteria.add(criterion);
    }

    return criteria;
  }

  /**
   * Every non-null filter is ANDed in, in this order: date, levels, sending mode, workspace. With
   * no filter the result is null and the query is unrestricted.
   */
  private Criterion getCriterion(Criteria criteria) throws InvalidFilterException {
    Criterion criterion = null;

    // Filter by date
    dateCriterion = getDateCriterion(startDate, endDate, CHANNEL.getLocale());
    if (dateCriterion != null) {
      criterion = HibernateUtil.buildAndCriterion(criterion, dateCriterion);
    }

    Criterion levelsCriterion = getLevelsCriterion(levels);
    if (levelsCriterion != null) {
      criterion = HibernateUtil.buildAndCriterion(criterion, levelsCriterion);
    }

    // Filter by sending mode (i.e. sent by or sent to)
    Criterion sendingCriterion = getSendingCriterion(criteria, sendMode, author, recipient);
    if (sendingCriterion != null) {
      criterion = HibernateUtil.buildAndCriterion(criterion, sendingCriterion);
    }

    // Filter by workspace
    Criterion workspaceCriterion = getWorkspaceCriterion();
    if (workspaceCriterion != null) {
      criterion = HibernateUtil.buildAndCriterion(criterion, workspaceCriterion);
    }

    return criterion;
  }

  /**
   * @param criteria criteria on which a group alias may be created
   * @param sendMode sending mode (sent or received)
   * @param author (can be null) to build author part of the criterion (if sendMode = SENT)
   * @param recipient (can be null) to build recipient part of the criterion (if sendMode = RECEIVED)
   * @return HQL criterion for author and/or recipient, if defined; null otherwise
   * @throws InvalidFilterException
   */
  private static Criterion getSendingCriterion(Criteria criteria,
                                               SendMode sendMode,
                                               Member author,
                                               Member recipient) throws InvalidFilterException {
    // Both author and recipient are applied whenever they are set; the mode only decides which one
    // is mandatory. For example, RECEIVED with author A and recipient R gives (R directly or
    // through a group) AND authorId = A, and each flag keeps the mode's own member from being
    // added twice.
    Criterion criterion = null;
    boolean filterOnlyCurrentMode = true;
    boolean filterOnlyOtherMode = true;
    if (sendMode != null) {
      switch (sendMode) {
        case RECEIVED:
          if (recipient == null) {
            throw new InvalidFilterException(SendMode.class.getSimpleName() + "." + SendMode.RECEIVED.getValue() + " filter requires 'recipient' to be set.");
          }
          Criterion recipientCriterion = getRecipientCriterion(criteria, recipient);
          if (recipientCriterion != null) {
            criterion = HibernateUtil.buildAndCriterion(criterion, recipientCriterion);
          }
          // The recipient is already applied; the author may still be added below.
          filterOnlyCurrentMode = false;
          break;
        case SENT :
          if (author == null) {
            throw new InvalidFilterException(SendMode.class.getSimpleName() + "." + SendMode.SENT.getValue() + " filter requires 'author' to be set.");
          }
          Criterion authorCriterion = getAuthorCriterion(author);
          if (authorCriterion != null) {
            criterion = HibernateUtil.buildAndCriterion(criterion, authorCriterion);
          }
          // The author is already applied; the recipient may still be added below.
          filterOnlyOtherMode = false;
          break;
      }
    }

    if (filterOnlyOtherMode) {
      Criterion authorCriterion = getAuthorCriterion(author);
      if (authorCriterion != null) {
        criterion = HibernateUtil.buildAndCriterion(criterion, authorCriterion);
      }
    }
    if (filterOnlyCurrentMode) {
      Criterion recipientCriterion = getRecipientCriterion(criteria, recipient);
      if (recipientCriterion != null) {
        criterion = HibernateUtil.buildAndCriterion(criterion, recipientCriterion);
      }
    }

    return criterion;
  }

  private static Criterion getLevelsCriterion(Alert.Level[] levels){
    Criterion criterion = null;

    // A null or empty array means no level filter. One level gives an equality test and several
    // give an IN list.
    if (levels == null) {
      return criterion;
    }
    if (levels.length == 1) {
      criterion = Restrictions.eq("levelValue", Util.getFirst(levels).getValue());
    } else if (levels.length > 1) {
      Collection<Integer> levelsKey = new ArrayList<>();
      for (Alert.Level level : levels) {
        levelsKey.add(level.getValue());
      }
      criterion = HibernateUtil.buildInCriterion("levelValue", levelsKey);
    }

    return criterion;
  }

  /**
   * @param author (can be null) to build author part of the criterion (if sendMode = SENT)
   * @return HQL criterion for author, if defined; null otherwise
   */
  private static Criterion getAuthorCriterion(Member author) {
    if (author == null) {
      return null;
    }

    return Restrictions.eq("authorId", author.getId());
  }
  
  public void setDateCriterion(Criterion dateCriterion) {
    this.dateCriterion = dateCriterion;
  }

  /**
   * @param startDate (can be null) to build start date part of the criterion
   * @param endDate (can be null) to build end date part of the criterion
   * @return HQL criterion for start and/or end date, if defined; else null
   */
  private Criterion getDateCriterion(Date startDate, Date endDate, Locale locale) {
    // An explicitly set or previously built criterion wins over the start and end dates.
    if (dateCriterion != null) {
      return dateCriterion;
    }
    if (startDate == null && endDate == null) {
      return null;
    }
    // Bounds are widened to whole days in the channel locale, so a start time in the afternoon
    // still includes that whole day and the end date includes its last moment.
    if (startDate != null && endDate == null) {
      return Restrictions.ge("cdate", DateUtil.getDayStartDate(startDate, locale));
    }
    if (startDate == null && endDate != null) {
      return Restrictions.le("cdate", DateUtil.getDayEndDate(endDate, locale));
    }
    // Both bounds are inclusive.
    return Restrictions.between("cdate", DateUtil.getDayStartDate(startDate, locale),
        DateUtil.getDayEndDate(endDate, locale));
  }

  private static Criterion getRecipientCriterion(Criteria criteria, Member recipient) {
    if (recipient == null) {
      return null;
    }

    // Matches recommendations addressed to the member directly.
    Criterion crit = HibernateUtil.buildCollectionCriterion(Recommendation.class,
        "recipientIdSet", recipient.getId());

    // With no groups, only the direct test is needed.
    if (Util.isEmpty(recipient.getGroups())) {
      return crit;
    }

    Set<String> theGroupIdSet = JcmsUtil.dataCollectionToIdSet(Util.getArrayList(recipient
        .getGroups()));

    // The member matches either directly or through any one of their groups. The group test is a
    // sub-select, so recommendations without any group can still match on the direct recipient test.
    return HibernateUtil.buildOrCriterion(crit, HibernateUtil.buildCollectionCriterion("groupIdSet", theGroupIdSet));
  }

  private Criterion getWorkspaceCriterion() {
    if (workspace == null) {
      return null;
    }
    return Restrictions.eq("workspaceId", workspace.getId());
  }

  /**
   * Needs the total match count to clamp the start index.
   */
  private void setCriteriaPaging(Criteria criteria, int searchCount) {
    if (pager.getSort() == null) {
      pager.sort(DEFAULT_SORT);
    }

    // Sorting ignores case in both directions.
    criteria.addOrder(pager.isReverse() ? Order.desc(pager.getSort()).ignoreCase() : Order.asc(pager.getSort()).ignoreCase());

    int start = pager.getStart();
    int count = pager.getPageSize();
    // If showAll, do NOT use start and count criteria but simply the one
    // returned by the search for the first value (a full-list will be
    // displayed)
    if (pager.isPagerAll()) {
      start = 0;
      count = PagerHandler.PAGER_ALL_LIMIT;
    } else {
      // The start is clamped to the last existing row, then rounded down to a page boundary. For
      // example, with 45 matches, start 50 and page size 20: min(44, 50) = 44, then 44 - 44 % 20 =
      // 40.
      start = Math.max(0, Math.min(searchCount - 1, start));
      start = start - start % count;
    }
    // Set paging
    int maxResults = Math.min(Math.min(count, searchCount), PagerHandler.PAGER_ALL_LIMIT);
    criteria.setFirstResult(start);
    criteria.setMaxResults(maxResults);
  }

  /**
   * Execute query from criteria and return {@link PageResult} with recommendations matching the criteria.
   * 
   * @return all recommendations matching the criteria
   * @see PageResult
   */
  private static PageResult<Recommendation> queryRecommendations(final Criteria criteria, final int count) {
    // The page total is the full match count rather than the list size, so callers can render
    // pagination.
    List<Recommendation> resultList = criteria.list();
    PageResult<Recommendation> pageResult;
    if (count >= 0) {
      pageResult = new PageResult<>(count, true, resultList);
    } else {
      // Fake result
      pageResult = new PageResult<>(resultList.size(), true, resultList);
    }
    return pageResult;
  }
  
  /**
   * Enum that defines the mode of sending of recommendations
   */
  public enum SendMode {

    RECEIVED("received", "ui.recommendation.received"),
    SENT("sent", "ui.recommendation.sent");

    private String value;
    private String labelProp;

    SendMode(final String value, final String labelProp) {
      this.value = value;
      this.labelProp = labelProp;
    }

    public String getValue() {
      return value;
    }

    /**
     * Comparison ignores case, and null is compared as an empty string, so it matches neither
     * mode.
     */
    public boolean equalsIgnoreCase(final String other) {
      return getValue().equalsIgnoreCase(Util.getString(other, ""));
    }

    public String getLabelProp() {
      return labelProp;
    }

    public String getLabel(final String lg) {
      return JcmsUtil.glp(lg, labelProp);
    }

    /**
     * return a {@link SendMode} object from its string value. If parameter value is incorrect, returns null.
     * 
     * @param sendMode the value of mode
     * @return a {@link SendMode} object from its string value. If parameter value is incorrect, returns null.
     */
    public static SendMode getFromKey(final String sendMode) {
      // Returns null for null or unknown keys, so callers must check the result.
      for (SendMode mode : SendMode.values()) {
        if (mode.equalsIgnoreCase(sendMode)) {
          return mode;
        }
      }
      return null;
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(SendMode.class.getSimpleName());
      builder.append(" [");
      if (this.value != null) {
        builder.append("value=");
        builder.append(this.value);
      }
      builder.append("]");
      return builder.toString();
    }
    
  }

  /**
   * @return Author, may be null
   */
  public Member getAuthor() {
    return author;
  }

  /**
   * @return Alert Levels, may be null
   */
  public Alert.Level[] getLevels() {
    return levels;
  }

  /**
   * @return Recipient, may be null
   */
  public Member getRecipient() {
    return recipient;
  }

  /**
   * @return Send mode, may be null
   */
  public SendMode getSendMode() {
    return sendMode;
  }

  /**
   * @return Start date, may be null
   */
  public Date getStartDate() {
    return startDate;
  }

  /**
   * @return End date, may be null
   */
  public Date getEndDate() {
    return endDate;
  }

  /**
   * Only include recommendations sent by this author
   * 
   * @param author
   * @return this query builder
   */
  public RecommendationQueryBuilder author(final Member author) {
    this.author = author;
    return this;
  }

  /**
   * Only include recommendations sent before this specified date (or from Calendar)
   * 
   * @param endDate
   * @return this query builder
   */
  public RecommendationQueryBuilder endDate(final Date endDate) {
    this.endDate = endDate;
    return this;
  }

  /**
   * @see #endDate(Date)
   */
  public RecommendationQueryBuilder endDate(final Calendar endDate) {
    // A null Calendar leaves the current end date untouched, while endDate(Date) with null clears
    // it.
    if (endDate != null) {
      endDate(endDate.getTime());
    }
    return this;
  }

  /**
   * Include only alerts with these levels
   * 
   * @param levels
   * @return this query builder
   */
  public RecommendationQueryBuilder levels(final Alert.Level... levels) {
    // Calling with no argument stores an empty array, which applies no level filter.
    this.levels = levels;
    return this;
  }

  /**
   * Only include recommendations received by this recipient, either directly or through a group
   * membership
   * 
   * @param recipient
   * @return this query builder
   */
  public RecommendationQueryBuilder recipient(final Member recipient) {
    this.recipient = recipient;
    return this;
  }

  /**
   * Only include recommendations that have the following {@link SendMode}.
   * 
   * @param sendMode the mode
   * @return this query builder
   */
  public RecommendationQueryBuilder sendMode(final SendMode sendMode) {
    this.sendMode = sendMode;
    return this;
  }

  /**
   * Only include recommendations sent after this specified date (or from Calendar)
   * 
   * @param startDate
   * @return this query builder
   */
  public RecommendationQueryBuilder startDate(final Date startDate) {
    this.startDate = startDate;
    return this;
  }

  /**
   * @see #startDate(Date)
   * @return this query builder
   */
  public RecommendationQueryBuilder startDate(final Calendar startDate) {
    // A null Calendar leaves the current start date untouched, while startDate(Date) with null
    // clears it.
    if (startDate != null) {
      startDate(startDate.getTime());
    }
    return this;
  }

  /**
   * Only include recommendations with data coming from this workspace
   * 
   * @param workspace
   * @return this query builder
   */
  public RecommendationQueryBuilder workspace(final Workspace workspace) {
    this.workspace = workspace;
    return this;
  }
  
  /**
   * @see PagerParams#sort(String)
   */
  public RecommendationQueryBuilder sort(final String attrName) {
    this.pager.sort(attrName);
    return this;
  }

  /**
   * @see PagerParams#reverse(boolean)
   */
  public RecommendationQueryBuilder reverse(final boolean reverse) {
    this.pager.reverse(reverse);
    return this;
  }

  /**
   * @see PagerParams#start(int)
   */
  public RecommendationQueryBuilder start(final int startIndex) {
    this.pager.start(startIndex);
    return this;
  }

  /**
   * @see PagerParams#pageSize(int)
   */
  public RecommendationQueryBuilder pageSize(final int pageSize) {
    this.pager.pageSize(pageSize);
    return this;
  }

  /**
   * @see PagerParams#pagerAll(boolean)
   */
  public RecommendationQueryBuilder pagerAll(final boolean pagerAll) {
    this.pager.pagerAll(pagerAll);
    return this;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(RecommendationQueryBuilder.class.getSimpleName());
    builder.append(" [");
    if (this.author != null) {
      builder.append("author=");
      builder.append(this.author);
      builder.append(", ");
    }
    if (this.levels != null) {
      builder.append("levels=");
      builder.append(Arrays.toString(this.levels));
      builder.append(", ");
    }
    if (this.sendMode != null) {
      builder.append("sendMode=");
      builder.append(this.sendMode.getValue());
      builder.append(", ");
    }
    if (this.recipient != null) {
      builder.append("recipient=");
      builder.append(this.recipient);
      builder.append(", ");
    }
    if (this.startDate != null) {
      builder.append("startDate=");
      builder.append(this.startDate);
      builder.append(", ");
    }
    if (this.endDate != null) {
      builder.append("endDate=");
      builder.append(this.endDate);
      builder.append(", ");
    }
    if (this.workspace != null) {
      builder.append("workspace=");
      builder.append(this.workspace);
      builder.append(", ");
    }
    if (this.pager != null) {
      builder.append(this.pager);
    }
    builder.append("]");
    return builder.toString();
  }

  static class InvalidFilterException extends Exception {
    InvalidFilterException(String message) {
      super(message);
    }
  }

}
