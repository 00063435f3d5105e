/*
 * Process-wide singleton that keeps a map of extra-info values for each `Data`. The outer map is a
 * synchronized `WeakHashMap`, so an entry can be dropped once its `Data` key is no longer strongly
 * reachable. Inner maps are created on the first put and are themselves synchronized.
 */
package com.daldator.jcms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class DataIndexManager extends AbstractIndexManager {

  public static final String REVISION = "$Revision: 75708 $";

  private static DataIndexManager singleton;

  private DataIndexManager() {
  }

  /**
   * Lazy creation under the class lock gives every caller the same instance.
   */
  public static synchronized DataIndexManager getInstance() {
    if (singleton == null) {
      singleton = new DataIndexManager();
    }
    return singleton;
  }

  // --- ExtraInfoIndex
  private Map<Data, Map<String, Object>> extraInfoIndex = Collections.synchronizedMap(new WeakHashMap<Data, Map<String, Object>>());
  
  /**
   * Returns the live inner map, not a copy, or null when nothing was stored for `d`.
   */
  public Map<String, Object> getExtraInfoMap(final Data d) {
    if (d == null) {
      return null;
    }
    return extraInfoIndex.get(d);
  }  

  public Object getExtraInfo(Data d, String key) {
    if (d == null) {
      return null;
    }
    Map map = (Map) extraInfoIndex.get(d);
    if (map == null) {
      return null;
    }
    return map.get(key);
  }

  public Object putExtraInfo(Data d, String key, Object obj) {
    if (d == null) {
      return null;
    }
    Map map;
    // Holding the outer map's lock makes the lookup and creation atomic, so two threads cannot
    // install separate maps for one `Data`. The put itself relies on the inner map's own lock.
    synchronized (extraInfoIndex) {
      map = (Map)extraInfoIndex.get(d);
      if (map == null) {
        map = Collections.synchronizedMap(new HashMap());
        extraInfoIndex.put(d, map);
      }
    }
    return map.put(key, obj);
  }

  public Object removeExtraInfo(Data d, String key) {
    if (d == null) {
      return null;
    }
    Map map = (Map) extraInfoIndex.get(d);
    if (map == null) {
      return null;
    }
    return map.remove(key);
  }

  public Map<String, Object> removeExtraInfoMap(final Data d) {
    if (d == null) {
      return null;
    }
    return extraInfoIndex.remove(d);
  }

  public Map<String, Object> setExtraInfoMap(final Data d, Map<String, Object> extraInfo) {
    // A null map is ignored rather than treated as a removal; otherwise the given map replaces any
    // existing one, which is returned.
    if (d == null || extraInfo == null) {
      return null;
    }
    return this.extraInfoIndex.put(d, extraInfo);
  }  

}
