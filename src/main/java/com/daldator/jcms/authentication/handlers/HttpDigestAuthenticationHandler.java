package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.webdav.cat.CatWebdavContext;
import com.daldator.ldap.LDAPConfiguration;
import com.daldator.ldap.LDAPMapper;
import com.daldator.util.Util;

import custom.LdapAuthenticationHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class HttpDigestAuthenticationHandler extends AuthenticationHandler {
  
  public static final String REVISION = "$Revision: 107554 $";

  private static final Logger logger = Logger.getLogger(HttpDigestAuthenticationHandler.class);
  
  public static final int ORDER_DIGEST_HTTP_HANDLER = -35;

  boolean isHttpDigestEnabled = true;
  
  private static final HttpDigestAuthenticationHandler singleton = new HttpDigestAuthenticationHandler(ORDER_DIGEST_HTTP_HANDLER);
  
  static MessageDigest md5Digest;
  
  static {
    try {
      md5Digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      logger.warn("An exception occured while retrieving MD5 MessageDigest", e);
    }
  }
  
  public static final HttpDigestAuthenticationHandler getInstance() {
    return singleton;
  }
  
  private HttpDigestAuthenticationHandler(int order) {
    super(order);
  }
  
  @Override
  public void loadProperties() {
    isHttpDigestEnabled = channel.getBooleanProperty("auth-mgr.httpdigest-enabled", true);
  }
  
  @Override
  public void login(AuthenticationContext context) throws IOException {
    if (!isHttpDigestEnabled) {
      context.doChain();
      return;
    }
        
    if (!context.isLogged()) {
      Member loggedMember = checkAuthenticationFromHTTPAuthorization(context.getRequest());
      if (loggedMember != null && loggedMember.isValidAccount()) {
        logger.debug("Authentication processed using DIGEST HTTP authorization");
        context.setLoggedMember(loggedMember);
      }
    }

    context.doChain();
  }
  
  /**
   * This method checks if the requester has provided a DIGEST HTTP Authorization
   * header to be authenticated (this header should have been requested using "WWW-Authenticate"
   * with the "401" response code).
   * 
   * @param request The HTTP request
   * @return The authenticated member
   * @throws IOException
   */
  public static final Member checkAuthenticationFromHTTPAuthorization(HttpServletRequest request) throws IOException {
    // Try to get the Authorization header from the request.
    String authorization = request.getHeader("Authorization");

    if (authorization == null) {
      return null;
    }
    
    authorization = authorization.trim();

    // Check Authorization header starts with "Digest"
    if (!authorization.startsWith("Digest")) {
      return null;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("HTTP Digest Authorization header received : " + authorization);
    }

    // Parse the comma separated digest parameters.
    StringTokenizer commaTokenizer = new StringTokenizer(authorization.substring("Digest".length()), ",");
    Map<String, String> digestParams = new HashMap<String, String>();

    while (commaTokenizer.hasMoreTokens()) {
      String line = commaTokenizer.nextToken();
      if (Util.isEmpty(line)) {
        continue;
      }

      // The equals sign separates parameter names from their values.
      int equalsIndex = line.indexOf('=');
      if (equalsIndex == -1) {
        continue;
      }

      String name = line.substring(0, equalsIndex).trim();
      String value = equalsIndex == line.length() ? "" : removeSurroundingQuote(line.substring(equalsIndex + 1, line.length()).trim());

      digestParams.put(name, value);
      
      if (logger.isTraceEnabled()) {
        logger.trace("HTTP Digest param [name=\'" + name + "\', value=\'" + value + "\']");
      }
    }

    final String login = Util.getString(digestParams.get("username"), "");
    final String userRealm = Util.getString(digestParams.get("realm"), "");
    final String nonce = Util.getString(digestParams.get("nonce"), "");
    final String cnonce = Util.getString(digestParams.get("cnonce"), "");
    final String nc = Util.getString(digestParams.get("nc"), "00000001");
    final String response = Util.getString(digestParams.get("response"), "");
    final String opaque = Util.getString(digestParams.get("opaque"), "");

    if (Util.isEmpty(login) && Util.isEmpty(response)) {
      return null;
    }
    
    Member loggedMember = null;
    
    // Check LDAP login if synchronization is enabled
    if (channel.isLdapEnabled()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Attempt to retrieve Digest Member from LDAP, login is \"" + login + "\".");
      }
      
      loggedMember = synchronizeAccount(login);
    }
    
    if (!channel.isLdapEnabled() || loggedMember == null) {
      // Check login in JCMS.
      if (logger.isDebugEnabled()) {
        logger.debug("Attempt to retrieve Digest Member from login \"" + login + "\".");
      }
      
      loggedMember = channel.getMemberFromLogin(login);
    }
    
    if (loggedMember == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Could not retrieve member \"" + login + "\" in JCMS, user will not be authenticated through DIGEST.");
      }
      
      return null; 
    }
    
    // The opaque parameter should be the same than the one provided by the server
    String expectedOpaque = md5AsHexa(request.getSession().getId());
    if (!opaque.equals(expectedOpaque)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Invalid 'opaque' value : " + opaque + ", expected : " + expectedOpaque);
      }
            
      return null; 
    }
    
    // Check nonce has not been tampered with, if it has, the check will be invalid.
    if (!checkNonce(nonce)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Invalid 'nonce' value : " + nonce);
      }
      
      return null;
    }
    
    // Check the hash provided by the client request.
    String ha1 = getHA1FromMemberExtraData(loggedMember, userRealm);
    if (Util.isEmpty(ha1)) {
      if (logger.isDebugEnabled()) {
        logger.debug("No HA1 stored for member \"" + login + "\", user will not be authenticated through DIGEST.");
      }
      return null;
    }
    String ha2 = getHA2(request);

    // Build the response using Digest algorithm
    String clientResponse = getResponse(ha1, ha2, nonce, nc, cnonce);
    if (!response.equals(clientResponse)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Invalid 'response' value : " + response + " (expected ha2 : " + ha2 + ")");
      }
      return null;
    }
    
    return loggedMember;
  }

  private static Member synchronizeAccount(String login) {
    if (!channel.isLdapEnabled()) {
      return null;
    }
    
    LDAPConfiguration config = channel.getLDAPConfigurationFromLogin(login);

    LDAPMapper ldap = new LDAPMapper(config);

    if (!ldap.isConnected()) {
      logger.warn("Could not connect to LDAP", ldap.getLastException());
      return null;
    }

    Member member = LdapAuthenticationHandler.synchronizeAccount(ldap, login, null, channel.getDefaultAdmin(), false, true);
    if (member == null) {
      logger.warn("Could not synchronize DIGEST member \"" + login + "\" with LDAP", ldap.getLastException());
    }
    ldap.disconnect();

    return member;
  }

  /* 
   * Removes one pair of double quotes surrounding the string, if both are present
   */
  public static String removeSurroundingQuote(String value) {
    if (value != null && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
      return value.substring(1, value.length() - 1);
    }

    return value;
  }
  
  /**
   * Add the required "WWW-Authenticate" response header to be used by client to authenticate
   * through digest. Set the 401 response code.
   * 
   * @param session The session
   * @param response The response
   * @param realm The realm to be passed to the client
   */
  public static final void setHttpDigestAuthorizationHeader(HttpSession session, HttpServletResponse response, String realm) {
    String headerValue = "Digest realm=\"" + Util.getString(realm, getDefaultRealm()) + "\", qop=\"auth\", "
        + "nonce=\"" + getNonce(System.currentTimeMillis()) + "\", opaque=\"" + md5AsHexa(session.getId()) + "\"";
    
    if (logger.isDebugEnabled()) {
      logger.debug("[setHttpDigestAuthorizationHeader()] WWW-Authenticate: " + headerValue);
    }
    
    response.setHeader("WWW-Authenticate", headerValue);
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
  }
  
  /**
   * response = MD5(ha1:nonce:nc:cnonce:auth:ha2)
   * 
   * @return The response to be compared with response provided by the client
   */
  private static String getResponse(String ha1, String ha2, String nonce, String nc, String cnonce) {
    return md5AsHexa(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
  }
  
  /**
   * HA1 = MD5(login:realm:password)
   * 
   * @return The HA1 properties computed from the given parameters
   */
  public static String getHA1(Member member, String realm, String password) {
    return md5AsHexa(member.getLogin() + ":" + realm + ":" + password);
  }
  
  /**
   * Put the HA1 property in the member extra data
   */
  public static void putHA1InMemberExtraData(Member member, String realm, String password) {
    String ha1 = getHA1(member, realm, password);
   
    if (member instanceof DBMember) {
      member.setExtraDBData(getExtraDataKey(realm), ha1);
    } else {
      member.setExtraData(getExtraDataKey(realm), ha1);
    }
  }
    
  /**
   * @return the realms this handler serves: the default realm and the WebDAV realm
   */
  private static String[] getRealms() {
    return new String[] { getDefaultRealm(), CatWebdavContext.DIGEST_WEBDAV_REALM };
  }

  /**
   * Put the HA1 of the given password in the member extra data for each realm this handler serves
   */
  public static void putHA1InMemberExtraData(Member member, String password) {
    for (String realm : getRealms()) {
      putHA1InMemberExtraData(member, realm, password);
    }
  }

  /**
   * Save the HA1 of the password a member has just logged in with, when the stored values are not
   * those of this password (e.g. a member saved before, or whose password was set elsewhere).
   */
  public static void updateHA1OfLoggedMember(Member member, String password) {
    for (String realm : getRealms()) {
      if (!getHA1(member, realm, password).equals(getHA1FromMemberExtraData(member, realm))) {
        Member updatedMember = (Member) member.getUpdateInstance();
        putHA1InMemberExtraData(updatedMember, password);
        updatedMember.performUpdate(member);
        return;
      }
    }
  }

  /**
   * Get the HA1 property for the given member if stored in extra data.
   * 
   * @return The stored HA1 value
   */
  public static String getHA1FromMemberExtraData(Member member, String realm) {
    if (member instanceof DBMember) {
      return member.getExtraDBData(getExtraDataKey(realm));
    }
    
    return member.getExtraData(getExtraDataKey(realm));
  }
  
  /**
   * Key to be used to store HA1 in member extra data
   * 
   * @return The key to be used to store HA1 in member extra data
   */
  public static String getExtraDataKey(String realm) {
    return "authentication.digest." + Util.getString(realm, getDefaultRealm()) + ".ha1";
  }
  
  /**
   * Get HA2 for the given request (compute it each time the method is called) :
   * HA2 = MD5(method:requestURI)
   * 
   * @return The HA2 value
   */
  public static String getHA2(HttpServletRequest request) {
    String uri = request.getRequestURI();
    String query = request.getQueryString();
    if (query != null) {
      uri = uri + "?" + query;
    }
    return md5AsHexa(request.getMethod() + ":" + uri);
  }
  
  /**
   * @return The default realm if not set by the client
   */
  public static String getDefaultRealm() {
    return Util.getString(channel.getProperty("authentication.digest.default-realm", null), "JCMS");
  }
  
  /**
   * nonce = b64(time:md5(time:adminpassword))
   * 
   * @return The nonce for the given time
   */
  private static String getNonce(long time) {
    final String sTime = String.valueOf(time);
    return Util.encodeBASE64(sTime + ":" + md5AsHexa(sTime + ":" + channel.getDefaultAdmin().getPassword()));
  }
  
  /**
   * Checks the given nonce has not been tampered with
   * 
   * @return true if the nonce is correct
   */
  private static boolean checkNonce(String nonce) {
    final String decodedNonce = Util.decodeBASE64(nonce);
    String[] decodedNonceSplit = Util.split(decodedNonce, ":");
    
    if (decodedNonceSplit != null && decodedNonceSplit.length > 0) {
      return nonce.equals(getNonce(Util.toLong(decodedNonceSplit[0], -1)));
    }
    
    return false;
  }
  
  private static synchronized String md5AsHexa(String value) {
    byte[] defaultBytes = value.getBytes();
    md5Digest.reset();
    md5Digest.update(defaultBytes);
    byte messageDigest[] = md5Digest.digest();

    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < messageDigest.length; i++) {
      String hex = Integer.toHexString(0xFF & messageDigest[i]);

      if (hex.length() == 1) {
        hexString.append('0');
      }

      hexString.append(hex);
    }
    
    return hexString.toString();
  }

}
