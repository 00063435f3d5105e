/*
 * Collects alert search filters through chained setters, combines them into one Hibernate
 * Criterion, and runs a count query and a sorted, paged list query on Alert. A recipient is
 * mandatory: validateCriteria throws IllegalArgumentException before any query runs when it is
 * missing. getResults asks getResultsCount for the total, then builds a Criteria whose start and
 * size come from the PagerParams bounded by that total, and caches the resulting PageResult. The
 * combined criterion and the results are each built once and then reused, so one instance serves a
 * single query setup. In fail-safe mode, FakeCriteria is used instead of a session Criteria.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PagerParams;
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

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Builds and executes the query filtering the Alerts.
 */
public class AlertQueryBuilder {
  
  public static final String REVISION = "$Revision: 114560 $";
  
  private static final Logger LOGGER = Logger.getLogger(AlertQueryBuilder.class);
  private static final Channel CHANNEL = Channel.getChannel();
  
  /**
   * Sort property used when the pager has none; the constructor sets it, and getCriteria restores
   * it if the sort was cleared.
   */
  private static final String DEFAULT_SORT = "cdate";
  
  /**
   * Shared empty page returned when the count is zero; it is not stored in results, so a later
   * call queries again.
   */
  private static final PageResult<Alert> EMPTY_PAGE_RESULT = new PageResult<>();
  
  protected static final String RECIPIENT_EXCEPTION_EXPECTED_MESSAGE = "Recipient filter must not be null";
  
  /**
   * Cached outcome of getResults; once set, every later call returns it without querying.
   */
  private PageResult<Alert> results;
  
  // filters
  private PagerParams pager = new PagerParams();
  private Member author;
  private Member recipient; // mandatory
  private Alert.Level[] levels;
  private ReadMode readMode;
  private Date startDate;
  private Date endDate;
  private Workspace workspace;
  
  /**
   * AND of all non-null filter restrictions, built lazily by getCriterion and then reused, so
   * setter calls made after the first query no longer change it.
   */
  private Criterion criterion;
  /**
   * Date restriction; when it is preset through setDateCriterion, it replaces the one derived from
   * startDate and endDate.
   */
  Criterion dateCriterion;
  
  /**
   * Every new builder starts with DEFAULT_SORT as its sort property.
   */
  public AlertQueryBuilder() {
    this.pager.sort(AlertQueryBuilder.DEFAULT_SORT);
  }
  
  /**
   * Copy constructor
   */
  public AlertQueryBuilder(AlertQueryBuilder source) {
    this(); // Initializes the default sort
    if (source != null) {
      // Copies the filters through the fluent setters; the cached criterion, dateCriterion and
      // results are not copied, so the copy builds its query afresh.
      this.author(source.author).recipient(source.recipient).levels(source.levels).read(source.readMode)
          .startDate(source.startDate).endDate(source.endDate).workspace(source.workspace);
      
      // Replaces the default pager made by this() with one built from the source's pager.
      this.pager = new PagerParams(source.pager);
    }
  }
  
  /**
   * Get the number of results for the query.
   * 
   * @return int count
   */
  public int getResultsCount() {
    // Check filters consistency (particularly recipient)
    if (!this.validateCriteria()) {
      return 0;
    }
    
    // Reached only with a recipient set, since validateCriteria throws IllegalArgumentException
    // otherwise.
    int totalCount = HibernateUtil.queryCount(Alert.class, this.getCriterion());
    // In count mode, getCriteria adds only the criterion, with no ordering or paging, and requests
    // caching.
    return HibernateUtil.queryCount(this.getCriteria(this.getCriterion(), totalCount, true, true));
  }
  
  /**
   * Execute and get the result of the query.
   * 
   * @return PageResult
   */
  @SuppressWarnings("unchecked")
  public PageResult<Alert> getResults() {
    
    // Results are computed once per builder; later calls return the cached page even if the
    // filters or paging have changed since.
    if (this.results == null) {
      
      // Check filters consistency (particularly recipient)
      if (!this.validateCriteria()) {
        return EMPTY_PAGE_RESULT;
      }
      
      // The count reruns validation and builds the criterion, which the list query below then
      // reuses from the cache.
      int totalCount = this.getResultsCount();
      
      // A zero count skips the list query and leaves results null.
      if (totalCount <= 0) {
        return EMPTY_PAGE_RESULT;
      }
      
      // Same criterion as the count, now with ordering and the page window; totalCount bounds both
      // the start offset and the row count.
      final Criteria crit = this.getCriteria(this.getCriterion(), totalCount, true, false);
      List<Alert> result = crit.list();
      
      this.results = new PageResult<>(totalCount, true, result);
      
      if (LOGGER.isDebugEnabled()) {
        List<Alert> resultList = this.results.getResultList();
        LOGGER.debug(MessageFormat.format("{0}/{1} results. {2}, {3}", resultList.size(), totalCount, this, crit));
        
        if (LOGGER.isTraceEnabled()) {
          // Trace logging lists each alert with a 1-based index and its getDataName value in the
          // channel language.
          int index = 0;
          for (Alert alert : resultList) {
            index++;
            LOGGER.trace("\tResult\u00a0#" + index + ". " + alert.getDataName(CHANNEL.getLanguage()));
          }
        }
      }
      
    }
    
    return this.results;
  }
  
  // ---------------------------------------------------------------
  // Private methods
  // ---------------------------------------------------------------
  
  private boolean validateCriteria() {
    // A missing recipient throws instead of returning false, so no query runs without a recipient
    // restriction.
    if (!validateRecipient()) {
      throw new IllegalArgumentException(RECIPIENT_EXCEPTION_EXPECTED_MESSAGE);
    }
    return true;
  }
  
  private boolean validateRecipient() {
    return (this.recipient != null);
  }
  
  private Criterion getCriterion() {
    if (this.criterion == null) {
      
      // Each non-null restriction is ANDed onto the accumulated criterion in a fixed order:
      // author, date, levels, recipient, read state, workspace.
      Criterion c = this.getAuthorCriterion();
      if (c != null) {
        this.criterion = HibernateUtil.buildAndCriterion(this.criterion, c);
      }
      
      // The result is stored in dateCriterion, so a restriction preset through setDateCriterion is
      // kept; dates are taken as whole days in the channel locale.
      this.dateCriterion = this.getDateCriterion(CHANNEL.getLocale());
      if (this.dateCriterion != null) {
        this.criterion = HibernateUtil.buildAndCriterion(this.criterion, this.dateCriterion);
      }
      
      c = this.getLevelsCriterion();
      if (c != null) {
        this.criterion = HibernateUtil.buildAndCriterion(this.criterion, c);
      }
      
      c = this.getRecipientCriterion();
      if (c != null) {
        this.criterion = HibernateUtil.buildAndCriterion(this.criterion, c);
      }
      
      c = this.getReadCriterion();
      if (c != null) {
        this.criterion = HibernateUtil.buildAndCriterion(this.criterion, c);
      }
      
      c = this.getWorkspaceCriterion();
      if (c != null) {
        this.criterion = HibernateUtil.buildAndCriterion(this.criterion, c);
      }
      
    }
    return this.criterion;
  }
  
  private Criterion getRecipientCriterion() {
    if (this.recipient == null) {
      return null;
    }
    return Restrictions.eq("recipientId", this.recipient.getId());
  }
  
  private Criterion getLevelsCriterion() {
    if (this.levels == null) {
      return null;
    }
    
    // One level gives an equality test on levelValue; several levels give an IN list of their
    // values.
    if (this.levels.length == 1) {
      Alert.Level level = Util.getFirst(this.levels);
      return Restrictions.eq("levelValue", level.getValue());
    }
    
    if (this.levels.length > 1) {
      Collection<Object> criterionCollection = new ArrayList<>();
      
      for (Alert.Level level : this.levels) {
        criterionCollection.add(level.getValue());
      }
      
      return Restrictions.in("levelValue", criterionCollection);
    }
    
    // An empty array reaches here and adds no level restriction, the same as null.
    return null;
  }
  
  private Criterion getReadCriterion() {
    
    if (this.readMode == null) {
      return null;
    }
    
    // ALL, like null, leaves the read state unrestricted; modes are compared by their string
    // value.
    if (ReadMode.ALL.getValue().equals(this.readMode.getValue())) {
      return null;
    }
    
    // READ gives read = true and NOT_READ gives read = false.
    return Restrictions.eq("read", this.readMode.equals(ReadMode.READ));
  }
  
  private Criterion getAuthorCriterion() {
    if (this.author == null) {
      return null;
    }
    return Restrictions.eq("authorId", this.author.getId());
  }
  
  /**
   * Presets the date restriction; it must be called before the first query, because getCriterion
   * caches the combined criterion.
   */
  void setDateCriterion(Criterion c) {
    this.dateCriterion = c;
  }
  
  private Criterion getDateCriterion(Locale locale) {
    
    if (this.dateCriterion != null) {
      return this.dateCriterion;
    }
    
    if (this.startDate == null && this.endDate == null) {
      return null;
    }
    // Only a start date: from the start of that day onward.
    if (this.startDate != null && this.endDate == null) {
      return Restrictions.ge("cdate", DateUtil.getDayStartDate(this.startDate, locale));
    }
    // Only an end date: up to the end of that day.
    if (this.startDate == null && this.endDate != null) {
      return Restrictions.le("cdate", DateUtil.getDayEndDate(this.endDate, locale));
    }
    // Both dates give an inclusive range from the start of the first day to the end of the last;
    // the same date twice covers that one whole day.
    return Restrictions.between("cdate", DateUtil.getDayStartDate(this.startDate, locale), DateUtil.getDayEndDate(this.endDate, locale));
  }
  
  private Criterion getWorkspaceCriterion() {
    if (this.workspace == null) {
      return null;
    }
    return Restrictions.eq("workspaceId", this.workspace.getId());
  }
  
  /**
   * Returns a {@link Criteria} object for the current search criteria.
   * <p>
   * For a count query, no ordering nor paging is applied.
   */
  private Criteria getCriteria(Criterion criterion, int totalCount, boolean cache, boolean countQuery) {
    Criteria crit = null;
    // In fail-safe mode no session is used; FakeCriteria receives the same restrictions, ordering
    // and paging, but the cache flag is not applied.
    if (!CHANNEL.isFailSafeMode()) {
      crit = HibernateUtil.getSession().createCriteria(Alert.class);
      crit.setCacheable(cache);
    } else {
      crit = new FakeCriteria();
    }
    
    if (criterion != null) {
      crit.add(criterion);
    }
    
    if (countQuery) {
      return crit;// Reset pager here is useless as it won't be applied
      // to the result since we have a "select count(*)) from ..."
      // and not a "select * from ..."
    }
    
    // A sort cleared after construction falls back to DEFAULT_SORT.
    if (this.pager.getSort() == null) {
      this.pager.sort(AlertQueryBuilder.DEFAULT_SORT);
    }
    // Ordering is case-insensitive, and descending when the pager is reversed.
    Order order = this.pager.isReverse() ? Order.desc(this.pager.getSort()).ignoreCase() : Order.asc(this.pager.getSort()).ignoreCase();
    
    crit.addOrder(order);
    
    int pagerStart = this.pager.getStart();
    int pageSize = this.pager.getPageSize();
    
    int start;
    // Paging all ignores the start and fetches from the first row, up to PAGER_ALL_LIMIT rows.
    if (this.pager.isPagerAll()) {
      start = 0;
      pageSize = PagerHandler.PAGER_ALL_LIMIT;
    } else {
      // keep start within the results and align it on a page boundary
      pagerStart = Math.max(0, Math.min(totalCount - 1, pagerStart));
      // Example: with totalCount 45, start 50 and pageSize 20, start is clamped to 44 and aligned
      // down to 40, so the last page (rows 40 to 44) is fetched. pageSize must be positive,
      // because it is the divisor here.
      start = pagerStart - (pagerStart % pageSize);
    }
    
    // The row count is capped by the total and by PAGER_ALL_LIMIT, even when paging normally.
    int maxResults = Math.min(pageSize, totalCount);
    maxResults = Math.min(maxResults, PagerHandler.PAGER_ALL_LIMIT);
    crit.setFirstResult(start);
    crit.setMaxResults(maxResults);
    
    return crit;
  }
  
  // ---------------------------------------------------------------
  // Types
  // ---------------------------------------------------------------
  
  /**
   * Allowed values for the unread/read property filter.
   */
  public enum ReadMode {
    /**
     * Each constant pairs the value used for lookup and comparison with the property key of its
     * display label.
     */
    READ("read", "alert.list.lbl.read-mode.read"), NOT_READ("not-read", "alert.list.lbl.read-mode.not-read"), ALL("all", "alert.list.lbl.read-mode.all");
    
    private String value;
    private String labelProp;
    
    private ReadMode(String value, String labelProp) {
      this.value = value;
      this.labelProp = labelProp;
    }
    
    public String getValue() {
      return this.value;
    }
    
    /**
     * Compares the given string with this mode's value, ignoring case.
     */
    public boolean equalsIgnoreCase(String readMode) {
      return this.getValue().equalsIgnoreCase(Util.getString(readMode, ""));
    }
    
    public String getLabel(String lang) {
      return JcmsUtil.glp(lang, this.labelProp);
    }
    
    /**
     * Looks up a mode by value ignoring case, so "NOT-READ" gives NOT_READ; an unknown key gives
     * null, which getReadCriterion treats as no read filter.
     */
    public static ReadMode getFromKey(String key) {
      for (ReadMode enumValue : ReadMode.values()) {
        if (enumValue.equalsIgnoreCase(key)) {
          return enumValue;
        }
      }
      
      return null;
    }
    
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(ReadMode.class.getSimpleName()).append(" [");
      if (this.value != null) {
        builder.append("value=").append(this.value);
      }
      builder.append("]");
      return builder.toString();
    }
    
  }
  
  // ---------------------------------------------------------------
  // Getters and setters
  // ---------------------------------------------------------------
  
  public AlertQueryBuilder author(Member author) {
    this.author = author;
    return this;
  }
  
  public AlertQueryBuilder endDate(Date endDate) {
    this.endDate = endDate;
    return this;
  }
  
  /**
   * A null calendar leaves the current end date unchanged rather than clearing it.
   */
  public AlertQueryBuilder endDate(Calendar calend) {
    if (calend != null) {
      this.endDate(calend.getTime());
    }
    return this;
  }
  
  /**
   * Stores the varargs array itself; calling with no arguments gives an empty array, which adds no
   * level filter.
   */
  public AlertQueryBuilder levels(Alert.Level... levels) {
    this.levels = levels;
    return this;
  }
  
  public AlertQueryBuilder recipient(Member recipient) {
    this.recipient = recipient;
    return this;
  }
  
  public AlertQueryBuilder read(ReadMode readMode) {
    this.readMode = readMode;
    return this;
  }
  
  public AlertQueryBuilder startDate(Date startDate) {
    this.startDate = startDate;
    return this;
  }
  
  /**
   * As with endDate, a null calendar keeps the current start date.
   */
  public AlertQueryBuilder startDate(Calendar calend) {
    if (calend != null) {
      this.startDate(calend.getTime());
    }
    return this;
  }
  
  public AlertQueryBuilder workspace(Workspace workspace) {
    this.workspace = workspace;
    return this;
  }
  
  // --- PagerParams --- //
  public void pagerParams(PagerParams pp) {
    // Keeps the given object itself, so later sort, start and paging calls on this builder modify
    // the caller's PagerParams.
    this.pager = pp;
  }
  
  public AlertQueryBuilder sort(String s) {
    this.pager.sort(s);
    return this;
  }
  
  public AlertQueryBuilder reverse(boolean r) {
    this.pager.reverse(r);
    return this;
  }
  
  public AlertQueryBuilder start(int s) {
    this.pager.start(s);
    return this;
  }
  
  public AlertQueryBuilder pageSize(int p) {
    this.pager.pageSize(p);
    return this;
  }
  
  public AlertQueryBuilder pagerAll(boolean p) {
    this.pager.pagerAll(p);
    return this;
  }
  
  // ---------------------------------------------------------------
  // Overrides
  // ---------------------------------------------------------------
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(AlertQueryBuilder.class.getSimpleName()).append(" [");
    if (this.author != null) {
      builder.append("author=").append(this.author).append(", ");
    }
    if (this.recipient != null) {
      builder.append("recipient=").append(this.recipient).append(", ");
    }
    if (this.levels != null) {
      builder.append("levels=").append(Arrays.toString(this.levels)).append(", ");
    }
    if (this.readMode != null) {
      builder.append("readMode=").append(this.readMode).append(", ");
    }
    if (this.startDate != null) {
      builder.append("startDate=").append(this.startDate).append(", ");
    }
    if (this.endDate != null) {
      builder.append("endDate=").append(this.endDate).append(", ");
    }
    if (this.workspace != null) {
      builder.append("workspace=").append(this.workspace).append(", ");
    }
    if (this.pager != null) {
      builder.append(this.pager);
    }
    builder.append("]");
    return builder.toString();
  }
  
}
