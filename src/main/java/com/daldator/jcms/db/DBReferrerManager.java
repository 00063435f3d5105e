/*
 * Precomputes, for each publication type, the queries that find publications of other types whose
 * link fields point to it. getReferrerSet runs these queries with a publication id and merges the
 * results. The map is built once, when the singleton is created, from the channel's publication
 * type list, so types added later are not covered.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Provides pre-computed referrers (with links)
 *
 */
public class DBReferrerManager {

  /** Singleton ... */
  private static final DBReferrerManager SINGLETON = new DBReferrerManager();
  
  /** Store partially initialized queries */
  private Map<Class, Set<Function<String, List>>> queryMap; 
  
  /** Get Singleton */
  public static DBReferrerManager getInstance() {
    return SINGLETON;
  }
  
  private DBReferrerManager() {
    init();
  }

  private void init() {
    initQueryMap();
  }
  
  private void initQueryMap() {
    
    queryMap = new HashMap<>();
    
    Channel channel = Channel.getChannel();
    
    List<Class<? extends Publication>> publicationTypeList = Channel.getChannel().getPublicationTypeList();
    for (Class<? extends Publication> clazz : publicationTypeList) {
      
      for (Class<? extends Publication> subClazz : publicationTypeList) {
        // Only DBData referring types are considered, because the queries go through Hibernate.
        if(!DBData.class.isAssignableFrom(subClazz)) {
          continue;
        }
        for (TypeFieldEntry entry : channel.getAllTypeFieldEntries(subClazz)) {
          if(!entry.isLink()) {
            continue;
          }
          try {
            Class linkTypeClass = channel.getClass(entry.getTypeShort());
            // isAssignableFrom means a link field typed to a superclass counts as a referrer for
            // every subclass in the list.
            if(linkTypeClass.isAssignableFrom(clazz)) {
              boolean multiple = entry.isTypeMV();
              String paramName = entry.getName() + "Id";
              // The query parameter is the field name plus "Id". A field "author" gives
              // "authorId". Multi-valued fields use a collection criterion instead of a plain
              // equality query.
              queryMap.computeIfAbsent(clazz, k -> new HashSet<>()).add((id) -> multiple ? this.queryCollection(subClazz, paramName, id) : this.query(subClazz, paramName, id));  
            }
            
          } catch (ClassNotFoundException e) {
            // Pass to next
          }
        }
      }
    } 
  }
  
  private List query(Class clazz, String paramName, String paramValue) {
    return HibernateUtil.query(clazz, paramName, paramValue);
  }

  private List queryCollection(Class clazz, String paramName, String paramValue) {
    return HibernateUtil.
        getSession().
        createCriteria(clazz).
        add(HibernateUtil.buildCollectionCriterion(clazz, paramName, paramValue)).
        list();
  }
  
  /**
   * Get referrer set for passed {@link Publication}
   * 
   * @param pub A {@link Publication} 
   * @return The set of referrer for this publication
   */
  public Set<Publication> getReferrerSet(Publication pub) {
    if(pub == null) {
      return Collections.emptySet();
    }
    HashSet<Publication> referrerSet = new HashSet<>();
    // The lookup uses the exact runtime class. A type with no entry returns an immutable empty
    // set, while the HashSet merges a referrer found through several fields into one entry.
    Set<Function<String, List>> queries = queryMap.get(pub.getClass());
    if(queries == null) {
      return Collections.emptySet();
    }
    
    queries.stream().forEach(query -> referrerSet.addAll(query.apply(pub.getId())));
  
    return referrerSet;
  }

}
