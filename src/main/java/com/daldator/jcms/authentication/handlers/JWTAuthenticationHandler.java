/*
 * Logs a request in from a JWT bearer token. When the handler is enabled and no earlier handler
 * has logged a member, it reads the token from the Authorization header and verifies it against
 * each issuer public key until one yields claims. It then checks the optional url, methods and
 * ipMask claims against the request and resolves the subject claim as a member login. On success
 * it sets the logged member, may record a delegate member, and stores a marker and the claims as
 * request attributes for the static helpers to read back. Every path in login ends with
 * context.doChain().
 */
package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.security.JwtManager;
import com.daldator.jcms.security.KeyStoreManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

/**
 * JWT JSON Web Token authentication handler
 */
public class JWTAuthenticationHandler extends AuthenticationHandler implements JPropertiesListener{

  private static Logger logger = Logger.getLogger(JWTAuthenticationHandler.class);

  /**
   * Stays false until loadProperties reads auth.jwt-authentication.enabled, which propertiesChange
   * calls again; while false, login does no token checks at all.
   */
  private boolean enabled = false;
  
  /**
   * Request attribute set to true when the request is authenticated through JWT.
   */
  public static final String AUTHENTICATION_FROM_JWT = "com.daldator.jcms.authentication.handlers.AUTHENTICATION_FROM_JWT";
  
  /**
   * Request attribute holding the JwtClaims extracted from the JWT token when the request is authenticated through JWT.
   */
  public static final String JWT_CLAIMS = "com.daldator.jcms.authentication.handlers.JWT_CLAIMS";
  
  
  
  /*--------------------------------------------------
    |              J W T   C L A I M S               |
    ==================================================*/
  // A regular expression the remote address of the request must match.
  public static final String JWT_CLAIM_IP_MASK = "ipMask";
  // HTTP methods (GET, POST, etc.) allowed by the token.
  public static final String JWT_CLAIM_METHODS = "methods";
  // Url pointing to the resource supposed to be accessed.
  public static final String JWT_CLAIM_URL = "url";
  // The number of characters from the beginning of the URL to compare to. This is to allow certain URL parameters to change while the URL stays valid.
  public static final String JWT_CLAIM_URL_PREFIX_LENGTH = "prefixLength";
  // Member Id of the delegated user (see DelegationAuthenticationHandler#updateSuHistory)
  public static final String JWT_CLAIM_DELEGATE_MEMBER_ID = "delegateMemberId";

  
  
  public static final int ORDER_CLIENT_CERTIFICATE_HANDLER = -100;

  /**
   * Built at class load with order -100 and reachable only through getInstance, since the
   * constructor is private.
   */
  private static final JWTAuthenticationHandler singleton = new JWTAuthenticationHandler(ORDER_CLIENT_CERTIFICATE_HANDLER);

  public static final JWTAuthenticationHandler getInstance() {
    return singleton;
  }

  private JWTAuthenticationHandler(int order) {
    super(order);
  }

  public boolean isEnabled() {
    return enabled;
  }


  @Override
  public void loadProperties() {
    enabled = channel.getBooleanProperty("auth.jwt-authentication.enabled", false);
    if (!enabled) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.info("JWTCertificate authentication enabled");
    }
  }

  @Override
  public void login(AuthenticationContext context) throws IOException {
    // An earlier login is never replaced by a token, so a request that already has a member skips
    // every JWT check.
    if (context.isLogged() || !enabled) {
      context.doChain();
      return;
    }

    String jwtToken = getJWTToken(context.getRequest());
    if(jwtToken == null) {
      context.doChain();
      return;
    }
    
    // Null means the token was empty, there were no issuer keys, or no key could read it.
    JwtClaims claims = validateToken(jwtToken);
    if(claims == null) {
      context.doChain();
      return;
    }
    
    if(!validateClaims(claims,context.getRequest())) {
      context.doChain();
      return;
    }
    
    Member loggedMember = getLoggedMember(claims);
    

    if (logger.isDebugEnabled()) {
      logger.debug("JWTAuthenticationHandler authentication result (" + loggedMember + ").");
    } 
    
    // A subject that is unknown or has an invalid account leaves the request unauthenticated, and
    // the chain carries on as if no token had been sent.
    if(loggedMember != null) {
      context.setLoggedMember(loggedMember);
      Member delegatedMember = getDelegateMember(claims);
      // The delegate is recorded only when the request has no su history yet, so a delegation
      // already in place is kept.
      if(delegatedMember != null && Util.isEmpty(DelegationAuthenticationHandler.getSuHistory(context.getRequest()))) {
        logger.debug("JWTAuthenticationHandler delegate member : " + JcmsUtil.dataToString(delegatedMember));
        DelegationAuthenticationHandler.updateSuHistory(context.getRequest(), delegatedMember);
      }
      // Both attributes are set only after a successful login, so isAuthenticatedWithJWT and
      // getJwtClaims report nothing for rejected tokens.
      context.getRequest().setAttribute(AUTHENTICATION_FROM_JWT, Boolean.TRUE);
      context.getRequest().setAttribute(JWT_CLAIMS, claims);
    }

    context.doChain();
    
  }
  

  /**
   * Each of the url, methods and ipMask claims is checked only when it is present and non-empty,
   * and a claim that cannot be read as a string rejects the token.
   */
  private boolean validateClaims(JwtClaims claims, HttpServletRequest request) {
    // The token's URL is absolute, from the channel's URL (the generators' default)
    String url = channel.getUrl() + ServletUtil.getUrl(request);
    // With prefixLength 30 and a request URL of 45 characters, only the first 30 characters are
    // compared with the token URL. A URL of 30 characters or fewer is compared whole.
    if(claims.hasClaim(JWT_CLAIM_URL_PREFIX_LENGTH)) {
      int prefixLength = Util.toInt(claims.getClaimValue(JWT_CLAIM_URL_PREFIX_LENGTH), -1);
      if(url.length() > prefixLength) {
        url = url.substring(0, prefixLength);
      }
    }
    
    if(claims.hasClaim(JWT_CLAIM_URL)) {
      try {
        String tokenUrl = claims.getStringClaimValue(JWT_CLAIM_URL);
        if(Util.notEmpty(tokenUrl) && !tokenUrl.equals(url)) {
          logger.trace("NO, jwt token is invalid : url saved in token are diff\u00e9rent");
          return false;
        }
      } catch (MalformedClaimException e) {
        logger.trace("NO, jwt token is invalid : url claims cannot be read");
        return false;
      }
    }
    
    if(claims.hasClaim(JWT_CLAIM_METHODS)) {
      try {
        String tokenMethods = claims.getStringClaimValue(JWT_CLAIM_METHODS);
        // This is a substring test on the claim text: a methods claim of "GET,POST" accepts GET
        // and POST requests and rejects PUT.
        if(Util.notEmpty(tokenMethods) && tokenMethods.indexOf(request.getMethod()) < 0) {
          logger.trace("NO, jwt token is invalid : methods saved in token are not compatible with current method");
          return false;
        }
      } catch (MalformedClaimException e) {
        logger.trace("NO, jwt token is invalid : methods claims cannot be read");
        return false;
      }
    }
      
    if(claims.hasClaim(JWT_CLAIM_IP_MASK)) {
      try {
        String tokenIP = claims.getStringClaimValue(JWT_CLAIM_IP_MASK);
        if(Util.notEmpty(tokenIP) && !request.getRemoteAddr().matches(tokenIP)) {
          logger.trace("NO, jwt token is invalid : ipMask saved in token are not compatible with current remote address");
          return false;
        }
      } catch (MalformedClaimException e) {
        logger.trace("NO, jwt token is invalid : ipMask claims cannot be read");
        return false;
      }
    }
    
    return true;
  }

  private JwtClaims validateToken(String token) {
    if (token.isEmpty()) {
      return null;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("JWTAuthenticationHandler try to validate token.");
    }

    // Tokens are only accepted when signed by one of the issuers known to the key store, and an
    // empty map rejects every token.
    Map<String,PublicKey> publicKeys = KeyStoreManager.getInstance().getIssuerPublicKeyMap();
    if(publicKeys.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("empty public key map, cannot validate token.");
      }
      return null;
    }

    JwtManager jwtManager = JwtManager.getInstance();
    // Keys are tried in the map's iteration order and the first key that yields claims wins. A key
    // that fails simply moves the loop on to the next one.
    for(PublicKey publicKey : publicKeys.values()) {
      JwtClaims claims = jwtManager.readToken(token, publicKey);
      if(claims != null) {
        return claims;
      }
    }

    return null;
  }

  private Member getLoggedMember(JwtClaims claims) {
    try {
      String subject = claims.getSubject();
      Member member = channel.getMemberFromLogin(subject,true);

      // Members with an invalid account are treated exactly like unknown logins.
      return ((member == null || !member.isValidAccount()) ? null : member);
    } catch (MalformedClaimException e) {
      return null;
    }
  }
  
  private Member getDelegateMember(JwtClaims claims) {
    try {
      String delegatedId = claims.getStringClaimValue(JWT_CLAIM_DELEGATE_MEMBER_ID);
      Member member = channel.getMember(delegatedId);

      // A malformed delegate claim, an unknown id or an invalid account all give null, so login
      // goes ahead without a delegation.
      return ((member == null || !member.isValidAccount()) ? null : member);
    } catch (MalformedClaimException e) {
      return null;
    }
  }

  private String getJWTToken(HttpServletRequest request) {
    // Try to get the Authorization header from the request.
    String authorization = request.getHeader("Authorization");

    if (logger.isDebugEnabled()) {
      logger.debug("HTTP Authorization header received : " + (authorization != null));
    }

    if (authorization != null) {
      StringTokenizer st = new StringTokenizer(authorization);
      // The header is split on whitespace. For "Bearer abc.def.ghi" the scheme matches
      // case-insensitively and "abc.def.ghi" is returned, while "Basic xyz" or a bare "Bearer"
      // gives null.
      if (st.hasMoreTokens() && st.nextToken().equalsIgnoreCase("Bearer") && st.hasMoreElements()) {
        return st.nextToken();
      }
    }
    return null;
  }

  @Override
  public void propertiesChange(JProperties properties) {
    loadProperties();
  }
  
  public static boolean isAuthenticatedWithJWT(HttpServletRequest request){
   // False when the request is null or the attribute was never set, because absent values fall
   // back to false.
   return  request != null && Util.toBoolean(request.getAttribute(AUTHENTICATION_FROM_JWT), false);
  }
  
  public static String getJwtClaimsJson(HttpServletRequest request) {
    JwtClaims jwtClaims = getJwtClaims(request);
    // Gives the claims as the raw JSON text they were parsed from, or null when the request was
    // not authenticated through JWT.
    return jwtClaims != null ? jwtClaims.getRawJson() : null;
  }
  
  public static JwtClaims getJwtClaims(HttpServletRequest request) {
    if (request == null) { 
      return null;
    }
    return (JwtClaims) request.getAttribute(JWT_CLAIMS);
  }
}
