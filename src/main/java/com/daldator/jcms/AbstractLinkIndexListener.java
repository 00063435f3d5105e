/*
 * Records reverse links. For each target, it stores which source objects refer to it, grouped by
 * the source's class and by field name. Each class also gets an "_all_" set that holds the union
 * of its named sets. jStore targets are keyed by reference in jstoreIndex, and DB targets by id
 * string in jcmsdbIndex. The public add and remove overloads unpack maps, collections and arrays
 * down to single targets, route each target to one index, and hand it to a private static helper.
 * Every public overload is synchronized on the listener, so the nested calls re-enter the same
 * lock.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.HibernateUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class AbstractLinkIndexListener extends BasicStoreListener {
  
  public static final String REVISION = "$Revision: 123281 $";
  
  /**
   * Both indexes have the shape target → source class → field name → sources.
   */
  final TreeMap<Data, Map<Class<? extends Data>, Map<String, TreeSet<Data>>>> jstoreIndex;
  final TreeMap<String, Map<Class<? extends Data>, Map<String, TreeSet<Data>>>> jcmsdbIndex;
  
  public AbstractLinkIndexListener(TreeMap<Data, Map<Class<? extends Data>, Map<String, TreeSet<Data>>>> jstoreIndex,
                                   TreeMap<String, Map<Class<? extends Data>, Map<String, TreeSet<Data>>>> jcmsdbIndex) {
    super();
    this.jstoreIndex = jstoreIndex;
    this.jcmsdbIndex = jcmsdbIndex;
  }
  
  public synchronized void add(final Data source, Map<String, ?> map, String name) {
    if (map == null) {
      return;
    }
    // Only map values are indexed. Keys are ignored.
    add(source, map.values(), name);
  }
  
  public synchronized void add(final Data source, Collection<?> c, String name) {
    if (c == null) {
      return;
    }
    
    // Nulls and elements of any other type are skipped without notice. A Data[] found inside the
    // collection is unpacked element by element.
    for (Object o : c) {
      if (o instanceof Data) {
        add(source, (Data) o, name);
      }
      if (o instanceof Data[]) {
        add(source, (Data[]) o, name);
      }
      if (o instanceof String) {
        add(source, (String) o, name);
      }
    }
  }
  
  public synchronized void add(final Data source, Data[] da, String name) {
    if (da == null) {
      return;
    }
    for (int i = 0; i < da.length; i++) {
      add(source, da[i], name);
    }
  }
  
  public synchronized void add(final Data source, String[] ids, String name) {
    if (ids == null) {
      return;
    }
    for (int i = 0; i < ids.length; i++) {
      add(source, ids[i], name);
    }
  }
  
  public synchronized void add(final Data source, final Data data, String name) {
    if (data == null) {
      return;
    }
    
    // A DB object is indexed by its id rather than by reference, so the index never holds the
    // object itself.
    if (data.isDBData()) {
      add(source, data.getId(), name);
    } else {
      add(source, data, name, jstoreIndex);
    }
  }
  
  public synchronized void add(final Data source, final String id, String name) {
    // Any id that HibernateUtil does not accept as a DB-data id is dropped. This overload
    // therefore only fills jcmsdbIndex.
    if (!HibernateUtil.isDBDataJcmsId(id)) {
      return;
    }
    add(source, id, name, jcmsdbIndex);
  }
  
  private static <T> void add(final Data source, final T data, String name,
                              TreeMap<T, Map<Class<? extends Data>, Map<String, TreeSet<Data>>>> index) {
    // The source must be a non-null jStore object. A null source or a DB source throws
    // IllegalArgumentException before the index is touched.
    if (source == null || source.isDBData()) {
      throw new IllegalArgumentException("Source data must be a valid JStore object");
    }
    
    // The two levels of maps are created on first use and then changed in place. Only the TreeSets
    // at the leaves are ever copied.
    Map<Class<? extends Data>, Map<String, TreeSet<Data>>> h1 = index.get(data);
    if (h1 == null) {
      h1 = new HashMap<Class<? extends Data>, Map<String, TreeSet<Data>>>();
      index.put(data, h1);
    }
    
    Map<String, TreeSet<Data>> h2 = h1.get(source.getClass());
    if (h2 == null) {
      h2 = new HashMap<String, TreeSet<Data>>();
      h1.put(source.getClass(), h2);
    }
    
    // The flag is read once, so the named set and "_all_" follow the same copy-or-mutate choice.
    final boolean isAvailable = Channel.getChannel().isAvailable();
    
    TreeSet<Data> s = h2.get(name);
    if (s == null) {
      s = new TreeSet<Data>();
    } else if (isAvailable) {
      s = new TreeSet<Data>(s);
    }
    
    s.add(source);
    
    h2.put(name, s);
    
    // Example: source S links to target T through "author" and "reviewer". Both named sets contain
    // S, and so does "_all_" for S's class.
    TreeSet<Data> allSet = h2.get("_all_");
    if (allSet == null) {
      allSet = new TreeSet<Data>();
    } else if (isAvailable) {
      allSet = new TreeSet<Data>(allSet);
    }
    allSet.add(source);
    h2.put("_all_", allSet);
  }
  
  public synchronized void remove(final Data source, Map<String, ?> map, String name) {
    if (map == null) {
      return;
    }
    remove(source, map.values(), name);
  }
  
  public synchronized void remove(final Data source, Collection<?> c, String name) {
    if (c == null) {
      return;
    }
    for (Object o : c) {
      if (o instanceof Data) {
        remove(source, (Data) o, name);
      }
      if (o instanceof Data[]) {
        remove(source, (Data[]) o, name);
      }
      if (o instanceof String) {
        remove(source, (String) o, name);
      }
    }
  }
  
  public synchronized void remove(final Data source, Data[] da, String name) {
    if (da == null) {
      return;
    }
    for (int i = 0; i < da.length; i++) {
      remove(source, da[i], name);
    }
  }
  
  public synchronized void remove(final Data source, String[] ids, String name) {
    if (ids == null) {
      return;
    }
    for (int i = 0; i < ids.length; i++) {
      remove(source, ids[i], name);
    }
  }
  
  public synchronized void remove(final Data source, final Data data, String name) {
    if (data == null) {
      return;
    }
    
    if (data.isDBData()) {
      remove(source, data.getId(), name);
    } else {
      remove(source, data, name, jstoreIndex);
    }
  }
  
  public synchronized void remove(final Data source, final String id, String name) {
    if (!HibernateUtil.isDBDataJcmsId(id)) {
      return;
    }
    remove(source, id, name, jcmsdbIndex);
  }
  
  private static <T> void remove(final Data source, final T data, String name,
                                 TreeMap<T, Map<Class<? extends Data>, Map<String, TreeSet<Data>>>> index) {
    if (source == null || source.isDBData()) {
      throw new IllegalArgumentException("Source data must be a valid JStore object");
    }
    
    Map<Class<? extends Data>, Map<String, TreeSet<Data>>> h1 = index.get(data);
    if (h1 == null) {
      return;
    }
    
    Map<String, TreeSet<Data>> h2 = h1.get(source.getClass());
    if (h2 == null) {
      return;
    }
    
    // If no set exists for this name, nothing is changed, not even "_all_".
    TreeSet<Data> s = h2.get(name);
    if (s == null) {
      return;
    }
    
    final boolean isAvailable = Channel.getChannel().isAvailable();
    
    if (isAvailable) {
      s = new TreeSet<Data>(s);
    }
    
    s.remove(source);
    
    // An empty named set is removed, so the entry does not linger.
    if (s.isEmpty()) {
      h2.remove(name);
    } else {
      h2.put(name, s);
    }
    
    // ALL case
    TreeSet<Data> allSet = h2.get("_all_");
    // No ALL set, clean and skip
    if (allSet == null) {
      // With no "_all_" set present, only the empty levels are pruned.
      if (h2.isEmpty()) {
        h1.remove(source.getClass());
      }
      if (h1.isEmpty()) {
        index.remove(data);
      }
      return;
    }
    // Rebuild the ALL set from the remaining named sets, remove it if empty
    if (isAvailable) {
      // When the channel is available, a fresh set is used, so the "_all_" set already published
      // is not cleared in place.
      allSet = new TreeSet<Data>();
    }
    allSet.clear();
    // "_all_" is rebuilt from the remaining named sets instead of removing the source from it.
    // Example: S links to T through "author" and "reviewer". Removing the "author" link leaves
    // "reviewer" = {S}, so the rebuilt "_all_" still contains S.
    for (Map.Entry<String, TreeSet<Data>> entry : h2.entrySet()) {
      if ("_all_".equals(entry.getKey())) {
        continue;
      }
      allSet.addAll(entry.getValue());
    }
    
    if (!allSet.isEmpty()) {
      h2.put("_all_", allSet);
    } else {
      h2.remove("_all_");
    }
    
    // Emptied levels are pruned, so a target with no links left drops out of the index entirely.
    if (h2.isEmpty()) {
      h1.remove(source.getClass());
    }
    if (h1.isEmpty()) {
      index.remove(data);
    }
  }
}
