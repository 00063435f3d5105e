package com.daldator.jcms;

import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Abstract superclass for index managers that have to deal with DBData, themselves or along with jStore objects.
 * DBData are indexed by their id rather than by reference, which avoids keeping strong references to them (memory leaks).
 */
public abstract class AbstractIndexManager {

  private static final Logger logger = Logger.getLogger(AbstractIndexManager.class);
  
  /**
   * Cached reference to the jcms Channel for fast access
   */
  protected Channel channel = Channel.getChannel();

  /**
   * Utility method to get the original data (jStore) of the passed reference or itself if it is a DBData,
   * has no id or is not stored.
   * This method has to be called on critical operations to ensure index consistency.
   */
  @SuppressWarnings("unchecked")
  protected <T extends Data> T getOriginalData(T data) {
    // Order matters. An entry with an empty id is returned as is, and so is a DBData. A stored
    // jStore object is swapped for the instance the channel returns for its id, so index keys and
    // locks use that instance.
    if (Util.isEmpty(data.getId())) {
      return data;
    }
    if (data instanceof DBData) {
      return data;
    }
    if (!data.isStored()) {
      return data;
    }
    return (T) channel.getData(data.getId());
  }
  
  /**
   * Index of collections by data: jStore data are used as keys, DBData are indexed by their id.
   */
  @SuppressWarnings("javadoc")
  public static class DataIndex<D extends Data, C> {
    static Channel channel = Channel.getChannel();
    
    /**
     * DBData are keyed by their id string and jStore data by the object itself. Every accessor
     * routes on instanceof DBData, so each data lives in only one of the two maps.
     */
    protected Map<D, C> dataMap = new ConcurrentHashMap<D, C>();
    
    protected Map<String, C> dbDataMap = new ConcurrentHashMap<String, C>();
    
    /*
     * Can return a null value.
     */
    C getIndexCollection(D data) {
      if (data == null) {
        return null;
      }
      if (data instanceof DBData) {
        return dbDataMap.get(data.getId());
      }
      return dataMap.get(data);
    }
    
    protected C putIndexCollection(D data, C collection) {
      if (data == null) {
        return null;
      }
      if (data instanceof DBData) {
        return dbDataMap.put(data.getId(), collection);
      }
      return dataMap.put(data, collection);
    }
    
    protected C removeIndexCollection(D data) {
      if (data == null) {
        return null;
      }
      if (data instanceof DBData) {
        return dbDataMap.remove(data.getId());
      }
      return dataMap.remove(data);
    }
    
    /*
     * A null result can mean transient or already deleted DBData
     */
    @SuppressWarnings("unchecked")
    protected D getOriginalData(D data) {
      if (data == null) {
        return null;
      }
      if (data instanceof DBData) {
        // Unlike the outer getOriginalData, a DBData without id yields null here, so callers skip
        // it instead of keying an empty id.
        return Util.notEmpty(data.getId())?data : null;
      }
      if (Util.isEmpty(data.getId())) {
        return data;
      }
      if (!data.isStored()) {
        return data;
      }
      return (D) channel.getData(data.getId());
    }
    
    /**
     * Clear all data from the index
     */
    public void clear() {
      dataMap.clear();
      dbDataMap.clear();
    }
  }
  
  /**
   * {@link DataIndex} specialization for maps
   * 
   * 
   * @param <D>
   * @param <K>
   * @param <V>
   */
  @SuppressWarnings("javadoc")
  public static class DataIndexMap<D extends Data, K, V> extends DataIndex<D, Map<K, V>> {
    
    /**
     * Returns a read-only view of the stored map, never null. When the channel is available,
     * writers replace the stored map instead of changing it, so a view returned earlier keeps its
     * contents.
     */
    public Map<K, V> get(D data) {
      data = getOriginalData(data);
      if (data == null) {
        return Collections.emptyMap();
      }
      
      // Locks on the instance returned by getOriginalData, so threads handling the same stored
      // data share one monitor.
      synchronized (data) {
        Map<K, V> map = getIndexCollection(data);
        if (map == null) {
          return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(map);
      }
    }
    
    public V get(D key, K data) {
      Map<K, V> map = get(key);
      if (map == null) {
        return null;
      }
      return map.get(data);
    }
    
    /**
     * Return previous value associated with key, or null if there was no mapping for key. (A null return can also indicate that the map previously
     * associated null with key, if the implementation supports null values.)
     */
    public V put(D data, K key, V value) {
      data = getOriginalData(data);
      if (data == null) {
        return null;
      }
      
      // index CANNOT handle DBData
      if (key instanceof DBData) {
        if (logger.isTraceEnabled()) {
          logger.trace("DataIndexMap.put CANNOT handle DBData key, received " + key.getClass() + ":" + key);
        }
        return null;
      }
      if (value instanceof DBData) {
        if (logger.isTraceEnabled()) {
          logger.trace("DataIndexMap.put CANNOT handle DBData value, received " + value.getClass() + ":" + value);
        }
        return null;
      }
      
      synchronized (data) {
        boolean needsPut = false;
        Map<K, V> map = getIndexCollection(data);
        if (map == null) {
          map = new HashMap<K, V>();
          needsPut = true;
        } else if (channel.isAvailable()) {
          map = new HashMap<K, V>(map);
          needsPut = true;
        }
        
        V res = map.put(key, value);
        
        if (needsPut) {
          putIndexCollection(data, map);
        }
        return res;
      }
    }
    
    public boolean containsKey(D data) {
      data = getOriginalData(data);
      if (data == null) {
        return false;
      }
      
      synchronized (data) {
        if (data instanceof DBData) {
          return dbDataMap.containsKey(data.getId());
        }
        return dataMap.containsKey(data);
      }
    }
    
    /**
     * Return null if entry not present or previously associated null
     */
    public V remove(D data, K key) {
      data = getOriginalData(data);
      if (data == null) {
        return null;
      }
      
      synchronized (data) {
        boolean needsPut = false;
        Map<K, V> map = getIndexCollection(data);
        // With no map yet, an empty one is built only to run remove. It ends up empty, so the
        // entry is removed and nothing is stored.
        if (map == null) {
          map = new HashMap<K, V>();
          needsPut = true;
        } else if (channel.isAvailable()) {
          map = new HashMap<K, V>(map);
          needsPut = true;
        }
        
        V res = map.remove(key);
        
        // An emptied map drops the whole entry, so containsKey turns false afterwards.
        if (map.isEmpty()) {
          removeIndexCollection(data);
        } else if (needsPut) {
          putIndexCollection(data, map);
        }
        return res;
      }
    }
    
    public void clear(D data) {
      data = getOriginalData(data);
      if (data == null) {
        return;
      }
      
      synchronized (data) {
        Map<K, V> map = getIndexCollection(data);
        if (map == null) {
          return;
        }
        
        boolean needsPut = false;
        // The entry is kept with an empty map, so containsKey stays true after clear, unlike
        // removing the last key.
        if (channel.isAvailable()) {
          map = new HashMap<K, V>();
          needsPut = true;
        }
        
        map.clear();
        
        if (needsPut) {
          putIndexCollection(data, map);
        }
      }
    }
    
  }
  
  /**
   * {@link DataIndex} specialization for sets
   * 
   * 
   * @param <D>
   * @param <E>
   */
  @SuppressWarnings("javadoc")
  public static class DataIndexSet<D extends Data, E> extends DataIndex<D, Set<E>> {
    
    public Set<E> get(D data) {
      data = getOriginalData(data);
      if (data == null) {
        return Collections.emptySet();
      }
      
      synchronized (data) {
        Set<E> set = getIndexCollection(data);
        if (set == null) {
          return Collections.emptySet();
        }
        return Collections.unmodifiableSet(set);
      }
    }
    
    public Set<E> set(D data, Set<E> set) {
      data = getOriginalData(data);
      if (data == null) {
        return null;
      }
      
      synchronized (data) {
        return putIndexCollection(data, set);
      }
    }
    
    /**
     * Return the result of adding the element to the set, or true if the data or the element cannot be indexed.
     */
    public boolean add(D data, E element) {
      data = getOriginalData(data);
      if (data == null) {
        return true;
      }
      
      if (element instanceof DBData) {
        if (logger.isTraceEnabled()) {
          logger.trace("DataIndexSet.add CANNOT handle DBData element, received " + element.getClass() + ":" + element);
        }
        return true;
      }

      synchronized (data) {
        boolean needsPut = false;
        Set<E> set = getIndexCollection(data);
        if (set == null) {
          // TreeSet uses natural ordering: elements must be mutually Comparable, or add throws
          // ClassCastException.
          set = new TreeSet<E>();
          needsPut = true;
        } else if (channel.isAvailable()) {
          set = new TreeSet<E>(set); // duplicate before update
          needsPut = true;
        }
        
        boolean res = set.add(element);
        
        if (needsPut) {
          putIndexCollection(data, set);
        }
        return res;
      }
    }
    
    /**
     * Return false if no set is indexed for the data or the element was not present
     */
    public boolean remove(D data, E element) {
      data = getOriginalData(data);
      if (data == null) {
        return false;
      }
      
      synchronized (data) {
        Set<E> set = getIndexCollection(data);
        if (set == null) {
          return false;
        }
        
        // Removing the last element leaves an empty set mapped, so containsKey stays true.
        boolean needsPut = false;
        if (channel.isAvailable()) {
          set = new TreeSet<E>(set); // duplicate before update
          needsPut = true;
        }
        
        boolean res = set.remove(element);
        
        if (needsPut) {
          putIndexCollection(data, set);
        }
        return res;
      }
    }
    
    public void clear(D data) {
      data = getOriginalData(data);
      if (data == null) {
        return;
      }
      
      synchronized (data) {
        Set<E> set = getIndexCollection(data);
        if (set == null) {
          return;
        }
        
        boolean needsPut = false;
        // As in DataIndexMap.clear, the entry is kept with an empty set rather than removed.
        if (channel.isAvailable()) {
          set = new TreeSet<E>();
          needsPut = true;
        }
        
        set.clear();
        
        if (needsPut) {
          putIndexCollection(data, set);
        }
      }
    }
    
  }

  /**
   * Utility method to factorize index management with {@link Set} for data keys.
   * 
   */
  protected <K extends Data, T> Set<T> getIndexWithSet(Map<K, Set<T>> index, K key) {
    // A null key gives null, while a key that resolves to no data gives an empty set; callers must
    // handle both.
    if (key == null) {
      return null;
    }
    // Used to ensure index consistency
    key = getOriginalData(key);
    if (key == null) {
      return Collections.emptySet(); // consider empty collection for unsaved keys
    }
    
    Set<T> set = index.get(key);
    if (set == null) {
      return Collections.emptySet();
    }
    return Collections.unmodifiableSet(set);
  }
  
  /**
   * Indicate if the index is undefined to differentiate from an empty index
   */
  protected <K extends Data, T> boolean isUndefinedIndexWithSet(Map<K, Set<T>> index, K key) {
    if (key == null) {
      return true;
    }
    // Used to ensure index consistency
    key = getOriginalData(key);
    if (key == null) {
      return true;
    }

    // An empty set mapped for the key counts as defined; only an absent entry is undefined.
    Set<T> set = index.get(key);
    return set == null;
  }
  
  /**
   * Utility method to handle full replacement of the set
   */
  protected <K extends Data, T> void setIndexWithSet(Map<K, Set<T>> index, K key, Set<T> set) {
    if (key == null) {
      return;
    }
    
    // index CANNOT handle DBData
    if (key instanceof DBData) {
      if (logger.isTraceEnabled()) {
        logger.trace("AbstractIndexManager.setIndexWithSet CANNOT handle DBData key, received " + key.getClass() + ":" + key + ", consider refactoring your code with AbstractIndexManager.DataIndexSet to benefit from proper without memory leak");
      }
      return;
    }
    
    // The key is used as passed, not resolved through getOriginalData. The given set is stored as
    // is, so later calls may change it in place while the channel is unavailable.
    index.put(key, set);
  }

  /**
   * Utility method to add an element with mono key.
   * 
   * @return {@code true} if the given key-value pair was not already contained in the mapping, {@code false} otherwise
   */
  protected <K extends Data, T> boolean addIndexWithSet(Map<K, Set<T>> index, K key, T value) {
    if (key == null) {
      return false; // the key has not been added
    }
    
    // index CANNOT handle DBData key
    if (key instanceof DBData) {
      if (logger.isTraceEnabled()) {
        logger.trace("AbstractIndexManager.addIndexWithSet CANNOT handle DBData key, received " + key.getClass() + ":" + key + ", consider refactoring your code with AbstractIndexManager.DataIndexSet to benefit from proper without memory leak");
      }
      return false; // the key has not been added
    }
    // index CANNOT handle DBData value
    if (value instanceof DBData) {
      if (logger.isTraceEnabled()) {
        logger.trace("AbstractIndexManager.putIndexWithMap CANNOT handle DBData value, received " + value.getClass() + ":" + value);
      }
      return false;
    }
    
    synchronized (key) {
      Set<T> set = index.get(key);
      // Create a new collection
      if (set == null) {
        // A fresh set is mapped and filled in place; adding to an empty set always returns true.
        set = new TreeSet<T>();
        index.put(key, set);
        return set.add(value);
      }
      // Update collection
      Set<T> update = set;
      // With the channel available, the set is copied, changed and put back. Otherwise it is
      // changed in place.
      if (channel.isAvailable()) {
        update = new TreeSet<T>(set); 
      }
      boolean added = update.add(value);
      if (set != update) {
        index.put(key, update);
      }
      return added;
    }
  }
  
  /**
   * Utility method to factorize index management with {@link Set} for data keys
   */
  protected <K extends Data, T> boolean addIndexWithSet(Map<K, Set<T>> index, K key, Collection<T> s) {
    if (key == null) {
      return false; // the key has not been added
    }
    
    // index CANNOT handle DBData key
    if (key instanceof DBData) {
      if (logger.isTraceEnabled()) {
        logger.trace("AbstractIndexManager.addIndexWithSet CANNOT handle DBData key, received " + key.getClass() + ":" + key + ", consider refactoring your code with AbstractIndexManager.DataIndexSet to benefit from proper without memory leak");
      }
      return false; // the key has not been added
    }

    // Result of the potential effect of the operation. Set to false only
    // when no element has been added to the collection.
    boolean result = false;
    
    synchronized (key) {
      Set<T> value = index.get(key);
      // Create a new collection
      if (value == null) {
        // A new empty set is mapped before any element is checked. So an empty s, or one holding
        // only DBData, still leaves an empty set mapped and returns false.
        value = new TreeSet<T>();
        index.put(key, value);
      }
      // Update collection
      Set<T> update = value;
      if (channel.isAvailable()) {
        update = new TreeSet<T>(value); // duplicate before update
      }
      
      // Warning : For loop prefered over the call of :
      // newValue.addAll(s);
      // The way we do allows us to verify that a DBData is not in the set.
      for (T t : s) {
        // DBData elements are skipped one by one, so the rest of s is still added.
        if (t instanceof DBData) {
          if (logger.isTraceEnabled()) {
            logger.trace("AbstractIndexManager.putIndexWithMap CANNOT handle DBData value, received set containing " + t.getClass() + ":" + t + " (value ignored)");
          }
          continue;
        }
        if (update.add(t)) {
          result = true;
        }
      }
      
      // Do not replace old set if we are not replacing something
      if (value != update) {
        index.put(key, update);
      }
    }
    
    // States that if the key has been used to index with potential new values.
    return result;
  }
  
  /**
   * Utility method to factorize index management with {@link Set} for data keys
   */
  protected <K extends Data, T> boolean removeIndexWithSet(Map<K, Set<T>> index, K key, T value) {
    if (key == null) {
      return false;
    }
    // The key is looked up as passed, not through getOriginalData. A set emptied here stays
    // mapped.
    Set<T> set = index.get(key);
    if (set == null) {
      return false;
    }
    
    synchronized (key) {
      Set<T> update = set;
      if (channel.isAvailable()) {
        // Create the new instance of Set if we want to have consistant operation in case of previous read locking
        update = new TreeSet<T>(set); // duplicate before update
      }
      // If we are not replacing the object do not mess it
      boolean result = update.remove(value);
      // Save the new collection to avoid potential problem of cache
      // We only have to save if we created an update. If not, previous assignation do the trick.
      if (set != update) {
        index.put(key, update);
      }
      return result;
    }
  }
  
  /**
   * Utility method to factorize index management with {@link Set} for data keys
   */
  protected <K extends Data, T> boolean removeIndexWithSet(Map<K, Set<T>> index, K key, Collection<T> s) {
    if (key == null) {
      return false;
    }
    Set<T> set = index.get(key);
    if (set == null) {
      return false;
    }
    
    synchronized (key) {
      Set<T> update = set;
      if (channel.isAvailable()) {
        // Create the new instance of Set if we want to have consistant operation in case of previous read locking
        update = new TreeSet<T>(set); // duplicate before update
      }
      // If we are not replacing the object do not mess it
      boolean result = update.removeAll(s);
      // Save the new collection to avoid potential problem of cache
      // We only have to save if we created an update. If not, previous assignation do the trick.
      if (set != update) {
        index.put(key, update);
      }
      return result;
    }
  }

  /**
   * Utility method to factorize index management with {@link Map} of maps for data keys
   */
  protected <K extends Data, X, Y> Map<X, Y> getIndexWithMap(Map<K, Map<X, Y>> index, K key) {
    // A null key gives null, while a key that resolves to no data gives an empty map.
    if (key == null) {
      return null;
    }
    // Used to ensure index consistency
    key = getOriginalData(key);
    if (key == null) {
      return Collections.emptyMap(); // consider empty collection for unsaved keys
    }
    Map<X, Y> map = index.get(key);
    if (map == null) {
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(map);
  }
  
  /**
   * Utility method to factorize index management with {@link Map} of maps for data keys
   */
  protected <K extends Data, X, Y> Y getIndexWithMap(Map<K, Map<X, Y>> index, K key, X name) {
    if (key == null) {
      return null;
    }
    // Used to ensure index consistency
    key = getOriginalData(key);
    // Here an unresolvable key gives null, the same result as a missing name.
    if (key == null) {
      return null;
    }
    Map<X, Y> map = index.get(key);
    if (map == null) {
      return null;
    }
    return map.get(name);
  }
  
  /**
   * Utility method to factorize index management with {@link Map} of maps for data keys
   */
  protected <K extends Data, X, Y> void putIndexWithMap(Map<K, Map<X, Y>> index, K key, X name, Y value) {
    if (key == null) {
      return;
    }
    
    // index CANNOT handle DBData
    if (key instanceof DBData) {
      if (logger.isTraceEnabled()) {
        logger.trace("AbstractIndexManager.putIndexWithMap CANNOT handle DBData key, received " + key.getClass() + ":" + key + ", consider refactoring your code with AbstractIndexManager.DataIndexMap to benefit from weak cache");
      }
      return;
    }
    if (name instanceof DBData) {
      if (logger.isTraceEnabled()) {
        logger.trace("AbstractIndexManager.putIndexWithMap CANNOT handle DBData name, received " + name.getClass() + ":" + name);
      }
      return;
    }
    if (value instanceof DBData) {
      if (logger.isTraceEnabled()) {
        logger.trace("AbstractIndexManager.putIndexWithMap CANNOT handle DBData value, received " + value.getClass() + ":" + value);
      }
      return;
    }
    
    synchronized (key) {
      Map<X, Y> map = index.get(key);
      if (map == null) {
        // Create a new map
        map = new HashMap<X, Y>();
        index.put(key, map);
        map.put(name, value);
      } else {
        // Update list
        Map<X, Y> update = map;
        // With the channel available, the map is copied, changed and put back. Otherwise it is
        // changed in place.
        if (channel.isAvailable()) {
          update = new HashMap<X, Y>(map); // duplicate before update
        }
        
        update.put(name, value);
        
        // Do not replace old map if we are not replacing some value
        if (map != update) {
          index.put(key, update);
        }
      }
    }
  }
  
  /**
   * Utility method to factorize index management with {@link Map} of maps for data keys
   */
  protected <K extends Data, X, Y> Y removeIndexWithMap(Map<K, Map<X, Y>> index, K key, X name) {
    if (key == null) {
      return null;
    }
    Map<X, Y> map = index.get(key);
    if (map == null) {
      return null;
    }

    synchronized (key) {
      Map<X, Y> update = map;

      // map lock need to be consistant in case of previous read lock
      if (channel.isAvailable()) {
        update = new HashMap<X, Y>(map); // duplicate before update
      }
      
      // A map emptied here stays mapped under the key.
      Y value = update.remove(name);
      
      // Do not replace the map if we are not updating
      if (map != update) {
        index.put(key, update);
      }
      return value;
    }
  }
  
  /**
   * Utility method to factorize index management with {@link Map} of maps for data keys
   */
  protected <K extends Data, V> void clearIndex(Map<K, V> index, K key) {
    if (key == null) {
      return ;
    }

    // Drops the whole entry, so getIndexWithSet then returns an empty set and
    // isUndefinedIndexWithSet returns true.
    synchronized (key) {
      index.remove(key);
    }
  }
}
