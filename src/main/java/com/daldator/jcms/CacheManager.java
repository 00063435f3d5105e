package com.daldator.jcms;

import com.daldator.io.IOUtil;
import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * This is the Server Cache manager.
 * <p>
 * The cache entries are composed of text (i.e. the displayed content) and a few other attributes. <br>
 * <ul>
 * <li> id, to identify the entry.
 * <li> classes, containing the content classes on which the the cache entry depend (could be null). When
 * invalidating a class of object (for example when updating a content of this class), the entries registered for
 * this class and for all its superclasses are invalidated (so, it is recommended to cache a rather high level class
 * like content rather than just article).
 * <li> content, the actual content text. It is set as soon as the entry is created.
 * </ul>
 */

public class CacheManager extends BasicDBListenerStoreListener implements HttpSessionBindingListener, JcmsConstants, Serializable {

  /**
   * Revision marker string; the code here never reads it.
   */
  public static final String               REVISION             = "$Revision: 136241 $";
  private static final Logger              logger               = Logger.getLogger(CacheManager.class);

  @Deprecated
  public static final String               ATTR_CACHE_PREFIX    = "JCMS_CACHE_MGR_";

  /**
   * Marks user-scope entry ids. removeAllSessionEntries and removeSessionEntries find session
   * entries by looking for this text in the entry id.
   */
  public static final String               SESSION_SEPARATOR    = "_sid_";

  public static final String               CACHES_DIR           = "caches/";
  /**
   * Folder for user-scope entry content. Those entries keep their text in files here, not in
   * memory.
   */
  public static final String               SESSIONS_DIR         = "caches/sessions/";

  /**
   * A timeout above this value (0 or more) gives the entry an expiry time. This value or anything
   * lower means the entry never expires on its own.
   */
  public static final int                  NOT_EXPIRED          = -1;

  private transient boolean                isDisabled           = false;

  /*
   * Each entry of the cache manager may depend on some classes. Expiration is event driven. For example, if an article
   * is deleted, all caches which display content lists must expire. Therefore each time we create an entry, we remember
   * and index the entry. <br>
   * Then, when the system decides to expire a particular class, the system finds all corresponding entries.
   */

  private final transient ConcurrentHashMap<String, CacheEntry> contentMap    = new ConcurrentHashMap<>();
  /**
   * Maps a class to the ids of entries that depend on it. Each id set is concurrent, so entries
   * can be added while invalidation walks the sets.
   */
  private final transient ConcurrentHashMap<Class<?>, Set<String>>  classMap = new ConcurrentHashMap<>();

  /*
   * LRU for server caches, with the ability to have multiple configurations, to limit memory usage
   */
  private static class ServerCacheLRU {
    protected final transient String config;
    protected transient int maxServersCacheNbr = 16;

    /**
     * Access order (the last argument is true) makes get() count as a use. That is why
     * getCacheEntry reads this map before returning.
     */
    protected transient Map<String, String> serversCacheIdMap = Collections.synchronizedMap(new LinkedHashMap<String, String>(maxServersCacheNbr, 0.75f, true) {
      @Override
      public boolean removeEldestEntry(java.util.Map.Entry<String, String> eldest) {
        // Eviction goes through removeEntry, which also clears the content and drops the id from
        // this map. The method returns false so the map itself removes nothing. With a limit of
        // 1000, adding id number 1001 evicts the id used least recently.
        if (size() > maxServersCacheNbr) {
          if (logger.isDebugEnabled()) {
            logger.debug("LRU: remove cache entry " + eldest.getKey());
          }
          CacheManager cacheManager = Channel.getChannel().getCacheManager();
          cacheManager.removeEntry(eldest.getKey());
        }
        return false;
      }
    });

    public ServerCacheLRU(String config) {
      this.config = config;
      reinitialize();
    }

    public void reinitialize() {
      if (config == null) {
        // A null config reads the global property (default 1000). Named configs read
        // "cache-mgr.configuration.<config>.max-servers-cache-nbr" (default 200).
        maxServersCacheNbr = Channel.getChannel().getIntegerProperty("cache-mgr.max-servers-cache-nbr",1000);
        logger.info("Maximum number of server's cache : " + maxServersCacheNbr);
      } else {
        maxServersCacheNbr = Channel.getChannel().getIntegerProperty("cache-mgr.configuration." + config + ".max-servers-cache-nbr", 200);
        logger.info("Maximum number of server's cache for '" + config + "' configuration : " + maxServersCacheNbr);
      }
    }

  }
  
  protected transient ServerCacheLRU defaultServerCacheLRU;
  
  protected transient Map<String, ServerCacheLRU> customServerCacheLRUMap;

  public CacheManager() {
    this(false);
  }

  /**
   * Static, so CacheEntry can build file paths. Only the normal constructor sets it; in fail-safe
   * mode it stays as the last normal instance left it.
   */
  private static File sessionsCacheDir = null;

  protected CacheManager(boolean failSafeMode) {
    if (!failSafeMode) {
      logger.info("Init the Cache Manager");
      reinitialize();
      
      // Listen to store and DB events to update the caches
      Channel.getChannel().addStoreListener(this, true);
      Channel.getChannel().addDBListener(this);
      
      // Create workarea/caches directory
      File cachesDir = new File(Channel.getChannel().getJcmsWorkPath(CACHES_DIR));
      if (!cachesDir.exists()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Create directory " + cachesDir);
        }
        cachesDir.mkdirs();
      }
      // Create or recreate workarea/caches/sessions directory
      sessionsCacheDir = new File(Channel.getChannel().getJcmsWorkPath(SESSIONS_DIR));
      // User-scope files from earlier runs are deleted at startup. Their sessions no longer exist,
      // and no in-memory entry refers to them.
      if (sessionsCacheDir.exists()) {
        IOUtil.deepDelete(sessionsCacheDir);
      }
      sessionsCacheDir.mkdirs();
    } else {
      // A fail-safe instance registers no listeners and creates no folders.
      isDisabled = true; // disable cache manager in failsafe mode
    }
  }

  /**
   * Get an instance of CacheManager in failSafe mode. Cache manager deactivated simulate no cache operation.
   *
   */
  public static CacheManager getFailSafeModeInstance() {
    return new CacheManager(true);
  }

  /**
   * Reinitializes default settings for the Cache Manager.
   */
  public void reinitialize() {
    isDisabled = !Channel.getChannel().getBooleanProperty("cache-mgr.enabled", true);
    // reinitialize default cache LRU
    if (defaultServerCacheLRU == null) {
      defaultServerCacheLRU = new ServerCacheLRU(null);
    } else {
      defaultServerCacheLRU.reinitialize();
    }
    // reinitialize custom cache LRU
    if (customServerCacheLRUMap == null) {
      customServerCacheLRUMap = new ConcurrentHashMap<String, ServerCacheLRU>();
      // The configurations are built only the first time. Later calls only reload limits for
      // configurations already known. getServerCacheIdMap adds other configurations on demand.
      for (String config : Channel.getChannel().getSubProperties("cache-mgr.configuration.").keySet()) {
        ServerCacheLRU serverCacheLRU = new ServerCacheLRU(config);
        customServerCacheLRUMap.put(config, serverCacheLRU);
      }
    } else {
      for (ServerCacheLRU serverCacheLRU : customServerCacheLRUMap.values()) {
        serverCacheLRU.reinitialize();
      }
    }
  }

  /**
   * Returns true if the cache manager is disabled.
   */
  public boolean isDisabled() {
    return isDisabled;
  }

  /**
   * @return the maximum number of servers cache.
   */
  public int getMaxServersCacheNbr() {
    // Returns 16 (the field default) until reinitialize has created the default LRU.
    return (defaultServerCacheLRU == null) ? 16 : defaultServerCacheLRU.maxServersCacheNbr;
  }

  /**
   * Retrieves the LRU map of server cache identifiers for the configuration parsed from entryId.
   * @param serverEntryId
   * @return map of server cache identifiers
   */
  protected Map<String, String> getServerCacheIdMap(String serverEntryId) {
    // Ids built with a serverCacheConfig look like "[config]id". The config name is the text
    // between '[' and the first ']'. An id that starts with '[' but has no ']' makes substring
    // throw.
    if (serverEntryId != null && serverEntryId.startsWith("[")) {
      String config = serverEntryId.substring(1, serverEntryId.indexOf("]"));
      ServerCacheLRU cacheLRU = customServerCacheLRUMap.computeIfAbsent(config, ServerCacheLRU::new);
      return cacheLRU.serversCacheIdMap;
    } else {
      // Session ids and plain ids use the default LRU.
      return defaultServerCacheLRU == null ? Collections.<String, String> emptyMap() : defaultServerCacheLRU.serversCacheIdMap;
    }
  }

  /**
   * Return a valid ID which can be used to identify an entry in cache.
   */
  public String buildEntryId(String id, String sessionId, String serverCacheConfig) {
    // Session scope wins over serverCacheConfig. A user-scope id never carries the "[config]"
    // prefix, so it is never put in a custom LRU.
    if (sessionId != null) {
      return Util.buildID(id + SESSION_SEPARATOR + sessionId);
    } else if (serverCacheConfig != null) {
      return "[" + Util.buildID(serverCacheConfig) + "]" + Util.buildID(id);
    } else {
      return Util.buildID(id);
    }
  }

  /**
   * Add a new entry to the cache
   *
   * @param id
   *          Id of the entry.
   * @param session
   *          HTTP session for user-scope entries.
   * @param userScope
   *          true for user-scope entries.
   * @param content
   *          the content to be cached
   * @param classes
   *          related classes
   * @param timeout
   *          timeout of the entry in milliseconds, or NOT_EXPIRED
   * @param extraInfoMap
   *          some other info stored with the entry
   * @param serverCacheConfig
   *          configuration name for server cache LRU
   */
  public String addEntry(String id, HttpSession session, boolean userScope, String content, Class<?>[] classes, long timeout, Map<?, ?> extraInfoMap, String serverCacheConfig) {
    String sessionId = session != null && userScope ? session.getId() : null;
    String entryId = buildEntryId(id, sessionId, serverCacheConfig);
    // Removing first drops the old content, its session file and its class links, so an id that is
    // added again keeps no stale class links.
    removeEntry(entryId);

    if (logger.isDebugEnabled()) {
      logger.debug("Add " + entryId);
    }

    // Put new entry
    contentMap.put(entryId, new CacheEntry(entryId, userScope, sessionId, content, classes, timeout, extraInfoMap, serverCacheConfig));

    // Add entry to the server cache map
    if (!userScope) {
      getServerCacheIdMap(entryId).put(entryId, null);
    }

    // For each class
    if (classes != null) {
      for (Class c : classes) {
        // Add entry id to the set of entries
        classMap.computeIfAbsent(c, c1->ConcurrentHashMap.newKeySet()).add(entryId);
      }
    }
    return entryId;
  }

  /**
   * Returns true or false whether the entry is cached.
   */
  public boolean isCached(String id) {
    return contentMap.containsKey(id);
  }
  
  public int getSize() {
    return contentMap.size();
  }

  /**
   * Returns a copy collection of all the CacheEntries
   */
  public Collection<CacheEntry> getCacheEntries() {
    Collection<CacheEntry> collection = new ArrayList<CacheEntry>();
    collection.addAll(contentMap.values());
    return collection;
  }

  /**
   * Returns the cache entry with the given id, or null if there is none.
   */
  public CacheEntry getCacheEntry(String id) {
    // A lookup that only touches the LRU, so this id counts as recently used.
    getServerCacheIdMap(id).get(id); // used for LRU
    return contentMap.get(id);
  }

  /**
   * Remove one entry from the cache manager.
   */
  public void removeEntry(String id) {
    // Removal is the only way an id leaves contentMap. Invalidation and expiry only clear content,
    // so isCached can still return true for an entry whose content is gone.
    CacheEntry entry = contentMap.remove(id);
    if (entry != null) {
      entry.clearContent();
    }
    // Remove all the references
    classMap.forEach((clazz, entries) -> entries.remove(id));
    // Remove entry for LRU
    getServerCacheIdMap(id).remove(id);
  }

  /**
   * Empties the cache.
   * Also clears server cache LRU maps.
   */
  public void removeAllEntries() {
    for (CacheEntry entry : contentMap.values()) {
      if (entry != null) {
        entry.clearContent();
      }
    }
    contentMap.clear();
    if (defaultServerCacheLRU != null) {
      defaultServerCacheLRU.serversCacheIdMap.clear();
    }
    if (customServerCacheLRUMap != null) {
      for (ServerCacheLRU cacheLRU : customServerCacheLRUMap.values()) {
        cacheLRU.serversCacheIdMap.clear();
      }
      // The custom LRUs are dropped as well. getServerCacheIdMap rebuilds them on demand with
      // their configured limits.
      customServerCacheLRUMap.clear();
    }
    classMap.clear();
  }

  /**
   * Clean all cache entries in user scope.
   */
  public void removeAllSessionEntries() {
    Collection<String> idToRemove = new ArrayList<String>();
    for (String id : contentMap.keySet()) {
      if (id.indexOf(SESSION_SEPARATOR) != -1) {
        idToRemove.add(id);
      }
    }
    for (String id : idToRemove) {
      removeEntry(id);
      if (logger.isDebugEnabled()) {
        logger.debug("Remove entry " + id);
      }
    }
  }

  public void removeSessionEntries(HttpSession session) {
    // This assumes ids built by buildEntryId end with the built separator-plus-session suffix.
    String sid = Util.buildID(SESSION_SEPARATOR + session.getId());
    Collection<String> idToRemove = new ArrayList<String>();
    for (String key : contentMap.keySet()) {
      if (key.endsWith(sid)) {
        idToRemove.add(key);
      }
    }
    for (String id : idToRemove) {
      removeEntry(id);
      if (logger.isDebugEnabled()) {
        logger.debug("Session closed. Remove entry " + id);
      }
    }
  }

  /**
   * Clears the content of all entries which are related to clazz or to one of its superclasses.
   * @param clazz
   */
  public void invalidateClass(Class<?> clazz) {
    // Entries registered for clazz and for every superclass or interface of clazz have their
    // content cleared. The entries stay in the cache.
    Set<String> clazzEntries = classMap.get(clazz);
    invalidateEntrySet(clazzEntries);
    classMap.forEach((key,entries)->{
      if(key.isAssignableFrom(clazz)) {
        invalidateEntrySet(entries);
      }
    });
  }

  void invalidateEntrySet(Set<String> entries) {
    if(entries==null) {
      return;
    }
    for(String key : entries) {
      CacheEntry entry = contentMap.get(key);
      if(entry != null) {
        entry.clearContent();
      }
    }
  }

  // *** STOREHANDLER *** //
  @Override
  public void handleCreate(Storable storable, boolean loading) {
    Data data = (Data) storable;
    processCreate(data);
  }

  @Override
  public void handleCommitUpdate(Storable storable, Storable oldStorable, boolean loading) {
    Data data = (Data) storable;
    // Non-publications pass 0. processUpdate reads the old status only for publications.
    int pstatus = (oldStorable instanceof Publication) ? ((Publication)oldStorable).getPstatus() : 0;
    processUpdate(data, pstatus);
  }

  @Override
  public void handleDelete(Storable storable, boolean loading) {
    Data data = (Data) storable;
    processDelete(data);
  }
  
  @Override
  public void onPostInsert(DBData dbData, PostInsertEvent event, boolean fromJSync) {
    if (!(dbData instanceof Data)) {
      return;
    }

    processCreate((Data) dbData);
  }

  @Override
  public void onPostUpdate(DBData dbData, PostUpdateEvent event, boolean fromJSync) {
    if (!(dbData instanceof Data)) {
      return;
    }
    if (hasNoChange(event)) {
      return;
    }
    // The workflow status from before the update, so processUpdate can tell if the item was
    // visible before.
    int pstatus = (dbData instanceof Publication) ? getPrePstatus(event) : 0;
    processUpdate((Data) dbData, pstatus);
  }

  @Override
  public void onPostDelete(DBData dbData, PostDeleteEvent event, boolean fromJSync) {
    // A delete that did not come from a query gets its class from the parsed id, because the
    // entity may not be a usable Data. Visibility is not checked on this path.
    if (!fromJSync) {
      Object[] ids = HibernateUtil.parseJcmsId((String) event.getId());
      if (ids == null) {
        return;
      }
      Class<?> clazz = (Class<?>) ids[1];
      invalidateClass(clazz);
      return;
    }
    if (!(dbData instanceof Data)) {
      return;
    }
    processDelete((Data) dbData);
  }

  private void processCreate(Data data) {
    if (data instanceof Publication && !((Publication) data).isInVisibleState()) {
      return;
    }
    invalidateClass(data.getClass());
  }

  private void processUpdate(Data data, int oldPstatus) {
    if (data instanceof Publication) {
      Publication publi = (Publication) data;
      WFState state = publi.getWorkflow().getState(oldPstatus);
      // Skipped only when the item is invisible both now and before. Becoming visible or becoming
      // invisible both change what lists show.
      if (!publi.isInVisibleState() && (state != null && !state.isVisible())) {
        return;
      }
    }
    invalidateClass(data.getClass());
  }

  private void processDelete(Data data) {
    if (data instanceof Publication && !((Publication) data).isInVisibleState()) {
      return;
    }
    invalidateClass(data.getClass());
  }

  // *** HTTPSESSIONBINDINGLISTENER *** //
  @Override
  public void valueBound(HttpSessionBindingEvent event) {
    // Nothing to do
  }

  @Override
  public void valueUnbound(HttpSessionBindingEvent event) {
    // Exceptions are swallowed so unbinding a session never fails because of cache cleanup.
    try {
      HttpSession session = event.getSession();
      if (session == null) {
        return;
      }
      String sid = session.getId();
      if (logger.isDebugEnabled()) {
        logger.debug("valueUnbound: " + sid);
      }
      removeSessionEntries(event.getSession());
    } catch (Exception e) {
      // nothing to do
    }
  }

  /**
   * The element of the cache manager.
   */
  public static class CacheEntry {
    
    private final String     id;                           // id for the entry
    private final boolean    sessionScope;
    private final Class<?>[] classes;
    private final long       timeout;
    /**
     * Absolute time in milliseconds, or 0 when there is no timeout. For example, timeout 60000 set
     * at time T gives expiry T + 60000.
     */
    private final long       expiry;
    private final File       file;
    private final Map<?, ?>  extraInfoMap;
    private final String     serverCacheConfig;

    String                   content;                      // text of the cache entry for server scope
    Date                     date;                         // creation date, null once the content is cleared

    public CacheEntry(String id, boolean sessionScope, String sessionId, String content, Class<?>[] classes, long timeout, Map<?, ?> extraInfoMap, String serverCacheConfig) {
      this.id = id;
      this.sessionScope = sessionScope;
      this.classes = classes;
      this.timeout = timeout;
      this.extraInfoMap = extraInfoMap;
      this.serverCacheConfig = serverCacheConfig;
      this.date = new Date();
      if (timeout > NOT_EXPIRED) {
        this.expiry = System.currentTimeMillis() + timeout;
        if (logger.isDebugEnabled()) {
          logger.debug("CacheEntry: expiry: " + new Date(expiry));
        }
      } else {
        this.expiry = 0;
      }
      if (sessionScope) {
        // Files are spread into subfolders named after the first character of the session id. A
        // user-scope entry therefore needs a non-empty session id.
        File destDir = new File(sessionsCacheDir, String.valueOf(sessionId.charAt(0)));
        file = new File(destDir, id);
        this.content = null;
        storeContent(content);
      } else {
        file = null;
        this.content = content;
      }
    }

    public void storeContent(String content) {
      try {
        // Write failures are logged, not thrown. getContent then returns null because the file is
        // missing.
        file.getParentFile().mkdirs();
        file.createNewFile();
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")))) {
          writer.print(content);
        }
      } catch (IOException t) {
        logger.warn("An exception occured while storing content for " + this, t);
      }
    }

    public void clearContent() {
      if (sessionScope) {
        if (file != null && file.exists()) {
          if (logger.isDebugEnabled()) {
            logger.debug("CacheEntry: Remove file " + file);
          }
          file.delete();
        }
      } else {
        content = null;
      }
      // A null date marks cleared content.
      date = null;
    }

    /**
     * Returns the id of this CacheEntry as passed in the constructor.
     */
    public String getId() {
      return id;
    }
    
    public boolean getSessionScope() {
      return sessionScope;
    }

    /**
     * Returns the content of this CacheEntry.
     */
    public String getContent() {
      // Expiry is checked lazily on read. An expired entry has its content cleared but stays in
      // the cache until it is removed.
      if (timeout > NOT_EXPIRED && System.currentTimeMillis() > expiry) {
        logger.debug("CacheEntry: expired");
        clearContent();
        return null;
      } else if (sessionScope) {
        if (!file.exists()) {
          return null;
        }
        try (FileInputStream is = new FileInputStream(file)) {
          // The file length only sizes the buffer. The text is decoded as UTF-8, the same charset
          // storeContent writes.
          ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());
          IOUtils.copy(is, baos);
          return new String(baos.toByteArray(), "UTF-8");
        } catch (IOException e) {
          logger.warn("Unable to read cached content for " + this, e);
          return null;
        }
      } else {
        return content;
      }
    }

    public long getContentSize() {
      if (sessionScope) {
        // Measured as bytes on disk for session entries.
        return file != null ? file.length() : 0;
      } else {
        return Util.getSize(content);
      }
    }

    public Class<?>[] getClasses() {
      return classes;
    }

    public Date getDate() {
      return date;
    }

    public long getTimeout() {
      return timeout;
    }

    /**
     * @return the extraInfoMap
     */
    public Map<?, ?> getExtraInfoMap() {
      return extraInfoMap;
    }

    /**
     * @return configuration for server cache LRU
     */
    public String getConfiguration() {
      return serverCacheConfig;
    }

    @Override
    public String toString() {
      return "CacheEntry [id=" + id + ", sessionScope=" + sessionScope + ", classes=" + Arrays.toString(classes) + ", timeout=" + timeout + ", expiry=" + expiry + ", file=" + file + ", date=" + date + "]";
    }
  }

}
