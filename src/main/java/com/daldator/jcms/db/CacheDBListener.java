package com.daldator.jcms.db;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * This class is responsible of cache clearing when update a {@link DBData}.
 */
public class CacheDBListener extends BasicDBListener {

  /**
   * {@inheritDoc}
   */
  @Override
  public void onPostInsert(final DBData object, final PostInsertEvent postInsert, boolean fromJSync) {
    // Historized writes are skipped, so only caches of the live entity are touched.
    if (fromJSync){
      return;
    }

    // Step 1 : Remove 2nd level cache entries for Queries
    CacheUtil.removeQueryCacheEntity(object);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onPostUpdate(final DBData object, final PostUpdateEvent postUpdate, boolean fromJSync) {
    if (fromJSync){
       return;
    }

    // Step 1 : Remove 2nd level cache entries for Ids
    CacheUtil.removeSecondLevelCacheEntry(object);

    // Step 2 : Remove 2nd level cache entries for Queries
    CacheUtil.removeQueryCacheEntity(object);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onPostDelete(final DBData object, final PostDeleteEvent postDelete, boolean fromJSync) {
    if (fromJSync) {
      return;
    }

    // If the id cannot be parsed leave
    String jcmsId = (String)postDelete.getId();
    // The entity name and row id come from the deleted id, not from the object. An id that does
    // not parse ends the handler without any eviction.
    Object[] packet = HibernateUtil.parseJcmsId(jcmsId);
    if(packet == null) {
      return;
    }

    // Step 1 : Remove 2nd level cache entries for Ids
    Long rowId = (Long)packet[0];
    String entityName = ((Class<?>)packet[1]).getName();
    // The entity and its collection caches are evicted before query results are invalidated.
    CacheUtil.removeSecondLevelCacheEntry(entityName, rowId);

    // Step 2 : Remove 2nd level cache entries for Queries
    CacheUtil.removeQueryCacheEntity(entityName);
  }
}
