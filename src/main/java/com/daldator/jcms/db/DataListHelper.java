package com.daldator.jcms.db;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.hibernate.Hibernate;

/**
 * Keeps a Data list in step with its id list. The id list is the stored form, and the Data list is
 * rebuilt from it on demand.
 */
public class DataListHelper<T extends Data> {
  
  /**
   * Set while the setter runs, so a setter that calls updateIdList does not rewrite the id list
   * from the list just built from it. It is static, so it applies to every helper on the thread.
   */
  private static final ThreadLocal<Boolean> isDataCollectionRefreshTL = new ThreadLocal<>();
  
  private final transient Class<T> dataClass;
  private final transient Consumer<List<T>> dataCollectionSetter;
  private final transient ReadWriteLock rwlock = new ReentrantReadWriteLock();

  private transient List<String> idList = null;
  private transient boolean dataCollectionUpdateNeeded;
  
  public DataListHelper(Class<T> clazz, Consumer<List<T>> aDataCollectionSetter) {
    dataClass = Objects.requireNonNull(clazz ,"collectionDataClass must not be null");
    dataCollectionSetter = aDataCollectionSetter;
  }
  
  public List<String> getIdList() {
    return this.idList;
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
      List<T> collection = JcmsUtil.idCollectionToDataList(idList, dataClass, true);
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
   * @param aIdList the id list
   */
  public void setIdList(List<String> aIdList) {
    rwlock.writeLock().lock();
    try {
      this.idList = aIdList;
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
   * @param dataCollection the Data collection list
   */
  public void updateIdList(List<T> dataCollection) {
    
    // Ignored while a refresh runs on this thread; see isDataCollectionRefreshTL.
    if(isDataCollectionRefreshTL.get() != null) {
      return;
    }
    
    List<String> newIdList = JcmsUtil.dataCollectionToIdList(dataCollection, true);

    rwlock.writeLock().lock();
    try {        
      // A first update adopts the new list, which stays null when dataCollection is null. Later
      // updates refill the existing list in place, so holders of that list instance see the
      // change.
      if(this.idList == null) {
        this.idList = dataCollection == null ? null : newIdList;
      }
      else {
        this.idList.clear();
        this.idList.addAll(newIdList);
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
    Hibernate.initialize(idList);
  }
  
  public DataListHelper<T> copy(Consumer<List<T>> aDataCollectionSetter) {
    DataListHelper<T> helper = new DataListHelper<>(dataClass, aDataCollectionSetter);
    
    rwlock.readLock().lock();
    ArrayList<String> aIdList;
    try {
      // The copy gets its own list, so changes to one helper do not show in the other.
      aIdList = (idList != null) ? new ArrayList<>(idList) : null;
    }
    finally {
      rwlock.readLock().unlock();
    }
    
    helper.setIdList(aIdList);
    return helper;
  }
  
  public static <T extends Data> DataListHelper<T> build(Data obj, Class<T> clazz, Consumer<List<T>> aDataCollectionSetter) {
    // Returns null for non-database data, which has no id list to keep in step.
    if(obj == null || !obj.isDBData()) {
      return null;
    }
    
    return new DataListHelper<>(clazz, aDataCollectionSetter);
  }
  
  
}
