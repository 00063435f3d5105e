package com.daldator.jcms.memberpreference;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Singleton holding Member preference. Members preferences can be accessed using following methods:
 * <ul>
 * <li>{@link #getPreference(Member, String)}</li>
 * <li>{@link #getDefaultPreference(String)}</li>
 * <li>{@link #getMemberPreferenceList(Member)}</li>
 * </ul>
 * 
 * 
 */
public class MemberPreferenceManager implements JPropertiesListener, DBConstants {

  private static final Logger logger = Logger.getLogger(MemberPreferenceManager.class);

  /** The single instance */
  private static final MemberPreferenceManager SINGLETON = new MemberPreferenceManager();

  /** Default preference property prefix */
  public static final String PROPERTY_PREFIX = "mbrpref.";
  // Cache property
  public static final String CACHE_ENABLED_PROP = "channel.mbrpref.cache.enabled";
  /**
   * Defaults to 10000; any value below 1 disables the cache.
   */
  public static final String CACHE_MAX_ENTRIES_PROP = "channel.mbrpref.cache.max-entries";

  // LRU map, null when the cache is disabled
  private Map<String, CacheEntry> cache;
  private Channel channel = Channel.getChannel();

  private MemberPreferenceManager() {
    init();
  }

  public static MemberPreferenceManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    // Init listener & properties change
    channel.addDBListener(new MemberPreferenceListener(), MemberPreference.class);
    channel.addPropertiesListener(this);
  }

  private void initProperties() {
    // Every properties change rebuilds the cache and discards all cached entries.
    resetCache();
  }

  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
  }

  /**
   * Calls {@link #getPreference(Member, String, boolean)} with default option to <code>true</code>.
   * 
   * @see #getPreference(Member, String, boolean)
   */
  public String getPreference(Member m, String key) {
    return getPreference(m, key, true);
  }

  /**
   * Retrieve the preference value. The result of the method depends if a
   * <code>defaultIfUnset</code> has been defined for the specified key.
   * <p>
   * If there is no member preference for the specified <code>key</code> (including having an
   * explicit <code>null</code>), following options are available and returned resulting value
   * theirselve depends if a <code>defaultIfUnset</code> value has been set:
   * 
   * <pre>
   * member not loggued: 
   *  (defaultPref) -> [DB] -> Channel Property -> returned result
   * </pre>
   * 
   * <pre>
   * member logged in: 
   *  (memberPref) -> (defaultPref) -> [DB] -> Channel Property -> returned result
   * </pre>
   * 
   * <p>
   * If <code>defaultIfUnset</code> is set to <code>false</code>, the default preference is skip and that can lead to a
   * <code>null</code> returned value if there is no stored preference for the key.
   * <p>
   * If the member is logged in and there is no preference, the default value found is cached for the member.
   * 
   * @param m
   *          the member
   * @param key
   *          the key of the wanted preference
   * @param defaultIfUnset
   *          the default preference is used if no member preference is defined. (including <code>null</code> value)
   * 
   * @return the preference. <code>null</code> if not found
   */
  public String getPreference(Member m, String key, boolean defaultIfUnset) {
    if (m == null) {
      // strong assert
      return null;
    }
    return getMemberPreference(m, key, defaultIfUnset);
  }

  /**
   * Calls {@link #getPreference(Member, String, boolean)} with <code>m</code> set to <code>null</code> and default set to
   * <code>true</code>.
   * 
   * @see #getPreference(Member, String, boolean)
   */
  public String getDefaultPreference(String key) {
    // A null member means the cache key is the bare key and the query matches rows with a null or
    // empty author.
    return getMemberPreference(null, key, true);
  }

  /**
   * Internal {@link #getPreference(Member, String)} method for all cases (logged in member or not)
   * 
   * @see #getPreference(Member, String)
   */
  private String getMemberPreference(Member m, String key, boolean defaultIfUnset) {
    if (Util.isEmpty(key)) {
      return null;
    }

    // Check in cache firsthand
    CacheEntry cachedValue = getMemberPreferenceFromCache(m, key);
    if (cachedValue != null) {
      // A cached default is ignored when defaultIfUnset is false, so the lookup falls through to
      // the database.
      if (defaultIfUnset || !cachedValue.isDefaultPref()) {
        return cachedValue.getValue();
      }
    }

    // Check if Hibernate is available
    if (channel.isFailSafeMode() || !HibernateUtil.hasActiveTransaction()) {
      if (defaultIfUnset) {
        // The key is prefixed once: "theme" reads "mbrpref.theme", while "mbrpref.theme" is used
        // as is.
        return Channel.getChannel().getProperty(key.startsWith(PROPERTY_PREFIX) ? key : PROPERTY_PREFIX + key, null);
      } else {
        return null;
      }
    }

    // Try to get the member specific preference
    Criteria c = getCriteria(m, key);
    c.setProjection(Projections.property("value"));
    String value = (String) Util.getFirst(c.list());
    // An empty stored value counts as unset and falls through to the defaults.
    if (Util.notEmpty(value)) {
      addCache(m, key, value, false);
      return value;
    }

    if (!defaultIfUnset) {
      // There is none preference for this user, let's go with null
      return null;
    }

    // Not found in cache, check if there is a default
    cachedValue = getMemberPreferenceFromCache(null, key);
    if (cachedValue != null) {
      String defVal = cachedValue.getValue();
      // Cached under the member's key but flagged as default, so a later default change reaches it
      // through updateDefaultCacheEntries.
      addCache(m, key, defVal, true); // Store the default value for the member
      return defVal;
    }

    // Try to get the default value from the database
    c = getCriteria(null, key);
    c.setProjection(Projections.property("value"));
    value = (String) Util.getFirst(c.list());
    if (Util.notEmpty(value)) {
      addCache(null, key, value, false);
      addCache(m, key, value, true); // Store the default value for the member
      return value;
    }

    // Try to get the default value from the configuration
    value = Channel.getChannel().getProperty(key.startsWith(PROPERTY_PREFIX) ? key : PROPERTY_PREFIX + key, null);
    // Cached even when null, so later lookups are answered from the cache without querying the
    // database.
    addCache(null, key, value, false);
    addCache(m, key, value, true); // Store the default value for the member
    return value;
  }

  /**
   * Retrieve a complete list of preferences for the given member.
   * 
   * @param m
   *          the member
   * @return a List of {@link MemberPreference}s found.
   */
  public List<MemberPreference> getMemberPreferenceList(Member m) {
    if (m == null) {
      return Collections.emptyList();
    }
    // A null key returns every preference of the member.
    return getCriteria(m, null).list();
  }

  private Criteria getCriteria(Member m, String key) {
    Criteria c = HibernateUtil.getSession().createCriteria(MemberPreference.class);
    // Handle user
    if (m == null) {
      // Default preferences may have a null or an empty author
      // Handle the 2 cases
      c.add(HibernateUtil.buildOrCriterion(Restrictions.isNull("authorId"), Restrictions.eq("authorId", "")));
    } else {
      // Basic case
      c.add(Restrictions.eq("authorId", m.getId()));
    }
    // Handle key
    if (key != null) {
      c.add(Restrictions.eq("key", key));
    }
    return c;
  }

  /**
   * Save the preference in the database.
   * <p>
   * If the member is not provided, the preference is not stored in the database.
   * <p>
   * The value is stored in the database as a {@link String}, depending on the type of the value, you may define the
   * value with a {@link Integer#toString()}, {@link Double#toString()} or any convenient {@link Object#toString}
   * method.
   * 
   * @param m
   *          the member
   * @param key
   *          the key of the preference
   * @param value
   *          the value of the preference
   */
  public void savePreference(Member m, String key, String value) {
    if (m == null || Util.isEmpty(key)) {
      return;
    }
    saveMemberPreference(m, key, value);
  }

  /**
   * Save the default preference in the database.
   * <p>
   * The value is stored in the database as a {@link String}, depending on the type of the value, you may define the
   * value with a {@link Integer#toString()}, {@link Double#toString()} or any convenient {@link Object#toString}
   * method.
   * 
   * @param key
   *          the key of the preference
   * @param value
   *          the value of the preference
   */
  public void saveDefaultPreference(String key, String value) {
    saveMemberPreference(null, key, value); // admin can be null
  }

  private void saveMemberPreference(Member m, String key, String value) {
    // Check if constraints are fulfilled.
    if (key != null && key.length() > 255) {
      throw new IllegalArgumentException("The key parameter must not be null and it must be less than 255 characters.");
    }

    // Find if member preference already exists
    MemberPreference memberPref = (MemberPreference) Util.getFirst(getCriteria(m, key).list());

    // Update or create new entry
    if (memberPref != null) {
      memberPref.setValue(value);
      memberPref.performUpdate(m);
      addCache(m, key, value, false);
    } else {
      memberPref = new MemberPreference();
      memberPref.setAuthor(m);
      memberPref.setKey(key);
      memberPref.setValue(value);
      memberPref.performCreate(m);
      // With a null member, addCache also pushes the new value into every cached default entry for
      // this key.
      addCache(m, key, value, false);
    }
    // The row is committed at once, and a new transaction is opened for the rest of the work: a
    // later save of the same preference reads the row's current copy in a session of its own
    // (Data.performUpdate), which would otherwise wait on this transaction's lock of the row.
    if (HibernateUtil.hasActiveTransaction()) {
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
    }
  }

  /**
   * Delete all preferences for a member.
   * 
   * @param m
   *          the member
   */
  public void removeAllPreferences(Member m) {
    if (m == null) {
      return;
    }
    // Bulk delete by authorId; the member's cached entries are then removed by key suffix.
    HibernateUtil.deleteQuery(MemberPreference.class, "authorId", m.getId());
    removeCacheEntries(m);
  }

  /**
   * Remove the preference for the given preference. If <code>null</code> <code>m</code> or <code>key</code> is passed,
   * then no action is performed.
   * <p>
   * If no preference is found, no action is performed.
   * 
   * @param m
   *          the member
   * @param key
   *          the key of the preference
   */
  public void removePreference(Member m, String key) {
    if (m == null || key == null) {
      return;
    }
    List<MemberPreference> memberPrefList = HibernateUtil.query(MemberPreference.class, new String[] { "authorId", "key" }, new String[] { m.getId(), key });
    if (Util.notEmpty(memberPrefList)) {
      for (MemberPreference mp : memberPrefList) {
        // Deletion is performed by the default admin
        mp.performDelete(channel.getDefaultAdmin());
      }
    }
    removeCacheEntry(m, key);
  }

  public void resetCache() {

    // The cache is off unless explicitly enabled.
    if (!channel.getBooleanProperty(CACHE_ENABLED_PROP, false)) {
      logger.info("MemberPreferenceManager: cache disabled");
      cache = null;
      return;
    }
    int maxEntries = channel.getIntegerProperty(CACHE_MAX_ENTRIES_PROP, 10000);
    if (maxEntries < 1) {
      logger.info("MemberPreferenceManager: cache disabled");
      cache = null;
      return;
    }

    // Create LRU map with a maximum size of maxEntries
    cache = Collections.synchronizedMap(new LinkedHashMap<String, CacheEntry>(maxEntries, 0.75f, true) {
      @Override
      public boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
        return size() > maxEntries;
      }
    });
  }

  private void addCache(Member m, String key, String value, boolean defaultPref) {
    Map<String, CacheEntry> cache = this.cache;
    if (cache == null) {
      return;
    }
    if (key == null) {
      // Strong assertion
      return;
    }

    // Key format: "theme" for a default, "theme:j_7" for a member whose id is "j_7".
    cache.put(buildCacheKey(m, key), new CacheEntry(value, defaultPref));

    if (m == null) {
      // DefaultPref have changed, the cache must be updated for default pref entries
      updateDefaultCacheEntries(key, value);
    }
  }

  private String buildCacheKey(Member m, String key) {
    String id = JcmsUtil.getId(m);
    if (id == null) {
      return key;
    } else {
      return new StringBuilder().append(key).append(':').append(id).toString();
    }
  }

  void removeCacheEntry(MemberPreference memberPreference) {
    removeCacheEntry(memberPreference.getAuthor(), memberPreference.getKey());
  }

  void removeCacheEntry(Member m, String key) {
    Map<String, CacheEntry> cache = this.cache;
    if (cache == null || cache.isEmpty()) {
      return;
    }
    cache.remove(buildCacheKey(m, key));
  }

  private void removeCacheEntries(Member m) {
    Map<String, CacheEntry> cache = this.cache;
    if (cache == null || cache.isEmpty()) {
      return;
    }

    if (m == null) {
      return;
    }

    // Matches every entry whose key ends in ":" plus the member id, whatever the preference key.
    String value = ":" + JcmsUtil.getId(m);
    // Iterating a synchronizedMap requires holding its lock.
    synchronized (cache) {
      Iterator<Map.Entry<String, CacheEntry>> it = cache.entrySet().iterator();
      while (it.hasNext()) {
        if (it.next().getKey().endsWith(value)) it.remove();
      }
    }
  }
  private void updateDefaultCacheEntries(String key, String value) {
    Map<String, CacheEntry> cache = this.cache;
    if (cache == null || cache.isEmpty()) {
      return;
    }

    synchronized (cache) {
      for (Map.Entry<String, CacheEntry> e : cache.entrySet()) {
        // Matches the default entry itself and every member entry of the form "key:...".
        if (!e.getKey().equals(key) && !e.getKey().startsWith(key + ":")) {
          // Not the good one
          continue;
        }
        CacheEntry entry = e.getValue();
        if (entry.isDefaultPref()) {
          // Update cache only for default entries
          entry.setValue(value);
        }
      }
    }
  }

  private CacheEntry getMemberPreferenceFromCache(Member m, String key) {
    Map<String, CacheEntry> cache = this.cache;
    if (cache == null || key == null) {
      return null;
    }
    return cache.get(buildCacheKey(m, key));
  }

  /**
   * A cached value, with a flag telling whether it came from the defaults. The value is mutable so
   * default changes update it in place.
   */
  private class CacheEntry {

    private String value;
    private boolean defaultPref;

    CacheEntry(String value, boolean defaultPref) {
      this.value = value;
      this.defaultPref = defaultPref;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public boolean isDefaultPref() {
      return defaultPref;
    }

    @Override
    public String toString() {
      return value + (defaultPref ? " (default)" : "");
    }

  }

}
