package com.daldator.jcms.tracking;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Browser;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Singleton class to manage Reader Tracker operations
 */
public class ReaderTrackerManager extends BasicDBListener implements DaldatorConstants, DBConstants, JPropertiesListener {

  public static final String REVISION = "$Revision: 135654 $";

  private static final Logger logger = Logger.getLogger(ReaderTrackerManager.class);

  /**
   * Created eagerly, so properties are read and listeners registered when the class loads.
   */
  private static final ReaderTrackerManager SINGLETON = new ReaderTrackerManager();

  /** {@value} <boolean> */
  public static final String READER_TRACKER_ANONYMIZE_PROP = "readertracker.anonymize.enabled.boolean";
  /** {@value} <string[]> */
  public static final String READER_TRACKER_TYPES_PROP = "readertracker.types";
  /** {@value} <string[]> */
  public static final String READER_TRACKER_TYPESOFF_PROP = "readertracker.types-off";
  /** {@value} <boolean> */
  public static final String READER_TRACKER_ENABLED_PROP = "readertracker.enabled.boolean";
  /** {@value} <boolean> */
  public static final String READER_TRACKER_WORKER_ACCESS_ENABLED_PROP = "readertracker.worker.access.enabled.boolean";
  /** {@value} <string[]> */
  public static final String READER_TRACKER_READ_ACK_TYPES = "readertracker.read-ack.types";

  /** {@value} */
  public static final String READER_TRACKER_CAN_ACCESS_TRACKING_ACL = "feature/reader-tracker";

  private static final String PREVIOUS_ACCESS_DATE_ATTRIBUTE = "readertracker.previous-access-date";

  private static final String PUBLICATION_ID_FIELD = "publicationId";
  private static final String ACCESS_TYPE_FIELD = "accessType";
  private static final String ACCESS_COUNT_FIELD = "accessCount";
  private static final String ACK_DATE_FIELD = "ackDate";

  private static final String REMOVED_FROM_CACHE = "ReaderTracker.REMOVED_FROM_CACHE";

  /**
   * This initializer runs before the constructor body, so init() can use channel.
   */
  private Channel channel = Channel.getChannel();

  private Class<?>[] readerTrackerTypes, readerTrackerTypesOff;

  private boolean anonymizeReaderTracker = false;
  private boolean readerTrackedEnabled = true;
  private boolean readerTrackerWorkerAccessEnabled = true;

  // LinkedHashMap must be synchronized for reorder (removeEldestEntry need it...)
  private Map<String, CacheEntry> readerCountCache;
  private Map<String, CacheEntry> accessCountCache;
  private Map<String, CacheEntry> downloadCountCache;

  private Set<Class<? extends Publication>> readAckClassSet;

  // Constructor

  private ReaderTrackerManager() {
    init();
  }

  /**
   * Returns the singleton
   */
  public static ReaderTrackerManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    channel.addPropertiesListener(this);
    initProperties();

    // The limit is read once at construction, so later property changes do not resize the caches.
    final int maxEntries = channel.getIntegerProperty("reader-tracker.cache.max-entries", 10000);
    // Each cache is an LRU map. With access order true, every get moves the key to the tail, and
    // removeEldestEntry drops the head once size exceeds maxEntries. With 10000 entries, the
    // 10001st put evicts the least recently read publication. Because a get reorders the map, even
    // reads need the synchronized wrapper.
    readerCountCache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(maxEntries, 0.75f, true) {
      @Override
      public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
        return size() > maxEntries;
      }
    });
    accessCountCache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(maxEntries, 0.75f, true) {
      @Override
      public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
        return size() > maxEntries;
      }
    });
    downloadCountCache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(maxEntries, 0.75f, true) {
      @Override
      public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
        return size() > maxEntries;
      }
    });

    if (channel.isJSyncEnabled()) {
      channel.addDBListener(this, ReaderTracker.class);
    }
  }

  @Override
  public void propertiesChange(JProperties props) {
    // Reloads only the flags and type lists. The caches and their limit are kept.
    initProperties();
  }

  private void initProperties() {
    readerTrackedEnabled = channel.getBooleanProperty(READER_TRACKER_ENABLED_PROP, true);
    anonymizeReaderTracker = channel.getBooleanProperty(READER_TRACKER_ANONYMIZE_PROP, false);
    readerTrackerWorkerAccessEnabled = channel.getBooleanProperty(READER_TRACKER_WORKER_ACCESS_ENABLED_PROP, true);

    String[] types = channel.getStringArrayProperty(READER_TRACKER_TYPES_PROP, null);
    if (types != null) {
      Class<?>[] typesClass = new Class<?>[types.length];
      // A name that does not resolve is logged and leaves a null slot in the array instead of
      // aborting the whole list.
      for (int i = 0; i < types.length; i++) {
        try {
          typesClass[i] = channel.getClass(types[i]);
        } catch (ClassNotFoundException e) {
          logger.warn(MessageFormat.format(
                  "Cannot find type : {0}. Remove type name \"{0}\" from property \"{1}\"", types[i],
                  READER_TRACKER_TYPES_PROP));
        }
      }
      readerTrackerTypes = (Class<?>[]) Util.cleanObjectArray(typesClass);
    } else {
      readerTrackerTypes = new Class[0];
    }

    types = channel.getStringArrayProperty(READER_TRACKER_TYPESOFF_PROP, null);
    if (types != null) {
      Class<?>[] typesClass = new Class<?>[types.length];
      for (int i = 0; i < types.length; i++) {
        try {
          typesClass[i] = channel.getClass(types[i]);
        } catch (ClassNotFoundException e) {
          logger.warn(MessageFormat.format(
                  "Cannot find type : {0}. Remove type name \"{0}\" from property \"{1}\"", types[i],
                  READER_TRACKER_TYPESOFF_PROP));
        }
      }
      readerTrackerTypesOff = (Class<?>[]) Util.cleanObjectArray(typesClass);
    } else {
      readerTrackerTypesOff = new Class[0];
    }

    // Set for easy check
    readAckClassSet = new HashSet<>();
    // When the property is unset, only Content and its subtypes accept read acks. Unknown class
    // names are skipped without a warning.
    for (String readAckClassName : channel.getStringArrayProperty(READER_TRACKER_READ_ACK_TYPES,
            new String[] { Content.class.getName() })) {
      Class readAckClass = channel.getClassOrNull(readAckClassName);
      if (readAckClass != null) {
        readAckClassSet.add(readAckClass);
      }
    }
  }

  // Properties helpers

  public boolean isReaderTrackerEnabled() {
    return readerTrackedEnabled;
  }

  public boolean isReaderTrackerWorkerAccessEnabled() {
    return readerTrackerWorkerAccessEnabled;
  }

  public boolean isReaderTrackerAnonymized() {
    return anonymizeReaderTracker;
  }

  /**
   * Check for type
   * 
   * @param type
   *          type to check
   * @return true if type can keep reader tracking
   */
  public boolean isTypeReaderTracked(Class<?> type) {
    // After initProperties this array is never null, so the null test only matters for a null
    // type.
    if (readerTrackerTypes == null || type == null) {
      return false;
    }

    // do not track privates text component
    if (PortalElement.class.isAssignableFrom(type)) {
      return false;
    }

    // Excluded types win over included types. An empty include list means every type that is not
    // excluded is tracked. Slots can be null where a class name did not resolve, hence the null
    // checks.
    if (Util.notEmpty(readerTrackerTypesOff)) {
      for (Class<?> elt : readerTrackerTypesOff) {
        if (elt != null && elt.isAssignableFrom(type)) {
          if (logger.isDebugEnabled()) {
            logger.debug(MessageFormat.format(
                    "ReaderTracker on type \"{0}\" is disabled. See property {1}",
                    type.getSimpleName(), READER_TRACKER_TYPESOFF_PROP));
          }
          return false;
        }
      }
    }

    if (Util.isEmpty(readerTrackerTypes)) {
      return true;
    }

    for (int i = 0; i < readerTrackerTypes.length; i++) {
      if (readerTrackerTypes[i] != null && readerTrackerTypes[i].isAssignableFrom(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return true if the object is tracked
   * 
   * @param p
   *          object
   * @return true if the object is tracked
   */
  public boolean isTracked(Publication p) {
    if (p == null) {
      return false;
    }
    // A publication that is not persisted has no id that rows could refer to, so it is never
    // tracked.
    if (!p.isPersisted()) {
      return false;
    }
    return p.isTracked();
  }

  public boolean hasBeenRead(Publication p) {
    if (p == null) {
      return false;
    }

    // This uses the count stored on the publication, not the cached database count.
    if (p.getReaderCount() > 0) {
      return true;
    }
    if (getDownloadCount(p) > 0) {
      return true;
    }

    return false;
  }

  /**
   * Returns the unique reader count for the Publication p.
   */
  public int getReaderCount(Publication p) {
    if (p == null) {
      return 0;
    }

    // -1 is the miss sentinel. It cannot clash with a real value because a row count is never
    // negative.
    int value = getCacheValue(this.readerCountCache, p.getId());
    if (value != -1) {
      return value;
    }

    // Access type 0 is a view. One row exists per reader, with all anonymous views sharing the row
    // whose author is null. The row count is therefore the number of distinct readers, and
    // anonymous visitors count as one.
    value = HibernateUtil.queryCount(ReaderTracker.class, new String[] { PUBLICATION_ID_FIELD,
        ACCESS_TYPE_FIELD }, new Object[] { p.getId(), Integer.valueOf(0) });

    addCache(readerCountCache, p, value);

    return value;
  }

  /**
   * return the publications access count, i.e. the sum of all ReaderTracker access count.
   */
  public int getReaderAccessCount(Publication p) {
    if (p == null) {
      return 0;
    }

    Criteria crit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
    crit.setProjection(Projections.sum(ACCESS_COUNT_FIELD));
    crit.add(Restrictions.eq(PUBLICATION_ID_FIELD, p.getId()));
    Object result = crit.uniqueResult();

    // A sum over no rows comes back null, and toInt turns it into 0.
    return Util.toInt(result, 0);
  }

  public int getAuthentifiedReaderUniqueAccessCount(Publication p) {
    if (p == null) {
      return 0;
    }

    Criteria crit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
    crit.setProjection(Projections.countDistinct("authorId"));
    crit.add(Restrictions.and(Restrictions.isNotNull("authorId"), Restrictions.eq(
        PUBLICATION_ID_FIELD, p.getId())));
    Object result = crit.uniqueResult();

    return Util.toInt(result, 0);
  }

  public int getAuthentifiedReaderAccessCount(Publication p) {
    if (p == null) {
      return 0;
    }

    Criteria crit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
    crit.setProjection(Projections.sum(ACCESS_COUNT_FIELD));
    crit
        .add(Restrictions.and(Restrictions.isNotNull("authorId"), Restrictions.eq(
            PUBLICATION_ID_FIELD, p.getId())));
    Object result = crit.uniqueResult();

    return Util.toInt(result, 0);
  }

  public int getAnonymousReaderAccessCount(Publication p) {
    if (p == null) {
      return 0;
    }

    Criteria crit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
    crit.setProjection(Projections.sum(ACCESS_COUNT_FIELD));
    crit
        .add(Restrictions.and(Restrictions.isNull("authorId"), Restrictions.eq(PUBLICATION_ID_FIELD,
            p.getId())));
    Object result = crit.uniqueResult();
    return Util.toInt(result, 0);
  }

  /**
   * Returns exhaustive List of view ReaderTracker for a Publication
   * 
   * @param p
   *          Publication to get readers
   * @return List of view ReaderTracker for this publication
   *         (authenticated and anonymous)
   */
  public List<ReaderTracker> getReaderTrackerList(Publication p) {
    return getReaderTrackerList(p, null, false, 0);
  }

  /**
   * Returns exhaustive List of ReaderTracker for a Publication filtered on a
   * specific access type
   * 
   * @param p
   *          Publication to get readers
   * @param accessType
   *          return only ReaderTracker with this type. {0,1}.
   * @return List containing only the specified access type for this
   *         reader (authenticated and anonymous)
   */
  public List<ReaderTracker> getReaderTrackerList(Publication p, int accessType) {
    return getReaderTrackerList(p, null, false, accessType);
  }

  /**
   * Returns exhaustive List of ReaderTracker for a Publication
   * 
   * @param p
   *          Publication to get readers
   * @param order
   *          field name to sort on (accessCount, lastAccessDate, ...)
   * @param reverse
   *          reverse sort order
   * @param accessType
   *          return only ReaderTracker with this type. {0,1}.
   *          0=VIEW_ACCESS_TYPE, 1=DOWNLOAD_ACCESS_TYPE
   * @return List exhaustive*See above
   */
  public List<ReaderTracker> getReaderTrackerList(Publication p, String order, boolean reverse, int accessType) {
    if (p == null) {
      return Collections.emptyList();
    }

    // Descending is the default and reverse switches to ascending. A null order with reverse false
    // gives "accessCount desc".
    String field = "desc";
    if (reverse) {
      field = "asc";
    }
    order = (Util.isEmpty(order) ? ACCESS_COUNT_FIELD : order) + " " + field;

    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format(
              "getReaderTrackerList: order: {0}, reverse: {1}, accessType: {2}", order, reverse,
              accessType));
    }

    return HibernateUtil.query(ReaderTracker.class, new String[] { PUBLICATION_ID_FIELD,
        ACCESS_TYPE_FIELD }, new Object[] { p.getId(), accessType }, order);
  }

  /**
   * Returns exhaustive Set of ReaderTracker for a Publication without duplicate
   * (entries having the same authorId will be merge to one ReaderTrackerEntry)
   * 
   * @param p
   *          Publication to get readers
   * @param order
   *          field name to sort on (accessCount, lastAccessDate, ...)
   * @param reverse
   *          reverse sort order
   * @return List exhaustive without duplicate
   */
  public Set<ReaderTrackerEntry> getMergedReaderTrackerSet(Publication p, ReaderTrackerEntry.Sort order,
          boolean reverse) {
    return getMergedReaderTrackerSet(getReaderTrackerList(p), order, reverse);
  }

  /**
   * Returns exhaustive Set of ReaderTracker for a Publication without duplicate
   * (entries having the same authorId will be merge to one ReaderTrackerEntry)
   * 
   * @param readerTrackerSet
   *          ReaderTracker to get readers
   * @param order
   *          field name to sort on (accessCount, lastAccessDate, ...)
   * @param reverse
   *          reverse sort order
   * @return List exhaustive without duplicate
   */
  public Set<ReaderTrackerEntry> getMergedReaderTrackerSet(List<ReaderTracker> readerTrackerSet,
          ReaderTrackerEntry.Sort order, boolean reverse) {
    return getMergedReaderTrackerSet((Collection<ReaderTracker>) readerTrackerSet, order, reverse);
  }

  /**
   * Returns exhaustive Set of ReaderTracker for a Publication without duplicate
   * (entries having the same authorId will be merge to one ReaderTrackerEntry)
   * 
   * @param readerTrackerSet
   *          ReaderTracker to get readers
   * @param order
   *          field name to sort on (accessCount, lastAccessDate, ...)
   * @param reverse
   *          reverse sort order
   * @return List exhaustive without duplicate
   */
  public Set<ReaderTrackerEntry> getMergedReaderTrackerSet(Collection<ReaderTracker> readerTrackerSet,
          ReaderTrackerEntry.Sort order, boolean reverse) {
    if (Util.isEmpty(readerTrackerSet)) {
      return Collections.emptySet();
    }

    // Resulting set of unique entries
    Set<ReaderTrackerEntry> result = new HashSet<>();
    // Anonymous entry
    ReaderTrackerEntry anonymousEntry = new ReaderTrackerEntry();
    // Mapping authenticated member -> entry merging activity
    Map<Member, ReaderTrackerEntry> mapping = new HashMap<>();
    // Reuse: 1. Populate mapping of unique entries and anonymous one
    // 2. Get entry for each ReaderTracker and merge its activity
    for (ReaderTracker current : readerTrackerSet) {
      // Rows with a null author all merge into one shared anonymous entry, which is never put in
      // mapping.
      Member authentifiedReader = current.getAuthor();
      // Get existing entry, anonymous or create a new one for the
      // authenticated
      // member
      ReaderTrackerEntry entry = mapping.get(authentifiedReader);
      if (authentifiedReader == null) {
        entry = anonymousEntry;
      } else if (entry == null) {
        entry = new ReaderTrackerEntry();
        mapping.put(authentifiedReader, entry);
        result.add(entry);
      }

      // First access date constraint (oldest)
      entry.setMember(authentifiedReader);
      entry.setFirstAccessDate(current.getFirstAccessDate());
      entry.setLastAccessDate(current.getLastAccessDate());
      entry.setAckDate(current.getAckDate());
      entry.setAckUptodate(current.hasBeenAck());
      entry.setAckVersion(current.getAckVersion());
      entry.setAccessCount(current.getAccessCount());
    }

    // Add anonymous only if some access
    if (anonymousEntry.accessCount > 0) {
      result.add(anonymousEntry);
    }

    // Sorted result
    TreeSet<ReaderTrackerEntry> ts = new TreeSet<>(ReaderTrackerEntry.getComparator(mapping, order,
            reverse));
    // Add sources
    ts.addAll(result);

    return ts;
  }

  public ReaderTracker getReaderTracker(Publication p, Member a) {
    return getReaderTracker(p, a, 0);
  }

  /**
   * @return null if p is null
   * @see ReaderTracker#VIEW_ACCESS_TYPE
   * @see ReaderTracker#DOWNLOAD_ACCESS_TYPE
   */
  public ReaderTracker getReaderTracker(Publication p, Member a, int type) {
    if (p == null) {
      return null;
    }

    String authorId = a == null ? null : a.getId();
    String[] fields = null;
    Object[] val = null;
    // Only file documents separate view rows from download rows. For other publications any row
    // for the pair matches whatever type is passed, so one member has a single row there.
    if (p instanceof FileDocument) {
      fields = new String[] { PUBLICATION_ID_FIELD, "authorId", ACCESS_TYPE_FIELD };
      val = new Object[] { p.getId(), authorId, type };
    } else {
      fields = new String[] { PUBLICATION_ID_FIELD, "authorId" };
      val = new Object[] { p.getId(), authorId };
    }

    List<ReaderTracker> entries = HibernateUtil.query(ReaderTracker.class, fields, val);

    return (ReaderTracker) Util.getFirst(entries);
  }

  /**
   * Returns the unique download count
   */
  public int getDownloadCount(Publication p) {
    if (p == null) {
      return 0;
    }

    // Only file documents have downloads. Every other publication reports 0 without a query.
    if (!(p instanceof FileDocument)) {
      return 0;
    }

    int value = getCacheValue(this.downloadCountCache, p.getId());
    if (value != -1) {
      return value;
    }

    value = HibernateUtil.queryCount(ReaderTracker.class, new String[] { PUBLICATION_ID_FIELD,
        ACCESS_TYPE_FIELD }, new Object[] { p.getId(), Integer.valueOf(1) });

    addCache(downloadCountCache, p, value);

    return value;
  }

  /**
   * Returns the unique authenticated reader download count for the Publication
   * p.
   */
  public int getAuthentifiedReaderUniqueDownloadCount(Publication p) {
    if (p == null) {
      return 0;
    }

    if (!(p instanceof FileDocument)) {
      return 0;
    }

    Criteria crit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
    crit.setProjection(Projections.countDistinct("authorId"));
    crit.add(Restrictions.and(Restrictions.isNotNull("authorId"), Restrictions.eq(
        PUBLICATION_ID_FIELD, p.getId())));
    // Access type 1 is a download.
    crit.add(Restrictions.eq(ACCESS_TYPE_FIELD, 1));
    Object result = crit.uniqueResult();

    return Util.toInt(result, 0);
  }

  /**
   * Returns the authenticated reader download count for the Publication p.
   */
  public int getAuthentifiedReaderDownloadCount(Publication p) {
    if (p == null) {
      return 0;
    }

    if (!(p instanceof FileDocument)) {
      return 0;
    }

    Criteria crit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
    crit.setProjection(Projections.sum(ACCESS_COUNT_FIELD));
    crit
        .add(Restrictions.and(Restrictions.isNotNull("authorId"), Restrictions.eq(
            PUBLICATION_ID_FIELD, p.getId())));
    crit.add(Restrictions.eq(ACCESS_TYPE_FIELD, 1));
    Object result = crit.uniqueResult();

    return Util.toInt(result, 0);
  }

  /**
   * Returns the anonymous reader download count
   */
  public int getAnonymousReaderDownloadCount(Publication p) {
    if (p == null) {
      return 0;
    }

    if (!(p instanceof FileDocument)) {
      return 0;
    }

    Criteria crit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
    crit.setProjection(Projections.sum(ACCESS_COUNT_FIELD));
    crit
        .add(Restrictions.and(Restrictions.isNull("authorId"), Restrictions.eq(PUBLICATION_ID_FIELD,
            p.getId())));
    crit.add(Restrictions.eq(ACCESS_TYPE_FIELD, 1));
    Object result = crit.uniqueResult();

    return Util.toInt(result, 0);
  }

  public int getAccessCount(Publication p) {
    if (p == null) {
      return 0;
    }

    int value = getCacheValue(this.accessCountCache, p.getId());
    if (value != -1) {
      return value;
    }

    value = getReaderAccessCount(p);

    addCache(accessCountCache, p, value);

    return value;
  }

  public int getAccessCount(List<ReaderTracker> rList) {
    if (Util.isEmpty(rList)) {
      return 0;
    }

    List<Object> ids = new ArrayList<>();
    for (ReaderTracker rt : rList) {
      String rowId = rt.getId();
      // The tracker ids are turned into row ids so the IN restriction can match on the rowId
      // column.
      ids.add(HibernateUtil.getRowId(rowId));
    }

    if (Util.isEmpty(ids)) {
      return 0;
    }

    Criteria crit = HibernateUtil.getSession().createCriteria(ReaderTracker.class);
    crit.setProjection(Projections.sum(ACCESS_COUNT_FIELD));
    Criterion in = HibernateUtil.buildInCriterion("rowId", ids);
    crit.add(in);
    Object result = crit.uniqueResult();

    return Util.toInt(result, 0);
  }

  /**
   * Says if the Member member have tracked the Publication p (have accessed the
   * Publication p at least once).
   */
  public boolean isReader(Publication p, Member member) {
    if (p == null || member == null) {
      return false;
    }

    String[] fields = new String[] { PUBLICATION_ID_FIELD, "authorId" };
    String[] vals = new String[] { p.getId(), member.getId() };

    int count = HibernateUtil.queryCount(ReaderTracker.class, fields, vals);

    return (count > 0);
  }

  /**
   * Says if the Member member have tracked ack the Publication p newer than p last update.
   */
  public boolean hasBeenAckBy(Publication p, Member member) {
    if (p == null || member == null) {
      return false;
    }

    // An ack counts only if its date is at or after the last update, or the creation date when
    // there was never an update. Any update after the ack therefore makes it stale.
    Date date = p.getUdate();
    if (date == null) {
      date = p.getCdate();
    }

    LogicalExpression logExp = Restrictions.and(Restrictions.and(Restrictions.eq(
        PUBLICATION_ID_FIELD, p.getId()), Restrictions.eq("authorId", member.getId())),
        Restrictions.ge(ACK_DATE_FIELD, date));
    int count = HibernateUtil.queryCount(ReaderTracker.class, logExp);

    return (count > 0);
  }

  /**
   * Returns the number of members that have ack the Publication p newer than p last update.
   */
  public int getReadAckCount(Publication p) {
    if (p == null) {
      return 0;
    }

    Date date = p.getUdate();
    if (date == null) {
      date = p.getCdate();
    }

    LogicalExpression logExp = Restrictions.and(Restrictions.eq(PUBLICATION_ID_FIELD, p.getId()),
        Restrictions.ge(ACK_DATE_FIELD, date));
    int count = HibernateUtil.queryCount(ReaderTracker.class, logExp);

    return count;
  }

  /**
   * @param c
   * @return true if c is assignable to one of {@link #readAckClassSet}
   */
  public boolean isReadAckAllowed(Class c) {
    // Anonymized tracking turns read acknowledgement off for every type.
    if (isReaderTrackerAnonymized()) {
      return false;
    }
    if (c == null) {
      return false;
    }

    return readAckClassSet.stream().filter(cls -> cls.isAssignableFrom(c)).findFirst().isPresent();
  }

  /**
   * Says if the current browser can be tracked
   */
  public boolean isPerformTrack(Browser b) {
    // When authentication is required, every browser is tracked, robots included. Otherwise robots
    // are never tracked.
    if (channel.isAuthenticationRequired()) {
      return true;
    }

    if (b != null && b.isRobot()) {
      return false;
    }

    return true;
  }

  /**
   * Tracks the member a an access to a Publication,
   * this will call {@link #incrementAccess(Publication, Member, int, int)} with
   * an access count set to 1 and access type {@link ReaderTracker#VIEW_ACCESS_TYPE}
   * 
   */
  public void track(Publication p, Member m) {
    incrementAccess(p, m, 1, 0);
  }

  /**
   * Tracks the member a an access to a Publication with a specified access type,
   * this will call {@link #incrementAccess(Publication, Member, int, int)} with
   * an access count set to 1
   * @param p publication being accessed
   * @param m member accessing the publication, can be null for anonymous access
   * @param type type of the access, see {@link ReaderTracker#DOWNLOAD_ACCESS_TYPE}, {@link ReaderTracker#VIEW_ACCESS_TYPE}
   */
  public void track(Publication p, Member m, int type) {
    incrementAccess(p, m, 1, type);
  }

  /**
   * Remove all reader tracker on a publication<br>
   * 
   * @param p
   */
  public void removeAllReaderTracker(Publication p) {
    if (p == null) {
      return;
    }

    HibernateUtil.deleteQuery(ReaderTracker.class, PUBLICATION_ID_FIELD, p.getId());

    invalidateCacheEntry(p);

    updatePublicationReaderCount(p);
  }

  private void updatePublicationReaderCount(Publication p) {

    JcmsContext ctx = channel.getCurrentJcmsContext();
    // The publication itself is rewritten only when the current request carries
    // opDeleteTracking=true. Otherwise only the tracker rows are deleted and the stored reader
    // count stays as it was.
    boolean canModifyObjects = ctx != null
            && ctx.getRequest() != null
            && HttpUtil.getBooleanParameter(ctx.getRequest(), "opDeleteTracking", false);
    if (!canModifyObjects) {
      return;
    }

    // Update DBData record without modification check
    if (p.isDBData()) {
      // The update runs without modification checks, as a batch operation with follower
      // notification off, so resetting the counter alone does not look like an edit of the
      // content.
      p.setReaderCount(-1);
      Map<String, Object> params = Util.getHashMap("DBData.noModificationCheck",
          Boolean.valueOf(true));
      params.put("isBatchOperation", true);
      params.put("publication-follower.notify", false);
      p.performUpdate(null, params);
    }
  }

  /**
   * Delete all member ReaderTracker and anonymize them if necessary.
   * 
   * @param m
   * @param anonymize
   *          True to anonymize all reader tracker and set author to null
   */
  public void removeAllReaderTracker(Member m, boolean anonymize) {
    if (m == null) {
      return;
    }

    // Counts are moved to the anonymous rows before the member's rows are deleted, because
    // afterwards nothing is left to copy. Each move is written directly to the anonymous row,
    // without the checks and the once-per-request rule of a real access, and it always lands on
    // the view type.
    if (anonymize) {
      anonymizeAllReaderTracker(m);
    }

    HibernateUtil.deleteQuery(ReaderTracker.class, "authorId", m.getId());

    // TODO invalidate only for publication tracked by member ?
    invalidateAllCacheEntries();
  }

  /**
   * Adds the access count of all Reader Tracker concerning the member m to the anonymous access count.
   * 
   * @param m
   *          Member to anonymize
   */
  public void anonymizeAllReaderTracker(Member m) {
    List<ReaderTracker> rList = HibernateUtil.query(ReaderTracker.class, "authorId", m.getId());
    if (rList == null) {
      return;
    }

    for (ReaderTracker rt : rList) {
      Publication p = rt.getPublication();
      if (p == null) {
        continue;
      }

      incrementAnonymousAccess(p, rt.getAccessCount());
    }
  }

  /**
   * Add anonymous access
   * 
   * @param p
   * @param accessCount
   */
  private void incrementAnonymousAccess(Publication p, int accessCount) {
    // Member is anonymous, author will be set to null
    invalidateCacheEntry(p);
    ReaderTracker tr = getReaderTracker(p, null, 0);
    if (tr == null) {
      tr = new ReaderTracker();
      tr.setPublication(p);
      tr.setAuthor(null);
      tr.setAccessType(0);
      tr.setAccessCount(accessCount);
      tr.performCreate(null);
      p.setReaderCount(-1);
    } else {
      addAccessCount(tr, accessCount);
    }
  }

  private void incrementAccess(Publication p, Member m, int accessCount, int accessType) {

    if (!checkMember(m)) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format(
                "incrementAccess({0}, {1}): checkMember: failed for ''{2}'' on ''{3}''",
                JcmsUtil.getId(m), JcmsUtil.getId(p), JcmsUtil.dataToString(m),
                JcmsUtil.dataToString(p)));
      }
      return;
    }

    if (!isReaderTrackerEnabled()) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format(
                "incrementAccess({0}, {1}): tracking disabled: failed for ''{2}'' on ''{3}''",
                JcmsUtil.getId(m), JcmsUtil.getId(p), JcmsUtil.dataToString(m),
                JcmsUtil.dataToString(p)));
      }
      return;
    }

    if (!isTracked(p)) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format(
                "incrementAccess({0}, {1}): is tracked: false for ''{2}'' on ''{3}''",
                JcmsUtil.getId(m), JcmsUtil.getId(p), JcmsUtil.dataToString(m),
                JcmsUtil.dataToString(p)));
      }
      return;
    }

    // Track a publication only once per request for a given member (or anonymous)
    final String skippedKey = MessageFormat.format("tracked.{0}.{1}", p.getId(), JcmsUtil.getId(m));
    if (channel.getCurrentRequestAttribute(skippedKey) != null) {
      if (logger.isTraceEnabled()) {
        logger.trace(MessageFormat.format(
                "incrementAccess({0}, {1}): skip already tracked in same request for ''{2}'' on ''{3}''",
                JcmsUtil.getId(m), JcmsUtil.getId(p), JcmsUtil.dataToString(m),
                JcmsUtil.dataToString(p)));
      }
      return;
    }
    channel.setCurrentRequestAttribute(skippedKey, Boolean.TRUE);

    // Cached counts are dropped before the row changes, so the next reader of any of the three
    // caches recomputes from the database.
    invalidateCacheEntry(p);

    // Try to get existing
    ReaderTracker tr = getReaderTracker(p, m, accessType);
    if (tr == null) {
      // Create a new ReaderTracker
      tr = new ReaderTracker();
      tr.setPublication(p);
      tr.setAuthor(m);
      tr.setAccessType(accessType);
      tr.setAccessCount(accessCount);

      // Create entry
      tr.performCreate(null);
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat
                .format(
                        "incrementAccess({0}, {1}): create new reader tracker: ''{2}'' on ''{3}'': ''{4}''",
                        JcmsUtil.getId(m), JcmsUtil.getId(p), JcmsUtil.dataToString(m),
                        JcmsUtil.dataToString(p), tr));
      }

      // A new row raises the unique reader count, so the count stored on the publication is reset
      // to -1. Incrementing an existing row does not change the number of readers, so the other
      // branch leaves it alone.
      p.setReaderCount(-1);
    } else {
      if (tr.checkUpdate(m).isOK()) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat
                  .format(
                          "incrementAccess({0}, {1}): increment existing reader tracker: ''{2}'' on ''{3}'': ''{4}''",
                          JcmsUtil.getId(m), JcmsUtil.getId(p), JcmsUtil.dataToString(m),
                          JcmsUtil.dataToString(p), tr));
        }
        // Keep previous access date available for the current request
        Date lastAccessDate = tr.getLastAccessDate();

        JcmsJspContext jspContext = (JcmsJspContext) Channel.getChannel().getCurrentJcmsContext();
        if (jspContext != null) {
          jspContext.setAjaxRequestAttribute(PREVIOUS_ACCESS_DATE_ATTRIBUTE, lastAccessDate);
          jspContext.getRequest().setAttribute(PREVIOUS_ACCESS_DATE_ATTRIBUTE, lastAccessDate);
        }

        addAccessCount(tr, accessCount);

        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat
                  .format(
                          "incrementAccess({0}, {1}): reader tracker updated: ''{2}'' on ''{3}'': ''{4}''",
                          JcmsUtil.getId(m), JcmsUtil.getId(p), JcmsUtil.dataToString(m),
                          JcmsUtil.dataToString(p), tr));
        }
      }
    }
  }

  /**
   * Increments the access count and mdate directly in database.
   */
  private static void addAccessCount(ReaderTracker tr, int accessCount) {
    Date now = new Date();
    // The increment is done by an HQL update evaluated in the database, so concurrent requests
    // each add their own amount to the stored value instead of each writing back a count they
    // read earlier. The entity is then evicted so the session will not flush it over the new
    // row, and the in-memory copy is patched by hand to match. For example, a stored 4 plus
    // accessCount 1 gives 5 in both places.
    HibernateUtil
        .getSession()
        .createQuery(
            "Update ReaderTracker tracker set tracker.accessCount=(tracker.accessCount + :accessCount), "
                + "tracker.mdate=:mdate where tracker.rowId =:rowId")
        .setParameter("accessCount", Integer.valueOf(accessCount)).setParameter("mdate", now)
        .setParameter("rowId", tr.getRowId()).executeUpdate();
    // Manually update object to avoid any changes
    HibernateUtil.evict(tr);
    tr.setAccessCount(tr.getAccessCount() + accessCount);
    tr.setMdate(now);
  }

  /**
   * Acknowledges the read of the publication by the member.
   */
  public void ackRead(Publication p, Member m) {
    if (p == null) {
      return;
    }
    if (m == null) {
      return;
    }

    invalidateCacheEntry(p);

    Date d = new Date();
    // The two-argument lookup uses type 0, so for a file document the ack goes on the view row. A
    // newly created row starts with one view. This path skips the enabled, tracked and per-request
    // checks of incrementAccess.
    ReaderTracker tr = getReaderTracker(p, m);
    if (tr == null) {
      tr = new ReaderTracker();
      tr.setPublication(p);
      tr.setAuthor(m);
      tr.setAccessType(0);
      tr.setAccessCount(1);
      tr.setAckDate(d);
      tr.setAckVersion(p.getVersionString());
      tr.performCreate(null);
    } else {
      tr.setAckDate(d);
      tr.setAckVersion(p.getVersionString());
      tr.performUpdate(null);
    }

    if (logger.isTraceEnabled()) {
      logger.trace(MessageFormat.format("ackRead: add read ack on {0} by {1}: {2}",
              JcmsUtil.dataToString(p), JcmsUtil.dataToString(m), JcmsUtil.dataToString(tr)));
    }
  }

  /**
   * Authenticated members are always tracked. Work with no current context, such as batch jobs, is
   * tracked as well. Anonymous access inside a request is tracked only for a known browser.
   */
  private boolean checkMember(Member m) {
    if (m != null) {
      return true;
    }

    final JcmsContext ctx = Channel.getChannel().getCurrentJcmsContext();
    // if no context is present, persist the information
    if (ctx == null) {
      return true;
    }

    // anonymous access is tracked only for a known browser
    Browser browser = ctx.getBrowser();
    if (browser == null) {
      return false;
    }

    if (!browser.isKnownBrowser()) {
      return false;
    }

    return true;
  }

  /**
   * Check if member can access Reader tracking option.
   * 
   * @param m
   * @return true if property reader tracker is turn on and user is admin or granted by ACL
   */
  public boolean canAccessReaderTracking(Member m) {
    // A global admin is always allowed while tracking is enabled. Anyone else needs the feature
    // ACL.
    return isReaderTrackerEnabled()
            && ((m != null && m.isAdmin()) || (AccessControlManager.getInstance()
                    .checkAccessIfAclExists(m, READER_TRACKER_CAN_ACCESS_TRACKING_ACL, null)));
  }

  /**
   * Check if the user can access reader tracking option of this Publication
   * 
   * @return true if tracking is enabled, publication is tracked and member is
   *         allowed to see its reader tracking
   */
  public boolean canAccessReaderTracker(Publication pub, Member m) {
    if (m == null || pub == null) {
      return false;
    }
    if (!isReaderTrackerEnabled()) {
      return false;
    }
    // only authenticated user can access readerTracker
    if (m.isGuest()) {
      return false;
    }
    if (!isTracked(pub)) {
      return false;
    }

    // check readerTracker ACL in every cases
    if (!canAccessReaderTracking(m)) {
      return false;
    }

    // admin
    if (m.isAdmin(pub.getWorkspace())) {
      return true;
    }

    // author of publication
    if (JcmsUtil.isSameId(m, pub.getAuthor())) {
      return true;
    }

    // publication read are checked (=> worker or superworker or readers)
    if (!pub.canBeReadBy(m)) {
      return false;
    }

    // check if worker can see readerTracker option. To set this behaviour. See
    // property READER_TRACKER_WORKER_ACCESS_ENABLED_PROP
    if (isReaderTrackerWorkerAccessEnabled()) {
      // Workers get access only when the property allows it, and only after passing the read check
      // above.
      if (m.belongsToWorkspace(pub.getWorkspace()) && m.isWorker(pub.getWorkspace())) {
        return true;
      }
    }

    // Readers who are neither admin, author nor an allowed worker are refused.
    return false;
  }

  /**
   * Check if the user can delete reader tracking option and dots
   * 
   * @return true if property turn on, publication is tracked and member is admin or author
   */
  public boolean canDeleteReaderTracker(Publication pub, Member m) {
    if (m == null || pub == null) {
      return false;
    }
    // This calls pub.isTracked() directly, so the persisted check done by isTracked(Publication)
    // is not applied here.
    if (!pub.isTracked()) {
      return false;
    }
    if (!channel.isDataWriteEnabled()) {
      return false;
    }

    if (!isReaderTrackerEnabled()) {
      return false;
    }

    // A global admin, an admin of the publication's workspace, or its author may delete, and only
    // while data writes are enabled.
    boolean isAdmin = m.isAdmin() || m.isAdmin(pub.getWorkspace()), isAuth = JcmsUtil.isSameId(m,
            pub.getAuthor());

    if (!isAdmin && !isAuth) {
      return false;
    }

    return true;
  }

  private int getCacheValue(Map<String, CacheEntry> cache, String id) {
    final CacheEntry entry = cache.get(id);

    if (entry == null) {
      return -1;
    }

    return entry.value;
  }

  private void addCache(Map<String, CacheEntry> cache, Publication obj, int value) {
    // A DBData publication that was invalidated carries this flag on its instance, and counts
    // computed from that same instance are then never cached. The flag is never cleared here, so
    // that instance always goes back to the database.
    if (Util.toBoolean(obj.getExtraInfo(REMOVED_FROM_CACHE), false)) {
      return;
    }

    cache.put(obj.getId(), new CacheEntry(value));
  }

  /**
   * p must not be null. Only DBData instances are flagged, so other publication kinds can be
   * cached again right after this call.
   */
  public void invalidateCacheEntry(Publication p) {
    final String id = p.getId();
    readerCountCache.remove(id);
    accessCountCache.remove(id);
    downloadCountCache.remove(id);

    if (p instanceof DBData) {
      p.setExtraInfo(REMOVED_FROM_CACHE, Boolean.TRUE);
    }
  }

  /**
   * Clears all three caches at once. It is used when the affected publications are not known one
   * by one.
   */
  public void invalidateAllCacheEntries() {
    readerCountCache.clear();
    accessCountCache.clear();
    downloadCountCache.clear();
  }

  /**
   * value holds a cached count. time records when the entry was created.
   */
  public class CacheEntry {
    // Value to cache
    int value;
    // creation time in milliseconds
    long time;

    public CacheEntry(int value) {
      super();
      this.value = value;
      time = System.currentTimeMillis();
    }

  }

  // ---------------------------- JSync callback methods

  @Override
  public void onPostInsert(DBData dbdata, PostInsertEvent event, boolean fromJSync) {
    processRemoteWrite(dbdata, fromJSync);
  }

  @Override
  public void onPostUpdate(DBData dbdata, PostUpdateEvent event, boolean fromJSync) {
    processRemoteWrite(dbdata, fromJSync);
  }

  @Override
  public void onPostDelete(DBData dbdata, PostDeleteEvent event, boolean fromJSync) {
    // Deletes reported as fromJSync are ignored. For others, the publication is rebuilt from the
    // deleted row's state, since the deleted entity is no longer available to read it from.
    if (fromJSync) {
      return;
    }

    processRemoteWrite(HibernateUtil.getDataFromEventState(event.getDeletedState(), Publication.class, 3));
  }

  private void processRemoteWrite(DBData data, boolean fromJsync) {
    // fromJsync is true for this node's own writes (sent after its commit), which already
    // invalidated the caches, and false for writes of other nodes replayed from the DBEventLog:
    // only those invalidate the caches here. The listener itself is registered only when JSync is
    // enabled.
    if (fromJsync) {
      return;
    }

    if (!(data instanceof ReaderTracker)) {
      return;
    }

    ReaderTracker rt = (ReaderTracker) data;
    processRemoteWrite(rt.getPublication());
  }

  private void processRemoteWrite(Publication p) {
    if (p == null) {
      return;
    }

    invalidateCacheEntry(p);
  }

  public Set<Member> getAuthorSet(Set<ReaderTracker> trackerSet) {
    if (Util.isEmpty(trackerSet)) {
      return new HashSet<>();
    }

    // Anonymous trackers contribute a null member to the set.
    return trackerSet.stream().map(ReaderTracker::getAuthor).collect(Collectors.toSet());
  }

}
