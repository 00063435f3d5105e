package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.security.BCryptUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AuthKeyAuthenticationHandler extends AuthenticationHandler {

  public static final String REVISION = "$Revision: 136066 $";

  private static final Logger logger = Logger.getLogger(AuthKeyAuthenticationHandler.class);

  public static final String AUTHENTICATION_FROM_AUTHKEY     = "com.daldator.jcms.authentication.handlers.AUTHENTICATION_FROM_AUTHKEY";
  public static final String AUTHKEY_HTTP_HEADER_NAME        = "DaldatorJCMS-AuthKey";
  public static final int    ORDER_AUTHKEY_HANDLER           = -95;
  private static final int   BCRYPT_DEFAULT_LOG2_ROUNDS      = 4;

  public static enum AuthKeyState {

    /** The handler is disabled */
    SKIPPED_DISABLED,

    /** No authentication key */
    SKIPPED_NO_AUTHKEY,

    /** Already logged (existing session or another handler is first) */
    SKIPPED_ALREADY_LOGGED,

    /** Failed (no parameters, invalid authKey or invalid member) */
    FAILED_INVALID_AUTHKEY,

    /** Logged with authentication key */
    LOGGED_WITH_AUTHKEY,

    /** Failed with invalid member */
    FAILED_INVALID_AUTHKEY_INVALID_MEMBER,

    /** Failed with invalid digest */
    FAILED_INVALID_AUTHKEY_INVALID_DIGEST,

    /** Failed with expired authkey */
    FAILED_INVALID_AUTHKEY_EXPIRED,
    
    /** Failed with a wrong HTTP Method */
    FAILED_INVALID_AUTHKEY_INVALID_HTTP_METHOD,
    
    /** Failed with a wrong IP */
    FAILED_INVALID_AUTHKEY_INVALID_IP;

    /** Check if this state is defined for the specified authentication context */
    public boolean isSet(AuthenticationContext authCtx) {
      return (authCtx != null && authCtx.getAttribute(getAttributeName()) != null);
    }

    /** Sets this state into the specified authentication context */
    void set(AuthenticationContext authCtx) {
      // A null context is accepted because the public checks run without one.
      if (authCtx != null) {
        authCtx.setAttribute(getAttributeName(), Boolean.TRUE);
      }
    }

    /** Get the attribute name where this state is stored */
    private String getAttributeName() {
      // One attribute per state, e.g. "auth-mgr.authkey-state.LOGGED_WITH_AUTHKEY". Several states
      // can be set on one request.
      return "auth-mgr.authkey-state." + toString();
    }
  }

  private static boolean isAuthKeyEnabled = true;
  private static String  authKeyName      = "authKey";
  /**
   * 365 × 24 × 3600 × 1000 = 31,536,000,000 ms.
   */
  private static long    defaultAuthKeyDuration = 31536000000l; // one year validity

  /**
   * All three stay -1 until loadProperties runs.
   */
  static int             bcryptLog2rounds    = -1;
  static int             bcryptLog2roundsMin = -1;
  static int             bcryptLog2roundsMax = -1;

  private static String  authKeyServerSeed   = "";

  private static final AuthKeyAuthenticationHandler singleton = new AuthKeyAuthenticationHandler(ORDER_AUTHKEY_HANDLER);

  public static final AuthKeyAuthenticationHandler getInstance() {
    return singleton;
  }

  private AuthKeyAuthenticationHandler(int order) {
    super(order);
  }

  @Override
  public void loadProperties() {
    isAuthKeyEnabled = channel.getBooleanProperty("auth-mgr.authkey-enabled", true);
    authKeyName = channel.getProperty("auth-mgr.authkey-name", authKeyName);
    defaultAuthKeyDuration = channel.getLongProperty("auth-mgr.authkey-duration", defaultAuthKeyDuration);
    // The seed prefixes every digest, so changing it makes every issued key fail the digest check.
    authKeyServerSeed = channel.getProperty("auth-mgr.authkey-server-seed", authKeyServerSeed);
    // Default cost is 4. Min defaults to cost-2 and max to cost+1, and min/max always include the
    // cost itself. Example: cost 10 with no bounds set gives 8..11.
    bcryptLog2rounds = Util.toInt(channel.getProperty("auth-mgr.authkey-bcrypt-log2rounds", ""), BCRYPT_DEFAULT_LOG2_ROUNDS);
    bcryptLog2roundsMin = Math.min(bcryptLog2rounds, Util.toInt(channel.getProperty("auth-mgr.authkey-bcrypt-log2rounds.min", ""), (bcryptLog2rounds - 2)));
    bcryptLog2roundsMax = Math.max(bcryptLog2rounds, Util.toInt(channel.getProperty("auth-mgr.authkey-bcrypt-log2rounds.max", ""), (bcryptLog2rounds + 1)));
  }

  @Override
  @SuppressWarnings("deprecation")
  public void login(AuthenticationContext authCtx) throws IOException {
    if (!isAuthKeyEnabled) {
      AuthKeyState.SKIPPED_DISABLED.set(authCtx);
      authCtx.doChain();
      return;
    }

    // The rest of the chain runs first. An authKey is only tried when nothing else has logged the
    // user in.
    authCtx.doChain();
    if (!authCtx.isLogged()) {
      Member logged = checkAuthenticationFromAuthKey(authCtx.getRequest(), authCtx);
      // A key for a member whose account is not valid is ignored, and LOGGED_WITH_AUTHKEY is not
      // set.
      if (logged != null && logged.isValidAccount()) {
        AuthKeyState.LOGGED_WITH_AUTHKEY.set(authCtx);
        logger.debug("Authentication processed using AuthKey");
        authCtx.setLoggedMember(logged);

        // Invalidate session for Authentication using an authKey is not persistent
        logger.trace("Invalidating session to prevent authentication to be persistent");
        // The authKey login lasts only for this request.
        authCtx.invalidateSession();

        authCtx.getRequest().setAttribute(AUTHENTICATION_FROM_AUTHKEY, Boolean.TRUE);
        authCtx.getRequest().setAttribute("JcmsSessionTracker.IGNORE_SESSION", Boolean.TRUE);
        authCtx.getRequest().setAttribute("Member.IGNORE_LOGIN_DATE", Boolean.TRUE);
      }
    } else {
      AuthKeyState.SKIPPED_ALREADY_LOGGED.set(authCtx);
    }

    // Add Authkey Info in response header

    if (logger.isDebugEnabled() && authCtx.isLogged()) {
      Member member = authCtx.getLoggedMember();
      String url = ServletUtil.getUrl(authCtx.getRequest());
      String authKeyName = getAuthKeyName();
      String authKeyValue = getAuthKeyValue(url, member);
      authCtx.getResponse().addHeader("JCMS-AuthKey", authKeyName + "=" + authKeyValue);
    }
  }

  public static boolean isAuthenticatedWithAuthKey(HttpServletRequest req) {
    // True only after a successful authKey login in this request.
    return req != null && Util.toBoolean(req.getAttribute(AUTHENTICATION_FROM_AUTHKEY), false);
  }

  /**
   * Check if an authentication key is present, and so the Member should be authenticated.<br>
   * The authkey can be present in a parameter {@link AuthKeyAuthenticationHandler#getAuthKeyName()},
   * in the URL or in the header {@value #AUTHKEY_HTTP_HEADER_NAME}
   */
  public static final Member checkAuthenticationFromAuthKey(HttpServletRequest request) {
    return checkAuthenticationFromAuthKey(request, null);
  }
  
  private static final Member checkAuthenticationFromAuthKey(HttpServletRequest request, AuthenticationContext authCtx) {
    String authKeyName = getAuthKeyName();
    // The request parameter is preferred and the header is the fallback.
    String authKey = Util.getString(request.getParameter(authKeyName), request.getHeader(AUTHKEY_HTTP_HEADER_NAME));
    if (Util.isEmpty(authKey)) {
      AuthKeyState.SKIPPED_NO_AUTHKEY.set(authCtx);
      return null;
    }
    // The key was computed on the URL before the authKey parameter was added, so that parameter is
    // removed. Both variants of the last flag are tried. Each attempt is a full check, so failure
    // states from both may be set.
    String authKeyStatUrl = ServletUtil.getAbsUrlWithUpdatedParams(request, new String[] { authKeyName },
        new String[] { null }, null, true);
    Member logged = isValidAuthKey(authKeyStatUrl, authKey, request, authCtx);
    if (logged != null) {
      return logged;
    }

    authKeyStatUrl = ServletUtil.getAbsUrlWithUpdatedParams(request, new String[] { authKeyName },
        new String[] { null }, null, false);
    logged = isValidAuthKey(authKeyStatUrl, authKey, request, authCtx);
    if (logged != null) {
      return logged;
    }

    // Set only when both URL variants are rejected.
    AuthKeyState.FAILED_INVALID_AUTHKEY.set(authCtx);
    return null;
  }

  /**
   * Returns a copy of the specified URL with the authentication key as parameter
   *
   * @param request the request of the URL to which add the authKey parameter
   * @param member used for the digest of the authKey
   * @return a String representation of the URL with authKey parameter
   * @throws IllegalArgumentException if the request is null
   */
  public final static String getUrlWithAddedAuthKeyParam(HttpServletRequest request, Member member) {
    return getUrlWithAddedAuthKeyParam(request, member, -1l);
  }

  /**
   * Returns a copy of the specified URL with the authentication key as parameter
   *
   * @param request the request of the URL to which add the authKey parameter
   * @param member used for the digest of the authKey
   * @return a String representation of the URL with authKey parameter
   * @throws IllegalArgumentException if the request is null
   */
  public final static String getUrlWithAddedAuthKeyParam(HttpServletRequest request, Member member, long duration) {
    if (request == null) {
      throw new IllegalArgumentException("Request cannot be null");
    }
    String url = ServletUtil.getUrl(request);
    return getUrlWithAddedAuthKeyParam(url, member, duration);
  }

  /**
   * Returns a copy of the specified URL with the authentication key as parameter, allowing a
   * digression of one year in the authentication key compared to an usual authkey.
   *
   * @param url the URL to which add the authKey parameter
   * @param member used for the digest of the authKey
   * @return a String representation of the URL with authKey parameter
   */
  public final static String getUrlWithAddedAuthKeyParam(String url, Member member) {
    return getUrlWithAddedAuthKeyParam(url, member, -1L);
  }

  /**
   * Returns a copy of the specified URL with the authentication key as parameter, allowing a
   * digression in the authentication key compared to an usual authkey
   *
   * @param url the URL to which add the authKey parameter
   * @param member used for the digest of the authKey
   * @param duration digression in millisecond of the authkey
   * @return a String representation of the URL with authKey parameter
   */
  public final static String getUrlWithAddedAuthKeyParam(String url, Member member, long duration) {
    return getUrlWithAddedAuthKeyParam(url, member, duration, true);
  }

  /**
   * Returns a copy of the specified URL with the authentication key as parameter, allowing a
   * digression in the authentication key compared to an usual authkey.
   *
   * @param url the URL to which add the authKey parameter
   * @param member used for the digest of the authKey
   * @param isHTML true if authKey should contains special char, if is put in a web page for instance.
   * @return a String representation of the URL with authKey parameter
   */
  public final static String getUrlWithAddedAuthKeyParam(String url, Member member, long duration, boolean isHTML) {
    AuthKeyHints hints = new AuthKeyHints();
    // duration < 0 keeps the default expiration, 0 means never expire, and > 0 expires that many
    // ms from now. Example: 3600000 gives one hour.
    if (duration >= 0) {
      hints.setExpiration(duration == 0 ? 0 : System.currentTimeMillis() + duration);
    }
    return getUrlWithAddedAuthKeyParam(url, member, hints, isHTML);
  }

  /**
   * @param url the URL to which the authKey will be added
   * @param member used for the digest of the authKey
   * @param hints options for the authKey
   * @param isHTML true if authKey should contains special char, if is put in a web page for instance.
   * @return a String representation of the URL with authKey parameter
   */
  public final static String getUrlWithAddedAuthKeyParam(String url, Member member, AuthKeyHints hints, boolean isHTML) {
    // Without a member the URL is returned unchanged.
    if (member == null) {
      return url;
    }
    String authKeyParam = getAuthKeyName() + "=" + getAuthKeyValue(url, member, hints);
    // Example: "/x?a=1" becomes "/x?a=1&amp;authKey=…" when isHTML is true, and "/x" becomes
    // "/x?authKey=…". A null URL has already thrown at 272.
    return url + (url.indexOf("?") == -1 ? "?" : (isHTML ? "&amp;" : "&")) + authKeyParam;
  }

  public final static long getDefaultAuthKeyDuration() {
    return defaultAuthKeyDuration;
  }

  public final static String getAuthKeyName() {
    return authKeyName;
  }
  
  public final static String getAuthKeyServerSeed() {
    return authKeyServerSeed;
  }

  /**
   * Get the value of the authentication key for the specified page and member
   *
   * @param url the url on which this authentication is possible
   * @param member the member authenticated
   * @return the value of the authentication key
   */
  public final static String getAuthKeyValue(String url, Member member) {
    return getAuthKeyValue(url, member, new AuthKeyHints());
  }

  /**
   * Get the value of the authentication key for the specified page and member
   *
   * @param url the url on which this authentication is possible
   * @param member the member authenticated
   * @param duration digression in millisecond of the authkey
   * @return the value of the authentication key
   */
  public final static String getAuthKeyValue(String url, Member member, long duration) {
    AuthKeyHints hints = new AuthKeyHints();
    if (duration >= 0) {
      hints.setExpiration(duration == 0 ? 0 : System.currentTimeMillis() + duration);
    }
    return getAuthKeyValue(url, member, hints);
  }

  /**
   * Get the value of the authentication key for the specified page and member
   *
   * @param url the url on which this authentication is possible
   * @param member the member authenticated
   * @param hints various additional settings
   * @return the value of the authentication key
   */
  public final static String getAuthKeyValue(String url, Member member, AuthKeyHints hints) {
    if (url == null) {
      throw new IllegalArgumentException("Url cannot be null");
    }
    if (member == null) {
      throw new IllegalArgumentException("Member cannot be null");
    }

    // Set default expiration
    if (hints.getExpiration() < 0) {
      hints.setExpiration(System.currentTimeMillis() + getDefaultAuthKeyDuration());
    }

    String digest = getDigest(url, member, hints, true);
    String authKey;

    // v1 is "id:expiration:digest". v2 is "v2;id;exp;methods;ipMask;prefixLen;digest", the 7
    // fields the parser at 403 requires. Any version other than null, empty or "1" produces v2.
    if ("1".equals(hints.getVersion()) || Util.isEmpty(hints.getVersion())) {
      authKey = member.getId() + ":" + hints.getExpiration() + ":" + digest;
    } else {
      StringBuffer buffer = new StringBuffer();
      buffer.append("v2;").append(member.getId()).append(';').append(hints.getExpiration() + "").append(';');
      buffer.append(Util.getString(hints.getMethods(), "")).append(';');
      buffer.append(Util.getString(hints.getIpMask(), "")).append(';');
      if (hints.isPrefixMode()) {
        // Lets the verifier hash only the first url.length() characters of the request URL.
        buffer.append(url.length() + ""); // The length of url prefix
      }
      buffer.append(';');
      buffer.append(digest);
      authKey = buffer.toString();
    }

    return Util.encodeBASE64(authKey, false);
  }

  /**
   * Validate the specified authentication key for the specified URL
   *
   * @param url the URL for which perform the test
   * @param authKey The URL-safe BASE64 encoded value of the authentication key
   * @param request the current request that is currently served (Used to check IP)
   * @return the member authenticated through the authKey, or null if missed
   */
  public final static Member isValidAuthKey(String url, String authKey, HttpServletRequest request) {
    return isValidAuthKey(url, authKey, request, null);
  }
  
  public final static Member isValidAuthKey(String url, String authKey, HttpServletRequest request,
      AuthenticationContext authCtx) {
    if (Util.isEmpty(authKey)) {
      return null;
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Checking if authKey is valid...");
    }

    authKey = Util.decodeBASE64(authKey);

    if (logger.isTraceEnabled()) {
      logger.trace("Decoded authKey");
    }
    
    AuthKeyHints hints = new AuthKeyHints();
    String memberId = null, sExpiration = null, authKeyDigest = null;
    // Check Version
    if (!authKey.startsWith("v2;")) {
      // Retrieve Expiration
      int colon = authKey.indexOf(':');
      if (colon < 0) {
        return null;
      }
      int lastColon = authKey.indexOf(':', colon + 1);
      if (lastColon <= colon) {
        return null;
      }
      // The member id must not contain ':'. Everything after the second colon is taken as the
      // digest.
      memberId = authKey.substring(0, colon);
      sExpiration = authKey.substring(colon + 1, lastColon);
      authKeyDigest = authKey.substring(lastColon + 1);
      hints.setVersion("1");
    } else {
      String[] splits = authKey.split(";");
      // String.split drops only trailing empty fields. The digest is last and non-empty, so empty
      // methods, mask or prefix still give 7 fields. A ';' inside methods or mask changes the
      // count and rejects the key.
      if (Util.isEmpty(splits) || splits.length != 7) {
        // The decoded key and the URL are written to the security log.
        JcmsUtil.logSecurityIssue(logger, Level.INFO, "An authKey has Wrong parameter number (authKey=" + authKey + ", url=" + url + ")");
        return null;
      }
      int cpt = 0;
      hints.setVersion(splits[cpt++]);
      memberId = splits[cpt++];
      sExpiration = splits[cpt++];
      hints.setMethods(splits[cpt++]);
      hints.setIpMask(splits[cpt++]);
      // Handle mode prefix
      int urlLength = Util.toInt(splits[cpt++], -1);
      // A recorded prefix length truncates the request URL before hashing. An empty field parses
      // to -1 and keeps the full URL. A shorter request URL is kept as is.
      if (urlLength >= 0) {
        hints.setPrefixMode(true);
        if (url.length() > urlLength) {
          url = url.substring(0, urlLength);
        }
      }
      authKeyDigest = splits[cpt++];
    }

    if (authCtx != null) {
      // Throttling happens before the member lookup and bcrypt check, so unknown ids are throttled
      // too.
      authCtx.throttleIfNeeded(memberId, AuthKeyAuthenticationHandler.class);
    }

    Member authenticated = channel.getMember(memberId);
    if (authenticated == null) {
      if (logger.isTraceEnabled()) {
        logger.trace("NO, authKey is invalid : Member " + memberId + " does not exists");
      }
      AuthKeyState.FAILED_INVALID_AUTHKEY_INVALID_MEMBER.set(authCtx);

      if (authCtx != null) {
        authCtx.recordAuthenticationFailure(memberId, AuthKeyAuthenticationHandler.class);
      }

      return null;
    }

    // An unparsable expiration becomes 0. The digest covers the expiration, so any altered value
    // fails the digest check below.
    long expirationTime = Util.toLong(sExpiration, 0);
    hints.setExpiration(expirationTime);
    String digest = getDigest(url, authenticated, hints, false);
    if (!checkCrypt(digest, authKeyDigest)) {
      if (logger.isTraceEnabled()) {
        logger.trace("NO, authKey is invalid : authKey digest is invalid");
      }
      AuthKeyState.FAILED_INVALID_AUTHKEY_INVALID_DIGEST.set(authCtx);

      if (authCtx != null) {
        authCtx.recordAuthenticationFailure(memberId, AuthKeyAuthenticationHandler.class);
      }

      return null;
    }

    long currentTime = System.currentTimeMillis();
    // Checks run in this order: member, digest, expiry, method, IP. Only member and digest
    // failures are recorded as authentication failures. Expiration 0 never expires.
    if (expirationTime != 0 && currentTime > expirationTime) {
      if (logger.isTraceEnabled()) {
        Date curDate = new Date(expirationTime);
        logger.trace("NO, authKey is invalid : authKey expiration time reached (was " + curDate + ")");
      }
      AuthKeyState.FAILED_INVALID_AUTHKEY_EXPIRED.set(authCtx);
      return null;
    }
    
    // Check the HTTP Method
    if (Util.notEmpty(hints.getMethods()) && hints.getMethods().indexOf(request.getMethod()) < 0) {
      logger.debug("NO, authKey is invalid : request method (" + request.getMethod() +") is not authorized by authKey ("+hints.getMethods()+")");
      AuthKeyState.FAILED_INVALID_AUTHKEY_INVALID_HTTP_METHOD.set(authCtx);
      return null;
    }
    // Check the IP
    if (Util.notEmpty(hints.getIpMask()) && !request.getRemoteAddr().matches(hints.getIpMask())) {
      logger.debug("NO, authKey is invalid : request ip (" + request.getRemoteAddr() +") is not authorized by authKey ("+hints.getIpMask()+")");
      AuthKeyState.FAILED_INVALID_AUTHKEY_INVALID_IP.set(authCtx);
      return null;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("YES, authKey is valid : authenticating '" + authenticated + "' (" + authenticated.getId() + ")");
    }

    return authenticated;
  }

  /**
   * Calculate the digest of the url, member and hints, crypted or in clear text
   */
  final static String getDigest(String url, Member member, AuthKeyHints hints, boolean isCrypted) {
    // Be carefull to not change the order of string
    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(authKeyServerSeed)) {
      sb.append(authKeyServerSeed);
    }
    // Keep this field order identical for generation and verification. Any change alters every
    // digest and invalidates all keys already issued. The prefix marker makes a prefix-mode key
    // differ from a full-URL key for the same URL.
    sb.append(hints.isPrefixMode() ? "MOD_PREFIX" : "");
    sb.append(url);
    // The member password is part of the digest, so changing the password invalidates every key
    // issued for that member.
    sb.append(member.getPassword());
    sb.append(hints.getExpiration());
    sb.append(hints.getMethods());
    sb.append(hints.getIpMask());

    String clearText = sb.toString();
    if (!isCrypted) {
      return clearText;
    } else {
      return crypt(clearText);
    }
  }

  /** Build a crypted version of a string with the server cypher methods */
  private static String crypt(String arg) {
    // SHA-256 hex gives bcrypt a 64-character input, which is under bcrypt's 72-byte limit. The
    // cost is bcryptLog2rounds, which stays -1 until loadProperties has run.
    return BCryptUtil.crypt(DigestUtils.sha256Hex(arg), bcryptLog2rounds);
  }

  /** Check if <b>arg</b> is the same string than <b>cryptedArg</b> once clear version is encrypted */
  private static boolean checkCrypt(String arg, String cryptedArg) {
    // The accepted cost range comes from loadProperties, so keys made with a cost inside the
    // min/max bounds are still checked.
    return BCryptUtil.checkBCrypt(DigestUtils.sha256Hex(arg), cryptedArg, bcryptLog2roundsMin, bcryptLog2roundsMax);
  }

}
