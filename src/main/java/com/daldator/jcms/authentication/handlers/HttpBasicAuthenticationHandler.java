package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HttpBasicAuthenticationHandler extends AuthenticationHandler {

  public static final String REVISION = "$Revision: 107554 $";
  private static final Logger logger = Logger.getLogger(HttpBasicAuthenticationHandler.class);

  public static final int ORDER_BASIC_HTTP_HANDLER = -40;

  boolean isHttpBasicEnabled = true;

  private static final HttpBasicAuthenticationHandler singleton = new HttpBasicAuthenticationHandler(ORDER_BASIC_HTTP_HANDLER);

  public static final HttpBasicAuthenticationHandler getInstance() {
    return singleton;
  }

  private HttpBasicAuthenticationHandler(int order) {
    super(order);
  }

  @Override
  public void loadProperties() {
    // Defaults to enabled when the property is absent.
    isHttpBasicEnabled = channel.getBooleanProperty("auth-mgr.httpbasic-enabled", true);
  }

  @Override
  public void login(AuthenticationContext authContext) throws IOException {
    if (!isHttpBasicEnabled) {
      authContext.doChain();
      return;
    }

    // Check authentication through the HTTP Authorization header
    if (!authContext.isLogged()) {
      Member httpBasicmember = HttpBasicAuthenticationHandler.checkAuthenticationFromHTTPAuthorization(authContext.getRequest());
      if (httpBasicmember != null) {
        // The credentials may be correct and still not be used: only a valid account becomes the
        // logged member.
        if (httpBasicmember.isValidAccount()) {
          logger.debug("Authentication processed using BASIC HTTP authorization");
          authContext.setLoggedMember(httpBasicmember);
        }
      }
    }

    authContext.doChain();
  }

  /**
   * Method to check if the request header contains an authorization header,<br/>
   * if yes and if the authorization header as a basic format, <br/>
   * Then try to extract id and pwd from the header and<br/>
   * in case of success, return the Member retrieved for this login/pwd.
   */
  public static final Member checkAuthenticationFromHTTPAuthorization(HttpServletRequest request) throws IOException {
    String rq = request.getHeader("Authorization");
    if (logger.isDebugEnabled()) {
      // the header value holds credentials and is not logged
      logger.debug("HTTP Authorization header received : " + (rq == null ? "none" : "(hidden)"));
    }
    if (rq != null) {
      StringTokenizer st = new StringTokenizer(rq);

      // The scheme is matched ignoring case, and a second token must follow it.
      if (st.hasMoreTokens() && st.nextToken().equalsIgnoreCase("Basic") && st.hasMoreTokens()) {
        String data = Util.decodeBASE64(st.nextToken());
        // The split is at the first colon, so the password may itself contain colons. For example,
        // "alice:pa:ss" gives the user "alice" and the password "pa:ss".
        int i = data.indexOf(":");
        if (i != -1) {
          String username = data.substring(0, i);
          String password = data.substring(i + 1);
          Member member = AuthenticationManager.getInstance().login(username, password);
          if (member != null) {
            return member;
          }
        }
      }
    }

    // Returns null when the header is missing, the scheme is not Basic, there is no colon, or
    // login fails.
    return null;
  }

  /**
   * Used to asks to the browser to use a basic authentication mechanism <br/>
   * by using the <code>WWW-Authenticate</code> http header and the <code>401</code> status code
   *
   * @see #checkAuthenticationFromHTTPAuthorization(HttpServletRequest)
   */
  public static final void setHttpBasicAuthorizationHeader(HttpServletResponse resp, String realm) {
    String auth = "Basic realm=\"" + realm + "\"";
    if (logger.isDebugEnabled()) {
      logger.debug("[setHttpBasicAuthorizationHeader()] WWW-Authenticate: " + auth);
    }
    // The 401 status together with this header makes the browser ask for credentials and resend
    // the request with an Authorization header.
    resp.setHeader("WWW-Authenticate", auth);
    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
  }

}
