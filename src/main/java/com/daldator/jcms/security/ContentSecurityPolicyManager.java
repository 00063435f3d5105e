/*
 * Adds Content-Security-Policy headers to servlet responses, with header names and value formats
 * taken from channel properties. A random per-request nonce is generated when either format
 * contains "%1". One instance is built in the static initializer. It loads these settings and
 * reloads them whenever the channel's properties change, and the static configure and getNonce
 * methods delegate to it. configure must run on a request before getNonce can return anything,
 * because the nonce lives only in a request attribute that configure sets.
 */
package com.daldator.jcms.security;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ContentSecurityPolicyManager implements JcmsConstants, JPropertiesListener {

  public static final String REVISION = "$Revision: 121504 $";

  private static Logger logger = Logger.getLogger(ContentSecurityPolicyManager.class);
  
  /**
   * Declared above the static block, so it is already assigned when the constructor reads
   * properties and registers itself as a listener.
   */
  private static Channel channel = Channel.getChannel();

  /**
   * Request attribute holding the Base64 nonce that configureImpl stores and getNonceImpl reads
   * back.
   */
  public static final String CSP_NONCE_REQUEST_ATTRIBUTE = ContentSecurityPolicyManager.class.getName() + ".CSP_NONCE_REQUEST_ATTRIBUTE";
  /**
   * Request attribute set to TRUE on the first configure call for a request, so later calls on the
   * same request return before adding the headers a second time.
   */
  public static final String CSP_INITIALIZED_REQUEST_ATTRIBUTE = ContentSecurityPolicyManager.class.getName() + ".CSP_INITIALIZED_REQUEST_ATTRIBUTE";

  SecureRandom secureRandom = new SecureRandom();

  /**
   * Ends up true only when the property is set, at least one header name list is non-empty and at
   * least one format is non-empty.
   */
  boolean enabled = false;
  
  protected Set<String> excludedPathSet = new HashSet<>();
  
  protected List<String> cspHeaderNameList = new ArrayList<>();
  protected List<String> cspReportOnlyHeaderNameList = new ArrayList<>();
  
  protected String cspHeaderFmt = "";
  protected String cspReportOnlyHeaderFmt = "";

  /**
   * True when either format contains "%1", for example an argument reference such as "%1$s".
   */
  boolean useNonce = false;

  /**
   * Rebuilds every setting from channel properties, both from the constructor and on each property
   * change. It assigns new sets and lists rather than editing the old ones.
   */
  private void loadProperties() {

    enabled = channel.getBooleanProperty("channel.security.csp.enabled", false);

    if (!enabled) {
      logger.debug("Content Security Policy disabled (see property 'channel.security.csp.enabled').");
    }
    
    // Split on spaces, commas and tabs, so "/a.jsp, /b.jsp" gives two entries; each entry must
    // equal the request's JSP path exactly to exclude it.
    ArrayList<String> excludedPaths = Util
        .splitToList(channel.getProperty("channel.security.csp.excluded-path"),
                     " ,\t");
    excludedPathSet = new HashSet<>();
    excludedPathSet.addAll(excludedPaths);

    cspHeaderNameList = Util.splitToList(channel.getProperty("channel.security.csp.csp-header-names", "Content-Security-Policy"), " ,\t");
    cspReportOnlyHeaderNameList = Util.splitToList(channel.getProperty("channel.security.csp.csp-report-only-header-names", "Content-Security-Policy-Report-Only"), " ,\t");
    
    cspHeaderFmt = channel.getProperty("channel.security.csp.csp-header", "");
    cspReportOnlyHeaderFmt = channel.getProperty("channel.security.csp.csp-report-only-header", "");

    // With no header names there is nowhere to put a policy, and with no formats (checked below)
    // there is nothing to send, so either case switches CSP off.
    if (enabled && Util.isEmpty(cspHeaderNameList) && Util.isEmpty(cspReportOnlyHeaderNameList)) {
      enabled = false;
      logger.debug("Content Security Policy disabled (no HTTP header names specified)");
    }

    if (enabled && Util.isEmpty(cspHeaderFmt) && Util.isEmpty(cspReportOnlyHeaderFmt)) {
      enabled = false;
      logger.debug("Content Security Policy disabled (no header format specified)");
    }

    useNonce = cspHeaderFmt.indexOf("%1") >= 0 || cspReportOnlyHeaderFmt.indexOf("%1") >= 0;

    if (enabled) {
      logger.debug("Content Security Policy enabled");
      logger.debug("HTTP Header names used for 'Content-Security-Policy'              : " + Util.join(cspHeaderNameList, ","));
      logger.debug("HTTP Header names used for 'Content-Security-Policy-Report-Only'  : " + Util.join(cspReportOnlyHeaderNameList, ","));
      logger.debug("String format for HTTP Header Content-Security-Policy             : " + cspHeaderFmt);
      logger.debug("String format for HTTP Header Content-Security-Policy-Report-Only : " + cspReportOnlyHeaderFmt);
      logger.debug("Nonce " + (useNonce ? "IS" : "is not") + " being used");
    }

  }

  private static ContentSecurityPolicyManager SINGLETON;

  public static ContentSecurityPolicyManager getInstance() {
    return SINGLETON;
  }

  static {
    SINGLETON = new ContentSecurityPolicyManager();
  }

  private ContentSecurityPolicyManager() {
    loadProperties();
    channel.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties props) {
    loadProperties();
  }

  /**
   * The initialized flag is set before the excluded-path check, so an excluded request is also
   * marked and is skipped quickly on any later call.
   */
  private void configureImpl(HttpServletRequest request, HttpServletResponse httpResponse) {

    if (!enabled) {
      return;
    }
    
    // Check if already initialized, to avoid multiple initialization of the same request.
    if (Util.toBoolean(request.getAttribute(CSP_INITIALIZED_REQUEST_ATTRIBUTE), false)) {
      return;
    }
    
    // Set initialized in order to prevent future initialization.
    request.setAttribute(CSP_INITIALIZED_REQUEST_ATTRIBUTE, Boolean.TRUE);

    String jsp = ServletUtil.getJsp(request);
    if (excludedPathSet.contains(jsp)) {
      return;
    }

    String nonce = "";
    if (useNonce) {
      // 16 random bytes encode to a 24-character URL-safe Base64 string that ends in "==" padding.
      byte[] nonceBytes = new byte[16];
      secureRandom.nextBytes(nonceBytes);
      nonce = Base64.getUrlEncoder().encodeToString(nonceBytes);
      request.setAttribute(CSP_NONCE_REQUEST_ATTRIBUTE, nonce);
    }
    
    // Each header family is formatted once, with the nonce as its only argument, and then added
    // under every configured name. When nonces are off, the empty nonce is still passed, so a
    // plain "%s" in the format becomes empty.
    if (Util.notEmpty(cspHeaderFmt)) {
      try {
        String headerValue = String.format(cspHeaderFmt, nonce);
        for(String headerName : cspHeaderNameList) {
          if (logger.isTraceEnabled()) {
            logger.trace("Adding HTTP header;   " + headerName + ": " + headerValue);
          }
          httpResponse.addHeader(headerName, headerValue);
        }
      } catch(Exception e) {
        // A malformed format, such as an unknown conversion, throws from String.format and is
        // logged here, and the report-only header below is still attempted.
        logger.warn("Could not add HTTP header 'Content-Security-Policy' from following format string :\n\t" + cspHeaderFmt, e);
      }
    }
    
    if (Util.notEmpty(cspReportOnlyHeaderFmt)) {
      try {
        String headerValue = String.format(cspReportOnlyHeaderFmt, nonce);
        for(String headerName : cspReportOnlyHeaderNameList) {
          if (logger.isTraceEnabled()) {
            logger.trace("Adding HTTP header;   " + headerName + ": " + headerValue);
          }
          httpResponse.addHeader(headerName, headerValue);
        }
      } catch(Exception e) {
        logger.warn("Could not add HTTP header 'Content-Security-Policy-Report-Only' from format string :\n\t" + cspReportOnlyHeaderFmt, e);
      }
    }
  }

  /**
   * Returns an empty string when nonces are off. Otherwise it falls back to the empty default
   * through Util.getString when configure stored no nonce, for example because CSP was disabled or
   * the path was excluded.
   */
  private String getNonceImpl(HttpServletRequest request) {
    if(!useNonce) {
      return "";
    }
    String nonce = (String) request.getAttribute(CSP_NONCE_REQUEST_ATTRIBUTE);
    return Util.getString(nonce, "");
  }

  /**
   * Configure the response in order to support Content-Security-Policy integration in the response.
   * Especially add the Content-Security-Policy header with the required nonce integration.
   * 
   * @param request
   * @param response
   */
  public static void configure(HttpServletRequest request, HttpServletResponse response) {
    SINGLETON.configureImpl(request, response);
  }

  /**
   * Get the nonce  from request.
   * This nonce is random and specific for the given request.
   * 
   * @param request
   * @return the nonce of the request, or an empty string if none is used
   */
  public static String getNonce(HttpServletRequest request) {
    return SINGLETON.getNonceImpl(request);
  }



}
