package com.daldator.jcms.security;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jspengine.FakedServletRequest;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * To avoid brute force attacks we 'throttle' certain user actions by refusing further them for x minutes if the action has been repeated x times in the last y seconds.
 */
public class Throttler {

  private static final Channel  CHANNEL                   = Channel.getChannel();
  
  public static final String ENABLED_PROP_SUFFIX                    = "throttle-enabled";
  public static final String RANGE_PROP_SUFFIX                      = "range-seconds";
  public static final String THRESHOLD_PROP_SUFFIX                  = "threshold";
  public static final String THROTTLING_DURATION_PROP_SUFFIX        = "throttling-duration-seconds";
  
  final String throttledActionName;
  
  final String propertyPrefix;

  final Logger logger;

  /**
   * Stays false until readProperties has run.
   */
  boolean throttleEnabled = false;

  Duration range;

  int threshold;

  Duration throttlingDuration;

  /**
   * cache containing requests (i.e actions) made by a given user with a given ip address. As this cache is created with a <code>expireAfterWrite</code> mode, when an action expires, it is
   * automatically removed from the cache. This is used to know if a given user has hit the threshold.
   */
  Cache<String, Cache<ZonedDateTime, Action>> recordedActions;

  /**
   * cache containing the throttling start date keyed by user and ip address. This cache is created with a <code>expiresAfterWrite</code> mode and used to know if a given user is throttled.
   */
  Cache<String, ZonedDateTime> isUserThrottled;
  
  /**
   * Ticker used by the caches
   */
  Ticker ticker = Ticker.systemTicker();

  /**
   * Properties are read and caches built at construction; null arguments are rejected.
   */
  public Throttler(String throttledActionName, String propertyPrefix, Logger logger) {
    super();
    this.throttledActionName = Objects.requireNonNull(throttledActionName, "throttler name must not be null");
    this.propertyPrefix = Objects.requireNonNull(propertyPrefix, "throttler property prefix must not be null");
    this.logger = Objects.requireNonNull(logger, "throttler logger must not be null");

    init();
  }

  /**
   * Init throttler with parameters read as jcms properties <b>prefixed by the given prefix</b>. Following properties are expected : <ul> <li>[prefix]throttle-enabled:
   * Whether or not to enable throttling</li> <li>[prefix]range-seconds: Range of the threshold</li> <li>[prefix]threshold: Number of actions after which
   * throttling is triggered</li> <li>[prefix]throttling-duration-seconds: Duration of the throttling</li> </ul>
   */
  public void init() {
    init(null);
  }
  
  public void init(Ticker ticker) {
    // A null ticker means the system clock; a custom one lets tests move time for both caches.
    this.ticker = ticker != null ? ticker : Ticker.systemTicker();
    readProperties();
  }
  
  /**
   * Defaults: enabled, 3 s range, threshold 2, 30 s duration. With these, a third action within 3
   * s throttles the key for 30 s. Both caches are rebuilt, so calling init again forgets all
   * recorded actions and active throttles.
   */
  private void readProperties() {
    boolean enabled = CHANNEL.getBooleanProperty(propertyPrefix + ENABLED_PROP_SUFFIX, true);
    this.range = Duration.ofSeconds(CHANNEL.getLongProperty(propertyPrefix + RANGE_PROP_SUFFIX, 3L));
    this.threshold = CHANNEL.getIntegerProperty(propertyPrefix + THRESHOLD_PROP_SUFFIX, 2);
    this.throttlingDuration = Duration.ofSeconds(CHANNEL.getLongProperty(propertyPrefix + THROTTLING_DURATION_PROP_SUFFIX, 30L));
    
    // An outer entry is written only when a key has none, so the whole window for a key ends one
    // range after its first recorded action.
    this.recordedActions = CacheBuilder.newBuilder()
        .ticker(ticker)
        .expireAfterWrite(range)
        .build();

    // Append log if trace level is enabled when the throttling is released.
    RemovalListener<String, ZonedDateTime> removalListener = new RemovalListener<String, ZonedDateTime>() {
      @Override
      public void onRemoval(RemovalNotification<String, ZonedDateTime> notification) {
        // Only expiry is logged; other removals are silent.
        if (logger.isTraceEnabled() && notification.getCause() == RemovalCause.EXPIRED) {
          logger.trace("User " + notification.getKey() + " released from throttling, it was initially blocked/throttled on " + notification.getValue() + ", thus older than configured throttling duration of " + DateUtil.formatDuration(throttlingDuration.toMillis()));
        }
      }
    };
    this.isUserThrottled = CacheBuilder.newBuilder()
        .ticker(ticker)
        .expireAfterWrite(throttlingDuration)
        .removalListener(removalListener)
        .build();

    // The caches are built even when disabled, so the getters and checks never meet a null cache.
    this.throttleEnabled = enabled;
    if (!this.throttleEnabled) {
      this.logger.info(this.throttledActionName + " throttling is disabled");
      return;
    }
    this.logger.info(this.throttledActionName + " throttling is enabled with the following configuration :");
    this.logger.info(" Time range : " + DateUtil.formatDuration(range.toMillis()));
    this.logger.info(" Threshold : " + threshold);
    this.logger.info(" Throttling duration : " + DateUtil.formatDuration(throttlingDuration.toMillis()));
  }
  
  public static class Action {
    protected String userId;
    protected String ip;
    protected ZonedDateTime time;
  
    public Action(String userId, HttpServletRequest request) {
      // The time comes from the system clock; the ticker drives only cache expiry.
      this.time = ZonedDateTime.now();
      this.userId = userId;
      this.ip = getRemoteIp(request);
    }
    
    @Override
    public String toString() {
      return "[userId=" + getUserId() +", ip=" + getIp() + ", time=" + getTime() + "]";
    }
    
    public String getUserId() {
      return userId;
    }
    
    public String getIp() {
      return ip;
    }
    
    public ZonedDateTime getTime() {
      return time;
    }
  }

  /**
   * Record an action for the given user and ip address in the action recording cache
   */
  public void recordAction(String userId, HttpServletRequest r) {
    Action action = new Action(userId, r);
    recordAction(action);
  }
  
  public void recordAction(Action action) {
    if (!this.throttleEnabled) {
      this.logger.trace("Skip recording action, throttling is disabled.");
      return;
    }
    // User and IP together form the key, so one user from two addresses is counted separately.
    String cacheKey = getCacheKey(action.userId, action.ip);

    Cache<ZonedDateTime, Action> actions = this.recordedActions.getIfPresent(cacheKey);
    if (actions == null) {
      actions = CacheBuilder.newBuilder()
          .ticker(ticker)
          .expireAfterWrite(this.range)
          .build();
      Cache<ZonedDateTime, Action> existing = this.recordedActions.asMap().putIfAbsent(cacheKey, actions);
      if (existing != null) {
        actions = existing;
      }
    }
    // Actions are keyed by their time, so two with the same ZonedDateTime count once.
    actions.put(action.time, action);
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("Record action " + action);
    }
  }

  /**
   * Returns <code>true</code> if <code>userId</code> must be throttled.
   */
  public boolean throttleIfNeeded(String userId, HttpServletRequest r) {
    if (!this.throttleEnabled) {
      this.logger.trace("Skip throttling verification, throttling is disabled.");
      return false;
    }
    // This must give the same key as recordAction for the same request; both go through
    // getRemoteIp.
    String cacheKey = getCacheKey(userId, r);

    // Login is blocked, users must wait before retry again
    ZonedDateTime throttledSince = isUserThrottled.getIfPresent(cacheKey);
    // An active throttle answers true without counting or extending it; it lasts one throttling
    // duration from its start.
    if (throttledSince != null) {
      if (this.logger.isTraceEnabled()) {
        this.logger.trace("User '" + cacheKey + "' throttled since " + throttledSince);
      }
      return true;
    }

    // get actions recorded in the last x seconds (configured by threshold and range)
    Cache<ZonedDateTime, Action> recordedCache = this.recordedActions.getIfPresent (cacheKey);
    long recordedAttemptInWindows = recordedCache != null ? recordedCache.size() : 0;
    
    // no action recorded, 
    if (recordedAttemptInWindows == 0) {
      if (this.logger.isTraceEnabled()) {
        this.logger.trace("User '" + cacheKey + "' NOT throttled as it does not have any " + this.throttledActionName + " recorded in the last " + DateUtil.formatDuration(this.range.toMillis()));
      }
      return false;
    }
    
    // Threshold not reached, enable the login
    if (recordedAttemptInWindows <= threshold) {
      if (this.logger.isTraceEnabled()) {
        this.logger.trace("User '" + cacheKey + "' NOT throttled as its " + recordedAttemptInWindows + " " + this.throttledActionName + " recorded in the last " + DateUtil.formatDuration(this.range.toMillis()) + " does not exceed the configured threshold of " + this.threshold + ".");
      }
      return false;
    }
    
    // block this user as he executed x actions in the last y seconds
    JcmsUtil.logSecurityIssue(logger, Level.INFO, "Throttle '" + cacheKey + "' as its " + recordedAttemptInWindows + " " + this.throttledActionName + " recorded in the last " + DateUtil.formatDuration(this.range.toMillis()) + " exceeds the configured threshold of " + this.threshold + ".");
    // Checking records nothing; counts grow only through recordAction. The stored date is for
    // logging, expiry uses the ticker.
    this.isUserThrottled.put(cacheKey, ZonedDateTime.now());
    return true;
  }

  /**
   * Build a cache key based on user and ip address
   */
  private static String getCacheKey(String userId, HttpServletRequest request) {
    return getCacheKey(userId, getRemoteIp(request));
  }
  
  /**
   * Build a cache key based on user and ip address
   */
  private static String getCacheKey(String userId, String ip) {
    return Util.getString(userId, "") 
        + "@"
        + Util.getString(ip, "");
  }
  
  /**
   * Returns ip depending on the request type
   */
  protected static String getRemoteIp(HttpServletRequest request) {
    // Without a request the IP is empty, so all such actions of one user share a key.
    if (request == null) {
      return "";
    }
    // For a FakedServletRequest the address of the channel's current request is used, or empty
    // when there is none.
    if (request instanceof FakedServletRequest) {
      HttpServletRequest curRequest = CHANNEL.getCurrentServletRequest();
      return curRequest != null ? curRequest.getRemoteAddr() : "";
    }
    else {
      return request.getRemoteAddr();
    }
  }

  // -------------------------------------------------------------------------
  // Getters
  // -------------------------------------------------------------------------
  
  public boolean isThrottleEnabled() {
    return throttleEnabled;
  }
  
  public Duration getRange() {
    return range;
  }
  
  public int getThreshold() {
    return threshold;
  }
  
  public Duration getThrottleDuration() {
    return throttlingDuration;
  }

}
