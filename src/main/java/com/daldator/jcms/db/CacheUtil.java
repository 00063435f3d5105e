package com.daldator.jcms.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.hibernate.regions.EhcacheDataRegion;

import org.apache.log4j.Logger;
import org.hibernate.cache.CacheKey;
import org.hibernate.cache.TransactionalDataRegion;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.mapping.Collection;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxyHelper;

/**
 * Static helpers for evicting Hibernate second-level and query cache entries; this class is not
 * instantiable.
 */
public final class CacheUtil {
  
  private static Logger logger = Logger.getLogger(CacheUtil.class);
  
  private CacheUtil(){}
  
  /**
   * Evicts the entity by id, then every collection cache whose region name starts with the entity
   * name.
   */
  public static void removeSecondLevelCacheEntry(final String entityName, final Long id) {
    HibernateUtil.getSessionFactory().evictEntity(entityName, id);
    
    // Second we remove all associated collection caches
    removeCollectionsCacheEntry(entityName, id);
  }
  
  public static void removeSecondLevelCacheEntry(final DBData dbData) {
	  // The proxy's class is read without initializing the proxy, so eviction causes no database
	  // load. A null row id throws NullPointerException when unboxed.
	  removeSecondLevelCacheEntry(HibernateProxyHelper.getClassWithoutInitializingProxy(dbData).getName(), 
      Long.valueOf(dbData.getRowId())
	  );
  }
  
  public static void removeSecondLevelCacheEntry(final String id) {
    // Try to get entityName and rowId
    Object[] packet = HibernateUtil.parseJcmsId(id);
    if (packet == null) {
      return;
    }
    
    final long rowId = (Long) packet[0];
    final String entityName = ((Class<?>) packet[1]).getName();
    
    removeSecondLevelCacheEntry(entityName, rowId);
  }
  
  private static void removeCollectionsCacheEntry(final String entityName, final Long id) {
    
    for(Collection coll : getEntityCollections(entityName)) {
      // Collection cache entries are keyed by the owner's row id.
      HibernateUtil.getSessionFactory().evictCollection(coll.getRole(), id);
    }
  }
  
  private static List<Collection> getEntityCollections(final String entityName) {
    
    List<Collection> colls = new ArrayList<Collection>();
    
    Iterator<?> it = HibernateManager.getInstance().getConfiguration().getCollectionMappings();
    while (it.hasNext()) {
      Collection coll = (Collection) it.next();
      // Matching is by prefix. For example, collections of com.x.FooBar also match the entity name
      // com.x.Foo.
      if (coll.getCacheRegionName().startsWith(entityName)) {
        colls.add(coll);
      }
    }
    
    return colls;
  }
  
  public static void removeQueryCacheEntity(final String entityName) {
    SessionFactoryImplementor sessionFactory = getSessionFactory();
    
    // When the query cache is off, there is nothing to invalidate.
    if (!sessionFactory.getSettings().isQueryCacheEnabled()) {
      return;
    }
    
    try {
      final Serializable[] propSpaces = sessionFactory.getEntityPersister(entityName).getPropertySpaces();
      // Marking the entity's property spaces as updated makes cached query results that read those
      // tables stale.
      sessionFactory.getUpdateTimestampsCache().invalidate(propSpaces);
    } catch (Exception e) {
      // Invalidation errors are ignored
    }
  }
  
  public static void removeQueryCacheEntity(final DBData dbData) {
    String entityName = HibernateProxyHelper.getClassWithoutInitializingProxy(dbData).getName();
    removeQueryCacheEntity(entityName);
    
    // Historized data also has query caches under the entity name plus "Revision", for example
    // com.x.Article and com.x.ArticleRevision. Both are invalidated.
    if (dbData instanceof HistorizedDBData) {
      removeQueryCacheEntity(entityName + "Revision");
    }
  }
  
  private static SessionFactoryImplementor getSessionFactory() {
    return (SessionFactoryImplementor)HibernateUtil.getSessionFactory();
  }
      
  /**
   * Check if a DBData is in the 1st Level Cache of the current session. It means that the object has already been loaded from the DB or updated. Using the
   * hibernate sql traces allows to see if getObject() method requests the DB.
   * 
   * @param dbData the DBData to test
   * @return true if is in level 1 cache otherwise false
   */
  static boolean isInLevelOneCache(final DBData dbData) {
    // An object without a row id has never been persisted, so it cannot be cached.
    if (dbData == null || dbData.getRowId() == null) {
      return false;
    }
    
    // Try to get from level 1 cache
    return dbData == HibernateUtil.getObject(dbData.getClass(), dbData.getRowId());
  }
  
  /**
   * Check if a DBData is in the 2nd Level Cache of the current session. It means that the object has already been loaded from the DB or updated.
   * 
   * @param dbData the DBData to test
   * @return true if is in level 2 cache otherwise false
   */
  static boolean isInLevelTwoCache(final DBData dbData) {
    if (dbData == null || dbData.getRowId() == null) {
      return false;
    }
    
    // not initialized level two cache
    if (getSecondLevelCache(dbData) == null) {
      return false;
    }
    
    // Try to get from level 2 cache
    final CacheKey cachekey = getCacheKey(dbData);
    // The lookup goes through the cache access strategy with the session timestamp; any non-null
    // entry means the object is cached.
    return getEntityPersister(dbData).getCacheAccessStrategy().get(cachekey, ((EventSource) HibernateUtil.getSession()).getTimestamp()) != null;
  }

  private static CacheKey getCacheKey(final DBData dbData) {
    final EntityPersister ep = getEntityPersister(dbData);
    return new CacheKey(dbData.getRowId(), ep.getIdentifierType(), ep.getRootEntityName(), HibernateUtil.getSession().getEntityMode(), getSessionFactory());
  }

  private static Cache getSecondLevelCache(final DBData dbData) {
    final EntityPersister ep = getEntityPersister(dbData);
    // The canonical class name is used both as the entity name and as the Ehcache cache name.
    final String entityName = dbData.getClass().getCanonicalName();

    if (!ep.hasCache()) {
      logger.debug("No second level cache found for entity '" + entityName + "'");
      return null;
    }

    return getEhCache(entityName, ep.getCacheAccessStrategy().getRegion());
  }

  private static Cache getEhCache(final String entityName, final TransactionalDataRegion dataRegion) {
    // Only Ehcache-backed regions are handled. Any other region logs a warning and yields null, so
    // isInLevelTwoCache returns false.
    if (!(dataRegion instanceof EhcacheDataRegion)) {
      logger.warn("Unable to get EhCache second level cache for name '" + entityName + "'");
      return null;
    }

    return ((EhcacheDataRegion) dataRegion).getEhcache().getCacheManager().getCache(entityName);
  }

  private static EntityPersister getEntityPersister(final DBData dbData) {
    final String entityName = dbData.getClass().getCanonicalName();
    return getSessionFactory().getEntityPersister(entityName);
  }
}
