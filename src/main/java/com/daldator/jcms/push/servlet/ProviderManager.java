/*
 * Holds the process-wide state of the event-stream endpoint: a global stream counter capped by a
 * configured maximum, the per-member sets of device tokens, and the set of authorization objects
 * that keep stream loops running. initProtocolProperties must run first, since it creates the
 * counter that acquire and release lock on and loads every limit; until then isEnabled is false. A
 * stream request calls acquire, then addDevice, tests isAuthorized on each loop pass, triggers
 * cleanConnections, and ends with removeAuthorization and release.
 */
package com.daldator.jcms.push.servlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.push.PushNotificationManager;
import com.daldator.util.Util;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * ProviderManager to control connections to the ProviderServlet
 *
 */
public class ProviderManager {
  
  private static final Logger logger = Logger.getLogger(ProviderManager.class);
  
  private static final ProviderManager SINGLETON = new ProviderManager();
  
  /**
   * Live stream count; it is also the monitor for acquire, release and the update of the maximum,
   * so the count and the limit are read together.
   */
  private AtomicInteger instanceCount = null;
  
  /**
   * Units of the settings below: process duration and keep-alive in seconds, retry in seconds but
   * sent as milliseconds, notification check delay in milliseconds, store timeout and clean delay
   * in minutes.
   */
  private Integer maximumInstanceCount = null;
  
  private Integer maximumProcessDuration = null;
  
  private Integer keepAliveDelay = null;
  
  private Integer retryValue = null;
  
  private Integer delayBetweenNotificationCheck = null;
  
  private Integer maximumInstancePerMember = null;
  
  private Integer connectionStoreTimeout = null;
  
  private Integer delayBetweenConnectionClean = null;
  
  private boolean initialized = false;
  
  /**
   * Next time a cleanup pass may run; it starts at construction time, so the first
   * cleanConnections call after that runs a pass.
   */
  private Instant nextCleanInstant = Instant.now();
  
  /**
   * Member id to that member's device tokens; addDevice and cleanConnections change the inner
   * HashSets while holding the member's lock from lockMap.
   */
  private ConcurrentHashMap<String, Set<DeviceToken>> connections = new ConcurrentHashMap<>();
  
  // Lock object for specific member
  private Map<String, Object> lockMap = Collections.synchronizedMap(new HashMap<>());
  
  /**
   * Authorization objects of live tokens, matched by identity since they are plain Objects;
   * removing one stops the matching stream loop at its next isAuthorized check.
   */
  private Set<Object> authorizationSet = Collections.synchronizedSet(new HashSet<>());
  
  private final Object cleanLock = new Object();
  
  
  private ProviderManager() {}
  
  public static ProviderManager getInstance() {
    return SINGLETON;
  }

  public ConcurrentHashMap<String, Set<DeviceToken>> getCurrentConnections() {
    return this.connections;
  }
  
  
  /**
   * Initialize Properties for the Provider Protocol
   * @param channel
   */
  public void initProtocolProperties(Channel channel) {
    Integer aMaximumInstanceCount = channel.getIntegerProperty("com.daldator.jcms.push.maximumServletInstanceCount", 100);
    // The counter is created once and kept on later calls, so streams already counted keep their
    // count when properties are reloaded.
    if (instanceCount == null) {
      instanceCount = new AtomicInteger(0);
    }
    synchronized (instanceCount) {
      maximumInstanceCount = aMaximumInstanceCount;
    }
    
    maximumProcessDuration = channel.getIntegerProperty("com.daldator.jcms.push.maximumProcessDuration", 120);
    // Each setting out of range is replaced by its default with a warning, e.g. a keepAliveDelay
    // of 0 becomes 20; the last three settings accept 0, as they only reject values below 0.
    if (maximumProcessDuration <= 0) {
      logger.warn("Invalid maximumProcessDuration " + maximumProcessDuration + ", revert back to 120s");
      maximumProcessDuration = 120;
    }
    
    keepAliveDelay = channel.getIntegerProperty("com.daldator.jcms.push.keepAliveDelay", 20);
    if (keepAliveDelay <= 0) {
      logger.warn("Invalid keepAliveDelay " + keepAliveDelay + ", revert back to 20s");
      keepAliveDelay = 20;
    }
    
    retryValue = channel.getIntegerProperty("com.daldator.jcms.push.retryValue", 2);
    if (retryValue <= 0) {
      logger.warn("Invalid retryValue " + retryValue + ", revert back to 2");
      retryValue = 2;
    }
    
    delayBetweenNotificationCheck = channel.getIntegerProperty("com.daldator.jcms.push.delayBetweenNotificationCheck", 1000);
    // The floor here is 200 ms rather than 0, so 150 becomes 1000.
    if (delayBetweenNotificationCheck < 200) {
      logger.warn("Invalid delayBetweenNotificationCheck " + delayBetweenNotificationCheck + ", revert back to 1000 ms");
      delayBetweenNotificationCheck = 1000;
    }
    
    maximumInstancePerMember = channel.getIntegerProperty("com.daldator.jcms.push.maximumInstancePerMember", 20);
    if (maximumInstancePerMember < 0) {
      logger.warn("Invalid maximumInstancePerMember " + maximumInstancePerMember + ", revert back to 20");
      maximumInstancePerMember = 20;
    }
    
    connectionStoreTimeout = channel.getIntegerProperty("com.daldator.jcms.push.connectionStoreTimeout", 60);
    if (connectionStoreTimeout < 0) {
      logger.warn("Invalid connectionStoreTimeout " + connectionStoreTimeout + ", revert back to 60");
      connectionStoreTimeout = 60;
    }
    
    delayBetweenConnectionClean = channel.getIntegerProperty("com.daldator.jcms.push.delayBetweenConnectionClean", 1);
    if (delayBetweenConnectionClean < 0) {
      logger.warn("Invalid delayBetweenConnectionClean " + delayBetweenConnectionClean + ", revert back to 1");
      delayBetweenConnectionClean = 1;
    }
    
    initialized = true;
  }
  
  public boolean isEnabled() {
    return initialized && PushNotificationManager.getInstance().isEnabled();
  }
  
  public AtomicInteger getInstanceCount() {
    return instanceCount;
  }
  
  public Integer getMaximumProcessDuration() {
    return maximumProcessDuration;
  }
  
  public Integer getKeepAliveDelay() {
    return keepAliveDelay;
  }
  
  public Integer getRetryValue() {
    return retryValue;
  }
  
  public Integer getDelayBetweenNotificationCheck() {
    return delayBetweenNotificationCheck;
  }
  
  public Integer getMaximumInstancePerMember() {
    return maximumInstancePerMember;
  }

  /**
   * Acquire one connection, return true if the request should be accept, false otherwise
   * @return
   */
  public boolean acquire() {
    synchronized (instanceCount) {
      // Increment first, check after: with a maximum of 100 and 100 live streams, getAndIncrement
      // returns 100, the count briefly reads 101 and is set back to 100 before the refusal.
      int previousInstanceCount = instanceCount.getAndIncrement();
      
      if (previousInstanceCount >= maximumInstanceCount) {
        // if too many request sent, revert the instance
        instanceCount.set(maximumInstanceCount);
        if (logger.isDebugEnabled()) {
          logger.debug("Refused connection, previous nb connections : " + previousInstanceCount + ", " + " remaining : " + (maximumInstanceCount - previousInstanceCount));
        }
        return false;
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Accepted connection, nb connections before : " + previousInstanceCount + ", " + "remaining : " + (maximumInstanceCount - previousInstanceCount - 1));
      }
      return true;
    }
  }
  
  /**
   * Release the instance count
   */
  public void release() {
    synchronized (instanceCount) {
      // A release at a count of 0 would leave -1; it is reset to 0 so later acquires are not
      // granted extra room.
      int previousInstanceCount = instanceCount.getAndDecrement();

      if (previousInstanceCount <= 0) {
        // reset instance count
        instanceCount.set(0);
        previousInstanceCount = 0;
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Release connection, nb connections before : " + previousInstanceCount + ", " + "remaining after release : " + (maximumInstanceCount - instanceCount.get()));
      }
    }
  }

  /**
   * Add a device to the manager
   * @param member
   * @param deviceId
   * @param req
   * @return
   * @throws TooManyDeviceException
   */
  public DeviceToken addDevice(Member member, String deviceId, HttpServletRequest req) throws TooManyDeviceException {
    String memberId = member.getId();
    
    // One lock object per member id serializes addDevice and cleanConnections for that member
    // without blocking other members.
    Object lock = lockMap.computeIfAbsent(memberId, k -> new Object());
    synchronized (lock) {
      Set<DeviceToken> currentTokens = connections.getOrDefault(memberId, new HashSet<>());
      Iterator<DeviceToken> iterDeviceToken = currentTokens.iterator();
      while(iterDeviceToken.hasNext()) {
        DeviceToken tmpDeviceToken = iterDeviceToken.next();
        // A reconnect with the same device id replaces the old token and drops its authorization
        // object, so the earlier stream for that device ends at its next check and no longer
        // counts toward the limit.
        if (tmpDeviceToken.getDeviceId().equals(deviceId)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Token for device id '"+deviceId+"' already exists, close the previous connection associated with authorization object " + tmpDeviceToken.getAuthorizationObject().toString());
          }
          authorizationSet.remove(tmpDeviceToken.getAuthorizationObject());
          iterDeviceToken.remove();
        }
      }
      
      // The limit is checked after duplicates are removed: with a limit of 20 and 20 other devices
      // present, the new device is refused, and a limit of 0 refuses every device.
      if (currentTokens.size() >= maximumInstancePerMember) {
        throw new TooManyDeviceException();
      }
      
      // Lifetime in milliseconds: the default 60 minutes gives 60 * 60 * 1000 = 3,600,000; the
      // long literal keeps the product in long arithmetic.
      DeviceToken deviceToken = DeviceToken.generate(deviceId, req, connectionStoreTimeout * 60 * 1000L);
      currentTokens.add(deviceToken);
      // putIfAbsent stores the set only for a member without an entry, so a refused new member
      // leaves no empty entry; an existing set was changed in place.
      connections.putIfAbsent(memberId, currentTokens);
      authorizationSet.add(deviceToken.getAuthorizationObject());
      return deviceToken;
    }
  }
  
  /**
   * Clean connections
   */
  public void cleanConnections() {
    synchronized (cleanLock) {
      if (nextCleanInstant.isBefore(Instant.now())) {
        
        Iterator<Map.Entry<String, Set<DeviceToken>>> iterSet = connections.entrySet().iterator();
        while (iterSet.hasNext()) {
          Map.Entry<String, Set<DeviceToken>> currentEntry = iterSet.next();
          String key = currentEntry.getKey();
          // Taking the member's lock keeps this scan from interleaving with addDevice on the same
          // set.
          synchronized (lockMap.computeIfAbsent(key, k -> new Object())) {
            List<DeviceToken> tokensToRemove = new ArrayList<>();
            
            Set<DeviceToken> set = currentEntry.getValue();
            for (DeviceToken deviceToken : set) {
              if (!deviceToken.isValid()) {
                tokensToRemove.add(deviceToken);
              }
            }
            if (Util.notEmpty(tokensToRemove)) {
              set.removeAll(tokensToRemove);
            }
            // A member left with no tokens loses both its map entry and its lock object.
            if (Util.isEmpty(set)) {
              iterSet.remove();
              lockMap.remove(key);
            }
          }
        }
        
        
        // The due time advances from the previous due time, not from now: with a 1-minute delay
        // and a due time 10 minutes past, successive calls each run a pass until the schedule
        // catches up; a delay of 0 runs a pass on every call.
        nextCleanInstant = nextCleanInstant.plus(delayBetweenConnectionClean, ChronoUnit.MINUTES);
      }
    }
  }
  
  public void removeAuthorization(Object authorizationObject) {
    authorizationSet.remove(authorizationObject);
  }
  
  /**
   * Check if the current authorization is still valid
   * @param authorizationObject
   * @return
   */
  public boolean isAuthorized(Object authorizationObject) {
    // False once the token was replaced by addDevice or its object was passed to
    // removeAuthorization.
    return authorizationSet.contains(authorizationObject);
  }
  
}
