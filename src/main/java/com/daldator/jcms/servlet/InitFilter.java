package com.daldator.jcms.servlet;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsSessionTracker;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.ajax.AjaxRequestWrapper;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.authentication.AuthenticationThrottleManager;
import com.daldator.jcms.authentication.LoginResult;
import com.daldator.jcms.connection.ConnectionEventManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.monitoring.MonitoringManager;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.rest.HttpServletRequestRestWrapper;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.stat.StatManager;
import com.daldator.jcms.webdav.WebdavServlet;
import com.daldator.jcms.webdav.cat.CatWebdavContext;
import com.daldator.jstore.StoreUtil;
import com.daldator.util.Browser;
import com.daldator.util.DateUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.restlet.data.Status;

/**
 * Main entry point for the application. It first checks for any early request, otherwise it authenticate the member and
 * updates the context with all the information needed to process the request (ie. member, locale, zone, etc.). <br/>
 * The filter checks in the following order :
 * <ul>
 *   <li>if channel is available</li>
 *   <li>if member is authenticated</li>
 *   <li>if site is correctly configured (ie. workspace and portal set)</li>
 * </ul>
 */
public class InitFilter extends JcmsServletFilter implements Filter, JcmsConstants {

  public static final String REVISION = "$Revision: 136110 $";

  /**
   * Session attribute holding the LocalDate of the last tracked connection.
   */
  private static final String CONNECTION_TRACKED_LOCAL_DATE = "jcms.connection.tracker.latest-date";

  protected static final Logger logger = Logger.getLogger(InitFilter.class);

  protected static Channel channel;

  protected ServletContext context;

  // ============================================================
  // INIT
  // ============================================================

  /**
   * Initializes the servlet filter
   */
  public void init(FilterConfig config) {
    context = config.getServletContext();
  }

  /**
   * Disposes all the objects, references utilized by the filter
   */
  public void destroy() {
    channel = null;
    context = null;
  }

  /**
   * Delegates to RestUtil.isRest and is evaluated again at each use within a request.
   */
  public static final boolean isRest(HttpServletRequest request) {
    return RestUtil.isRest(request);
  }

  // ============================================================
  // DO FILTER
  // ============================================================

  /**
   * The central filter of the application. Plays the role of authentication, dispatcher, and menu of jcms webapp
   */
  public void doFilter(ServletRequest req0, ServletResponse res0, FilterChain chain) throws IOException,
                                                                                     ServletException {
    // Do only if the request must be processed by this filter
    if (!processFilter(req0)) {
      chain.doFilter(req0, res0);
      return;
    }

    // The channel is static and shared by every filter instance and the static helpers. It is
    // fetched lazily, and destroy() resets it so the next use fetches it again.
    if (channel == null) {
      channel = Channel.getChannel();
    }

    HttpServletRequest req = (HttpServletRequest) req0;
    HttpServletResponse res = (HttpServletResponse) res0;

    if (logger.isDebugEnabled()) {
      logger.debug(req.getMethod() + " " + req.getRequestURI());
    }

    boolean isWebdav = ServletUtil.getResourcePath(req).startsWith("webdav");

    // Check whether we need to work around the Windows WebDAV client
    // trying to access the parent path of the WebDAV root:
    // the request is answered with a 401 response and a valid DAV header.
    boolean davWorkaround = false;
    if (channel != null && channel.isWebdavEnabled()) {
      String agent = Util.getString(req.getHeader("User-Agent"), "");
      boolean isMiniRedir = agent.indexOf("Microsoft-WebDAV-MiniRedir") != -1;
      boolean isDataAccess = agent.indexOf("Microsoft Data Access Internet Publishing Provider DAV") != -1;
      boolean isBitKinex = agent.indexOf("BitKinex") != -1;
      boolean isKnown = isMiniRedir || isDataAccess || isBitKinex;
      boolean disableBadServer = channel.getBooleanProperty("channel.webdav.workaround-bad-server-discovery", false);

      if (isKnown && !isWebdav && disableBadServer) {
        if (Logger.getLogger(WebdavServlet.class).isDebugEnabled()) {
          logger.trace("Workaround bug of Windows WebDAV client trying to access parent path of WebDAV root");
        }
        // Set before any branch can end the request, so every response to these clients carries
        // the DAV header. The 401 itself is sent at the end of the method, after authentication.
        res.setHeader("DAV", "1, 2, 3, DAVJCMS, access-control"); // Force DAV
        davWorkaround = true;
      }

    }

    // Utility var for Analytics
    long time0 = System.currentTimeMillis();

    try {

      if (!isWebdav) {
        // Use fake request behavior until the filter chain is carried on
        AjaxRequestWrapper.useFakeRequest(true);
        // Makes request dispatcher on this filter behave like on a portlet
        AjaxRequestWrapper.setFakeAttributes();
      }

      // A true result means the response is complete. For status pages, the chain has already run
      // inside the check.
      if (checkChannelAvailability(req, res, chain)) {
        return;
      }

      // Increments all request counts
      if (channel != null && !channel.isFailSafeMode()) {
        MonitoringManager mm = MonitoringManager.getMonitoringManager();
        if (mm != null) {
          mm.monitorRequest(req);
        }
      }

      // Init logging objects
      initLogging(req);

      // Set encoding to UTF-8
      setEncoding(req);

      // Store current request in a ThreadLocal
      storeThreadRequest(req);

      // Store current response in a ThreadLocal
      storeThreadResponse(res);

      // Init security module
      initSecurity(req, res);

      // Store some browser information in session
      storeBrowserInformation(req);

      // Process reverse proxy inheritance
      if (channel.isReverseProxyEnabled()) {
        channel.processReverseProxyRequest(req);
      }

      // -- Do not check redirection or authentication for direct JSync file access
      // We only perform this check if the request is not for REST
      if ((isRest(req) || !isValidJSyncFileAccess(req, res))) {

        // Only authentication sees the REST wrapper. checkSiteAccess below receives the raw
        // request.
        if (authenticate(isRest(req) ? new HttpServletRequestRestWrapper(req) : req, res)) {

          // Track page load time
          try {
            // Reached only when authentication ended the request, usually with a redirect.
            // Analytics failures are logged and never change the response.
            AnalyticsManager.appendPageEvent(req, System.currentTimeMillis() - time0);
          } catch (Exception e) {
            logger.warn(e.getMessage(), e);
          }

          return;
        }

        // Check that site is correctly setup, ie. defined workspace and portal
        if (checkSiteAccess(req, res)) {
          // Cut User request here!!!
          return;
        }
      }

      // Process JSON Remoting
      if (!isWebdav) {
        initJSONBridge(req.getSession());
      }

      // We had to force 401 in case of WebDAV client failing to detect WebDAV server
      if (davWorkaround) {
        CatWebdavContext.requestAuthentication(req, res);
        return;
      }

      if (!isWebdav) {
        // -- Revert request behavior
        AjaxRequestWrapper.useFakeRequest(false);
      }

      // Carry on the request processing
      chain.doFilter(req, res);

      // Track the page that was served (a page run by the JSP engine, or a REST call): its access
      // event with the time it took, and its stat entry when it asked for one
      // (DALDATOR_STATTHISPAGE). Failures are logged and never change the response.
      try {
        if (req.getAttribute("jcmsContext") != null || isRest(req)) {
          AnalyticsManager.appendPageEvent(req, System.currentTimeMillis() - time0);
        }
        StatManager.appendStatEntry(req, time0);
      } catch (Exception e) {
        logger.warn(e.getMessage(), e);
      }
    } finally {
      // Runs on every exit from the try, including the early returns and exceptions, so session
      // invalidation and NDC cleanup always happen.
      endRequest(req, res);

    }
  }

  /**
   * <p>
   * This method is invoked upon the end of the request processing i.e. after the Filter chain
   * invocation in {@link #doFilter(ServletRequest, ServletResponse, FilterChain)}.
   * If {@link #invalidateSessionOnRequestEnd(HttpServletRequest)} has been invoked during the request process,
   * the session will be invalidated.
   * </p>
   * 
   * @param request the current HTTP servlet request.
   * @param response the current HTTP servlet response.
   */
  protected void endRequest(HttpServletRequest request, HttpServletResponse response) {
    invalidateSessionIfRequested(request, response);
    NDC.remove();
    endFilter(request);
  }

  private static final String INVALIDATE_SESSION_ATTRIBUTE = "jcms.invalidate-session-on-request-end";

  /**
   * <p>
   * Sets the <code>jcms.invalidate-session-on-request-end=true</code> request attribute which indicates to the
   * filter to invalidate the session at the end of the request processing in {@link #endRequest(HttpServletRequest, HttpServletResponse)}.
   * </p>
   * 
   * @param request the current HTTP servlet request.
   */
  public static void invalidateSessionOnRequestEnd(HttpServletRequest request) {
    request.setAttribute(INVALIDATE_SESSION_ATTRIBUTE, Boolean.TRUE);
  }

  /**
   * Returns <code>true</code> is {@link #invalidateSessionOnRequestEnd(HttpServletRequest)} has been invoked
   * during the processing of the current request.
   */
  public static boolean sessionInvalidationRequested(HttpServletRequest request) {
    // True only if invalidateSessionOnRequestEnd set the attribute earlier in this request. When
    // the attribute is absent, the result is false.
    return Util.toBoolean(request.getAttribute(INVALIDATE_SESSION_ATTRIBUTE), false);
  }

  /**
   * Invalidate the session if {@link #invalidateSessionOnRequestEnd(HttpServletRequest)}
   * has been called during the processing of the given <var>request</var>.
   */
  protected void invalidateSessionIfRequested(HttpServletRequest request, HttpServletResponse response) {
    if (sessionInvalidationRequested(request)) {
      // getSession(false) avoids creating a session only to invalidate it.
      HttpSession session = request.getSession(false);
      if (session != null) {
        session.invalidate();
      }
    }
  }

  // ============================================================
  // PURE INIT METHOD
  // ============================================================

  protected boolean checkChannelAvailability(HttpServletRequest req,
                                             HttpServletResponse res,
                                             FilterChain chain) throws ServletException, IOException {

    String resource = ServletUtil.getResourcePath(req);
    boolean isStatusPage = "admin/status.jsp".equals(resource) || "admin/statusXml.jsp".equals(resource);
    boolean isNotAvailablePage = !isStatusPage && "front/notAvailable.jsp".equals(resource);
    boolean isPropertiesPage = "admin/adminProperties.jsp".equals(resource)
        || "js/daldator/core/daldator-properties-js.jsp".equals(resource)
        || "js/daldator/core/daldator-i18n-js.jsp".equals(resource);

    // With no channel, only the status and not-available pages are served. Redirects here are
    // built from the request's base URL.
    if (channel == null) {
      if (!(isStatusPage || isNotAvailablePage)) {
        if (isRest(req)) {
          RestUtil.sendError(res, Status.SERVER_ERROR_SERVICE_UNAVAILABLE);
        } else if (JcmsUtil.isAuthorizedToAccessStatusInfo(this.context, req)) {
          // User is allowed to view error/explanation -- redirect to status page
          res.sendRedirect(ServletUtil.getBaseUrl(req) + "admin/status.jsp");
        } else {
          // User is not allowed to view error/explanation -- redirect to notAvailable.jsp
          res.sendRedirect(ServletUtil.getBaseUrl(req) + "front/notAvailable.jsp?redirect="
                           + ServletUtil.encodeURL(ServletUtil.getUrl(req)));
        }

      } else {
        // No need for channel -- continue filter chain
        chain.doFilter(req, res);
      }
      // If we are in these cases, we don't need to carry on further with processing this request
      return true;
    }

    if (!channel.isAvailable()) {
      if (!(isStatusPage || isNotAvailablePage)) {
        if (isRest(req)) {
          RestUtil.sendError(res, Status.SERVER_ERROR_SERVICE_UNAVAILABLE);
        } else if (channel.getServletContext().getAttribute("failureExplanation") != null) {
          if (JcmsUtil.isAuthorizedToAccessStatusInfo(this.context, req)) {
            JcmsContext.sendRedirect("admin/status.jsp", req, res);
          } else {
            // Users who may not see status information get a bare 503 with no explanation.
            res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE); // HTTP 503: Service Unavailable
          }
        } else {
          JcmsContext.sendRedirect("front/notAvailable.jsp?redirect="
                                   + ServletUtil.encodeURL(ServletUtil.getUrl(req)), req, res);
        }
      } else {
        // No need for channel -- continue filter chain
        chain.doFilter(req, res);
      }

      // If we are in these cases, we don't need to carry on further with processing this request
      return true;
    }

    // In fail safe mode, the properties, failsafe, packer, logout and log download pages return
    // false and continue through normal processing. Status and not-available pages go straight to
    // the chain, skipping authentication.
    if (channel.isFailSafeMode()) {
      boolean isFailsafePage = !isStatusPage && "front/failsafeMode.jsp".equals(resource);
      boolean isPacker = "js/jspacker.jsp".equals(resource) || "css/csspacker.jsp".equals(resource);
      boolean isLogoutPage = ResourceHelper.getLogout().equals(resource) || "front/logout.jsp".equals(resource);
      boolean isDownloadLogsPage = "admin/logsDownload.jsp".equals(resource);
      if (!isPropertiesPage && !isFailsafePage && !isPacker && !isLogoutPage && !isDownloadLogsPage) {
        if (isStatusPage || isNotAvailablePage) {
          chain.doFilter(req, res);
        } else {
          if (isRest(req)) {
            RestUtil.sendError(res, Status.SERVER_ERROR_SERVICE_UNAVAILABLE);
          } else if (channel.getServletContext().getAttribute("failureExplanation") != null) {
            if (JcmsUtil.isAuthorizedToAccessStatusInfo(this.context, req)) {
              JcmsContext.sendRedirect("admin/status.jsp", req, res);
            } else {
              res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE); // HTTP 503: Service Unavailable
            }
          } else {
            JcmsContext.sendRedirect("front/failsafeMode.jsp", req, res);
          }
        }

        // If we are in these cases, we don't need to carry on further with processing this request
        return true;
      }

      // REST requests are never served in fail safe mode
      if (isRest(req)) {
        // This runs after the allowlist, so a REST request is refused even for an allowlisted
        // path.
        RestUtil.sendError(res, Status.SERVER_ERROR_SERVICE_UNAVAILABLE);
        return true;
      }
    }
    return false;
  }

  /**
   * Inits the logging objects, from the http session and http request.
   * 
   * @param req a valid HttpServletRequest
   */
  protected void initLogging(HttpServletRequest req) {
    // Initialize NDC output for main logfile
    JcmsUtil.setLog4jNDCMemberInfo(req, null);
  }

  /**
   * Inits the security module, based on given objects.
   * 
   * @param req a valid HttpServletRequest
   * @param res a valid HttpServletResponse
   */
  private void initSecurity(HttpServletRequest req, HttpServletResponse res) {
    if (channel != null && channel.isAvailable()) {
      channel.addGlobalHttpHeaders(req, res);
    }
  }

  /**
   * Set the encoding of the HttpServletRequest to UTF-8
   * 
   * @param req a valid HttpServletRequest
   * @throws UnsupportedEncodingException
   *           if the encoding does not exists
   */
  private void setEncoding(HttpServletRequest req) throws UnsupportedEncodingException {
    req.setCharacterEncoding("UTF-8");
  }

  /**
   * Store the current request in the channel.
   * 
   * @param req a valid HttpServletRequest
   */
  protected void storeThreadRequest(HttpServletRequest req) {
    if (channel != null) {
      channel.setCurrentServletRequest(req);
    }
  }

  /**
   * Store the current response in the channel.
   * 
   * @param res a valid HttpServletResponse
   */
  protected void storeThreadResponse(HttpServletResponse res) {
    if (channel != null) {
      channel.setCurrentServletResponse(res);
    }
  }

  /**
   * Store some information about the browser in session
   * 
   * @param req a valid HttpServletRequest
   */
  protected void storeBrowserInformation(HttpServletRequest req) {
    // getSession() creates a session if none exists. The Browser object is built once per session,
    // and host resolution is controlled by analytics.resolvehost.
    Browser browser = (Browser) req.getSession().getAttribute("clientBrowser");
    if (browser == null) {
      boolean resolve = channel.getBooleanProperty("analytics.resolvehost", false);
      browser = new Browser(req, resolve);
      req.getSession().setAttribute("clientBrowser", browser);
    }
  }

  // ============================================================
  // AUTHENTICATION
  // ============================================================

  /**
   * Validate if the request is a consequence of a JSync File download or upload preparation request<br>
   * <br>
   * A JSync File request is valid if it is filled with a ticket parameter that matches the
   * ticket computed for the file under <code>upload/</code>. See {@link IOUtil#getDownloadTicket(File)} for
   * details
   *
   * @param request current HTTP servlet request
   * @param response current HTTP servlet response
   * @return true is the {@code ticket} is valid.
   */
  protected boolean isValidJSyncFileAccess(HttpServletRequest request, HttpServletResponse response) {
    // Check if ticket exists
    final String paramTicket = request.getParameter("ticket");
    // A missing or empty ticket, or a path outside upload/, returns false, so the request goes
    // through normal authentication.
    if (Util.isEmpty(paramTicket)) {
      return false;
    }

    final String filePath = ServletUtil.getResourcePath(request);

    // Only 'upload/' path are allowed
    if (!filePath.startsWith("upload/")) {
      logger.debug("Do not check ticket. Bad ressource path: " + filePath);
      return false;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Check ticket for resource path " + filePath);
    }

    // Compute file ticket and compare
    final File file = new File(channel.getRealPath(filePath));
    // The ticket must equal the computed file ticket exactly.
    boolean res = paramTicket.equals(IOUtil.getDownloadTicket(file));
    // Flag the request as having a valid JSync ticket
    if (res) {
      request.setAttribute("RequestHasValidJSyncTicket", Boolean.TRUE);
      if (logger.isDebugEnabled()) {
        logger.debug("Ticket is valid for resource path " + filePath);
      }
    } else {
      logger.warn("Ticket is invalid for resource path " + filePath);
    }
    return res;
  }

  /**
   * Check the authentication.
   * 
   * @param req
   *          The HTTP request.
   * @param res
   *          The HTTP response, used to redirect
   * @return <code>true</code> if the request processing was redirected to another URL, <code>false</code> otherwise.
   * @throws IOException
   */
  protected boolean authenticate(HttpServletRequest req, HttpServletResponse res) throws IOException {

    AuthenticationManager am = channel.getAuthMgr();

    // Without an authentication manager, the request continues as if no redirect happened, and no
    // member attributes are set.
    if (am == null) {
      logger.error("Authentication Manager not available!!");
      return false;
    }

    // -- Authenticate user
    LoginResult lr = am.login(req, res, getUserLocale(req, null));
    // REST gets a 401. Other requests get a throttling warning in the session and are redirected
    // to the login page. Only when already on that page does processing continue below with the
    // login result.
    if (lr.isAuthenticationThrottled()) {
      if (isRest(req)) {
        RestUtil.sendError(res, Status.CLIENT_ERROR_UNAUTHORIZED);
        return true;
      }

      String authenticationPage = channel.isAuthenticationRequired() ? ResourceHelper.getPrivateLogin()
                                                                     : ResourceHelper.getLogin();
      boolean lastResource = authenticationPage.equals(ServletUtil.getResourcePath(req));
      AuthenticationThrottleManager throttleManager = AuthenticationThrottleManager.getInstance();
      Locale jcmsUserLocale = getUserLocale(req, null);
      String message = JcmsUtil.glp(I18nUtil.getLanguageKey(jcmsUserLocale), "msg.login.throttled",
                                    Integer.valueOf(throttleManager.getThreshold()),
                                    DateUtil.formatDuration(throttleManager.getRange()
                                                                           .toMillis(),
                                                            jcmsUserLocale),
                                    DateUtil.formatDuration(throttleManager.getThrottleDuration()
                                                                           .toMillis(),
                                                            jcmsUserLocale));
      JcmsContext.addMsgSession(req, new JcmsMessage(JcmsMessage.Level.WARN, message));
      if (!lastResource) {
        JcmsContext.sendRedirect(authenticationPage, req, res);
        return true;
      }
    }

    Member m = lr.getLoggedMember();
    boolean redirect = lr.hasRedirected();

    // User not allowed to authenticate (probably a non account member)
    if (m != null && !m.isValidAccount()) {
      // Log a security issue unless this invalid member was deliberately forced as logged member
      if (!JcmsUtil.isSameId(m, (Member) req.getAttribute("com.daldator.jcms.authentication.AuthenticationContext.FORCED_INVALID_SETLOGGEDMEMBER"))) {
        StackTraceElement[] stackTrace = (StackTraceElement[]) req.getAttribute("com.daldator.jcms.authentication.AuthenticationContext.INVALID_SETLOGGEDMEMBER_STACKTRACE");
        JcmsUtil.logSecurityIssue(logger,
                                  "Authentication attempt of unauthorized member '" + m.getFullName() + "' ("
                                  + m.getId() + ")."
                                  + (m.isDisabled() ? " This member is disabled, it MUST NOT." : "")
                                  + (!m.isAccount() ? " This member is NOT an account, it must be." : "")
                                  + " This authentication attempt was performed by " + stackTrace[2].toString());
        try {
          EventData data = new EventData("core", "AUTH_FAIL");
          data.setActor(m);
          AnalyticsManager.appendEventData(data, req);
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
        }
        return redirect;
      }
    }

    JcmsUtil.setLog4jNDCMemberInfo(req, m);

    // Stop processing if user was logged in or redirection required...
    if (redirect) {
      return true;
    }

    // Remove the login parameters from the URL
    if (!redirect && Util.notEmpty(req.getParameter(am.getPasswordParameter()))) {
      JcmsContext.sendRedirect(ServletUtil.getUrlWithRemovedParams(req,
                                                                   new String[] { am.getOpLoginParameter(),
                                                                                  am.getPasswordParameter(),
                                                                                  "csrftoken" },
                                                                   false),
                               req,
                               res);
      return true;
    }

    // Now init Member
    initMemberRequest(req, m, getUserLocale(req, m), getUserZoneId(req, m));

    // Stop branch here
    return false;
  }

  /**
   * Initializes the request attributes of the given member using the given language.
   */
  public static void initMemberRequest(HttpServletRequest req, Member m, String language) {
    if (channel == null) {
      channel = Channel.getChannel();
    }
    initMemberRequest(req, m, I18nUtil.getLocale(language, channel.getCountry()));
  }

  /**
   * Initializes the request attributes of the given member using the given locale and the channel zone.
   */
  public static void initMemberRequest(HttpServletRequest req, Member m, Locale locale) {
    if (channel == null) {
      channel = Channel.getChannel();
    }
    initMemberRequest(req, m, locale, channel.getZoneId());
  }

  /**
   * Initializes the request attributes of the given member using the given locale and zone.
   */
  public static void initMemberRequest(HttpServletRequest req, Member m, Locale locale, ZoneId zoneId) {
    if (channel == null) {
      channel = Channel.getChannel();
    }

    // getSession() creates a session even for anonymous requests.
    HttpSession session = req.getSession();

    JcmsSessionTracker.trackSession(session, m);

    // Track the connection once per day for this session
    LocalDate latest = (LocalDate) session.getAttribute(CONNECTION_TRACKED_LOCAL_DATE);
    // Compares only the day of year of the stored date with today's, both taken in the JVM default
    // zone, so the connection is re-tracked the first time this session reaches this point on a
    // new day.
    if (latest == null || latest.getDayOfYear() != LocalDate.now().getDayOfYear()) {
      // Track first login even for non members
      ConnectionEventManager.track(m);
      session.setAttribute(CONNECTION_TRACKED_LOCAL_DATE, LocalDate.now());
    }

    // Trace the request in the session of logged members
    if (m != null) {
      int size = JcmsSessionTracker.getMaxTraceNbr();
      // A maximum trace number of 0 disables request tracing.
      if (size != 0 && shouldTraceRequest(req)) {
        // -- Session tracer
        HashMap<String, Object> hashmap = new HashMap<>();
        hashmap.put("date", new Date());
        hashmap.put("url", ServletUtil.getUrl(req));
        JcmsSessionTracker.addTrace(session, hashmap);
        req.setAttribute("trace", hashmap);
      }
    }

    // Store member in request....
    req.setAttribute("loggedMember", m);

    // Stores the authenticated language
    locale = (locale != null) ? locale : channel.getLocale();

    req.setAttribute("userLang", I18nUtil.getLanguageKey(locale));
    req.setAttribute("userCountry", locale.getCountry());
    req.setAttribute("userLocale", locale);

    // Store member timezone
    req.setAttribute("userZoneId", zoneId);

  }

  public static void updateUserLanguage(HttpServletRequest req, String userLang) {
    if (channel == null) {
      channel = Channel.getChannel();
    }

    // Languages missing from the channel language list are ignored. The country comes from the
    // current userLocale, or else the channel locale.
    if (userLang != null && channel.getLanguageList().contains(userLang)) {
      Locale userLocale = (Locale) req.getAttribute("userLocale");
      userLocale = I18nUtil.getLocale(userLang, (userLocale != null) ? userLocale.getCountry()
                                                                     : channel.getLocale()
                                                                              .getCountry());

      req.setAttribute("userLang", I18nUtil.getLanguageKey(userLocale));
      req.setAttribute("userCountry", userLocale.getCountry());
      req.setAttribute("userLocale", userLocale);

      HttpSession session = req.getSession(false);
      if (session != null) {
        // Stored under the same "userLang" action name that getUserLocale reads through
        // PortalManager.receiveAction.
        session.setAttribute(PortalManager.getActionParam(null, "userLang"), I18nUtil.getLanguageKey(userLocale));
      }
    }

  }

  /**
   * @return <code>false</code> if current request corresponds to a CSS, JS or JSON-RPC request, to avoid heavy tracing
   */
  private static boolean shouldTraceRequest(HttpServletRequest req) {
    String resource = ServletUtil.getResourcePath(req);
    return !(resource.startsWith("css/") || resource.startsWith("js/") || resource.startsWith("JSON-RPC"));
  }

  /**
   * Get the user language according to the logged member, the channel and the request.
   * The user language is determined in the following order :
   *  - the logged member settings or the HTTP header `Accept-Language` (in this order)
   *  - the channel settings
   *  - a parameter from the current portal configuration
   */
  public static String getUserLang(HttpServletRequest req, Member logged) {
    return getUserLocale(req, logged).getLanguage();
  }

  /**
   * Same as {@link #getUserLang(HttpServletRequest, Member)} but returns the {@link Locale} of the user.
   */
  public static Locale getUserLocale(HttpServletRequest req, Member logged) {
    if (channel == null) {
      channel = Channel.getChannel();
    }
    // Accept-Language is used only when the header is present. Otherwise the channel locale
    // applies. A logged member's locale overrides both, and a null member locale falls back to the
    // channel.
    Locale userLocale = req.getHeader("Accept-Language") != null ? req.getLocale() : channel.getLocale();

    if (logged != null) {
      userLocale = logged.getLocale();
    }
    if (userLocale == null) {
      userLocale = channel.getLocale();
    }
    // A userLang portal action overrides every other source. checkLang then maps any language the
    // channel does not offer to the channel language.
    String lang = PortalManager.receiveAction(req, null, "userLang");
    if (lang != null) {
      userLocale = I18nUtil.getLocale(lang, userLocale.getCountry());
    }
    return I18nUtil.getLocale(checkLang(req, I18nUtil.getLanguageKey(userLocale)), userLocale.getCountry());
  }

  protected static String checkLang(HttpServletRequest req, String lang) {
    // Any language outside the channel list becomes the channel language. On work/, admin/ and
    // types/…/edit paths, the language must also appear in the localized language list.
    if (!channel.getLanguageList().contains(lang)) {
      return channel.getLanguage();
    }
    String path = ServletUtil.getResourcePath(req);
    if (path.startsWith("work/") || path.startsWith("admin/")
        || (path.startsWith("types/") && path.indexOf("/edit") != -1)) {
      // Validation process: only show available languages
      if (!channel.getLocalizedLanguageList().contains(lang)) {
        return channel.getLanguage();
      }
    }
    return lang;
  }

  /**
   * Get the user ZoneId according to the logged member and the channel.
   * The user ZoneId is determined in the following order :
   *  - the logged member settings
   *  - the channel settings
   *  - a parameter from the current portal configuration
   *
   */
  public static ZoneId getUserZoneId(HttpServletRequest req, Member logged) {
    if (channel == null) {
      channel = Channel.getChannel();
    }

    // With time zones disabled, the system default is returned and member and request settings are
    // ignored.
    if (!channel.isTimeZoneEnabled()) {
      return ZoneId.systemDefault();
    }

    ZoneId zoneId = null;

    if (logged != null) {
      zoneId = logged.getZoneId();
    }

    if (zoneId == null) {
      zoneId = channel.getZoneId();
    }

    String tz = PortalManager.receiveAction(req, null, "userZoneId");
    if (Util.notEmpty(tz)) {
      // ZoneId.of throws DateTimeException for an unknown zone id.
      try {
        zoneId = ZoneId.of(tz);
      } catch (DateTimeException e) {
        logger.debug("Invalid userZoneId '" + tz + "', using default zone");
      }
    }

    return zoneId;
  }

  // ============================================================
  // SITE
  // ============================================================

  /**
   * Check the <i>Site</i> (and more precisely the workspace and portal) status. If some of those info are missing, the
   * user is redirected to the admin zone to be inited. A warning message is also stored in the session.
   * 
   * @param req
   *          The HTTP request.
   * @param res 
   *          The HTTP response, used to redirect
   * @return <code>true</code> if processing was redirected to another URL, <code>false</code> otherwise
   * @throws IOException
   */
  protected boolean checkSiteAccess(HttpServletRequest req, HttpServletResponse res) throws IOException {

    String res0 = ServletUtil.getResourcePath(req);
    if (req instanceof AjaxRequestWrapper) {
      // -- Remote call
      AjaxRequestWrapper jreq = (AjaxRequestWrapper) req;
      res0 = Util.getString(jreq.getOriginalServletPath(), "") + Util.getString(jreq.getOriginalPathInfo(), "");
      int deb = -1;
      // Strips every leading '/' from the original servlet path plus path info, so the result
      // matches getResourcePath's relative form. For "//work/x.jsp", deb ends at 2 and res0
      // becomes "work/x.jsp". An empty path leaves deb at -1 and res0 unchanged.
      for (int i = 1; res0.length() >= i && res0.charAt(i - 1) == '/'; ++i) {
        deb = i;
      }
      if (deb != -1) {
        res0 = res0.substring(deb);
      }
    }

    Member m = (Member) req.getAttribute("loggedMember");
    String lang = (String) req.getAttribute("userLang");

    boolean loggedOn = (m != null);

    // Packer, WebDAV and JSON-RPC paths are exempt from every site check, including the
    // authentication requirement.
    if (res0.equals("css/csspacker.jsp") || res0.equals("js/jspacker.jsp")) {
      return false;
    }

    // -- WebDAV
    if (res0.startsWith("webdav")) {
      // Nothing to do
      return false;
    }

    // -- JSON RPC
    if (res0.startsWith("JSON-RPC")) {
      // Nothing to do
      return false;
    }

    // -- Do not allow anonymous if needed
    if ((!loggedOn) && channel.isAuthenticationRequired() && !isPublicPath(res0)) {
      // REST and non-HTML clients get a 401. Browsers are redirected to the private login page
      // with a return URL.
      if (isRest(req)) {
        RestUtil.sendError(res, Status.CLIENT_ERROR_UNAUTHORIZED);
      } else if (!HttpUtil.accept(req, "text/html")) {
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED); // Session expired or request resource without sufficient credentials
      } else {
        JcmsContext.sendRedirect(ResourceHelper.getPrivateLogin() + "?redirect=" + ServletUtil.encodeURL(ServletUtil.getUrl(req)), req, res);

      }
      return true;
    }

    // -- Check URID
    if (Util.isEmpty(channel.getProperty("channel.urid", null))) {
      String msg = JcmsUtil.glp(lang, "msg.no-urid", StoreUtil.generateUrid());
      if (blockSiteAccess(res0, msg, null, m, req, res)) {
        return true;
      }
    }

    // -- Check default workspace
    if (channel.getDefaultWorkspace() == null && !isPublicPath(res0)) {
      String msg = JcmsUtil.glp(lang, "msg.no-workspace");
      String[] urlExc = new String[] { "autocomplete/acworkspace.jsp", "workspaceChooser.jsp" }; // workspace chooser exceptions
      if (blockSiteAccess(res0, msg, urlExc, m, req, res)) {
        return true;
      }
    }

    // for upload/, the default portal is not checked
    if (res0.startsWith("upload/")) {
      return false;
    }
    
    if ((PortalManager.getDefaultPortal() == null) && !isPublicPath(res0)) {
      String msg = JcmsUtil.glp(lang, "msg.no-defportal");
      String[] url_exception = new String[] { "autocomplete/acpublication.jsp", "work/pubChooser.jsp" };
      if (blockSiteAccess(res0, msg, url_exception, m, req, res)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same as {@link ResourceHelper#isPublicPath(String)}
   * Facilitate overriding.
   */
  protected boolean isPublicPath(String resource) {
    return ResourceHelper.isPublicPath(resource);
  }

  /**
   * Filled on first use in blockSiteAccess, using the login and logout pages from ResourceHelper
   * at that time.
   */
  protected String[] authorizedServlets = null;

  private void initAuthorizedServlets() {
    String[] as = { "admin/adminProperties.jsp", ResourceHelper.getLogin(), ResourceHelper.getPrivateLogin(), ResourceHelper.getLogout() };
    authorizedServlets = as;
  }

  protected boolean blockSiteAccess(String res0, String msg, String[] url_exception, Member m, HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Do not block if current url is an exception url
    for (int i = 0; url_exception != null && i < url_exception.length; i++) {
      // Exception URLs match by suffix and return before the warning message is stored.
      if (res0.endsWith(url_exception[i])) {
        return false;
      }
    }

    // The warning is stored unless the request is the properties form submission carrying
    // opUpdate.
    if (!res0.endsWith("admin/adminProperties.jsp") || !HttpUtil.hasParameter(req, "opUpdate")) {
      JcmsContext.setWarningMsgSession(msg, req);
    }

    if (authorizedServlets == null) {
      initAuthorizedServlets();
    }

    // Authorized pages, also matched by suffix, still receive the warning but are not redirected.
    for (int i = 0; i < authorizedServlets.length; i++) {
      if (res0.endsWith(authorizedServlets[i])) {
        return false;
      }
    }

    // Administrators are sent to the properties page to complete the setup. Everyone else, logged
    // or not, goes to the private login page.
    if (m != null && m.isAdmin()) {
      // Administrator gets redirected to the admin properties
      // enabling him to set initial parameters
      JcmsContext.sendRedirect("admin/adminProperties.jsp", req, res);
      // Stop here for current request
      return true;
    }

    // By default for non-admin user, redirect to login page.
    JcmsContext.sendRedirect(ResourceHelper.getPrivateLogin(), req, res);
    return true;
  }

}
