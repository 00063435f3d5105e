/*
 * Keeps replica messages moving between the members of a JSync replica group and tells local
 * listeners when one arrives for this channel. Outgoing messages are stored once per peer urid by
 * sendMessage, and a delayed HTTP call to each peer's processing page follows. Incoming messages
 * are picked up by processNewMessages, which the repeating alarm calls and which can also be
 * called directly with a sender urid. Each live message is copied on to the other peers and handed
 * to every listener, and each read row is then deleted. Group properties set the alarm frequency
 * and the notification delay, and those settings are re-read whenever the properties change.
 */
package com.daldator.jcms.replicamessage;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.authentication.handlers.AuthKeyAuthenticationHandler;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.DBEventLogManager;
import com.daldator.jcms.db.HibernateUtil;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * <p>
 * Main entry point for the replicaMessageFramework.
 * </p>
 */
public class ReplicaMessageManager implements JPropertiesListener, AlarmListener, DBConstants, JcmsConstants {

  @SuppressWarnings("unused")
  public static final String REVISION = "$Revision: 126896 $";

  private static final Logger logger = Logger.getLogger(ReplicaMessageManager.class);

  /**
   * Property entry defined for the scan freq, these properties can be set in
   * local.jcms.properties, or in the Group properties.
   * 
   * @jcmsdebug
   */
  public static final String SCAN_FREQ_PROP = "replica-message.scan-freq";

  /**
   * Property entry defined to enable the replica notification, these properties can be set in
   * local.jcms.properties, or in the Group properties.
   * 
   * @jcmsdebug
   */
  public static final String NOTIFICATION_ENABLED_PROP = "replica-message.notification.enabled";

  /**
   * Property entry defined for the replica notification delay in ms, these properties can be set in
   * local.jcms.properties, or in the Group properties.
   * 
   * @jcmsdebug
   */
  public static final String NOTIFICATION_DELAY_PROP = "replica-message.notification-delay";

  /**
   * Built eagerly when the class loads, so the constructor's call to Channel.getChannel() and its
   * property reads happen at that moment.
   */
  private static final ReplicaMessageManager SINGLETON = new ReplicaMessageManager();

  /**
   * Static but assigned in init, so every instance method relies on the constructor having run
   * first.
   */
  private static Channel channel;

  public static final String REPLICA_MESSAGE_ALARM_MGR = "JCMS ReplicaMessageManager";

  /**
   * Kept so that a property reload can remove the previous alarm before it schedules a new one.
   */
  private AlarmEntry alarmEntry;

  /**
   * Iteration in notifyListener works on a snapshot, so listeners can be added or removed while a
   * message is being dispatched.
   */
  private Set<ReplicaMessageListener> listenerSet;

  private boolean notificationEnabled = true;

  /**
   * Delay in milliseconds before queued notifications are sent, and overwritten by initProperties.
   */
  private long notificationDelay = 1000;

  private Timer notificationTimer;

  public static final String PROCESS_MESSAGE_URL = "admin/processReplicaMessage.jsp";

  /**
   * timerLock guards notificationTimer. processLock lets only one processNewMessages run at a
   * time, whether the alarm or a direct call started it.
   */
  private Object timerLock = new Object();
  private Object processLock = new Object();

  private ReplicaMessageManager() {
    init();
  }

  public static ReplicaMessageManager getInstance() {
    return SINGLETON;
  }

  private void init() {

    if (logger.isTraceEnabled()) {
      logger.trace("Init");
    }

    listenerSet = new CopyOnWriteArraySet<ReplicaMessageListener>();

    channel = Channel.getChannel();

    initProperties();

    // Registered after the first initProperties, so every later property change re-runs
    // initProperties through propertiesChange.
    channel.addPropertiesListener(this);
  }

  private void initProperties() {

    if (logger.isTraceEnabled()) {
      logger.trace("Init Properties");
    }

    notificationEnabled = channel.getBooleanProperty(NOTIFICATION_ENABLED_PROP, true);
    notificationDelay = channel.getLongProperty(NOTIFICATION_DELAY_PROP, 1000);

    // ALARM
    AlarmManager alarmManager = channel.getAlarmManager(REPLICA_MESSAGE_ALARM_MGR);

    // Without this removal, each property reload would add one more repeating alarm, and the scan
    // would run several times per period.
    if (alarmEntry != null) {
      alarmManager.removeAlarm(alarmEntry);
    }

    if (channel.isJSyncEnabled()) {
      // The scan frequency defaults to 10 and goes straight into the repeating AlarmEntry.
      int scanFreq = channel.getIntegerProperty(SCAN_FREQ_PROP, 10);

      try {
        alarmEntry = new AlarmEntry(scanFreq, true, this);
        alarmManager.addAlarm(alarmEntry);
        if (logger.isTraceEnabled()) {
          logger.trace("Message fetching alarm started.");
        }
      } catch (PastDateException e) {
        logger.error("init: An exception occured while adding repeat alarm (delay: " + scanFreq + ")", e);
      }
    }
    else {
      logger.info("JSync not enabled. Do not start message fetching alarm.");
    }
  }

  public void propertiesChange(JProperties jprops) {
    initProperties();
  }

  /**
   * Register local listener that want to be notified of new messages.
   *
   * @param listener
   */
  public void addListener(ReplicaMessageListener listener) {
    listenerSet.add(listener);
  }

  /**
   * Unregister from notifications.
   *
   * @param listener
   */
  public void removeListener(ReplicaMessageListener listener) {
    listenerSet.remove(listener);
  }

  /**
   * Manager is called by {@link AlarmManager} autonomously
   */
  @Override
  public void handleAlarm(AlarmEntry alarm) {

    // JSync can be switched off after the alarm was scheduled, so this check is repeated on every
    // tick.
    if (!channel.isJSyncEnabled()) {
      // early return if not in sync group
      return;
    }

    try {
      processNewMessages(null);
    }
    finally {
      // Closes the Hibernate session opened during the scan, even when processing throws.
      HibernateUtil.closeSession();
    }
  }

  /**
   * A null or empty sender means a periodic scan. A non-empty sender is the urid of the replica
   * that asked for processing, and the leader then re-notifies the others.
   */
  public void processNewMessages(String sender) {

    synchronized (processLock) {

      if (logger.isDebugEnabled()) {
        logger.debug("Start processing new ReplicaMessages" + (Util.notEmpty(sender) ? " from sender '" + sender + "'" : ""));
      }

      List<ReplicaMessage> messageList = getNewMessageList();

      if (logger.isDebugEnabled()) {
        logger.debug(Util.getSize(messageList) + " ReplicaMessages found");
      }

      Date now = new Date();

      for (ReplicaMessage message : messageList) {

        if (logger.isDebugEnabled()) {
          logger.debug("Process ReplicaMessage: " + message);
        }

        Date expiryDate = message.getExpiryDate();

        // A message with no expiry date is always processed. Expired ones skip forwarding and
        // listeners but are still deleted below.
        if (expiryDate == null || now.before(expiryDate)) {
          // Forward the message to other Replica.
          forwardToReplica(message);
          notifyListener(message);
        }

        // Processed or expired, the message is deleted from ReplicaMessage table
        HibernateUtil.beginTransaction();
        // Reloads the row by rowId inside its own transaction. A listener that throws does not
        // stop this deletion, because notifyListener catches it.
        HibernateUtil.delete((ReplicaMessage) HibernateUtil.getObject(ReplicaMessage.class, message.getRowId()));
        HibernateUtil.commitTransaction();
      }

      // if leader send notifications
      if (Util.notEmpty(sender) && channel.getJSyncReplica().isLeader()) {
        sendDelayedNotifications(sender);
      }
    }
  }

  protected List<ReplicaMessage> getNewMessageList() {

    List<ReplicaMessage> messageList = null;
    HibernateUtil.beginTransaction();

    // 1st filter on the target of the message

    String[] properties = { "target" };
    String[] values = { channel.getUrid() };

    // Only rows whose target equals this channel's urid are read.
    messageList = HibernateUtil.buildQueryCriteria(HibernateUtil.getSession(), ReplicaMessage.class, properties, values, "cdate", 0, -1, false).list();
    HibernateUtil.commitTransaction();
    return messageList;
  }

  private void forwardToReplica(ReplicaMessage message) {

    String uridChannel = channel.getUrid();

    String source = message.getSource();

    String targetUrid;

    for (Iterator<String> iterator = getReplicaUridSet().iterator(); iterator.hasNext();) {
      targetUrid = iterator.next();

      // Never forwards to itself or back to the source. With replicas {A, B, C}, this channel B
      // and source A, only C gets a copy.
      if (targetUrid.equals(uridChannel) || targetUrid.equals(source)) {
        continue;
      }

      ReplicaMessage copy = new ReplicaMessage(message);
      copy.setSource(uridChannel);
      copy.setTarget(targetUrid);
      copy.setCdate(HibernateUtil.getCurrentDate());
      HibernateUtil.save(copy);
    }

  }

  private void notifyListener(ReplicaMessage replicaMessage) {
    for (ReplicaMessageListener listener : listenerSet) {
      try {
        listener.processMessage(replicaMessage);
      }
      catch (Throwable t) {
        // Throwable is caught so that one failing listener cannot block the others or the row
        // deletion.
        logger.warn("notifyReplicaMessage: An exception occured while notify replicaMessage '" + replicaMessage + "':", t);
      }
    }
  }

  private Set<String> getReplicaUridSet() {
    return DBEventLogManager.getInstance().getReplicaUridSet();
  }

  /**
   * Stores one copy for each known replica urid and one for the leader, then schedules
   * notifications with no excluded sender. Nothing is saved when the message is null or no
   * JSyncReplica exists.
   */
  public void sendMessage(ReplicaMessage message) {

    if (message == null) {
      return;
    }

    JSyncReplica jSyncReplica = channel.getJSyncReplica();
    if (jSyncReplica == null) {
      return;
    }

    // save message for the replica members
    for (String urid : getReplicaUridSet()) {
      saveMessage(message, urid);
    }

    // save message for the leader
    ReplicaInfo leaderInfo = jSyncReplica.getLeader();

    if (leaderInfo != null) {
      saveMessage(message, leaderInfo.getUrid());
    }

    sendDelayedNotifications(null);
  }

  private void saveMessage(ReplicaMessage message, String urid) {

    // avoid sending replicaMessage to current replica
    String uridChannel = channel.getUrid();
    // A copy targeted at this channel would be read back by its own next scan.
    if (urid.equals(uridChannel)) {
      return;
    }

    ReplicaMessage copy = new ReplicaMessage(message);
    copy.setCdate(HibernateUtil.getCurrentDate());
    copy.setSource(uridChannel);
    copy.setTarget(urid);
    HibernateUtil.save(copy);
  }

  /**
   * Debounces notifications. If three messages are sent within notificationDelay, the first two
   * timers are canceled, and one round of HTTP calls goes out notificationDelay ms after the last
   * call.
   */
  private void sendDelayedNotifications(String sender) {

    if (!notificationEnabled) {
      return;
    }

    synchronized (timerLock) {
      // prevent multiple notifications when sending multiple messages
      boolean canceled = false;
      if (notificationTimer != null) {
        notificationTimer.cancel();
        canceled = true;
      }

      // Once an earlier timer has existed, even one that already fired, the sender is dropped to
      // null so that every peer is notified.
      String originalSourceToUse = canceled ? null : sender;

      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          sendNotifications(originalSourceToUse);
        }
      };

      // Each call creates a new Timer for its single scheduled task.
      notificationTimer = new Timer();
      notificationTimer.schedule(timerTask, notificationDelay);
    }

  }

  private void sendNotifications(String sender) {

    JSyncReplica jSyncReplica = channel.getJSyncReplica();
    if (jSyncReplica == null) {
      return;
    }

    // send notification to the leader
    ReplicaInfo leaderInfo = jSyncReplica.getLeader();
    // With a null sender, equals is false for every urid, so the leader and all replicas are
    // called.
    if (leaderInfo != null && !leaderInfo.getUrid().equals(sender)) {
      sendNotification(leaderInfo.getUrl());
    }

    // send notification to the replicas
    jSyncReplica.getReplicaMap().values().stream().filter(replicaInfo -> !replicaInfo.getUrid().equals(sender)).
        forEach(replicaInfo -> sendNotification(replicaInfo.getUrl()));

  }

  private void sendNotification(String channelUrl) {
    final int timeout = 60000;

    String processMessagePageUrl = channelUrl + PROCESS_MESSAGE_URL + "?" + "sender" + "=" + channel.getUrid();

    // The same 60000 value is passed to the auth-key helper and used as the HTTP timeout.
    processMessagePageUrl = AuthKeyAuthenticationHandler.getUrlWithAddedAuthKeyParam(processMessagePageUrl, channel.getDefaultAdmin(), timeout, false);

    if (logger.isTraceEnabled()) {
      logger.trace("sendNotification to " + processMessagePageUrl);
    }

    try {
      HttpClientUtils.get(processMessagePageUrl, timeout, "ReplicaMessageManager");
    }
    catch (IOException e) {
      // Failures are only logged, so one unreachable peer does not stop the calls to the others.
      logger.warn("An exception occurs while calling " + processMessagePageUrl, e);
    }

  }

}
