package com.daldator.jcms;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.text.DateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * Manage Strong lock of {@link Data}
 *
 */
public class StrongLockManager extends BasicDBListener {

  public static final String REVISION = "$Revision: 135311 $";

  private static final Logger logger = Logger.getLogger(StrongLockManager.class);

  public static final String CACHE_ENABLED_PROP = "strong-lock.cache.enabled";
  public static final String CACHE_MAX_ENTRIES_PROP = "strong-lock.cache.max-entries";

  public static final String DATA_ID_FIELD = "dataId";

  /**
   * Built eagerly at class load. If Channel.getChannel() is still null then, init() does nothing
   * and the cache stays null, so every lookup goes to the database.
   */
  private static final StrongLockManager SINGLETON = new StrongLockManager();

  // Attributes
  private Channel channel;

  /**
   * Cache to avoid querying DB to get a StrongLock
   *
   * Key is a {@link Data} id
   * Value is a {@link CacheEntry} refering to a StrongLock
   *
   * @see #CACHE_ENABLED_PROP
   */
  private Map<String, CacheEntry> cache;

  /**
   * Set once the cache has dropped a lock to keep to its maximum entries: from then on it no longer
   * holds every lock, so a miss is looked up in the database.
   */
  private volatile boolean cacheEvicted;

  // Constructors
  private StrongLockManager() {
    channel = Channel.getChannel();
    init();
  }

  public static StrongLockManager getInstance() {
    return SINGLETON;
  }

  /**
   * Exceptions are logged and swallowed, so a failed cache build never stops the singleton from
   * being created.
   */
  private void init() {
    try {
      if (channel != null) {
        resetCache();
        logger.info("StrongLockManager: init done");
      }
    } catch (Exception e) {
      logger.warn("Cannot init Stronglock Manager ", e);
    }
  }

  public StrongLock getStrongLock(Data data) {
    return getStrongLock(data, true);
  }

  public StrongLock getStrongLock(Data data, boolean useCache) {
    if (data == null || !(data instanceof StrongLockable)) {
      return null;
    }

    // A null cache means caching is disabled or not built, so the lookup falls back to one
    // database query per call.
    if (!useCache || cache == null) {
      return HibernateUtil.queryUnique(StrongLock.class, DATA_ID_FIELD, data.getId());
    }

    // A cache miss returns null, which callers read as "not locked", as long as the cache holds every
    // current lock. Once it has evicted one, a miss is looked up in the database.
    StrongLock strongLock = getStrongLockFromCache(data);
    return strongLock == null && cacheEvicted ? getStrongLock(data, false) : strongLock;
  }

  public boolean isLocked(Data data) {
    return getStrongLock(data) != null;
  }

  public <T extends Data> Set<T> getLockedDataSet(Class<T> clazz) {
    return getLockedDataSet(clazz, true);
  }

  public <T extends Data> Set<T> getLockedDataSet(Class<T> clazz, boolean useCache) {

    if (useCache && cache != null && !cacheEvicted) {
      Set<T> res = new HashSet<>();
      // Iteration has to hold the map's own monitor, because Collections.synchronizedMap only
      // guards single calls. The map is also access-ordered, so even a concurrent get changes its
      // order during the loop.
      synchronized (cache) {
        for (CacheEntry entry : cache.values()) {
          // A null clazz gives an empty set on this path. Matching includes subclasses of clazz.
          if (clazz != null && entry != null && entry.clazz != null && clazz.isAssignableFrom(entry.clazz)) {
            Data data = channel.getData(clazz, entry.dataId);
            res.add((T) data);
          }
        }
      }
      return res;
    }

    // The query returns the data id of every lock, whatever its type. Ids whose data no longer
    // resolves are skipped below.
    Session session = HibernateUtil.getSession();
    Criteria criteria = session.createCriteria(StrongLock.class);
    criteria.setCacheable(true);
    criteria.setProjection(Projections.property(DATA_ID_FIELD));
    List<String> ids = criteria.list();

    Set<T> res = new HashSet<T>();
    for (String dataId : ids) {
      Data data = channel.getData(clazz, dataId);
      if (data == null) { // Data does not exist anymore
        continue;
      }
      res.add((T) data);
    }

    return res;
  }

  /**
   * Always reads the database, never the cache. Returns null rather than an empty set when clazz
   * or mbr is null.
   */
  public <T extends Data> Set<T> getLockedDataSet(Class<T> clazz, Member mbr) {
    if (clazz == null || mbr == null) {
      return null;
    }

    Session session = HibernateUtil.getSession();
    Criteria criteria = session.createCriteria(StrongLock.class);
    criteria.setCacheable(true);
    criteria.add(Restrictions.eq("authorId", mbr.getId()));
    criteria.addOrder(Order.desc("cdate"));
    criteria.setProjection(Projections.property(DATA_ID_FIELD));
    List<String> ids = criteria.list();

    Set<T> res = new HashSet<T>();

    for (String dataId : ids) {
      Data data = channel.getData(clazz, dataId);
      if (data == null) { // Data does not exist anymore
        continue;
      }
      res.add((T) data);
    }

    return res;
  }

  public void lock(Data data, Member mbr) {
    lock(data, mbr, null, null);
  }

  public void lock(Data data, Member mbr, String context, String contextData) {
    if (data == null || !(data instanceof StrongLockable)) {
      return;
    } else if (mbr == null) {
      return;
    }

    // Reads the database, not the cache, so a stale cache entry can neither hide a lock nor cause
    // a second one.
    StrongLock strongLock = getStrongLock(data, false);
    if (strongLock != null) {
      // already locked
      return;
    }

    strongLock = new StrongLock();
    strongLock.setAuthor(mbr);
    strongLock.setData(data);
    // Only context is cut, to 255 characters; contextData is stored as given.
    strongLock.setContext(Util.truncate(context, 255));
    strongLock.setContextData(contextData);
    strongLock.performCreate(mbr);

    // Will add a new entry in the cache
    addCache(strongLock);

    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Data '%s' locked by '%s' in context '%s' at %s", data, strongLock.getAuthor(), strongLock.getContext(), strongLock.getCdate()));
    }

    return;
  }

  public void unlock(Data data, Member mbr) {
    unlock(data, mbr, false);
  }

  public void unlock(Data data) {
    unlock(data, null, true);
  }

  /**
   * force allows a null member and skips the permission check. A non-forced call with a null
   * member does nothing.
   */
  public void unlock(Data data, Member mbr, boolean force) {
    if (data == null || !(data instanceof StrongLockable)) {
      return;
    } else if (mbr == null && !force) {
      return;
    }

    StrongLock strongLock = getStrongLock(data, false);

    if (strongLock == null) {
      // Not locked but check cache
      removeCache(data);
      return;
    }

    if (!force) {
      if (!canUnlock(strongLock, mbr)) {
        return;
      }
    }

    strongLock.performDelete(mbr);

    // Remove cache entry
    removeCache(data);

    if (logger.isDebugEnabled()) {
      logger.debug("release lock for data '" + data + "'");
    }

    return;
  }

  public boolean canUnlock(Data data, Member mbr) {
    StrongLock strongLock = getStrongLock(data, false);
    return canUnlock(strongLock, mbr);
  }

  /**
   * The lock author may always unlock. Otherwise only a workspace admin may, and only when the
   * locked data is a Publication.
   */
  public boolean canUnlock(StrongLock strongLock, Member mbr) {
    if (strongLock == null || mbr == null) {
      return false;
    }

    // Current author can unlock
    if (JcmsUtil.isSameId(strongLock.getAuthor(), mbr)) {
      return true;
    }

    // Admin can unlock
    Data data = strongLock.getData();
    if (!(data instanceof Publication)) {
      // admins available only for publications
      return false;
    }
    return mbr.isAdmin(((Publication) data).getWorkspace());
  }

  /**
   *
   * Check if given member holds the lock on Data, or if Data is not locked
   *
   * @param data
   * @param mbr
   * @return
   */
  public boolean checkLockMember(Data data, Member mbr) {
    return checkLockMember(data, mbr, true);
  }

  /**
   * True when the data is unlocked or the lock's author has the same id as mbr.
   */
  public boolean checkLockMember(Data data, Member mbr, boolean useCache) {
    StrongLock strongLock = getStrongLock(data, useCache);

    if (strongLock == null) {
      // no lock on the data
      return true;
    }

    return JcmsUtil.isSameId(mbr, strongLock.getAuthor());
  }

  public String getLockInfo(Data data, Locale locale) {
    return getLockInfo(data, locale, true);
  }

  public String getLockInfo(Data data, Locale locale, boolean useCache) {
    StrongLock strongLock = getStrongLock(data, useCache);

    // An empty string means "not locked", not "unknown".
    if (strongLock == null) {
      // no lock on the data
      return "";
    }

    String dateStr;
    String hourStr;
    // With time zones enabled, the lock date is shown in the current user's zone. Otherwise the
    // server's default zone applies.
    if (channel.isTimeZoneEnabled()) {
      ZoneId currentTimeZoneId = channel.getCurrentUserZoneId();
      ZonedDateTime zDateTime = DateUtil.getZonedDateTime(strongLock.getCdate(), currentTimeZoneId);
      dateStr = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale).format(zDateTime);
      hourStr = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(zDateTime);
    } else {
      dateStr = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(strongLock.getCdate());
      hourStr = DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(strongLock.getCdate());
    }

    String context = strongLock.getContext();
    String language = I18nUtil.getLanguageKey(locale);

    if (Util.isEmpty(context)) {
      return JcmsUtil.glp(language, "ui.work.form.txt.lock-strong", strongLock.getAuthor() == null ? null : strongLock.getAuthor().getFullName(), dateStr, hourStr);
    }

    // Example: context "edit" looks up key "ui.work.form.txt.lock-strong.context.edit". When no
    // label exists, the raw context string is shown instead.
    String contextLabel = JcmsUtil.glpNoDefault(language, "ui.work.form.txt.lock-strong.context." + context);
    return JcmsUtil.glp(language, "ui.work.form.txt.lock-strong-with-context", strongLock.getAuthor() == null ? null : strongLock.getAuthor().getFullName(), dateStr, hourStr, Util.isEmpty(contextLabel) ? context : contextLabel);
  }

  /**
   * @param data
   * @param mbr
   * @return true is the given {@link Data} is locked and locker is different of the given {@link Member}
   */
  public boolean canRequestUnlock(final Data data, final Member mbr) {
    if (data == null || mbr == null) {
      return false;
    }
    final StrongLock strongLock = getStrongLock(data);
    // Compares ids, not object references.
    return strongLock != null && !JcmsUtil.isSameId(mbr, strongLock.getAuthor());
  }

  public void requestUnlock(final Data data, final Member mbr, final String message) {
    if (!canRequestUnlock(data, mbr)) {
      return;
    }
    final AlertBuilder ab = new AlertBuilder(Alert.Level.ACTION, "publication", "request-unlock", data, mbr) {
      @Override
      protected void addParams(Member mbr, Map<String, String> params, String markup) {
        Locale l = mbr.getLocale();
        // Date and hour are formatted in each recipient's own locale.
        params.put("date", DateFormat.getDateInstance(DateFormat.SHORT, l).format(data.getStrongLockDate()));
        params.put("hour", DateFormat.getTimeInstance(DateFormat.SHORT, l).format(data.getStrongLockDate()));
      }

      @Override
      public String getMessage(Member r) {
        return message;
      }

      @Override
      public String getMessageMarkup() {
        // The message is marked as "html" when it is JHTML and as "wiki" otherwise.
        return JHTMLUtils.isJHTML(null, message) ? "html" : "wiki";
      }
    };
    // The alert goes only to the member holding the lock.
    ab.sendAlert(data.getStrongLockMember());
  }

  // --------------------------------------------------------------
  // Cache
  // --------------------------------------------------------------

  /**
   * (Re)Build the cache by querying DB
   */
  public void resetCache() {
    if (channel == null) {
      logger.warn("Cannot reset cache: channel must be available");
      return;
    }

    // Caching is off unless the property is set to true.
    boolean cacheEnabled = channel.getBooleanProperty(CACHE_ENABLED_PROP, false);
    if (!cacheEnabled) {
      logger.info("StrongLockManager: cache disabled");
      cache = null;
      return;
    }

    // Defaults to 10000 entries. A value below 1 skips building the cache.
    int maxEntries = channel.getIntegerProperty(CACHE_MAX_ENTRIES_PROP, 10000);
    if (maxEntries < 1) {
      logger.info("StrongLockManager: cache disabled");
      return;
    }
    // Create cache with max entries limit
    Map<String, CacheEntry> newCache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(maxEntries, .75F, true) {
      @Override
      public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
        if (size() > maxEntries) {
          cacheEvicted = true;
        }
        return size() > maxEntries;
      }
    });

    // Fill Cache with all StrongLock.
    ScrollableResults r = HibernateUtil.scroll(StrongLock.class);
    // If there are more locks than maxEntries, only the last maxEntries scanned stay cached, and
    // lookups of the others go to the database.
    while (r.next()) {
      addCache(newCache, (StrongLock) r.get(0));
    }
    r.close();
    cache = newCache;

    logger.info("StrongLockManager: cache enabled");

    // Add a DBListener on StrongLock class to keep cache up to date
    channel.addDBListener(this, StrongLock.class);
  }

  private void addCache(StrongLock sl) {
    addCache(cache, sl);
  }

  private void addCache(Map<String, CacheEntry> target, StrongLock sl) {
    if (target == null || sl == null) {
      return;
    }
    String dataId = sl.getDataId();
    // A lock without a data id is never cached, because the id is the key.
    if (dataId == null) {
      return;
    }

    target.put(dataId, new CacheEntry(sl));
  }

  private void removeCache(Data data) {
    if (cache == null || data == null) {
      return;
    }
    cache.remove(data.getId());
  }

  /**
   *  Try to get StrongLock from cache.
   *  Return null if StrongLock not found in cache
   *
   * @param data
   * @return
   */
  private StrongLock getStrongLockFromCache(Data data) {
    if (cache == null || data == null) {
      return null;
    }
    CacheEntry cacheEntry = cache.get(data.getId());
    if (cacheEntry == null) {
      return null;
    }
    return cacheEntry.getStrongLock();
  }

  /**
   * Removes the entry first, so if the database holds no lock for the data, the entry stays
   * absent.
   */
  public void refreshCacheEntry(Data data) {
    if (cache == null || data == null) {
      return;
    }
    cache.remove(data.getId());
    StrongLock sl = getStrongLock(data, false);
    addCache(sl);
  }

  // --------------------------------------------------------------
  // Inner class
  // --------------------------------------------------------------

  /**
   * Cache entry
   * Used to limit Hibernate session memory load
   *
   */
  public class CacheEntry {

    // Attributes
    private Long lockRowId;
    private String dataId;
    private Member mbr;
    private String mbrId;
    private Date date;
    private Class<?> clazz;
    private String context;
    private String contextData;

    // Constructors
    public CacheEntry(StrongLock sl) {
      this(                   //
          sl.getRowId(),         //
          sl.getDataId(),        //
          sl.getData() == null  //
              ? null            //
              : sl.getData().getClass(),   //
              sl.getAuthor(), //
              sl.getCdate(),  //
              sl.getContext(),//
              sl.getContextData() //
          );
    }

    public CacheEntry(          //
        long rowId,             //
        Data data,              //
        Member mbr,             //
        Date date,              //
        String context,         //
        String contextData      //
        ) {
      this(                     //
          rowId,                  //
          data == null            //
                      ? null     //
                      : data.getId(), //
          data == null           //
                      ? null     //
                      : data.getClass(), //
                      mbr,      //
                      date,     //
                      context,  //
                      contextData //
          );
    }

    public CacheEntry(          //
        long rowId,             //
        String dataId,          //
        Class<?> clazz,         //
        Member mbr,             //
        Date date,              //
        String context,         //
        String contextData      //
        ) {
      this.lockRowId = rowId;
      this.dataId = dataId;
      this.clazz = clazz;

      // If member is DBData we do not use ref need to prevent
      // OOM session
      if (mbr instanceof DBData) {
        this.mbrId = mbr.getId();
      } else {
        // Defensive pragramming (never happen actually)
        this.mbr = mbr;
      }
      this.date = date;
      this.context = context;
      this.contextData = contextData;

    }

    /**
     * Builds a new StrongLock on each call, carrying the data id but no data object. Changing the
     * result does not touch the cache.
     */
    public StrongLock getStrongLock() {
      StrongLock sl = new StrongLock();
      sl.setRowId(lockRowId);
      sl.setDataId(dataId);
      sl.setAuthor(mbr == null ? channel.getMember(mbrId) : mbr);
      sl.setCdate(date);
      sl.setContext(context);
      sl.setContextData(contextData);
      return sl;
    }

  }

  // --------------------------------------------------------------
  // DBListener methods
  // --------------------------------------------------------------

  @Override
  public void onPostInsert(DBData dbData, PostInsertEvent event, boolean fromJSync) {
    processRemoteWrite(dbData, fromJSync);
  }

  @Override
  public void onPostUpdate(DBData dbData, PostUpdateEvent event, boolean fromJSync) {
    processRemoteWrite(dbData, fromJSync);
  }

  @Override
  public void onPostDelete(DBData dbData, PostDeleteEvent event, boolean fromJSync) {
    // In local or remote case
    // Allways remove value from cache (no DB access !)

    Data data = HibernateUtil.getDataFromEventState(event.getDeletedState(), Data.class, 3);
    removeCache(data);
  }

  /**
   * Process remote write and update cache
   * @param dbData
   * @param remote
   */
  private void processRemoteWrite(DBData dbData, boolean remote) {
    // Local inserts and updates already maintain the cache, so only remote ones are processed
    // further.
    if (!remote) {
      return;
    }
    if (!(dbData instanceof StrongLock)) {
      // StrongLock ONLY
      return;
    }

    Data data = ((StrongLock) dbData).getData();
    if (data == null) {
      // No data (should no occur but defensive programming)
      return;
    }

    // Update cache entry
    refreshCacheEntry(data);
  }

}
