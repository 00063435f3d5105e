/*
 * Keeps the in-memory list of push notifications for this server and mirrors each addition or
 * removal to other servers through replica messages when JSync is enabled. Callers add
 * notifications, then ask getNotificationList for those that apply to a member, deliver them, and
 * report each delivery with commitSend so that member is not served the same notification twice.
 * cleanNotifications drops entries that are expired or fully delivered. processMessage applies
 * incoming replica messages locally without replicating them again. A change to the channel
 * properties re-runs init on the singleton.
 */
package com.daldator.jcms.push;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.push.servlet.ProviderManager;
import com.daldator.jcms.replicamessage.ReplicaMessage;
import com.daldator.jcms.replicamessage.ReplicaMessageListener;
import com.daldator.jcms.replicamessage.ReplicaMessageManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Manages push notifications and their replication.
 */
public class PushNotificationManager implements JPropertiesListener,
        ReplicaMessageListener {

  private static final String ADD_SCOPE = "ADD";

  private static final String REMOVE_SCOPE = "REMOVE";

  private static final String CORE_PUSH_NOTIFICATION_TYPE = "core/push/notification";

  private static Logger logger = Logger.getLogger(PushNotificationManager.class);

  private static PushNotificationManager instance = null;

  private Channel channel = Channel.getChannel();
  
  /**
   * The copy-on-write list lets getNotificationList and cleanNotifications iterate while other
   * threads add or remove entries, with no ConcurrentModificationException, at the cost of copying
   * the array on each write.
   */
  private List<Notification> notificationList = new CopyOnWriteArrayList<Notification>();

  private boolean enabled = false;

  private PushNotificationManager() {
  }

  /**
   * Synchronized so that only one instance is built and initialised. Replica listening is not set
   * up here and needs a separate call to initReplicaMessageListener.
   */
  public static synchronized PushNotificationManager getInstance() {
    if (instance == null) {
      instance = new PushNotificationManager();
      instance.init();
      Channel.getChannel().addPropertiesListener(instance);
    }
    return instance;
  }

  @Override
  public void propertiesChange(JProperties props) {
    init();
  }
  
  public void initReplicaMessageListener() {
    ReplicaMessageManager.getInstance().addListener(this);
  }

  private void init() {
    channel = Channel.getChannel();
    enabled = Util.toBoolean(channel.getProperty("com.daldator.jcms.push.enabled"), false);
    ProviderManager.getInstance().initProtocolProperties(channel);
  }

  protected ProviderManager getProviderManager() {
    return ProviderManager.getInstance();
  }

  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void processMessage(ReplicaMessage msg) {
    // Messages that arrive before the channel is available are dropped, not queued.
    if (!channel.isAvailable()) {
      return;
    }

    String type = msg.getType();
    // This is a prefix test, so any type that starts with the notification type is accepted.
    if (type == null || !type.startsWith(CORE_PUSH_NOTIFICATION_TYPE)) {
      return;
    }

    try {
      ObjectMapper mapper = new ObjectMapperBuilder().getMapper();
      // Jackson picks the Target subclass from its "type" property (any, member or group), as
      // declared on Target.
      Notification notification = mapper.readValue(msg.getPayload(), Notification.class);
      if (notification != null) {
        String scope = msg.getScope();
        if (ADD_SCOPE.equals(scope)) {
          // Passing false stops a replicated notification from being replicated again, which would
          // bounce it between servers.
          addNotification(notification, false);
        } else if (REMOVE_SCOPE.equals(scope)) {
          deleteNotification(notification, false);
        } else {
          logger.warn("Invalid scope for this replica message :  " + scope);
        }
      }
    } catch (IOException e) {
      logger.error("Cannot read notification from the replica message", e);
    }
  }

  
  
  public void addNotification(Notification notification) {
    // Replication follows the channel's JSync setting, and the notification's own flag can still
    // turn it off.
    addNotification(notification, channel.isJSyncEnabled());
  }
  
  private void addNotification(Notification notification, boolean shouldReplicate) {
    if (notification == null) {
      throw new IllegalArgumentException("notification parameter cannot be null");
    }
    
    // The notification is stored before it is serialized, so a JSON failure loses only the replica
    // message and the notification stays active locally.
    notificationList.add(notification);
    
    if (shouldReplicate && notification.isShouldBeReplicated()) {
      try {
        // Send replica message
        ObjectMapper mapper = new ObjectMapperBuilder().getMapper();
        String jsonNotif = mapper.writeValueAsString(notification);
        ReplicaMessage msg = new ReplicaMessage();
        msg.setType(CORE_PUSH_NOTIFICATION_TYPE);
        msg.setScope(ADD_SCOPE);
        msg.setPayload(jsonNotif);
        msg.send();
      } catch (JsonProcessingException e) {
        logger.error("Cannot send replica message for this notification ", e);
      }
    }
  }
  
  public void deleteNotification(Notification notification) {
    deleteNotification(notification, channel.isJSyncEnabled());
  }
  
  private void deleteNotification(Notification notification, boolean shouldReplicate) {
    if (notification == null) {
      return;
    }
    
    notificationList.remove(notification);
    
    if (shouldReplicate && notification.isShouldBeReplicated()) {
      try {
        // Send replica message
        ObjectMapper mapper = new ObjectMapperBuilder().getMapper();
        String jsonNotif = mapper.writeValueAsString(notification);
        ReplicaMessage msg = new ReplicaMessage();
        msg.setType(CORE_PUSH_NOTIFICATION_TYPE);
        msg.setScope(REMOVE_SCOPE);
        msg.setPayload(jsonNotif);
        msg.send();
      } catch (JsonProcessingException e) {
        logger.error("Cannot send repliica message for this notification ", e);
      }
    }
  }
  
  /**
   * @param member non null member
   * @param eventNamePatternSet event name patterns
   * @param typePatternSet type patterns
   * @return the notifications applicable to the given member
   */
  public List<Notification> getNotificationList(Member member, List<Pattern> eventNamePatternSet, List<Pattern> typePatternSet) {

    List<Notification> resultSet = new ArrayList<Notification>();
    
    // The loop reads a snapshot, so notifications added during it are not seen.
    // Notification.isApplicable skips entries that are expired, already committed for this member,
    // unmatched by the patterns or outside the target.
    for (Notification notif: notificationList) {
      if (notif.isApplicable(member, eventNamePatternSet, typePatternSet)) {
        resultSet.add(notif);
      }
    }
    
    return resultSet;
  }
  
  /**
   * Commit the send of the given notification for the given mbr.
   * This will prevent from sending twice the same notification, but not from a server to another.
   */
  public void commitSend(Notification notif, Member mbr) {
    // The guard avoids building the message string when trace logging is off.
    if (logger.isTraceEnabled()) {
      logger.trace("Commit send of " + notif.toString() + " for " + mbr.getId());
    }
    // Adding the member id makes later getNotificationList calls skip this notification for that
    // member, and it feeds the completeness check in cleanNotifications.
    notif.commitSend(mbr);
  }
  
  public void cleanNotifications() {
    List<Notification> toRemove = new ArrayList<Notification>();
    // Example: a MemberTarget for ids a and b with only a committed is kept. Once b is committed,
    // isCompletelySend is true and the notification is removed. An AnyTarget keeps the base
    // isCompletelySend, which returns false, so it leaves only on expiry.
    for (Notification notif: notificationList) {
      if (notif.isExpired()) {
        toRemove.add(notif);
      } else if (notif.isCompletelySend()) {
        toRemove.add(notif);
      }
    }
    
    if(!toRemove.isEmpty()) {
      // All removals happen in one call, so the array is copied once rather than once for each
      // removed entry.
      notificationList.removeAll(toRemove);
    }
  }

}
