package com.daldator.jcms.authentication;

import com.daldator.jcms.security.Throttler;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This class manages the throttling of the authentication attempts per user, in order to prevent
 * multiple attacks like bruteforce attack.
 * 
 * <p />
 * This class is a singleton. Use {@link #getInstance()} to access the instance.
 * 
 */
public final class AuthenticationThrottleManager extends Throttler {

  private static final Logger LOG = Logger.getLogger(AuthenticationThrottleManager.class);

  private static final String AUTH_THROTTLE_PROPS_PREFIX = "auth-throttle-auth-mgr.";

  /**
   * Property Key. Enables or disables the throttling of authentications. If disabled, users will
   * be allowed to retry indefinitely; not recommanded.
   * 
   * @system
   */
  public static final String ENABLED_PROP = AUTH_THROTTLE_PROPS_PREFIX + "throttle-enabled";

  /**
   * Property Key.
   * <p>
   * A number of seconds to limit the search of authentication attempts. For instance, defining a
   * range value of 900 will only search for failures occurred less than 15 minutes ago. This
   * property is related to the 'threshold' property, as the throttling is enabled when more
   * authentication failures occur within a range (and for the same user).
   * 
   * @system
   */
  public static final String RANGE_PROP = AUTH_THROTTLE_PROPS_PREFIX + "range-seconds";

  /**
   * Property Key.
   * <p>
   * The maximum number of failed authentication within a specific timerange (see 'range' property)
   * before throttling is enabled.
   * 
   * @system
   */
  public static final String THRESHOLD_PROP = AUTH_THROTTLE_PROPS_PREFIX + "threshold";

  /**
   * Property Key.
   * <p>
   * The duration (in seconds) users will not be allowed to login once enabled. This value should be
   * provided as comma separated values (i.e. "60,300,500,1000,3600").
   * 
   * @system
   */
  public static final String THROTTLING_DURATION_PROP = AUTH_THROTTLE_PROPS_PREFIX
      + "throttling-duration-seconds";

  /**
   * Created eagerly when the class loads, and the constructor is private, so every caller shares
   * this one instance and its failure history.
   */
  private static final AuthenticationThrottleManager singleton = new AuthenticationThrottleManager();

  /**
   * Returns the AuthenticationThrottleManager singleton
   * 
   * @return the AuthenticationThrottleManager
   */
  public static final AuthenticationThrottleManager getInstance() {
    return singleton;
  }

  private AuthenticationThrottleManager() {
    // Every property key of this class starts with the prefix passed here, and the label and
    // logger identify this throttler in its output.
    super("Authentication failure", AUTH_THROTTLE_PROPS_PREFIX, LOG);
  }

  /**
   * Keeps the handler class only so that it shows up in toString output when a record is logged.
   */
  private static class AuthFailureRecord extends Action {

    Class<? extends AuthenticationHandler> authHdlrClass;

    public AuthFailureRecord(String userId, HttpServletRequest request,
        Class<? extends AuthenticationHandler> authHdlrClass) {
      super(userId, request);
      this.authHdlrClass = authHdlrClass;
    }

    @Override
    public String toString() {
      return "[userId=" + userId + ", ip=" + ip + ", authHdlrClass=" + authHdlrClass + ", time="
          + time + "]";
    }
  }

  /**
   * Records an authentication failure for the given userId. Once a failure has been recorded, the
   * throttling may be applied to the user if other authentication failures are detected.
   * 
   * @param userId
   *          the name of the user that failed to be authenticated (this parameter may not be an
   *          existing userId, if it does not correspond to a Member)
   * @param context
   * @param authHdlrClass
   *          handler class which fails
   */
  public void recordAuthenticationFailure(String userId, AuthenticationContext context,
      Class<? extends AuthenticationHandler> authHdlrClass) {
    // Failures are keyed by user and handler class, so the same userId failing through two
    // handlers is counted separately. A null context records a null request.
    recordAction(new AuthFailureRecord(getUserKey(userId, authHdlrClass),
        context != null ? context.getRequest() : null, authHdlrClass));
  }

  /**
   * Tells whether the user should be throttled or not based on the current history and the
   * configuration options provided (throttle_threshold, throttle_range, etc.).
   * 
   * @param userId
   *          the name of the user to check
   * @param context
   * @param authHdlrClass
   * @return <tt>true</tt> if the user should be throttled
   */
  public boolean throttleIfNeeded(String userId, AuthenticationContext context,
      Class<? extends AuthenticationHandler> authHdlrClass) {
    // Must build the key with the same getUserKey call as recordAuthenticationFailure, otherwise
    // recorded failures would never match this check.
    return throttleIfNeeded(getUserKey(userId, authHdlrClass),
        context != null ? context.getRequest() : null);
  }

  /*
   * Format the user key with authHdlrClass
   */
  private String getUserKey(String userId, Class<? extends AuthenticationHandler> authHdlrClass) {
    // Without a handler class the key is the bare userId, which never matches any key built with a
    // handler class.
    if (authHdlrClass == null) {
      return userId;
    }
    // Only the simple name is used. For example, "admin" with a handler named
    // LdapAuthenticationHandler gives "admin/LdapAuthenticationHandler", and same-named classes in
    // different packages share that key.
    return userId + '/' + authHdlrClass.getSimpleName();
  }
}
