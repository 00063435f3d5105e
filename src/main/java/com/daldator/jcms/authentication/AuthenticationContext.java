package com.daldator.jcms.authentication;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.servlet.InitFilter;
import com.daldator.jspengine.FakedHttpSession;
import com.daldator.jspengine.FakedServletContext;
import com.daldator.jspengine.FakedServletRequest;
import com.daldator.jspengine.FakedServletResponse;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 *
 * During login and logout operation on uses this object to access variable related to the current
 * authentication operation.
 *
 */
public final class AuthenticationContext {

  /**
   * Overall flow: a context is built for one login or logout operation and walked once through the
   * handler chain with doChain(); it is not reused.
   */
  public static final String REVISION = "$Revision: 135756 $";

  /** Logger */
  private static final Logger logger = Logger.getLogger(AuthenticationContext.class);

  /** Channel accessor */
  protected static final Channel channel = Channel.getChannel();

  /** Request param storing the current {@link AuthenticationHandler} class */
  public static final String AUTHENTICATION_HANDLER_CLASS =
      AuthenticationContext.class.getName() + ".AUTHENTICATION_HANDLER_CLASS";

  /** Request attribute storing AuthenticationContext.setLoggedMember stacktrace for invalid member */
  public static final String INVALID_SETLOGGEDMEMBER_STACKTRACE =
      AuthenticationContext.class.getName() + ".INVALID_SETLOGGEDMEMBER_STACKTRACE";

  /** Request attribute for setLoggedMember */
  public static final String FORCED_INVALID_SETLOGGEDMEMBER = AuthenticationContext.class.getName() + ".FORCED_INVALID_SETLOGGEDMEMBER";

  enum ChainType {
    LOGIN_CHAIN, LOGOUT_CHAIN
  }

  /** Iterator on registered handlers */
  private final Iterator<AuthenticationHandler> handlerIt;

  /** Chain type */
  private final ChainType chainType;

  /** User HttpServletRequest */
  private HttpServletRequest request;

  /** User HttpServletResponse */
  private HttpServletResponse response;

  /** User locale for i18n */
  private Locale userLocale;

  /** User provided login */
  private String login = null;

  /** User provided password */
  private String password = null;

  /**
   * Does the user want to use long term authentication?
   */
  private boolean persistent = false;

  /** A (login|password) has been provided during the authentication operation */
  private boolean credentialProvided = false;

  /** True if authentication is throttled due to anti-bruteforce protection */
  private boolean authenticationThrottled = false;

  /** Logged-in member */
  private Member mbr = null;

  /** Custom attributes of this authentication operation */
  private final HashMap<String, Object> attributeMap = new HashMap<>();

  /** The {@link AuthenticationHandler} that validate the login */
  private Class<? extends AuthenticationHandler> authenticationHandlerClass;

  /**
   *
   * @param handlerSet
   *          List of AuthenticationHandler defining the authentication chain
   * @param chainType
   *          ChainType being processed by this context
   */
  AuthenticationContext(SortedSet<AuthenticationHandler> handlerSet, ChainType chainType) {
    // With no HTTP request, a faked request on "/login" with a faked session and a faked response
    // are used, in the channel locale, so request attributes and redirects still work.
    this(handlerSet, chainType, channel.getLocale(), getFakeRequest(), getFakeResponse());
  }

  /**
   *
   * @param handlerSet
   *          List of AuthenticationHandler defining the authentication chain
   * @param chainType
   *          ChainType being processed by this context
   * @param locale
   *          Locale to be used to render messages
   * @param request
   *          Current HttpServletRequest
   * @param response
   *          Current HttpServletResponse
   */
  AuthenticationContext(SortedSet<AuthenticationHandler> handlerSet, ChainType chainType, Locale locale, HttpServletRequest request, HttpServletResponse response) {
    // A null set is rejected, but an empty set is accepted: doChain() then does nothing and no
    // member is logged.
    if (handlerSet == null) {
      throw new IllegalArgumentException("handlersSet cannot be null");
    }
    // The iterator is taken once and shared by every doChain() call, so each handler runs at most
    // once per context.
    this.handlerIt = handlerSet.iterator();
    this.chainType = chainType;
    // A null locale falls back to the channel locale, so getUserLang() and getUserCountry() always
    // have a locale.
    this.userLocale = locale != null ? locale : channel.getLocale();
    this.request = request;
    // The faked response is wrapped as well, so redirects or errors sent by any handler are
    // recorded in hasRedirected.
    this.response = new AuthenticationResponseWrapper(response); // Wrap response object by default

  }

  private static HttpServletRequest getFakeRequest() {
    FakedServletContext fakedContext = new FakedServletContext("/");
    FakedHttpSession httpSession = new FakedHttpSession(fakedContext);
    return new FakedServletRequest(httpSession, "/login");
  }

  private static HttpServletResponse getFakeResponse() {
    return new FakedServletResponse();
  }

  /**
   * Chain this context to the next {@link AuthenticationHandler}. Has to be used by all
   * {@link AuthenticationHandler}.
   *
   * @throws IOException
   */
  public void doChain() throws IOException {
    // Once the handlers run out, the call returns back through each handler's login/logout, so
    // code placed after doChain() (for example an isLogged() check) runs in reverse order.
    if (this.handlerIt.hasNext()) {

      AuthenticationHandler hdlr = handlerIt.next();

      if (logger.isTraceEnabled()) {
        // The NDC entry tags every log line of the handler with its hash code; the finally block
        // pops it even if the handler throws.
        NDC.push("[" + Integer.toHexString(hdlr.hashCode()) + "]");
        logger.trace("Chaining to " + Util.getClassShortName(hdlr.getClass()));
      }

      try {
        // chainType must not be null: a switch on a null enum throws NullPointerException.
        switch (this.chainType) {
          case LOGIN_CHAIN:
            hdlr.login(this);
            break;
          case LOGOUT_CHAIN:
            hdlr.logout(this);
            break;
        } // End switch
      } finally {
        if (logger.isTraceEnabled()) {
          logger.trace("End of " + Util.getClassShortName(hdlr.getClass()) + " chain");
          NDC.pop();
        }
      }
    }
  }

  // ========= Accessors =========
  // ===========================

  /**
   * @return the {@link HttpServletRequest} associated the current {@link AuthenticationContext}.
   */
  public HttpServletRequest getRequest() {
    return this.request;
  }

  /**
   * @return the {@link HttpServletResponse} associated the current {@link AuthenticationContext}.
   */
  public HttpServletResponse getResponse() {
    return this.response;
  }

  /* HTTP Request */
  /**
   * @return the language of the current user (principal language).
   */
  public String getUserLang() {
    return I18nUtil.getLanguageKey(userLocale);
  }

  /**
   * @return the country of the current user (principal country).
   */
  public String getUserCountry() {
    return userLocale.getCountry();
  }

  /**
   * @return the user's locale.
   */
  public Locale getUserLocale() {
    return this.userLocale;
  }

  // ===== Login/Logout =====
  // ========================

  /**
   * @return login provided by the current user for this authentication operation.
   */
  public String getLogin() {
    return this.login;
  }

  /**
   * Sets the provided login for this authentication operation.
   *
   * @param login
   *          login
   */
  public void setLogin(String login) {
    if (login != null) {
      // Surrounding blanks are removed and null stays null, e.g. " user1 " becomes "user1".
      login = login.trim();
    }
    this.login = login;
  }

  /**
   * @return password provided by the current user for this authentication operation.
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * Set the password provided by the current user for this authentication operation.
   *
   * @param password
   *          password
   */
  public void setPassword(String password) {
    if (password != null) {
      // The password is trimmed the same way, e.g. " pw " becomes "pw" before any handler checks
      // it.
      password = password.trim();
    }
    this.password = password;
  }

  /**
   * @return TRUE if the authentication is persistent, FALSE otherwise (for this authentication
   *         operation).
   */
  public boolean isPersistent() {
    return persistent;
  }

  /**
   *
   * @param persistent
   *          Set if the authentication is persistent for this authentication operation.
   */
  void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  /**
   * @return TRUE if (login|password) has been provided by the current user for this authentication
   *         operation.
   */
  public boolean isCredentialProvided() {
    return credentialProvided;
  }

  /**
   * @param credentialProvided
   *          set if (login|password) has been provided in this authentication operation.
   */
  public void setCredentialProvided(boolean credentialProvided) {
    this.credentialProvided = credentialProvided;
  }

  // ===== Anti bruteforce =====
  // ===========================

  private static final AuthenticationThrottleManager THROTTLE_MGR = AuthenticationThrottleManager.getInstance();

  /**
   * @return TRUE if authentication is throttled, FALSE otherwise
   */
  boolean isAuthenticationThrottled() {
    return authenticationThrottled;
  }

  /**
   *
   * @param authenticationThrottled
   *          TRUE if authentication is throttled, FALSE otherwise
   */
  void setAuthenticationThrottled(boolean authenticationThrottled) {
    this.authenticationThrottled = authenticationThrottled;
  }

  /**
   *
   * Records an authentication failure, then throttles if needed.
   *
   * @param login
   *          currently authenticated login (via getLogin()) maybe null
   */
  public void recordAuthenticationFailure(String login, Class<? extends AuthenticationHandler> hdlrClass) {
    // Recording comes first so that the failure that reaches the threshold throws
    // AuthenticationThrottledError at once, ending the chain.
    THROTTLE_MGR.recordAuthenticationFailure(login, this, hdlrClass);
    // Throw AuthenticationThrottledError right away if the failure requires throttling
    throttleIfNeeded(login, hdlrClass);
  }

  /**
   * @param login
   *          currently authenticated login (via getLogin()) maybe null
   * @throws AuthenticationThrottledError
   *           AuthenticationThrottledError if throttling is needed (we are under attack).
   */
  public void throttleIfNeeded(String login, Class<? extends AuthenticationHandler> hdlrClass) throws AuthenticationThrottledError {
    // hdlrClass may be null; AuthenticationManager passes null when it records failures for the
    // whole chain.
    if (THROTTLE_MGR.throttleIfNeeded(login, this, hdlrClass)) {
      throw new AuthenticationThrottledError();
    }
  }

  /**
   * <b>
   * Convenient way to login an user.<br />
   * Using this method is equivalent to returning a non-null {@link Member} reference as a result of
   * a {@link AuthenticationHandler} login operation.<br />
   * The member MUST be valid see {@link Member#isValidAccount()}
   * </b>
   *
   * @param mbr
   *          Member to log the user as
   */
  public void setLoggedMember(Member mbr) {
    // An invalid member is still set as logged; only the caller's stack trace is stored on the
    // request, for later checks.
    if (mbr != null && !mbr.isValidAccount()) {
      // Keep the caller stack trace for an invalid member
      request.setAttribute(INVALID_SETLOGGEDMEMBER_STACKTRACE, Thread.currentThread().getStackTrace());
    }

    // Save the authentication handler used within the request
    // We (this point in code) we can guess caller of setLoggedMember
    // will be an AuthenticationHandler
    authenticationHandlerClass = getFirstAuthenticationHandlerCallerClass();
    // May store null when no AuthenticationHandler is on the call stack, e.g. when
    // AuthenticationManager.logout() sets the member before running the chain.
    request.setAttribute(AUTHENTICATION_HANDLER_CLASS, authenticationHandlerClass);

    this.mbr = mbr;
    // Also called with a null member, so the NDC member info always matches this context.
    JcmsUtil.setLog4jNDCMemberInfo(this.request, mbr);
  }

  /**
   * Returns the first caller class (searching up the caller stack) that is a subclass of
   * AuthenticationHandler.
   *
   */
  private static Class<? extends AuthenticationHandler> getFirstAuthenticationHandlerCallerClass() {

    // Stack frames are scanned from the innermost call outwards; frames of this class are not
    // handlers and drop out. Classes Class.forName cannot load are skipped with a trace log. The
    // cast holds because only AuthenticationHandler subclasses pass the filter.
    return (Class<? extends AuthenticationHandler>) Arrays.stream(Thread.currentThread().getStackTrace())
        .map(stackTraceElement -> {
          try {
            return Class.forName(stackTraceElement.getClassName());
          } catch (ClassNotFoundException e) {
            logger.trace("", e);
            return null;
          }
        }).filter(Objects::nonNull)
        .filter(AuthenticationHandler.class::isAssignableFrom)
        .limit(10) // set some reasonable limit to avoid going through the full stack
        .findFirst()
        // null if no AuthenticationHandler is found in the caller stack
        .orElse(null);
  }

  /**
   * @return member that AuthenticationHandler has tried to logged as (null if none)
   */
  public Member getLoggedMember() {
    return mbr;
  }

  public boolean isLogged() {
    return this.mbr != null;
  }

  /**
   * @return the AuthenticationHandler class that set the logged member
   */
  public Class<? extends AuthenticationHandler> getAuthenticationHandlerClass() {
    return authenticationHandlerClass;
  }

  /**
   * Return the {@link AuthenticationHandler} that has been used to login the current user.
   *
   * @param request
   *          Current HttpServletRequest
   * @return The {@link AuthenticationHandler} that has been used to login the current user, null if
   *         no {@link AuthenticationHandler} was used
   */
  public static Class<? extends AuthenticationHandler> getAuthenticationHandlerClass(HttpServletRequest request) {
    // Null when setLoggedMember() was never called during this request.
    return (Class<? extends AuthenticationHandler>) request.getAttribute(AUTHENTICATION_HANDLER_CLASS);
  }

  // ===== Output redirection =====
  // ==============================

  /**
   * Shorthand method that set a localized information message that can be rendered.
   *
   * @param msg
   *          localizable informative message to set
   */
  public final void setInformationMsg(String msg) {
    // msg is a property key, resolved in the user language before being stored on the request.
    JcmsContext.setInfoMsg(JcmsUtil.glp(getUserLang(), msg), request);
  }

  /**
   * Shorthand method that set a localized warning message that can be rendered.
   *
   * @param msg
   *          localizable warning message to set
   */
  public final void setWarningMsg(String msg) {
    JcmsContext.setWarningMsg(JcmsUtil.glp(getUserLang(), msg), request);
  }

  /**
   * Shorthand method that set a localized error message that can be rendered.
   *
   * @param msg
   *          localizable error message to set
   */
  public final void setErrorMsg(String msg) {
    JcmsContext.setErrorMsg(JcmsUtil.glp(getUserLang(), msg), request);
  }

  /**
   * Redirect the user to the specified URL.
   *
   * @param url
   *          Target URL
   * @throws IOException
   */
  public final void sendRedirect(String url) throws IOException {
    // After authentication, users can be redirected to anywhere
    // Therefore we need to ensure that the URL is validated
    if (!(request instanceof FakedServletRequest) && !HttpUtil.isValidHttpUrl(url)) {
      // Faked requests never reach this branch, so programmatic logins are not checked against the
      // URL rules.
      JcmsUtil.logSecurityIssue(logger, "Redirect attempt to invalid URL '" + url + "'. User will be redirected to webapp root. Update configuration if URL should be authorized (see javadoc for HttpUtil.isValidHttpUrl()).");
      url = ServletUtil.getBaseUrl(request); // We simply redirect to webapp root
    }

    // Make relative URLs absolute
    if (!url.startsWith("http") && !url.startsWith("/")) {
      // A relative URL is resolved against the webapp base, e.g. "admin.jsp" becomes base URL +
      // "admin.jsp".
      url = ServletUtil.getBaseUrl(request) + url;
    }
    if (channel.isReverseProxyEnabled()) {
      url = channel.processReverseProxyRedirect(request, url);
    }

    // Prevent redirect to logout.jsp
    if ((ServletUtil.getBaseUrl(request) + "front/logout.jsp").equals(url)) {
      // Checked after the reverse-proxy rewrite, and as an exact string match only: a logout URL
      // with a query string is left as is.
      url = ServletUtil.getBaseUrl(request);
    }

    // Get authentication redirection status code from configuration (default 303)
    int redirectStatusCode = channel.getIntegerProperty("channel.redirect.authentication", HttpServletResponse.SC_SEE_OTHER);
    // Perform the redirection (just like HttpServletResponse.sendRedirect(String))
    this.response.setStatus(redirectStatusCode);
    // The status and header are set directly so the status code can be configured. The wrapper
    // marks the response as redirected only for 301, 302 or 303, so another configured code leaves
    // hasRedirected false.
    this.response.setHeader("Location", ServletUtil.unescapeAmpersand(url));
  }

  /* Manage context attribute */
  /**
   * Add attributes to this AuthenticationContext.
   *
   * @param key
   *          attribute-name or attribute-key
   * @param value
   *          attribute or attribute-value
   * @return The previous value associated with key, or null if there was no mapping for key if
   *         value non-null, else return result of removeAttribute
   * @see java.util.Map#put and remove
   */
  public Object setAttribute(String key, Object value) {
    // A null value removes the key, so the map never holds null values.
    return value != null ? attributeMap.put(key, value) : removeAttribute(key);
  }

  /**
   * Remove attributes to this AuthenticationContext.
   *
   * @param key
   *          attribute-name or attribute-key
   * @return previous value associated with key, or null if there was no mapping for key
   * @see java.util.Map#remove
   */
  public Object removeAttribute(String key) {
    return attributeMap.remove(key);
  }

  /**
   * Get attributes to this AuthenticationContext.
   *
   * @param key
   *          attribute-name or attribute-key
   * @return value associated with key, or null if there was no mapping for key
   * @see java.util.Map#get
   */
  public Object getAttribute(String key) {
    return attributeMap.get(key);
  }

  public Map<String, Object> getAttributeMap() {
    // The live map is returned; changes made by the caller affect this context.
    return attributeMap;
  }

  // ======== Session ========
  // =========================

  /**
   * Utility to invalidate the current session on request end
   */
  public void invalidateSession() {
    // The session is only marked here; the actual invalidation happens at the end of the request,
    // so later handlers can still use it.
    InitFilter.invalidateSessionOnRequestEnd(getRequest());
  }

}
