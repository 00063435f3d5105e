package com.daldator.jcms.authentication;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.handlers.AuthKeyAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.ClientCertificateAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.CookieAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.DelegationAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.HttpBasicAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.HttpDigestAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.JWTAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.LoggingAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.SessionAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.SilentParamsAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.SimpleAuthenticationHandler;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import custom.LdapAuthenticationHandler;

/**
 * This object stores an ordered collection of {@link AuthenticationHandler} defining the
 * authentication process during login and logout operation.
 * <p>
 * The authentication operation (see
 * {@link AuthenticationHandler#login(AuthenticationContext)} and
 * {@link AuthenticationHandler#logout(AuthenticationContext)}) chain is closely related to the
 * {@link Channel#getProperty(String) properties}. e.g.
 * <code>channel.getProperty("channel.login-casesensitive")</code> will return 'true' if login is
 * case sensitive on the current channel and 'false' otherwise.
 *
 * @see com.daldator.jcms.authentication.AuthenticationHandler
 * @see com.daldator.jcms.authentication.AuthenticationContext
 */
public final class AuthenticationManager {

  public static final String REVISION = "$Revision: 135756 $";

  private static final Logger logger = Logger.getLogger(AuthenticationManager.class);
  private static final Channel channel = Channel.getChannel();
  private static final AuthenticationThrottleManager AUTH_THROTTLER = AuthenticationThrottleManager.getInstance();

  /** Handlers */
  SortedSet<AuthenticationHandler> authHdlrSet = new TreeSet<>();

  /** Global properties */
  boolean isAuthenticationRequired = true;
  boolean isLoginCaseSensitive = true;
  boolean isLoginAccentSensitive = true;
  boolean showPersistentOption;
  boolean defaultPersistentValue;
  boolean logoutCheckCSRF;

  // Names of the request parameters used for login
  String loginParam;
  String passwordParam;
  String persistentParam;
  String opLoginParam; // op: operation

  // ========= Constructors =========
  // ================================

  private static final AuthenticationManager singleton = new AuthenticationManager();

  /**
   * Returns a reference to an <code>AuthenticationManager</code>
   *
   * @return an <code>AuthenticationManager</code> object
   */
  public static final AuthenticationManager getInstance() {
    return singleton;
  }

  private AuthenticationManager() {
    // Default constructor
  }

  public void init() {
    // Global flags and request parameter names are read before any handler is registered.
    readProperties();
    // Default AuthenticationHandler
    addAuthenticationHandler(LoggingAuthenticationHandler.getInstance());
    addAuthenticationHandler(AuthKeyAuthenticationHandler.getInstance());
    addAuthenticationHandler(SessionAuthenticationHandler.getInstance());
    addAuthenticationHandler(CookieAuthenticationHandler.getInstance());
    addAuthenticationHandler(SimpleAuthenticationHandler.getInstance());
    addAuthenticationHandler(DelegationAuthenticationHandler.getInstance());
    addAuthenticationHandler(SilentParamsAuthenticationHandler.getInstance());
    addAuthenticationHandler(HttpBasicAuthenticationHandler.getInstance());
    addAuthenticationHandler(HttpDigestAuthenticationHandler.getInstance());

    addAuthenticationHandler(ClientCertificateAuthenticationHandler.getInstance());

    addAuthenticationHandler(JWTAuthenticationHandler.getInstance());
    addAuthenticationHandler(LdapAuthenticationHandler.getInstance());
    // now load properties for all
    for (AuthenticationHandler hdlr : authHdlrSet) {
      logger.debug("Initializing " + Util.getClassShortName(hdlr.getClass()));
      hdlr.loadProperties();
    }

    // Enforce order coming from properties: must be called after all properties have been read
    // Order defined in properties override order defined in java code
    readOrdersFromProperties();
  }

  private void readProperties() {
    // Quick access to some properties
    isAuthenticationRequired = channel.getBooleanProperty("channel.is-authentication-required", false);
    isLoginCaseSensitive = channel.getBooleanProperty("channel.login-casesensitive", true);
    isLoginAccentSensitive = channel.getBooleanProperty("channel.login-accentsensitive", true);
    showPersistentOption = channel.getBooleanProperty("auth-mgr.persistent.show-option", true);
    defaultPersistentValue = channel.getBooleanProperty("auth-mgr.persistent.default-value", false);
    logoutCheckCSRF = channel.getBooleanProperty("auth-mgr.logout.check-csrf", true);

    // Names of the request parameters used for login
    loginParam = channel.getProperty("auth-mgr.login-param.login");
    passwordParam = channel.getProperty("auth-mgr.login-param.password");
    persistentParam = channel.getProperty("auth-mgr.login-param.persistent");
    opLoginParam = channel.getProperty("auth-mgr.login-param.op-login");
  }

  /**
   * Read properties for each auth-handlers to enforce order.
   */
  public void readOrdersFromProperties() {

    // A new set is built because changing a handler's order in place would not re-sort the
    // TreeSet. Re-adding each handler sorts it by its new order: e.g. order 100 overridden to 5
    // moves it ahead of a handler with order 10.
    SortedSet<AuthenticationHandler> authHdlrSetTmp = new TreeSet<>();
    for (AuthenticationHandler authHdlr : authHdlrSet) {
      String orderStr = channel.getProperty("auth-mgr.auth-hdlr-order." + authHdlr.getClass().getName(), null);
      // The handler's current order is the default when the "auth-mgr.auth-hdlr-order.<class
      // name>" property is absent.
      int classOrder = Util.toInt(orderStr, authHdlr.getOrder());
      if (Util.notEmpty(orderStr) && authHdlr.getOrder() != classOrder) {
        logger.debug("Redefining order of " + Util.getClassShortName(authHdlr.getClass()) + " from properties (before: " + authHdlr.getOrder() + ", after: " + classOrder + ")");
        authHdlr.setOrder(classOrder);
      }
      authHdlrSetTmp.add(authHdlr);
    }
    // Contexts created before this swap keep iterating over the old set.
    authHdlrSet = authHdlrSetTmp;
  }

  /**
   * Add an {@link AuthenticationHandler} to the authentication chain.
   *
   * @param hdlr
   *          {@link AuthenticationHandler} to be added to the list of processed
   *          {@link AuthenticationHandler}
   */
  public void addAuthenticationHandler(AuthenticationHandler hdlr) {
    String propKey = "auth-mgr.auth-hdlr-disabled." + hdlr.getClass().getName();
    // A missing property means the handler is enabled.
    boolean isDisabled = Util.toBoolean(channel.getProperty(propKey, null), false);
    if (isDisabled) {
      logger.warn("AuthenticationHandler " + Util.getClassShortName(hdlr.getClass()) + " was NOT added, as it was disabled by property '" + propKey + "'");
    } else {
      authHdlrSet.add(hdlr);
    }
  }

  /**
   * Remove an {@link AuthenticationHandler} to the authentication chain.
   *
   * @param e
   *          {@link AuthenticationHandler} to be removed from the list of processed
   *          {@link AuthenticationHandler}
   */
  public void removeAuthenticationHandler(AuthenticationHandler e) {
    authHdlrSet.remove(e);
  }

  /**
   * Return the iteration of {@link AuthenticationHandler} currently registered and in charge of
   * processing login/logout operation.
   *
   * @return the iteration of {@link AuthenticationHandler} currently in charge of authentication
   */
  public SortedSet<AuthenticationHandler> getAuthenticationHandlerSet() {
    // The live set is returned; handlers added to it directly skip the "disabled" property check.
    return authHdlrSet;
  }

  // ========== Properties ==========
  // ================================

  /**
   * Is authentication required? (property channel.is-authentication-required)
   */
  public boolean isAuthenticationRequired() {
    return isAuthenticationRequired;
  }

  /**
   * Does current channel defined login as being casesensitive ? (property channel.login-casesensitive)
   */
  public boolean isLoginCaseSensitive() {
    return isLoginCaseSensitive;
  }

  /**
   * Does current channel defined login as being accentSensitive? (property channel.login-accentsensitive)
   */
  public boolean isLoginAccentSensitive() {
    return isLoginAccentSensitive;
  }

  /**
   * Should the persistent option be rendered for rendering login/password renderer (defaults to
   * true).
   */
  public boolean isShowingPersistentOption() {
    return showPersistentOption;
  }

  /**
   * What is the default value for the persistent checkbox to be used in login forms
   */
  public boolean getDefaultPersistentValue() {
    return defaultPersistentValue;
  }

  /**
   * @return Parameter for login
   */
  public String getLoginParameter() {
    // getInstance() is this singleton, so this equals reading loginParam.
    return getInstance().loginParam;
  }

  /**
   * @return Parameter for password
   */
  public String getPasswordParameter() {
    return getInstance().passwordParam;
  }

  /**
   * @return Parameter for persistent
   */
  public String getPersistentParameter() {
    return getInstance().persistentParam;
  }

  /**
   * @return Parameter to give operation login, means real user-agent or human is behind the method
   */
  public String getOpLoginParameter() {
    return getInstance().opLoginParam;
  }

  // ========== In/Out ==========
  // ============================

  /**
   * Helper method to login a user which presented a login/password (form variant).
   *
   * @param login
   *          Login to submit
   * @param password
   *          User provided password
   * @return The logged user if it successfully passed all {@link AuthenticationHandler},
   *         <code>null</code> otherwise
   */
  public Member login(String login, String password) throws IOException {
    // A faked request and response stand in for HTTP, and credentials always count as provided.
    AuthenticationContext ctx = new AuthenticationContext(authHdlrSet, AuthenticationContext.ChainType.LOGIN_CHAIN);
    ctx.setLogin(login);
    ctx.setPassword(password);
    ctx.setCredentialProvided(true);
    ctx.doChain();
    return ctx.getLoggedMember();
  }

  /**
   * Perform login operation for given {@link HttpServletRequest} having certain parameters.
   * 
   * <div> Names of the parameters are configured by the auth-mgr.login-param.* properties. </div>
   *
   * E.g. If request contains following parameters will result in performing login operation using
   * {@link AuthenticationHandler}
   * 
   * <div> login </div>
   * <div> password </div>
   * <div> persistent </div>
   *
   * @param request
   * @param response
   * @param lang
   *          language to use for localized message in {@link AuthenticationContext} during chaining
   *          operation
   * @see #login(HttpServletRequest, HttpServletResponse, Locale)
   */
  public LoginResult login(HttpServletRequest request, HttpServletResponse response, String lang) throws IOException {
    return login(request, response, I18nUtil.getLocale(lang, channel.getCountry()));
  }

  /**
   * Same as {@link #login(HttpServletRequest, HttpServletResponse, String)} but with a {@link Locale} object instead of a {@link String}
   *
   * @param request
   *          Current HttpServletRequest
   * @param response
   *          Current HttpServletResponse
   * @param locale
   *          Locale to use for localized message in {@link AuthenticationContext} during chaining operation
   */
  public LoginResult login(HttpServletRequest request, HttpServletResponse response, Locale locale) throws IOException {
    AuthenticationContext ctx = new AuthenticationContext(authHdlrSet, AuthenticationContext.ChainType.LOGIN_CHAIN, locale, request, response);

    String login = request.getParameter(getLoginParameter());
    String passwd = request.getParameter(getPasswordParameter());
    ctx.setLogin(login);
    ctx.setPassword(passwd);
    ctx.setPersistent(HttpUtil.getBooleanParameter(request, getPersistentParameter(), false));
    ctx.setCredentialProvided(HttpUtil.getBooleanParameter(request, getOpLoginParameter(), false) || Util.notEmpty(ctx.getLogin()));

    // Login bruteforce protection
    boolean isLoginAttempt = Util.notEmpty(ctx.getLogin()) && Util.notEmpty(ctx.getPassword());

    // Check if the user can attempt to be authenticated
    if (isLoginAttempt && AUTH_THROTTLER.throttleIfNeeded(ctx.getLogin(), ctx, null)) {
      // Only requests with both a login and a password count as attempts. A throttled attempt
      // returns before any handler sees the credentials.
      ctx.setAuthenticationThrottled(true);
      logger.trace("User authentication is throttled, do not invoke AuthenticationHandler chain");
      return new LoginResult(ctx);
    }

    try {
      ctx.doChain();

      // One failure is recorded per failed attempt, with no handler class; handlers may record
      // their own failures as well.
      if (isLoginAttempt && !ctx.isLogged()) {
        AUTH_THROTTLER.recordAuthenticationFailure(ctx.getLogin(), ctx, null);

        // Throttle now if authentication failed
        if (AUTH_THROTTLER.throttleIfNeeded(ctx.getLogin(), ctx, null)) {
          // Thrown so it takes the same path as a throttle error raised by a handler inside the
          // chain.
          throw new AuthenticationThrottledError();
        }
      }
    } catch (AuthenticationThrottledError auth) {
      // A throttle error from this method or from any handler ends the chain; the result is still
      // built from the context, with the throttled flag set. Other exceptions propagate.
      ctx.setAuthenticationThrottled(true);
      logger.trace("Authentication throttling occured, interrupt AuthenticationHandler chain");
    }

    return new LoginResult(ctx);
  }

  /**
   * Log out the given member.
   *
   * @param request
   *          Current HttpServletRequest
   * @param response
   *          Current HttpServletResponse
   * @param lang
   *          language code to use for localized message in {@link AuthenticationContext} during chaining operation
   * @param mbr
   *          Member to log out
   * @see #logout(HttpServletRequest, HttpServletResponse, Locale, Member)
   */
  public void logout(HttpServletRequest request, HttpServletResponse response, String lang, Member mbr) throws IOException {
    logout(request, response, I18nUtil.getLocale(lang, channel.getCountry()), mbr);
  }

  /**
   * Log out the given member.
   *
   * @param request
   *          Current HttpServletRequest
   * @param response
   *          Current HttpServletResponse
   * @param locale
   *          locale to use for localized message in {@link AuthenticationContext} during chaining operation
   * @param mbr
   *          Member to log out
   */
  public void logout(HttpServletRequest request, HttpServletResponse response, Locale locale, Member mbr) throws IOException {


    if (logoutCheckCSRF) {
      // With no member there is nothing to log out, so no CSRF token is required; handlers may
      // still veto.
      boolean canLogout = mbr == null || HttpUtil.checkCSRF(request);
      for (AuthenticationHandler hdlr : getAuthenticationHandlerSet()) {
        canLogout = hdlr.canLogout(request, response, locale, mbr, canLogout);
      }

      if (!canLogout) {
        JcmsContext.addMsgSession(request, new JcmsMessage("msg.security.csrf", JcmsMessage.Level.WARN, JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "msg.security.csrf", "logout", ServletUtil.getRequestId(request))));
        // The "redirect" parameter is used only if it is a valid URL; otherwise the user is sent
        // to index.jsp.
        JcmsContext.sendRedirect(Util.getString(HttpUtil.getValidHttpUrl(request, "redirect"), "index.jsp"), request, response);
        return;
      }

    }
    // When the CSRF check is disabled, the logout chain always runs.
    AuthenticationContext ctx = new AuthenticationContext(authHdlrSet, AuthenticationContext.ChainType.LOGOUT_CHAIN, locale, request, response);
    // Called from here, outside any handler, so the request's handler-class attribute is set to
    // null unless logout() was itself called by a handler.
    ctx.setLoggedMember(mbr);
    ctx.doChain();
  }

}
