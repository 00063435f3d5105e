/*
 * Records each Hibernate insert, update and delete that passes checkEvent (only events flagged
 * fromJSync) as a DBEventLog row addressed to each replica and to the leader, then pings those
 * servers over HTTP after a short delay. A repeating alarm, or a direct call to
 * processNewDBEventLogs with a sender, reads the rows addressed to this server. Each row is copied
 * on to the other replicas, replayed to JcmsHibernateEventListener as a local event, and then
 * deleted. Settings are reread on every properties change, which also replaces the alarm.
 * timerLock guards the one notification timer, and processLock lets only one processing pass run
 * at a time.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.authentication.handlers.AuthKeyAuthenticationHandler;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.jstore.jsync.ReplicaInfo;
import com.daldator.util.HttpClientUtils;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.event.AbstractEvent;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

public class DBEventLogManager extends BasicDBListener implements JPropertiesListener, AlarmListener, JcmsConstants {

  public static final String REVISION = "$Revision: 135667 $";

  private static final Logger logger = Logger.getLogger(DBEventLogManager.class);
  
  /** The URL to notify new dbEventLogs */
  public static final String PROCESS_MESSAGE_URL = "admin/processDBEventLog.jsp";

  /** Name of timer which send notification */
  public static final String DB_EVENT_LOG_TIMER = "JCMS DBEventLogManager Timer";

  /** Name of the alarm manager which processes new DBEventLogs */
  public static final String DB_EVENT_LOG_ALARM_MGR = "JCMS DBEventLogManager";

  /** The scan frequency of new DBEventLogs */
  public static final String SCAN_FREQ_PROP = "dbeventlog.scan-freq";

  /** The query limit when reading new DBEventLogs */
  public static final String QUERY_LIMIT_PROP = "dbeventlog.query-limit";

  public static final String NOTIFICATION_ENABLED_PROP = "dbeventlog.notification.enabled";
 
  /** The notification delay */
  public static final String NOTIFICATION_DELAY_PROP = "dbeventlog.notification-delay";

  /** The excluded classes from notifications */
  public static final String EXCLUDED_CLASSES = "dbeventlog.excluded-classes";

  /** The List of urids for replication */
  public static final String EXPLICIT_URIDS = "dbeventlog.explicit-urids";

  /**
   * Built eagerly when the class loads, so the constructor's call to Channel.getChannel needs a
   * channel that is already available at that moment.
   */
  private static final DBEventLogManager SINGLETON = new DBEventLogManager();
  
  /**
   * Static and shared by every method, although it is assigned in the instance init.
   */
  private static Channel channel;
  
  /** The alarm entry */
  private  AlarmEntry alarmEntry;
  
  /** The list of urid elligble to have replication */
  private Set<String> explicitUridSet;

  /** The list of excluded classes notifications */
  private Set<Class> excludedClassSet;

  /** The query limit. @see QUERY_LIMIT_PROP. */
  private int queryLimit = 10000;

  /**
   * When false, log rows are still written and processed but no HTTP ping is sent; only the alarm
   * scan picks them up.
   */
  private boolean notificationEnabled = true;
  
  /** The notification delay */
  private long notificationDelay = 1000;
  
  /** The timer executing the notification HTTP request. Needed to cancel pending task */
  private Timer notificationTimer;
  
  /**
   * Guards notificationTimer between the scheduling code and the channel-finalize listener, so a
   * timer cannot be created after finalize has cancelled it.
   */
  private Object timerLock = new Object();
  /**
   * Serializes processNewDBEventLogs, so the alarm thread and an HTTP-triggered call never forward
   * or delete the same rows at the same time.
   */
  private Object processLock = new Object();
  
  public static DBEventLogManager getInstance() {
    return SINGLETON;
  }

  private DBEventLogManager() {
    init();
  }
 
  private void init() {
    channel = Channel.getChannel();
    channel.addPropertiesListener(this);

    // On channel finalize, cancels any pending notification so that no HTTP request fires during
    // shutdown.
    channel.addChannelListener(new ChannelListener() {
      @Override
      public void handleFinalize() {
        logger.info("Stop " + DB_EVENT_LOG_TIMER);
        synchronized (timerLock) {
          if(notificationTimer != null) {
            notificationTimer.cancel();
          }
        }
      }
    });
    initProperties();
  }

  /**
   * Runs at construction and on every properties change, and rebuilds both sets from scratch so
   * that removed entries disappear. SCAN_FREQ_PROP defaults to 1, in the units AlarmEntry uses for
   * its delay.
   */
  private void initProperties() {
    int delay = channel.getIntegerProperty(SCAN_FREQ_PROP, 1);
    queryLimit = channel.getIntegerProperty(QUERY_LIMIT_PROP, queryLimit);
  
    notificationEnabled = channel.getBooleanProperty(NOTIFICATION_ENABLED_PROP, true);
    notificationDelay = channel.getLongProperty(NOTIFICATION_DELAY_PROP, 1000L);
    excludedClassSet = new HashSet<>();
    String[] classNames = channel.getStringArrayProperty(EXCLUDED_CLASSES, null);
    Class[] classList = channel.getClass(classNames);
    if (classNames != null) {
      for (Class clazz : classList) {
        excludedClassSet.add(clazz);
      }
    }
    explicitUridSet = new HashSet<>();
    // URIDs are split on spaces and tabs, so "a b\tc" gives the three URIDs a, b and c.
    ArrayList<String> uridList = Util.splitToList(channel.getProperty(EXPLICIT_URIDS, ""), " \t");
    if(Util.notEmpty(uridList)) {
      explicitUridSet.addAll(uridList);
    }
    if(logger.isDebugEnabled()) {
      logger.debug("delay: " + delay);
      logger.debug("queryLimit: " + queryLimit);
      logger.debug("excludedClassSet: " + Util.join(excludedClassSet, ", "));      
      logger.debug("explicitUridSet: " + Util.join(explicitUridSet, ", "));      
    }
    AlarmManager alarmManager = channel.getAlarmManager(DB_EVENT_LOG_ALARM_MGR);
    // The previous alarm is removed before anything else, so a reload never stacks repeating
    // alarms, and turning JSync off stops the scan.
    if(alarmEntry != null) {
      alarmManager.removeAlarm(alarmEntry);
    }
    if(!channel.isJSyncEnabled()) {
      return;
    }
    try {
      // Repeating alarm that calls handleAlarm every delay period.
      alarmEntry = new AlarmEntry(delay, true, this);
      alarmManager.addAlarm(alarmEntry);
    } catch (PastDateException e) {
      logger.error("init: An exception occured while adding repeat alarm (delay: " + delay + ")", e);
    }
    
  }
  
  @Override
  public void propertiesChange(JProperties props) {
    initProperties();
  }
  
  /* (non-Javadoc)
   * @see com.daldator.jcms.db.BasicDBListener#onPostInsert(com.daldator.jcms.db.DBData, 
   * org.hibernate.event.PostInsertEvent, boolean)
   */
  @Override
  public void onPostInsert(DBData o, PostInsertEvent event, boolean fromJSync) {
    if(!checkEvent(o, event, fromJSync)) {
      return;
    }
    saveDBEventLog(event);
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.db.BasicDBListener#onPostUpdate(com.daldator.jcms.db.DBData, 
   * org.hibernate.event.PostUpdateEvent, boolean)
   */
  @Override
  public void onPostUpdate(DBData o, PostUpdateEvent event, boolean fromJSync) {
    if(!checkEvent(o, event, fromJSync)) {
      return;
    }
    // Updates that hasNoChange reports as unchanged produce no log row and no notification.
    if(hasNoChange(event)) {
      logger.trace("No change");
      return;
    }
    saveDBEventLog(event);
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.db.BasicDBListener#onPostDelete(com.daldator.jcms.db.DBData, 
   * org.hibernate.event.PostDeleteEvent, boolean)
   */
  @Override
  public void onPostDelete(DBData o, PostDeleteEvent event, boolean fromJSync) {
    if(!checkEvent(o, event, fromJSync)) {
      return;
    }
    saveDBEventLog(event);
  }

  /**
   * Check if the event must be excluded
   * 
   * @param o The object associated with the event
   * @param event The event
   * @param fromJSync If the event is triggered from a sync
   * @return True if the event must be saved as DBEventLog false otherwise
   */
  boolean checkEvent(DBData o, AbstractEvent event, boolean fromJSync) {
    // Checks run in order and the first failing one rejects the event. DBEventLog objects are
    // never logged themselves.
    if(!fromJSync) {
      return false;
    }
    if(o == null) {
      return false;
    }
    if(o instanceof DBEventLog) {
      return false;
    }
    if(event == null) {
      return false;
    }
    if(!channel.isJSyncEnabled()) {
      return false;
    }
    // Compares the exact runtime class, so a subclass of an excluded class is still logged.
    if(excludedClassSet.contains(o.getClass())) {
      return false;
    }
    if(logger.isTraceEnabled()) {
      logger.trace("Check OK for event " + event  + " for data class=" + o.getClass() + " rowId=" + o.getRowId());
    }
    return true;
  }
  
  /**
   * Create a new DBEventLog for each replica and for my leader,
   * then schedule the notifications.
   * 
   * @param event The AbstractEvent
   */
  void saveDBEventLog(AbstractEvent event) {
    if(event == null) {
      logger.trace("event is null");
      return;
    }
    JSyncReplica replica = channel.getJSyncReplica();
    if(replica == null) {
      logger.trace("replica is null");
      return;
    }

    // One row per target URID: the explicit list if it is set, otherwise every replica in the map.
    Set<String> replicaUrids = getReplicaUridSet();
    for(String targetUrid: replicaUrids) {
      if(logger.isTraceEnabled()) {
        logger.trace("Create DBEventLog " + event + " for replica " + targetUrid);
      }
      createDBEventLog(event, targetUrid);
    }
    
    ReplicaInfo leader = replica.getLeader();
    if(leader != null) {
      if(logger.isTraceEnabled()) {
        logger.trace("Create DBEventLog " + event + " for my leader " + leader.getUrid());
      }
      createDBEventLog(event, leader.getUrid());
    }
    // A null source means no server is skipped when the pings go out.
    sendDelayedNotifications(null); 
  }

  
  /**
   * Debounces the pings: each call cancels the pending timer and schedules a new one. With the
   * default 1000 ms delay, saves at 0, 400 and 900 ms produce a single round of notifications at
   * about 1900 ms.
   */
  private void sendDelayedNotifications(final String originalSource) {
    if(!notificationEnabled) {
      return;
    }
    synchronized (timerLock) {
      if(notificationTimer != null) {
        notificationTimer.cancel();
      }
      TimerTask task = new TimerTask() {
        
        @Override
        public void run() {
          sendNotifications(originalSource);
        }
      };
      // A cancelled Timer cannot be rescheduled, so a new one is created each time. It is a daemon
      // so that it does not keep the JVM alive.
      notificationTimer = new Timer(DB_EVENT_LOG_TIMER, true);
      // Run as daemon
      notificationTimer.schedule(task, notificationDelay);
    }
  }
  
  /**
   * Pings the leader and every replica except originalSource. With a null source, equals always
   * returns false, so every server is pinged.
   */
  private void sendNotifications(String originalSource) {
    JSyncReplica replica = channel.getJSyncReplica();
    if(replica == null) {
      return;
    }
    ReplicaInfo leader = replica.getLeader();
    if(leader != null && !leader.getUrid().equals(originalSource)) {
        sendNotification(leader.getUrl());
    }
    Map<String, ReplicaInfo> replicas = replica.getReplicaMap();
    replicas.values()
    .stream()
    .filter(replicInfo -> !replicInfo.getUrid().equals(originalSource))
    .forEach(replicaInfo -> sendNotification(replicaInfo.getUrl()));
  }
  
  /**
   * Builds url + "admin/processDBEventLog.jsp?sender=<this URID>" and adds an auth key for the
   * default admin. The same 60 s value serves as both the key timeout and the HTTP timeout.
   */
  private void sendNotification(String url) {
    int timeout = 60_000;
    String notificationUrl = url + PROCESS_MESSAGE_URL + "?sender=" + channel.getUrid();
    String urlWithAuthKey = AuthKeyAuthenticationHandler.getUrlWithAddedAuthKeyParam(notificationUrl, channel.getDefaultAdmin(), timeout, false);
    try {
      if(logger.isTraceEnabled()) {
        logger.trace("sendNotification to " + notificationUrl);
      } 
      // An IOException is only logged, so one unreachable server does not stop the pings to the
      // others.
      HttpClientUtils.get(urlWithAuthKey, timeout, "DBEventLogManager");
    } catch (IOException e) {
      // ignore but log 
      logger.warn("An exception occurs while calling " + notificationUrl, e);
    }
  }

  /**
   * @return the explicitUridSet if not empty, otherwise the urids of all the replicas
   */
  public Set<String> getReplicaUridSet() {
    // Returns the field itself or the map's key view, not a copy, so callers must not modify the
    // result.
    if(Util.notEmpty(explicitUridSet)) {
      return explicitUridSet;
    }
    return channel.getJSyncReplica().getReplicaMap().keySet();
  }

  /**
   * Create a {@link DBEventLog} object from the event for a target replica
   * 
   * @param event The event
   * @param targetUrid The urid of the targeted servers replica
   */
  private void createDBEventLog(AbstractEvent event, String targetUrid) {
    // Entities that are not Data are silently skipped, so no log row is written for them.
    Data data = null;
    if(event instanceof PostInsertEvent) {
      data = ((PostInsertEvent)event).getEntity() instanceof Data ? (Data)((PostInsertEvent)event).getEntity() : null;
      if(data == null) {
        return;
      }
    }
    if(event instanceof PostUpdateEvent) {
      data = ((PostUpdateEvent)event).getEntity() instanceof Data ? (Data)((PostUpdateEvent)event).getEntity() : null;
      if(data == null) {
        return;
      }
    }
    if(event instanceof PostDeleteEvent) {
      data = ((PostDeleteEvent)event).getEntity() instanceof Data ? (Data)((PostDeleteEvent)event).getEntity() : null;
      if(data == null) {
        return;
      }
    }
    String myUrid = channel.getUrid();
    DBEventLog dbEventLog = null;
    if (event instanceof PostInsertEvent) {
      dbEventLog = new DBEventLog(myUrid, targetUrid, (PostInsertEvent) event);
    } else if (event instanceof PostUpdateEvent) {
      dbEventLog = new DBEventLog(myUrid, targetUrid, (PostUpdateEvent) event);
    } else if (event instanceof PostDeleteEvent) {
      dbEventLog = new DBEventLog(myUrid, targetUrid, (PostDeleteEvent) event);
    } else {
      return;
    }
    // Saved in the caller's current session and transaction; no transaction is opened here.
    HibernateUtil.save(dbEventLog);
  }
  
  /* (non-Javadoc)
   * @see com.daldator.jdring.AlarmListener#handleAlarm(com.daldator.jdring.AlarmEntry)
   */
  @Override
  public void handleAlarm(AlarmEntry alarmEntry) {
    // Runs on the alarm thread, so the Hibernate session is closed afterwards even if processing
    // throws.
    if (!channel.isJSyncEnabled()){
      return;
    }
    try {
      this.processNewDBEventLogs(null);
    } finally {
      HibernateUtil.closeSession();
    }
  }
  
  /**
   * Process new DBEventLog objects for me that have not been forwarded 
   * to my replicas yet.
   * 
   * @param sender The source of this request
   */
  public void processNewDBEventLogs(String sender) {
    synchronized (processLock) {
      if(logger.isDebugEnabled()) {
        logger.debug("Start processing new DBEventLogs" + (Util.notEmpty(sender) ? " from sender '" + sender + "'": ""));
      }
      // A first short transaction only collects row ids: at most queryLimit, oldest first. Each
      // row then gets its own transaction, so a failing row is rolled back, stays in the table and
      // is retried on the next pass.
      HibernateUtil.beginTransaction();
      List<Long> dbEventLogList = getNewDBEventLogList()
          .stream()
          .map(DBEventLog::getRowId)
          .collect(Collectors.toList());
      HibernateUtil.commitTransaction();
      if(logger.isDebugEnabled()) {
        logger.trace(Util.getSize(dbEventLogList) + " DBEventLogs found");
      }
      for (Long dbEventLogId : dbEventLogList) {
        HibernateUtil.beginTransaction();
        try {
          DBEventLog dbEventLog = (DBEventLog) HibernateUtil.getObject(DBEventLog.class, dbEventLogId);
          if(dbEventLog == null) {
            continue;
          }
          // Forwarded copies, the replay and the delete all commit together in the row's
          // transaction.
          forwardToReplica(dbEventLog);
          notifyDBEventLog(dbEventLog);
          HibernateUtil.delete(dbEventLog);
        } catch(Throwable th) {
          logger.warn("An exception occured while processing a DBEventLog: " + dbEventLogId, th);
          HibernateUtil.rollbackTransaction();
          continue;
        }
        HibernateUtil.commitTransaction();
      }
      // Only when the call came from a sender and this server is a leader are the pings relayed
      // on, skipping the sender.
      boolean isMyLeader = Util.notEmpty(sender) && channel.getJSyncReplica().isLeader();
      if(isMyLeader) {
        sendDelayedNotifications(sender);
      }
    }
  }

  /**
   * Return DBEventLog objects for me not forwarded 
   * to my replicas yet. 
   *  
   * @return List of DBEventLog objects ordered by creation date
   */
  protected List<DBEventLog> getNewDBEventLogList() {
    // Selects rows whose target is this server's URID, sorted by cdate, starting at 0 and
    // returning at most queryLimit rows.
    String[] paramNames = new String[]{"target"};
    String[] values = new String[]{channel.getUrid()};
    List<DBEventLog> dbEventLogList = HibernateUtil.buildQueryCriteria(HibernateUtil.getSession(), DBEventLog.class, paramNames, values, "cdate", 0, queryLimit, false).list();
    return dbEventLogList;
  }
  
  /**
   * Skips this server and the row's source, so an event is not sent back to where it came from.
   * Each copy takes this server as its source and carries over the op, the data and both encoded
   * states.
   */
  private void forwardToReplica(DBEventLog dbEventLog) {
    String myUrid = channel.getUrid();
    String sourceUrid = dbEventLog.getSource();

    Set<String> replicaUridSet = getReplicaUridSet();
    
    for(String targetUrid: replicaUridSet) {
      // Do not forward to me
      if(targetUrid.equals(myUrid)) {
        continue;
      }
      // Do not forward to the source
      if(targetUrid.equals(sourceUrid)) {
        continue;
      }
      // The new row uses this server's URID as its source.
      DBEventLog forwardDbEventLog = new DBEventLog(myUrid, targetUrid, dbEventLog.getOp(), dbEventLog.getData());
      forwardDbEventLog.setEncOldState(dbEventLog.getEncOldState());
      forwardDbEventLog.setEncState(dbEventLog.getEncState());
      HibernateUtil.save(forwardDbEventLog);
    }
  }
  
  /**
   * Every Throwable is logged and swallowed, so the row is still forwarded and deleted when the
   * replay fails.
   */
  private void notifyDBEventLog(DBEventLog dbEventLog) {
    try {
      AbstractEvent event = buildEvent(dbEventLog);
      if(event instanceof PostInsertEvent) {
        JcmsHibernateEventListener.getInstance().onPostInsert((PostInsertEvent)event, false);
      } else if(event instanceof PostUpdateEvent) {
        JcmsHibernateEventListener.getInstance().onPostUpdate((PostUpdateEvent)event, false);
      } else if(event instanceof PostDeleteEvent) {
        JcmsHibernateEventListener.getInstance().onPostDelete((PostDeleteEvent)event, false);
      }
    } catch(Throwable th) {
      logger.warn("notifyDBEventLog: An exception occured while notify dbEventLog '" + dbEventLog + "':", th);
    }
  }
  
  /**
   * Op codes are 0 for insert, 1 for update and 2 for delete. For a delete, the stored state
   * becomes the event's old state. An unknown op returns null, so notifyDBEventLog replays nothing
   * for that row.
   */
  private AbstractEvent buildEvent(DBEventLog dbEventLog) {
    Data data = dbEventLog.getData();
    String id = dbEventLog.getDataId();
    int op = dbEventLog.getOp();
    switch (op) {
      // insert
      case 0: {
        return new PostInsertEvent(data, id, null, null, null);
      }
      // update
      case 1: {
        Object[] newState = dbEventLog.getState();
        Object[] oldState = dbEventLog.getOldState();
        return new PostUpdateEvent(data, id, newState, oldState, null, null, null);
      }
      // delete
      case 2: {
        Object[] oldState = dbEventLog.getState();
        return new PostDeleteEvent(data, id, oldState, null, null);
      }
      default: {
        logger.warn("buildEvent: unknown operation: " + op);
        return null;
      }
    }
  }

}
