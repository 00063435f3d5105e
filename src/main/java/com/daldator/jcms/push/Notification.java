package com.daldator.jcms.push;

import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A push message held in memory until it expires or has been sent to every targeted member.
 * Delivery is tracked per member id on this server only.
 */
public class Notification {
  
  private Target target = null;
  
  // Optional event name, matched against event patterns.
  private String eventName = null;
  
  // Optional type, matched against type patterns.
  private String type = null;
  
  // Expiration date, in milliseconds
  private Long expirationDate = null;
  
  // OPTIONAL Payload of the message in Json
  private String jsonPayLoad = null;
  
  /**
   * Replicated by default; only the constructors taking a flag can turn it off.
   */
  private boolean shouldBeReplicated = true;
  
  /**
   *  Set of member id to which this notification were already send.
   *  Allow to ensure that the notification is send exactly one time per member.
   */
  private Set<String> alreadySendMbrIdSet = Collections.synchronizedSet(new HashSet<String>());
  
  /**
   * Used by Jackson when reading a replica message. Fields are then filled through the setters,
   * and the target stays null until one is set.
   */
  public Notification() {}
  
  /**
   * The notification expires 10 minutes after its creation.
   * @param eventName OPTIONAL an event name matched by event patterns
   * @param type      OPTIONAL a type matched by type patterns
   */
  public Notification(String eventName, String type, Target target, String jsonPayLoad) {
    this(eventName, type, target, jsonPayLoad, true);
  }
  
  /**
   * The notification expires 10 minutes after its creation.
   * @param eventName OPTIONAL an event name matched by event patterns
   * @param type      OPTIONAL a type matched by type patterns
   * @param shouldBeReplicated defined if the notification should be replicated in case of jsync
   */
  public Notification(String eventName, String type, Target target, String jsonPayLoad, boolean shouldBeReplicated) {
    // 1000 * 60 * 10 = 600,000 ms, ten minutes after the current time. The int product fits and is
    // widened when added to the long.
    this(eventName, type, target, (System.currentTimeMillis() + (1000 * 60 * 10)), jsonPayLoad, shouldBeReplicated);
  }
  
  /**
   * @param eventName OPTIONAL an event name matched by event patterns
   * @param type      OPTIONAL a type matched by type patterns
   * @param expirationDate Mandatory. A notification is not send to client after this date.
   */
  public Notification(String eventName, String type, Target target, Date expirationDate, String jsonPayLoad) {
    // The date is mandatory: getTime() on a null date throws a NullPointerException.
    this(eventName, type, target, expirationDate.getTime(), jsonPayLoad, true);
  }
  
  /**
   * @param eventName OPTIONAL an event name matched by event patterns
   * @param type      OPTIONAL a type matched by type patterns
   * @param expirationDate Mandatory. A notification is not send to client after this date.
   * @param shouldBeReplicated defined if the notification should be replicated in case of jsync
   */
  public Notification(String eventName, String type, Target target, Date expirationDate, String jsonPayLoad, boolean shouldBeReplicated) {
    this(eventName, type, target, expirationDate.getTime(), jsonPayLoad, shouldBeReplicated);
  }
  
  /**
   * @param eventName OPTIONAL an event name matched by event patterns
   * @param type      OPTIONAL a type matched by type patterns
   * @param expirationTime Mandatory. A notification is not send to client after this date.
   */
  public Notification(String eventName, String type, Target target, long expirationTime, String jsonPayLoad) {
    this(eventName, type, target, expirationTime, jsonPayLoad, true);
  }
  
  /**
   * @param eventName OPTIONAL an event name matched by event patterns
   * @param type      OPTIONAL a type matched by type patterns
   * @param expirationTime Mandatory. A notification is not send to client after this date.
   * @param shouldBeReplicated defined if the notification should be replicated in case of jsync
   */
  public Notification(String eventName, String type, Target target, long expirationTime, String jsonPayLoad, boolean shouldBeReplicated) {
    super();
    
    // Target is mandatory because isApplicable and isCompletelySend delegate to it without a null
    // check.
    if (target == null) {
      throw new IllegalArgumentException("target parameter must not be null.");
    }
    
    this.eventName = eventName;
    this.type = type;
    this.target = target;
    this.expirationDate = expirationTime;
    this.jsonPayLoad = jsonPayLoad;
    this.shouldBeReplicated = shouldBeReplicated;
  }
  
  public String getEventName() {
    return eventName;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  public Target getTarget() {
    return target;
  }

  public void setTarget(Target target) {
    if (target == null) {
      throw new IllegalArgumentException("target parameter must not be null.");
    }
    this.target = target;
  }

  public Date getExpirationDate() {
    return expirationDate == null ? null : new Date(expirationDate);
  }

  /**
   * A null date removes the expiration, so isExpired never returns true for this notification.
   */
  public void setExpirationDate(Date expirationDate) {
    if (expirationDate == null) {
      this.expirationDate = null;
    } else {
      this.expirationDate = expirationDate.getTime();
    }
  }
  
  public String getJsonPayLoad() {
    return jsonPayLoad;
  }

  public void setJsonPayLoad(String jsonPayLoad) {
    this.jsonPayLoad = jsonPayLoad;
  }
  
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
  
  public boolean isShouldBeReplicated() {
    return shouldBeReplicated;
  }

  public void setShouldBeReplicated(boolean shouldBeReplicated) {
    this.shouldBeReplicated = shouldBeReplicated;
  }

  /**
   * @param mbr non null member
   * @param eventPatternSet event pattern set matching a notification event name
   * @param typePatternSet type pattern set matching a notification type.
   * @return true if this notification should be sent to the given member
   */
  protected boolean isApplicable(Member mbr, List<Pattern> eventPatternSet, List<Pattern> typePatternSet) {
    // Expired notifications are rejected before any other check.
    if (isExpired()) {
      return false;
    }
    
    // Locking the set makes this check exclusive with commitSend. A member committed on this
    // server is never offered the notification again.
    synchronized(alreadySendMbrIdSet) {
      if (alreadySendMbrIdSet.contains(mbr.getId())) {
        return false;
      }
    }

    // The notification passes if its event name matches any event pattern or its type matches any
    // type pattern. With both pattern lists empty, every notification passes. A missing name or
    // type can only pass through the other field.
    boolean validPattern = false;
    
    // Event pattern
    if (Util.notEmpty(eventName) && Util.notEmpty(eventPatternSet)) {
      for (Pattern eventPattern: eventPatternSet) {
        if (eventPattern.matcher(eventName).matches()) {
          validPattern = true;
          break;
        }
      }
    }
    
    // Type pattern
    if (Util.notEmpty(type) && Util.notEmpty(typePatternSet)) {
      for (Pattern notifPattern: typePatternSet) {
        if (notifPattern.matcher(type).matches()) {
          validPattern = true;
          break;
        }
      }
    }
    
    // Without any pattern, every notification matches
    if (Util.isEmpty(eventPatternSet) && Util.isEmpty(typePatternSet)) {
      validPattern = true;
    }
    
    if (!validPattern) {
      return false;
    }
    
    // The target is consulted last, only for notifications that passed the expiry, delivery and
    // pattern checks.
    return target.isApplicable(mbr); 
  }
  
  /**
   * Commit the send of the given notification for the given mbr
   */
  protected void commitSend(Member mbr) {
    // A null member is ignored, so nothing is recorded for it.
    if (mbr == null) {
      return;
    }
    synchronized (alreadySendMbrIdSet) {
      alreadySendMbrIdSet.add(mbr.getId());
    }
  }
  
  protected boolean isExpired() {
    // Expired strictly after the stored millis; a null expiration never expires.
    if (expirationDate != null && System.currentTimeMillis() > expirationDate) {
      return true;
    }
    return false;
  }
  
  protected boolean isCompletelySend() {
    // Passes the live synchronized set, so the target sees every commit made so far.
    return getTarget().isCompletelySend(alreadySendMbrIdSet);
  }
  
}
