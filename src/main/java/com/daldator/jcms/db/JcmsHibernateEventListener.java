package com.daldator.jcms.db;

import com.daldator.jcms.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreUpdateEvent;
import org.hibernate.event.PreUpdateEventListener;

/**
 * <p>
 * JcmsHibernateEventListener and its unique instance (SINGLETON) connects to Hibernate listeners (i.e. PreUpdate,
 * PostInsert, PostUpdate and PostDelete) to allow the definition of custom processing on any DBData class once persisted
 * to DB using Hibernate listeners interfaces.
 * </p>
 * <p>
 * Hibernate events are stored per thread and, when {@link #sendEvents()} is called, a {@link JcmsHibernateEventListener}
 * instance notifies all {@link DBListener} interested by the DBData class for the specific action : Insert, Update, Delete.
 * </p>
 * 
 */
public class JcmsHibernateEventListener
       implements PreUpdateEventListener, PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener, DBConstants {

  public static final String REVISION = "$Revision: 135324 $";

  private static final Logger logger = Logger.getLogger(JcmsHibernateEventListener.class);

  /**
   * Time (in milliseconds) used to uniq PostUpdate event.<br/>
   * When two sequential updates event occurs within a time window smaller than REPEAT_DELTA_TIME, then information is
   * filtered for second event.
   */
  private static int REPEAT_DELTA_TIME = 1;

  /**
   * DBListener set used to keep track of all DBListeners interested by any DBData class. SINGLETON will notify all
   * DBListeners from this set when an action occurs involving any DBData class.
   */
  private Set<DBListener>                 listenerSet            = new HashSet<DBListener>();

  /** Map used to keep track of mapping between Class and its related DBListeners. */
  private Map<Class, Set<DBListener>>     classListenerMap       = new HashMap<Class, Set<DBListener>>();

  /** Track data of last PostUpdate event */
  private PostUpdateEvent                 lastUpdateEvent;

  /** Track time of last PostUpdate event */
  private long                            lastUpdateTime;

  /**
   * Per thread storage of the DB events received from Hibernate.
   * <p>
   * Events are held here until {@link JcmsHibernateEventListener#sendEvents()} is called to notify the DBListeners
   * of all DB actions pending for the calling thread.
   */
  private ThreadLocal<Events>             eventsThreadLocal      = new ThreadLocal<Events>();

  /** Unique instance of JcmsHibernateEventListener */
  private static final JcmsHibernateEventListener         SINGLETON              = new JcmsHibernateEventListener();

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------

  private JcmsHibernateEventListener() {
    super();
  }

  /**
   * Retrieve the unique JcmsHibernateEventListener instance.
   * 
   * @return the unique JcmsHibernateEventListener instance.
   */
  public static JcmsHibernateEventListener getInstance() {
    return SINGLETON;
  }

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------

  /**
   * Declare a DBListener without any specific interest. DBListener collected within this method will listener to any
   * Data changes made using Hibernate Service.
   * 
   * @param listener to be added to the listener set.
   */
  public void addListener(DBListener listener) {
    listenerSet.add(listener);
  }

  /**
   * Add a new DBListener with the specify interest. An interested for listener to any Data actions (insert, update,
   * delete) for a specific class (dataClass).
   * <p>
   * Matching is done for dataClass and any of its subclasses : e.g.
   * 
   * <pre>
   * addListener(myListener, Data.class); // all Datas
   * addListener(myListener, User.class); // all User and specialized User
   * </pre>
   * 
   * </p>
   * 
   * @param listener is the listener to be added to the listener set.
   * @param dataClass is the class of Data the listener is interested on.
   */
  public void addListener(DBListener listener, Class dataClass) {
    if (dataClass == null) {
      return;
    }
    if (!Data.class.isAssignableFrom(dataClass)) {
      String msg = "Invalid use of a DBListener (" + listener.getClass().getName() + ") on a type that is not a Data (" + dataClass.getName() + ")";
      logger.warn(msg);
      throw new IllegalStateException(msg);
    }
    Set set = classListenerMap.get(dataClass);
    if (set == null) {
      set = new HashSet();
      classListenerMap.put(dataClass, set);
    }
    set.add(listener);
  }

  /**
   * Remove a DBListener from all declared Data class related listener list. Remove the DBListener in the general set of
   * listeners as all registered listener for each class set.
   * 
   * @param listener to be removed from all registered listener.
   */
  public void removeListener(DBListener listener) {
    listenerSet.remove(listener);
    for (Set set : classListenerMap.values()) {
      if (set == null) {
        continue;
      }
      set.remove(listener);
    }
  }

  /**
   * Remove a DBListener listening data class (dataClass) from all registered class.
   * 
   * @param listener is the listener to be removed from the DBListener linked with dataClass.
   * @param dataClass is the data class linked with the DBListener one wants to remove.
   */
  public void removeListener(DBListener listener, Class dataClass) {
    Set set = classListenerMap.get(dataClass);
    if (set == null) {
      return;
    }
    set.remove(listener);
  }

  /**
   * Retrieve the unmodifiable set of DBListener interested by any DBData classes.
   * 
   * @return the unmodifiable set of DBListener interested by any DBData classes.
   */
  public Set<DBListener> getDBListenerSet() {
    return Collections.unmodifiableSet(listenerSet);
  }

  /**
   * Retrieve the unmodifiable map of DBListeners registered for each data class.
   * 
   * @return the unmodifiable map of DBListeners registered for each data class.
   */
  public Map<Class, Set<DBListener>> getDBListenerClassMap() {
    return Collections.unmodifiableMap(classListenerMap);
  }

  /**
   * Checks if DBListeners are registered for the given dataClass
   * 
   * @param dataClass the Data subclass to be checked
   * @return <code>true</code> if and only if DBListeners are registered for the given dataClass
   */
  public boolean isClassListen(Class dataClass) {
    return classListenerMap.containsKey(dataClass);
  }

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * @see org.hibernate.event.PostInsertEventListener#onPostInsert(org.hibernate.event.PostInsertEvent)
   */
  public void onPostInsert(PostInsertEvent event) {
    addEvent(event);
  }

  /**
   * Notify  all DBListener's of the Data class upon a new persisted Data.
   * 
   * @param event describes the new persisted Data.
   * @param sending is set to true when the event is dispatched by {@link #sendEvents()}.
   */
  public void onPostInsert(PostInsertEvent event, boolean sending) {
    if (event == null) {
      return;
    }

    // Log event to debug
    if (logger.isDebugEnabled()) {
      logger.debug("Insert " + event.getEntity().getClass() + " / " + event.getId());
    }
    
    DBData dbData = getDBData(event.getEntity());
    if (dbData == null) {
      return;
    }

    // Make sure all state fields are initialized
    if (!sending) {
      initializeState(event.getState());
    }

    for (DBListener listener : listenerSet) {
      callOnPostInsertListener(listener, dbData, event, sending);
    }
    
    // Entities that are not DBData never reach this point, so on insert no listener is told about
    // them.
    Class dataClass = dbData.getClass();
    for (Map.Entry<Class, Set<DBListener>> entry : classListenerMap.entrySet()) {
      if (!entry.getKey().isAssignableFrom(dataClass)) {
        continue;
      }
      Set<DBListener> value = entry.getValue();
      if (value == null) {
        continue;
      }
      for (DBListener listener : value) {
        callOnPostInsertListener(listener, dbData, event, sending);
      }
    }
    
    // Flushes the current session so that changes listeners made through it are written.
    HibernateUtil.getSession().flush();
  }

  private void callOnPostInsertListener(DBListener listener, DBData dbData,
                                        PostInsertEvent event, boolean sending) {
    // Throwable is caught so one failing listener neither stops the others nor propagates into the
    // Hibernate operation.
    try {
      listener.onPostInsert(dbData, event, sending);
    } catch (Throwable th) {
      logger.warn("callOnPostInsertListener: An exception occured while notifiying listener '" + listener.getClass() + "':", th);
    }
  }

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * @see org.hibernate.event.PreUpdateEventListener#onPreUpdate(org.hibernate.event.PreUpdateEvent)
   */
  public boolean onPreUpdate(PreUpdateEvent event) {
    addEvent(event);
    
    return false;
  }
  
  /**
   * Notify DBListener of the Data class of an upcoming Update on a persisted Data.
   * 
   * @param event describes the upcoming Update on a persisted Data.
   * @return always returns false.
   */
  public boolean onPreUpdateInternal(PreUpdateEvent event) {
    if (event == null) {
      return false;
    }

    // Log event to debug
    if (logger.isDebugEnabled()) {
      logger.debug("PreUpdate " + event.getEntity().getClass() + " / " + event.getId());
    }

    DBData dbData = getDBData(event.getEntity());
    if (dbData == null) {
      return false;
    }

    for (DBListener listener : listenerSet) {
      callOnPreUpdateListener(listener, dbData, event);
    }
    
    Class dataClass = dbData.getClass();
    for (Map.Entry<Class, Set<DBListener>> entry : classListenerMap.entrySet()) {
      if (!entry.getKey().isAssignableFrom(dataClass)) {
        continue;
      }
      Set<DBListener> value = entry.getValue();
      if (value == null) {
        continue;
      }
      for (DBListener listener : value) {
        callOnPreUpdateListener(listener, dbData, event);
      }
    }
    
    return false;
  }

  private void callOnPreUpdateListener(DBListener listener, DBData data,
                                       PreUpdateEvent event) {
    try {
      listener.onPreUpdate(data, event);
    } catch (Throwable th) {
      logger.warn("callOnPreUpdateListener: An exception occured while notifiying listener '" + listener.getClass() + "':", th);
    }
  }

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------
  
  /**
   * Ensure all fields are in initialized state before to broadcast event to DBListeners (if needed).
   *
   * @param array is an array of object impacted by the notification (ie. persisted object use as embeded Lists, Maps or Array)
   */
  private void initializeState(Object[] array) {
    if (array == null) {
      return;
    }
    for (int i=0; i < array.length; i++) {
      Object state = array[i];
      try {
        // Skip null values
        if (state == null) continue;
        Hibernate.initialize(state);
      } catch (Exception e) {
        logger.warn("An exception occured while initializing state value " + i + " class=" + state.getClass(), e);
      }
    }
  }

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * @see org.hibernate.event.PostUpdateEventListener#onPostUpdate(org.hibernate.event.PostUpdateEvent)
   */
  public void onPostUpdate(PostUpdateEvent event) {
    addEvent(event);    
  }

  /**
   * Notify DBListeners of the class of Data upon an updates made on a persisted Data.
   * 
   * @param event describes the upcoming Update on a persisted Data.
   * @param sending is set to true when the event is dispatched by {@link #sendEvents()}.
   */
  public void onPostUpdate(PostUpdateEvent event, boolean sending) {
    if (event == null) {
      return;
    }
    
    // Skip an update event repeating the previous one
    if (isRepeatEvent(event)) {
      return;
    }
    
    // Log event to debug
    if (logger.isDebugEnabled()) {
      logger.debug("Update " + event.getEntity().getClass() + " / " + event.getId());
    }

    // Make sure all (old)state fields are initialized
    if (!sending) {
      initializeState(event.getState());
      initializeState(event.getOldState());
    }
    
    DBData dbData = getDBData(event.getEntity());
    if (dbData == null) {
      return;
    }

    for (DBListener listener : listenerSet) {
      callOnPostUpdateListener(listener, dbData, event, sending);
    }
    
    Class dataClass = dbData.getClass();
    for (Map.Entry<Class, Set<DBListener>> entry : classListenerMap.entrySet()) {
      if (!entry.getKey().isAssignableFrom(dataClass)) {
        continue;
      }
      Set<DBListener> value = entry.getValue();
      if (value == null) {
        continue;
      }
      for (DBListener listener : value) {
        callOnPostUpdateListener(listener, dbData, event, sending);
      }
    }
    
    // Store last event 
    synchronized (this) {
      lastUpdateEvent = event;
      lastUpdateTime = System.currentTimeMillis();
    }
    
    HibernateUtil.getSession().flush();
  }

  /**
   * An update counts as a repeat only if it follows the last dispatched one by at most
   * REPEAT_DELTA_TIME ms, has the same id instance, and both states have at least two entries. The
   * outcome then depends only on the classes of state[1].
   */
  private synchronized boolean isRepeatEvent(PostUpdateEvent event) {
    if (lastUpdateEvent == null) {
      return false;
    }
    // Compute delta time between events (in milliseconds)
    if (System.currentTimeMillis() - lastUpdateTime > REPEAT_DELTA_TIME) {
      return false;
    }
    if (event.getId() != lastUpdateEvent.getId()) {
      return false;
    }
    
    // Manual comparison on state[1]
    Object[] state1 = event.getState();
    Object[] state2 = lastUpdateEvent.getState();

    // Do we really have data to compare?
    if (state1 == null || state1.length < 2 || state2 == null || state2.length < 2) {
      return false;
    }
    
    boolean isSameClass = (state1[1] == null || state2[1] == null) ? state1[1] == state2[1] : state1[1].getClass() == state2[1].getClass();
    
    return !isSameClass;
  }

  private void callOnPostUpdateListener(DBListener listener, DBData data,
                                        PostUpdateEvent event, boolean sending) {
    try {
      listener.onPostUpdate(data, event, sending);
    } catch (Throwable th) {
      logger.warn("callOnPostUpdateListener: An exception occured while notifiying listener '" + listener.getClass() + "':", th);
    }
  }

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * @see org.hibernate.event.PostDeleteEventListener#onPostDelete(org.hibernate.event.PostDeleteEvent)
   */
  public void onPostDelete(PostDeleteEvent event) {
    addEvent(event);    
  }

  /**
   * Notify the DBListener of the Data for upcoming deletion of persisted Data.
   * 
   * @param event describes the upcoming deletion of a persisted Data.
   * @param sending is set to true when the event is dispatched by {@link #sendEvents()}.
   */
  @SuppressWarnings("rawtypes")
  public void onPostDelete(PostDeleteEvent event, boolean sending) {
    if (event == null) {
      return;
    }
    
    // Log event to debug
    if (logger.isDebugEnabled()) {
      logger.debug("Delete " + (event.getEntity() != null ? event.getEntity().getClass() : "") + " / " + event.getId());
    }

    Object data    = event.getEntity();
    DBData dbData  = getDBData(data);
    Class dataClass = null;
    if (dbData != null) {
      dataClass = dbData.getClass();
    } else if (data != null) {
      dataClass = data.getClass();
    } else {
      // With no entity, the class is recovered from a String id. parseJcmsId must return two
      // entries with the Class at index 1; any other result drops the event for every listener.
      Serializable s = event.getId();
      if (s instanceof String) {
        Object [] tab = HibernateUtil.parseJcmsId((String)s);
        if (tab != null && tab.length == 2) dataClass = (Class) tab[1];
        else return;
      } else {
        // A non-String id leaves dataClass null, so only the general listeners are notified.
        logger.debug("Cannot find out data class for PostDeleteEvent since data is null and event.getId() is a rowId: " + s);
      }
    }

    // Broadcast Event
    for (DBListener listener : listenerSet) {
      callOnPostDeleteListener(listener, dbData, event, sending);
    }

    if (dataClass != null) {
      for (Map.Entry<Class, Set<DBListener>> entry : classListenerMap.entrySet()) {
        if (!entry.getKey().isAssignableFrom(dataClass)) {
          continue;
        }
        Set<DBListener> value = entry.getValue();
        if (value == null) {
          continue;
        }
        for (DBListener listener : value) {
          callOnPostDeleteListener(listener, dbData, event, sending);
        }
      }
    }
    
    HibernateUtil.getSession().flush();
  }

  private void callOnPostDeleteListener(DBListener listener, DBData data,
                                        PostDeleteEvent event, boolean sending) {
    try {
      listener.onPostDelete(data, event, sending);
    } catch (Throwable th) {
      logger.warn("callOnPostDeleteListener: An exception occured while notifiying listener '" + listener.getClass() + "':", th);
    }
  }
  
  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------
  
  /**
   * Retrive the DBData encapsuated into the given object. If the object is not a DBData then the method
   * returns null.
   * 
   * @param object the object containing the DBData.
   * @return the DBData instance involved in the given object.
   */
  private DBData getDBData(Object object) {
    // Also returns null for a null object.
    if (!(object instanceof DBData)) {
      return null;
    }
    return (DBData) object;
  }

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------

  /**
   * Store a PostInsert event in the event set of the calling thread.
   * 
   * @param event describes the action on the persisted Data.
   */
  private void addEvent(PostInsertEvent event) {
    // Don't store event if we are currently sending events
    if (getEvents().sending) {
      return;
    }

    // Get current event list (lazily)
    List<PostInsertEvent> list = getEvents().postInsertEventList;
    if (list == null) {
      list = new ArrayList<PostInsertEvent>();
      getEvents().postInsertEventList = list;
    }

    // Initialized at capture time because dispatch happens later, possibly after the state's lazy
    // values can no longer be loaded.
    initializeState(event.getState());
    
    // Store event
    list.add(event);
  }

  /**
   * Store a PreUpdate event in the event set of the calling thread.
   * 
   * @param event describes the action on the persisted Data.
   */
  private void addEvent(PreUpdateEvent event) {
    // Don't store event if we are currently sending events
    if (getEvents().sending) {
      return;
    }

    // Get current event list (lazily)
    List<PreUpdateEvent> list = getEvents().preUpdateEventList;
    if (list == null) {
      list = new ArrayList<PreUpdateEvent>();
      getEvents().preUpdateEventList = list;
    }

    // Both the new and the old state are loaded so that listeners can compare them.
    initializeState(event.getState());
    initializeState(event.getOldState());
    
    // Store event
    list.add(event);
  }

  /**
   * Store a PostUpdate event in the event set of the calling thread.
   * 
   * @param event describes the action on the persisted Data.
   */
  private void addEvent(PostUpdateEvent event) {
    // Don't store event if we are currently sending events
    if (getEvents().sending) {
      return;
    }

    // Get current event list
    List<PostUpdateEvent> list = getEvents().postUpdateEventList;
    if (list == null) {
      list = new ArrayList<PostUpdateEvent>();
      getEvents().postUpdateEventList = list;
    }

    initializeState(event.getState());
    initializeState(event.getOldState());
    
    // Store event
    list.add(event);
  }

  /**
   * Store a PostDelete event in the event set of the calling thread.
   * 
   * @param event describes the action on the persisted Data.
   */
  private void addEvent(PostDeleteEvent event) {
    // Don't store event if we are currently sending events
    if (getEvents().sending) {
      return;
    }

    // Get current event list
    List<PostDeleteEvent> list = getEvents().postDeleteEventList;
    if (list == null) {
      list = new ArrayList<PostDeleteEvent>();
      getEvents().postDeleteEventList = list;
    }

    // A delete only carries the deleted state, which is the state initialized here.
    initializeState(event.getDeletedState());
    
    // Store event
    list.add(event);
  }

  //------------------------------------------------------------------------------------------
  //
  //
  //------------------------------------------------------------------------------------------

  /** Retrieve event set for the calling thread */
  private Events getEvents() {
    Events events = eventsThreadLocal.get();
    if (events == null) {
      events = new Events();
      eventsThreadLocal.set(events);
    }
    return events;
  }

  /** Process Events sets for the current Thread */
  void sendEvents() {
    // Retrieved Event observed for the Thread
    Events events = getEvents();
    events.sending = true;

    // PostInsert Event
    if (events.postInsertEventList != null) {
      for (PostInsertEvent event : events.postInsertEventList) {
        onPostInsert(event, true);
      }
      events.postInsertEventList.clear();
      events.postInsertEventList = null;
    }
    // PreUpdate Event
    if (events.preUpdateEventList != null) {
      for (PreUpdateEvent event : events.preUpdateEventList) {
        onPreUpdateInternal(event);
      }
      events.preUpdateEventList.clear();
      events.preUpdateEventList = null;
    }
    // PostUpdate Event
    if (events.postUpdateEventList != null) {
      for (PostUpdateEvent event : events.postUpdateEventList) {
        onPostUpdate(event, true);
      }
      events.postUpdateEventList.clear();
      events.postUpdateEventList = null;
    }
    // PostDelete Event
    if (events.postDeleteEventList != null) {
      for (PostDeleteEvent event : events.postDeleteEventList) {
        onPostDelete(event, true);
      }
      events.postDeleteEventList.clear();
      events.postDeleteEventList = null;
    }
    
    // Clean Thread Registry
    eventsThreadLocal.set(null);
    eventsThreadLocal.remove();
  }
  /**
   * Holds one thread's queued events. Each list stays null until the first event of its type is
   * queued.
   */
  class Events {

    boolean                sending = false;

    List<PostInsertEvent>  postInsertEventList;
    List<PreUpdateEvent>   preUpdateEventList;
    List<PostUpdateEvent>  postUpdateEventList;
    List<PostDeleteEvent>  postDeleteEventList;
  }

}
