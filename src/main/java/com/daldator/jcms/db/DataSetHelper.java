package com.daldator.jcms.db;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.hibernate.Hibernate;

/**
 * Helper to synchronize data collection with corresponding idSet
 *
 * @param <T> the Data type of the collection
 */
public class DataSetHelper<T extends Data> {
  
  
  /**
   * Set while the setter runs, so a setter that calls updateIdSet does not rewrite the id set from
   * the set just built from it. It is static, so it applies to every helper on the thread.
   */
  private static final ThreadLocal<Boolean> isDataCollectionRefreshTL = new ThreadLocal<>();
  
  private final transient Class<T> dataClass;
  private final transient Consumer<TreeSet<T>> dataCollectionSetter;
  private final transient ReadWriteLock rwlock = new ReentrantReadWriteLock();

  private transient Set<String> idSet = null;
  private transient boolean dataCollectionUpdateNeeded;
  
  

  public DataSetHelper(Class<T> clazz, Consumer<TreeSet<T>> aDataCollectionSetter) {
    dataClass = Objects.requireNonNull(clazz ,"collectionDataClass must not be null");
    dataCollectionSetter = aDataCollectionSetter;
  }
  
  public Set<String> getIdSet() {
    return this.idSet;
  }
  
  /**
   * Refresh the Data collection representation of the id collection
   * Must be called inside a transaction with JSyncManager#smtx lock
   * 
   */
  public void refreshDataCollectionIfNeeded() {
    if(dataCollectionSetter == null) {
      return;
    }
    if(!dataCollectionUpdateNeeded) {
      return;
    }
    rwlock.readLock().lock();
    try {
      TreeSet<T> collection = JcmsUtil.idCollectionToDataTreeSet(idSet, dataClass);
      try {
        isDataCollectionRefreshTL.set(Boolean.TRUE);
        dataCollectionSetter.accept(collection);
      }
      finally {
        isDataCollectionRefreshTL.remove();
      }
      dataCollectionUpdateNeeded = false;
    }
    finally {
      rwlock.readLock().unlock();
    }

  }
  
  /**
   * Set the Id collection and set the dataCollectionUpdateNeeded flag.
   * Must be called inside a transaction.
   * 
   * @param aIdSet the id set
   */
  public void setIdSet(Set<String> aIdSet) {
    rwlock.writeLock().lock();
    try {
      this.idSet = aIdSet;
      dataCollectionUpdateNeeded = true;
    }
    finally {
      rwlock.writeLock().unlock();
    }
  }
  
  
  /**
   * Update the Id collection representation of the data collection and set the dataCollectionUpdateNeeded flag.
   * Must be called inside a transaction.
   * 
   * @param dataCollection the Data collection set
   */
  public void updateIdSet(Set<T> dataCollection) {
    
    // Ignored while a refresh runs on this thread; see isDataCollectionRefreshTL.
    if(isDataCollectionRefreshTL.get() != null) {
      return;
    }
    
    Set<String> newIdSet = JcmsUtil.dataCollectionToIdSet(dataCollection);

    rwlock.writeLock().lock();
    try {        
      // A first update adopts the new set, which stays null when dataCollection is null. Later
      // updates refill the existing set in place, so holders of that set instance see the change.
      if(this.idSet == null) {
        this.idSet = dataCollection == null ? null : newIdSet;
      }
      else {
        this.idSet.clear();
        this.idSet.addAll(newIdSet);
      }
      dataCollectionUpdateNeeded = true;
      
    }
    finally {
      rwlock.writeLock().unlock();
    }
  }
  
  /**
   * Must be called inside a Transaction
   */
  public void initializeHibernateCollection() {
    Hibernate.initialize(idSet);
  }
  
  public DataSetHelper<T> copy(Consumer<TreeSet<T>> aDataCollectionSetter) {
    DataSetHelper<T> helper = new DataSetHelper<>(dataClass, aDataCollectionSetter);
    
    rwlock.readLock().lock();
    LinkedHashSet<String> aIdSet;
    try {
      // The copy gets its own LinkedHashSet, which keeps the id order and is not shared with this
      // helper.
      aIdSet = (idSet != null) ? new LinkedHashSet<>(idSet) : null;
    }
    finally {
      rwlock.readLock().unlock();
    }
    
    helper.setIdSet(aIdSet);
    return helper;
  }
  
  public static <T extends Data> DataSetHelper<T> build(Data obj, Class<T> clazz, Consumer<TreeSet<T>> aDataCollectionSetter) {
    // Returns null for non-database data, which has no id set to keep in step.
    if(obj == null || !obj.isDBData()) {
      return null;
    }
    
    return new DataSetHelper<>(clazz, aDataCollectionSetter);
    
  }
  
 
}
