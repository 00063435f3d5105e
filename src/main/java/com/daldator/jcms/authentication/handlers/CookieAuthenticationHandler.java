package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.authentication.cookie.AuthenticationCookieManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Singleton handler, run at order -80 relative to other login handlers. It authenticates from the
 * "memberId" cookie and issues that cookie after a credential login succeeds.
 */
public final class CookieAuthenticationHandler extends AuthenticationHandler {

  public static final String REVISION = "$Revision: 135756 $";
  private static final Logger logger = Logger.getLogger(CookieAuthenticationHandler.class);

  /**
   * The order executed regarding other login handlers.
   */
  public static final int ORDER_COOKIE_HANDLER = -80;

  /**
   * The jsp param for giving hint that a cookie authentication is expected
   */
  public static final String COOKIE_EXPECTED = "cookieExpected";

  /**
   * Member Authentication state, an enum representing all the possible state Member could have
   * during authentication using cookie. Used to register context information for later use in the
   * authentication flow
   */
  public enum CookieAuthState {
    /**
     * Each state is stored as its own flag in the context, so several can be set during one
     * request. The cookie check runs twice when cookieExpected is present.
     */
    SKIPPED_DISABLED, SKIPPED_NO_COOKIE, SKIPPED_ALREADY_LOGGED, COOKIE_CHECK_FAILED, COOKIE_CHECK_SUCCESS, FAILED_COOKIE_INVALID_DIGEST, FAILED_COOKIE_EXPIRED, FAILED_COOKIE_NOT_IN_DB, LOGGED_WITH_COOKIE, NEW_COOKIE_ADDED, NEW_COOKIE_FAILED;

    public boolean isSet(final AuthenticationContext ctx) {
      return ctx != null && ctx.getAttribute(getAttributeName()) != null;
    }

    /**
     * A null context is ignored, so the public cookie check with no context records nothing.
     */
    void set(final AuthenticationContext ctx) {
      if (ctx != null) {
        ctx.setAttribute(getAttributeName(), Boolean.TRUE);
      }
    }

    private String getAttributeName() {
      return "auth-mgr.cookie-state." + toString();
    }
  }

  boolean isCookieEnabled = true;
  boolean allowAdminCookie = true;
  boolean useDomain = false;

  /**
   * checkInDB and serverSeed are static, so loadProperties on the singleton changes them for the
   * static digest and check helpers too.
   */
  static boolean checkInDB = true;

  static String serverSeed = "";

  private static final CookieAuthenticationHandler singleton = new CookieAuthenticationHandler(
      ORDER_COOKIE_HANDLER);

  public static final CookieAuthenticationHandler getInstance() {
    return singleton;
  }

  private CookieAuthenticationHandler(final int order) {
    super(order);
  }

  @Override
  public void loadProperties() {
    isCookieEnabled = channel.getBooleanProperty("auth-mgr.cookie-enabled", true);
    allowAdminCookie = channel.getBooleanProperty("auth-mgr.allow-admin-cookie", true);
    useDomain = channel.getBooleanProperty("auth-mgr.cookie-with-domain", false);
    checkInDB = channel.getBooleanProperty("auth-mgr.cookie-verified-with-db", true);
    serverSeed = channel.getProperty("auth-mgr.cookie.server-seed", "");
  }

  public static final String AUTHENTICATION_COOKIE_NAME = "memberId";

  @Override
  public void login(final AuthenticationContext ctx) throws IOException {
    if (!isCookieEnabled) {
      CookieAuthState.SKIPPED_DISABLED.set(ctx);
      ctx.doChain();
      return;
    }

    if (!ctx.isLogged()) {
      Member sessionMember = checkAuthenticationFromCookie(ctx.getRequest().getCookies(), ctx);
      // A cookie with a correct digest still does not log in a member whose account is not valid.
      if (sessionMember != null && sessionMember.isValidAccount()) {
        CookieAuthState.LOGGED_WITH_COOKIE.set(ctx);
        logger.debug("Authentication processed using Cookie");
        ctx.setLoggedMember(sessionMember);
      }
    } else {
      CookieAuthState.SKIPPED_ALREADY_LOGGED.set(ctx);
    }

    // Check whether a cookie is expected considering params from request
    if (ctx.getRequest().getParameter(COOKIE_EXPECTED) != null) {
      // A cookie was set on the previous request: if it authenticates the logged member,
      // redirect, otherwise warn the visitor.
      Member sessionMember = checkAuthenticationFromCookie(ctx.getRequest().getCookies(), ctx);
      if (ctx.isLogged() && JcmsUtil.isSameId(sessionMember, ctx.getLoggedMember())) {
        CookieAuthState.COOKIE_CHECK_SUCCESS.set(ctx);
        ctx.sendRedirect(Util.getString(HttpUtil.getValidHttpUrl(ctx.getRequest(), "redirect"),
            "index.jsp"));
      } else {
        CookieAuthState.COOKIE_CHECK_FAILED.set(ctx);
        ctx.setWarningMsg("msg.login.auth-expected");
      }
    }

    // Captured before the chain runs. A change of the logged member, compared by reference, is how
    // a successful credential login in a later handler is detected.
    Member currentLoggedMember = ctx.getLoggedMember();
    ctx.doChain();

    // A new cookie is only issued when credentials were submitted in this request, not when a
    // session or cookie already logged the member in.
    if (ctx.isCredentialProvided() && currentLoggedMember != ctx.getLoggedMember()) {
      // Login has succeeded, we must enable the
      // Authentication cookie
      Cookie cookie = addAuthenticationCookie(ctx.getLoggedMember(), ctx.getRequest(),
          ctx.getResponse(), ctx.isPersistent());
      if (cookie != null) {
        CookieAuthState.NEW_COOKIE_ADDED.set(ctx);
        // The session is invalidated and the browser is redirected with cookieExpected=true. The
        // next request then checks that the browser really sends the new cookie back. If it does
        // not, the visitor gets the "auth-expected" warning.
        ctx.invalidateSession();

        AuthenticationManager authMgr = AuthenticationManager.getInstance();
        String origUrl = ServletUtil.getAbsUrlWithUpdatedParams(ctx.getRequest(), new String[] {},
            new String[] {}, new String[] {"JCMS_", authMgr.getLoginParameter(),
                authMgr.getPasswordParameter(), authMgr.getPasswordParameter(),
                authMgr.getOpLoginParameter()},
            false);

        String url = ServletUtil.getAbsUrlWithUpdatedParams(ctx.getRequest(),
            new String[] {COOKIE_EXPECTED, "redirect"},
            new String[] {"true", Util.getString(HttpUtil.getValidHttpUrl(ctx.getRequest(), "redirect"), origUrl)},
            new String[] {"JCMS_", authMgr.getLoginParameter(),
                authMgr.getPasswordParameter(), authMgr.getPasswordParameter(),
                authMgr.getOpLoginParameter()},
            false);

        ctx.sendRedirect(url);
      } else {
        CookieAuthState.NEW_COOKIE_FAILED.set(ctx);
        ctx.setErrorMsg("msg.login.cookie-error");
      }
    }
  }


  @Override
  public void logout(final AuthenticationContext ctx) throws IOException {
    ctx.doChain();
    if (isCookieEnabled) {
      deleteAuthenticationCookie(ctx.getRequest().getCookies());
      // In case the cookie stored in the database has already been removed
      // we must also had a security on the cookie stored in the browser
      deleteAuthenticationCookieFromBrowser(ctx, null);
    }
  }

  /**
   * Returns a cookie digest. Takes the <tt>auth-mgr.cookie.server-seed</tt> property into account
   * if it is defined.
   */
  public static final String getCookieDigest(String time, String str) {
    // With a seed configured, changing it makes every existing cookie digest fail, because the
    // seed is part of the hashed input.
    if (Util.notEmpty(serverSeed)) {
      return channel.crypt(time + serverSeed + str);
    }
    return Util.cryptMD5(time + str);
  }

  public static final String getCookieDigest(String time, Member mbr) {
    if (Util.notEmpty(serverSeed)) {
      return channel.crypt(time + serverSeed + mbr.getPassword());
    }
    return channel.crypt(time + mbr.getPassword());
  }

  public static final boolean checkCookieDigest(String digest, String time, Member mbr) {
    // A member without a password can never pass the digest check.
    if ((mbr == null) || (mbr.getPassword() == null)) {
      return false;
    }

    if (Util.notEmpty(serverSeed)) {
      return channel.checkCrypt(time + serverSeed + mbr.getPassword(), digest);
    }
    return channel.checkCrypt(time + mbr.getPassword(), digest);
  }

  /**
   * Checks whether an authentication cookie is present in the user browser. If a cookie is present,
   * it will check that it is valid and no expired.
   */
  public static final Member checkAuthenticationFromCookie(final Cookie[] cookies) {
    return checkAuthenticationFromCookie(cookies, null);
  }

  /**
   * Returns the member of the first authentication cookie that passes the digest, age and database
   * checks, or null. Every rejected authentication cookie gets a deleting cookie in the response,
   * but only when a context is given.
   */
  private static final Member checkAuthenticationFromCookie(final Cookie[] cookies,
      final AuthenticationContext ctx) {
    if (cookies == null) {
      CookieAuthState.SKIPPED_NO_COOKIE.set(ctx);
      return null;
    }

    boolean foundMemberCookie = false;
    for (Cookie cookie : cookies) {
      // Checks if we have an authentication cookie, if present, check
      // its
      // validity
      AuthenticationCookieInformations authCookie = extractAuthenticationCookieInformations(cookie);
      if (authCookie != null) {
        foundMemberCookie = true;

        // Throttle authentication attempts for this member if needed
        if (ctx != null) ctx.throttleIfNeeded(authCookie.member.getId(), CookieAuthenticationHandler.class);

        // VERIFY COOKIE DIGEST
        if (!checkCookieDigest(authCookie.digest, String.valueOf(authCookie.creationTime),
            authCookie.member)) {
          CookieAuthState.FAILED_COOKIE_INVALID_DIGEST.set(ctx);
          // If digest is invalid record failure
          if (ctx != null) ctx.recordAuthenticationFailure(authCookie.member.getId(), CookieAuthenticationHandler.class);
          if (logger.isDebugEnabled()) {
            logger.debug("cookie for member [" + authCookie.member.getName() + '/'
                + authCookie.member.getId() + "] refused, "
                + "digest could not be validated (possible reason : server seed change, member password change, empty member password, or forged digest).");
          }
          deleteAuthenticationCookieFromBrowser(ctx, cookie);

        } else {
          // VERIFY COOKIE MAX AGE
          long creationTime = authCookie.creationTime;

          long memberMaxAge = authCookie.member.getCookieMaxAge();
          long maxAge = channel.getIntegerProperty("cookie.max-age", 2592000 /* 30 days */);
          // the member value, if defined, is used if it is smaller
          // than the default value.
          if (memberMaxAge > 0L && memberMaxAge < maxAge) {
            maxAge = memberMaxAge;
          }
          long currentTime = System.currentTimeMillis();

          // check that the cookie has not expired yet.
          long maxAgeTime = creationTime + maxAge * 1000L;
          if (currentTime > maxAgeTime) {
            CookieAuthState.FAILED_COOKIE_EXPIRED.set(ctx);
            if (logger.isDebugEnabled()) {
              logger.debug("cookie for member [" + authCookie.member.getName() + '/'
                  + authCookie.member.getId() + "] is staled. \n" + "[Max age for this member: "
                  + maxAge + "sec] \n" + "[Cookie creation time   : " + creationTime + "] \n"
                  + "[Max authorized time    : " + maxAgeTime + "] \n"
                  + "[Current time           : " + currentTime + ']');
            }
            deleteAuthenticationCookieFromBrowser(ctx, cookie);

          } else {
            // Unless the check is disabled or the database is unavailable,
            // the cookie has to be found in the database
            if (channel.isFailSafeMode() || !checkInDB || !channel.isDataWriteEnabled()
                || AuthenticationCookieManager.getAuthenticationCookie(authCookie.member,
                    authCookie.digest) != null) {
              return authCookie.member;
            } else {
              CookieAuthState.FAILED_COOKIE_NOT_IN_DB.set(ctx);
              if (logger.isDebugEnabled()) {
                logger.debug("cookie for member [" + authCookie.member.getName() + '/'
                    + authCookie.member.getId() + "]"
                    + " could not be found in database. "
                    + "You can disabled this verification with property 'auth-mgr.cookie-verified-with-db: false'.");
              }
              deleteAuthenticationCookieFromBrowser(ctx, cookie);
            }

          } // Max age check
        } // Cookie digest check
      } // AuthenticationCookie validity check
    } // For each cookie

    // No authentication cookie was found in the request
    if (!foundMemberCookie) {
      CookieAuthState.SKIPPED_NO_COOKIE.set(ctx);
    }

    return null;
  }


  static class AuthenticationCookieInformations {
    final Member member;
    final long creationTime;
    final String digest;

    public AuthenticationCookieInformations(Member member, long creationTime, String digest) {
      this.member = member;
      this.creationTime = creationTime;
      this.digest = digest;
    }
  }

  /**
   * Extract authentication cookie informations from the specified cookie (return <code>null</code>
   * in case the Cookie is not valid or does not contains authentication information
   * 
   * @return AuthenticationCookie or <code>null</code>
   */
  static AuthenticationCookieInformations extractAuthenticationCookieInformations(Cookie cookie) {
    if (cookie == null)
      return null;

    String cookieName = cookie.getName();
    if (cookieName == null || !cookieName.equals(AUTHENTICATION_COOKIE_NAME)) {
      // This is not an authentication cookie
      return null;
    }

    // ---- Cookie is an authentication cookie, try to extract its
    // information ---- //
    String content = cookie.getValue();
    // Version 1 cookie values may come back quoted. A value of exactly two quote characters is
    // left as is.
    if (content.length() > 2 && content.startsWith("\"") && content.endsWith("\"")) {
      content = content.substring(1, content.length() - 1);
    }

    // The memberId Cookie is structured like that : <member_id>:<timestamp>:<digest>
    int separatorIndex = content.indexOf(':');
    if (separatorIndex < 0) {
      return null;
    }

    // Only the first two colons split the value, so the digest part may itself contain colons.
    // indexOf here returns either -1 or a larger index, so this test rejects a missing second
    // colon.
    int separatorIndex2 = content.indexOf(':', separatorIndex + 1);
    if (separatorIndex2 <= separatorIndex) {
      return null;
    }

    // Find associated member and verify that member exist
    String memberId = content.substring(0, separatorIndex);
    Member member = channel.getMember(memberId);
    if (member == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("cookie has invalid member id : " + memberId);
      }
      return null;
    }

    // Extract cookie creation time and digest from cookie content
    String timeStr = content.substring(separatorIndex + 1, separatorIndex2);
    String digest = content.substring(separatorIndex2 + 1);

    long creationTime;
    try {
      creationTime = Long.parseLong(timeStr);
    } catch (NumberFormatException nfe) {
      if (logger.isDebugEnabled()) {
        logger.debug("cookie for member [" + member.getName() + '/' + memberId
            + "] has a bad time value : " + timeStr);
      }
      return null;
    }

    return new AuthenticationCookieInformations(member, creationTime, digest);
  }

  /**
   * Add new authentication cookie to specified request and response
   */
  public static final Cookie addAuthenticationCookie(Member m, HttpServletRequest request,
      HttpServletResponse response, boolean persistentCookie) {
    if (m == null || request == null || response == null) {
      return null;
    }

    // Properties are read directly rather than from the instance fields, because this static
    // method can be called without the handler.
    if (!channel.getBooleanProperty("auth-mgr.cookie-enabled", true)) {
      return null;
    }

    String domain = channel.getBooleanProperty("auth-mgr.cookie-with-domain", false)
        ? request.getServerName()
        : null;

    String path = ServletUtil.getContextPath(request);
    boolean persistent = persistentCookie;
    // When admin cookies are not allowed, administrators only get a cookie that ends with the
    // browser session.
    if (!channel.getBooleanProperty("auth-mgr.allow-admin-cookie", true) && m.isAdmin()) {
      persistent = false;
    }

    Cookie cookie;
    try {
      cookie = getAuthenticationCookie(m, domain, path, persistent);
    } catch (UnknownHostException e) {
      logger.debug("Could not create Cookie. Mbr id: " + m.getId() + ", domain: " + domain
          + ", context path: " + path + ", persistent: " + persistent, e);
      return null;
    }

    // Secure cookie if current request is secure
    cookie.setSecure(request.isSecure());
    HttpUtil.addCookie(response, cookie);
    return cookie;
  }

  /**
   * Create the authentication cookie associated with the specified Member
   */
  public static final Cookie getAuthenticationCookie(Member m, String domain, String path,
      boolean persistent) throws UnknownHostException {

    long currentTime = System.currentTimeMillis();

    String digest = getCookieDigest(String.valueOf(currentTime), m);

    String cookieContent = m.getId() + ":" + currentTime + ":" + digest;

    Cookie cookie = new Cookie(AUTHENTICATION_COOKIE_NAME, cookieContent);
    // The Cookie version. Version 1 complies with RFC 2109
    cookie.setVersion(1);

    if (domain != null) {
      cookie.setDomain(domain);
    }

    // The path always ends with "/", the same way as in getEmptyAuthenticationCookie. A deleting
    // cookie only replaces the original when name, domain and path match.
    path = path.endsWith("/") ? path : path + '/';
    cookie.setPath(path);

    // Cookie max age, 30 days by default
    int memberMaxAge = m.getCookieMaxAge();
    // A member value of 0 means the site default. The result is then capped by cookie.max-age, or
    // by cookie.transient-max-age for non-persistent cookies. For example, non-persistent with
    // transient-max-age 3600 gives min(2592000, 3600) = 3600.
    int maxAge = memberMaxAge == 0
        ? channel.getIntegerProperty("cookie.max-age", 2592000 /* 30 days */)
        : memberMaxAge;

    maxAge = Math.min(maxAge, channel.getIntegerProperty(
        persistent ? "cookie.max-age" : "cookie.transient-max-age", 2592000 /* 30 days */));

    // Does the Cookie will survive after browser restart ?
    if (persistent) {
      cookie.setMaxAge(maxAge);
    } else {
      // -1 makes a browser-session cookie. The database record still expires after maxAge seconds,
      // which bounds how long the cookie can be reused.
      cookie.setMaxAge(-1);
    }

    // Store the cookie digest in database
    if (channel.isDataWriteEnabled()) {
      AuthenticationCookieManager.createAuthenticationCookie(m, digest,
          new Date(System.currentTimeMillis() + maxAge * 1000L));
    }

    return cookie;
  }

  /**
   * Create an empty authentication cookie. This cookie is mainly used to "destroy" previous
   * authentication cookie
   */
  public static final Cookie getEmptyAuthenticationCookie(String domain, String path)
      throws UnknownHostException {
    Cookie cookie = new Cookie(AUTHENTICATION_COOKIE_NAME, "");
    if (domain != null) {
      cookie.setDomain(domain);
    }
    path = path.endsWith("/") ? path : path + '/';
    cookie.setPath(path);
    // Max age 0 tells the browser to discard the cookie immediately.
    cookie.setMaxAge(0);
    return cookie;
  }

  /**
   * Invalidate the authentication cookie available in the user browser.
   * <p>
   * The authentication cookie is replaced by an empty one. This cookie has a <em>Zero</em> age, so
   * it will be immediately deleted by the browser.
   * 
   * @param ctx the AuthenticationContext
   * @param cookieFoundInRequest The Cookie object found in request, can be <code>null</code>
   */
  private static final Cookie deleteAuthenticationCookieFromBrowser(AuthenticationContext ctx,
      Cookie cookieFoundInRequest) {
    if (ctx == null) {
      return null;
    }

    try {
      boolean useDomain = channel.getBooleanProperty("auth-mgr.cookie-with-domain", false);
      String domain;
      // Cookies received in a request usually carry only name and value. Domain and path therefore
      // normally fall back to the configured domain setting and the context path.
      if (cookieFoundInRequest != null && Util.notEmpty(cookieFoundInRequest.getDomain())) {
        domain = cookieFoundInRequest.getDomain();
      } else {
        domain = useDomain ? ctx.getRequest().getServerName() : null;
      }

      String path;
      if (cookieFoundInRequest != null && Util.notEmpty(cookieFoundInRequest.getPath())) {
        path = cookieFoundInRequest.getPath();
      } else {
        path = ServletUtil.getContextPath(ctx.getRequest());
      }

      Cookie emptyCookie = getEmptyAuthenticationCookie(domain, path);
      HttpUtil.addCookie(ctx.getResponse(), emptyCookie);
      return emptyCookie;
    } catch (IOException e) {
      logger.trace("Could not set empty cookie", e);
      return null;
    }

  }

  /**
   * Removes the database record of each parseable authentication cookie. It does not touch the
   * browser.
   */
  public static final void deleteAuthenticationCookie(Cookie[] cookies) {
    if (Util.isEmpty(cookies))
      return;
    for (Cookie cookie : cookies) {
      AuthenticationCookieInformations authCookie = extractAuthenticationCookieInformations(cookie);
      if (authCookie != null) {
        AuthenticationCookieManager.deleteAuthenticationCookie(authCookie.member, authCookie.digest);
      }
    }
  }

}
