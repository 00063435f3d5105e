/*
 * Wraps one servlet request and response, caches user data read from request attributes (logged
 * member, locale, time zone, language, country, front-office flag), and offers redirect,
 * forbidden, error, cookie and user-message helpers. Binding a request through the two-argument
 * constructor or setRequest runs forceUpdate. forceUpdate clears the cache and calls the lazy
 * getters while initDone is false, so each reads from the request, then sets initDone so later
 * calls return the cached values. Before any request is bound, the getters return the field
 * defaults. The static helpers work on any request by storing redirect targets, messages and
 * toasts as request or session attributes; the instance forms delegate to them with the bound
 * request. The workspace has its own flag, so it can be resolved again without a full refresh.
 */
package com.daldator.jcms.context;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.uicomponent.topbar.TopbarHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.upload.FileUploadOptions;
import com.daldator.jcms.upload.UploadManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.Schedule;
import com.daldator.util.Browser;
import com.daldator.util.ServletUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

public class JcmsContext implements JcmsConstants {

  public static final String REVISION = "$Revision: 135354 $";

  private static final Logger logger = Logger.getLogger(JcmsContext.class);

  //
  // STATIC
  // --------------------------------------------------------------------------
  //
  protected static final Channel channel = Channel.getChannel();

  //
  // MAIN OBJECTS
  // --------------------------------------------------------------------------
  //
  protected boolean initDone = false;
  /**
   * Set once getWorkspace has resolved a workspace from a bound request. It is kept apart from
   * initDone so forceWorkspaceUpdate can force a new lookup without recomputing the rest.
   * forceUpdate need not clear it, because getWorkspace also recomputes while initDone is false.
   */
  protected boolean initWorkspace = false;

  /**
   * The lazy getters read this only while initDone is false; getWorkspace also reads it when
   * initWorkspace is false. Replacing it through setRequest recomputes every cached value.
   */
  protected HttpServletRequest request;
  protected HttpServletResponse response;
  /**
   * isLogged, isAdmin and isDBMember are derived from loggedMember only in setLoggedMember, so
   * they match the member whenever it is changed through that method.
   */
  protected boolean isLogged = false;
  protected boolean isAdmin = false;
  protected boolean isDBMember = false;
  protected boolean isDebug = false;
  protected boolean isDebugTemplatePath = false;
  protected Member loggedMember = null;
  protected Locale userLocale = null;
  protected ZoneId userZoneId = null;
  protected String userLang = null;
  protected String userCountry = null;
  protected Workspace workspace = null;
  protected Browser browser = null;
  protected Caddy caddy = null;
  /**
   * Front-office flag copied from the request attribute 'inFO'. It selects the request workspace
   * in getWorkspace and makes addCookie queue cookies instead of writing them.
   */
  protected boolean inFO = false;
  protected boolean isAjaxRequest = false;

  //
  // CONSTRUCTOR
  // --------------------------------------------------------------------------
  //

  public JcmsContext() {
  }

  /**
   * Binding the request runs forceUpdate, so the cache is filled before the constructor returns.
   * The response is set afterwards, and no getter called during that refresh reads it.
   */
  public JcmsContext(HttpServletRequest req, HttpServletResponse res) {
    setRequest(req);
    setResponse(res);
  }

  /**
   * Clears the cached values, then calls the lazy getters while initDone is false so each reads
   * the current request; setting initDone at the end freezes them. The browser, caddy and
   * template-debug flag are not cleared here, but their getters test initDone and so recompute
   * anyway. With a null request nothing is read and the cleared fields keep their defaults.
   */
  public void forceUpdate() {
    initDone = false;
    isLogged = false;
    isAdmin = false;
    isDBMember = false;
    isDebug = false;
    loggedMember = null;
    userLocale = null;
    userZoneId = null;
    userLang = null;
    userCountry = null;
    workspace = null;
    inFO = false;
    isAjaxRequest = false;
    // getLoggedMember runs first so the derived login flags are set. getBrowser goes through
    // getSession, which calls request.getSession() and so creates an HTTP session when the client
    // has none.
    if (request != null) {
      getLoggedMember();
      getUserLocale();
      getUserZoneId();
      getUserLang();
      getUserCountry();
      isInFrontOffice();
      isDebug();
      isDebugTemplate();
      getWorkspace();
      getBrowser();
      getCaddy();
      isAjaxRequest();
    }
    // From here on the getters return cached values and ignore later changes to request attributes
    // until forceUpdate runs again.
    initDone = true;
  }

  //
  // SETTER / GETTER
  // --------------------------------------------------------------------------
  //

  public void setRequest(HttpServletRequest aRequest) {
    // Reference comparison: passing the request already bound refreshes nothing. Any other
    // request, including null replacing a bound one, triggers a full forceUpdate.
    if(this.request != aRequest){
      request = aRequest;
      forceUpdate();
    }
  }
  public HttpServletRequest getRequest() {
    return request;
  }

  public void setResponse(HttpServletResponse resp) {
    // Only stores the response; unlike setRequest, no cached value depends on it.
    if (response != resp) {
      response = resp;
    }
  }
  public HttpServletResponse getResponse() {
    return response;
  }


  public HttpSession getSession() {
    // request.getSession() creates a session when the client has none, so calling this on a
    // sessionless request has that side effect.
    return request == null ? null : request.getSession();
  }

  /**
   * Delegates to UploadManager with a new default FileUploadOptions, passing this context along
   * with the field name.
   */
  @SuppressWarnings("javadoc")
  public List<DocUploadInfo> getUploadedFiles(String name) {
    return UploadManager.getInstance().getUploadedFiles(this, name, new FileUploadOptions());
  }

  public List<DocUploadInfo> getUploadedFiles(String name, FileUploadOptions options) {
    return UploadManager.getInstance().getUploadedFiles(this, name, options);
  }
  
  @Deprecated
  @SuppressWarnings("javadoc")
  public Object getUploadedFile(String name, boolean doPut, boolean isChecked) {
    return UploadManager.getInstance().getUploadedFile(this, name, doPut, isChecked);
  }

  @Deprecated
  @SuppressWarnings("javadoc")
  public List<DocUploadInfo> getUploadedFileList(String name, boolean doPut, boolean isChecked) {
    return UploadManager.getInstance().getUploadedFileList(this, name, doPut, isChecked);
  }

  @Deprecated
  @SuppressWarnings("javadoc")
  protected DocUploadInfo retrieveUploadedFile(FileItem item, boolean doPut, boolean isChecked) {
    return UploadManager.getInstance().retrieveUploadedFile(item, doPut, isChecked);
  }

  public boolean isLogged() {
    return isLogged;
  }

  public boolean isWebdavAccess() {
    if (request == null) {
      return false;
    }
    // The flag comes only from a Boolean request attribute 'Webdav'. An absent attribute or a null
    // request reads as false, and the value is read again on every call.
    Boolean attr = (Boolean) request.getAttribute("Webdav");
    return attr == null ? false : attr.booleanValue();
  }

  public boolean isDebug() {
    if (!initDone && request != null) {
      // Computed from the 'debug' request parameter through HttpUtil.hasParameter while the cache
      // is being filled, then frozen.
      isDebug = HttpUtil.hasParameter(request, "debug");
    }
    return isDebug;
  }

  public boolean isDebugTemplate() {
    if (!initDone && request != null) {
      // The dev-mode property is tested first. With 'channel.dev-mode.enabled' false, the
      // '_debugTemplate' parameter is never read and the flag stays false whatever the request
      // asks.
      isDebugTemplatePath =  channel.getBooleanProperty("channel.dev-mode.enabled", false) && HttpUtil.getBooleanParameter(request, "_debugTemplate", false);
    }
    return isDebugTemplatePath;
  }

  public boolean isAdmin() {
    return isAdmin;
  }

  public boolean isDBMember() {
    return isDBMember;
  }

  public Member getLoggedMember() {
    if (!initDone && request != null) {
      // forceUpdate has just nulled the field, so the member comes from the 'loggedMember' request
      // attribute. setLoggedMember then recomputes the derived flags and clears them when the
      // attribute is absent.
      if (loggedMember == null) {
        loggedMember = (Member) request.getAttribute("loggedMember");
      }
      setLoggedMember(this.loggedMember);
    }
    return loggedMember;
  }

  public void setLoggedMember(Member m) {
    // Can be called after initialization to switch the member. It updates the three derived flags
    // but not the 'loggedMember' request attribute, so a later forceUpdate restores the
    // attribute's member.
    loggedMember = m;
    if (loggedMember != null) {
      isLogged = true;
      // For example, a DBMember whose isAdmin() is true makes isLogged, isAdmin and isDBMember all
      // true; null clears all three.
      isAdmin = loggedMember.isAdmin();
      isDBMember = loggedMember instanceof DBMember;
    } else {
      isLogged = false;
      isAdmin = false;
      isDBMember = false;
    }
  }

  public String getUserLang() {
    if (!initDone && request != null) {
      // userLang, userCountry, userLocale and userZoneId are plain copies of request attributes. A
      // missing attribute leaves the value null, and no default is applied here.
      userLang = (String) request.getAttribute("userLang");
    }
    return userLang;
  }

  public String getUserCountry() {
    if (!initDone && request != null) {
      userCountry = (String) request.getAttribute("userCountry");
    }
    return userCountry;
  }

  public Locale getUserLocale() {
    if (!initDone && request != null) {
      userLocale = (Locale) request.getAttribute("userLocale");
    }
    return userLocale;
  }

  public ZoneId getUserZoneId() {
    if (!initDone && request != null) {
      userZoneId = (ZoneId) request.getAttribute("userZoneId");
    }
    return userZoneId;
  }

  public boolean isInFrontOffice() {
    if (!initDone && request != null) {
      // Util.toBoolean with false as the fallback means a missing 'inFO' attribute reads as back
      // office.
      inFO = Util.toBoolean(request.getAttribute("inFO"), false);
    }
    return inFO;
  }

  public boolean isAdminZone() {
    // Not cached: each call compares the 'zone' request attribute with the AdminArea name from
    // TopbarHandler.Zone. A null request or a missing attribute gives false.
    return request != null && TopbarHandler.Zone.AdminArea.toString().equals(request.getAttribute("zone"));
  }
  
  public boolean isWorkZone() {
    // Same uncached check, against the WorkArea zone.
    return request != null && TopbarHandler.Zone.WorkArea.toString().equals(request.getAttribute("zone"));
  }

  public void forceWorkspaceUpdate() {
    // Only clears the workspace flag. The next getWorkspace call resolves the workspace again
    // while the other cached values stay frozen.
    initWorkspace = false;
  }

  public Workspace getWorkspace() {
    // Runs while the context is being refreshed or after forceWorkspaceUpdate. With a null request
    // nothing changes and initWorkspace stays false, so a later call with a bound request still
    // resolves.
    if (!initDone || !initWorkspace) {
      if(request != null){
        // Front-office and REST requests take the workspace from the request, all others from the
        // session. For example, a back-office request whose session holds no workspace falls
        // through to the channel default below. The result is null only if the channel default is
        // null too.
        workspace = isInFrontOffice() || RestUtil.isRest(request) ? Workspace.getRequestWorkspace(request) : Workspace.getSessionWorkspace(request.getSession());
        if (workspace == null) {
          workspace = channel.getDefaultWorkspace();
        } 
        initWorkspace = true;
      }
    }
    return workspace;
  }

  public Browser getBrowser() {
    if (!initDone && request != null) {
      // The Browser is cached in the session under 'clientBrowser', so it is built once per
      // session and reused by later contexts of that session. The 'analytics.resolvehost'
      // property, false by default, is passed to its constructor.
      browser = (Browser) getSession().getAttribute("clientBrowser");
      if (browser == null) {
        browser = new Browser(request, channel.getBooleanProperty("analytics.resolvehost", false));
        getSession().setAttribute("clientBrowser", browser);
      }
    }
    return browser;
  }

  public Caddy getCaddy() {
    if (!initDone && request != null) {
      // Caddy.getCaddy resolves it from the request; the result is frozen like the other cached
      // values.
      caddy = Caddy.getCaddy(request);
    }
    return caddy;
  }

  public boolean isAjaxRequest() {
    if (!initDone && request != null) {
      // Exact, case-sensitive match on the X-Requested-With header; a missing header gives false.
      isAjaxRequest = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    }
    return isAjaxRequest;
  }

  //
  // FUNCTIONS
  // --------------------------------------------------------------------------
  //
  public void sendRedirect(Data redirectData) throws IOException {
    if (redirectData == null) {
      return;
    }
    // Builds the display URL with the userLocale field from the last refresh, not the getter, then
    // goes through the validating static overload. A null Data is a no-op.
    sendRedirect(redirectData.getDisplayUrl(userLocale), request, response);
  }

  public void sendRedirect(String url) throws IOException {
    sendRedirect(url, this.request, this.response);
  }

  public void sendForbidden() throws IOException {
    sendForbidden(request, response);
  }

  public static void sendRedirect(String url, HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Always validates the URL; the four-argument form lets a caller skip validation.
    sendRedirect(url, true, req, res);
  }
  
  
  /**
   * Redirects to the given URL. The status code is read from the property
   * 'channel.redirect' (302 by default), overridden in front-office by
   * 'channel.redirect.front-office' and by the request attribute
   * 'force-redirect-status-code' when it is positive.
   * 
   * @apiNote When <code>validate</code> is true, an URL refused by
   *          {@link HttpUtil#isValidHttpUrl(String)} is replaced by the
   *          webapp root.
   */
  public static void sendRedirect(String url, boolean validate, HttpServletRequest req, HttpServletResponse res) throws IOException {    
    // An empty URL, or a missing request or response, makes the call a silent no-op: no status,
    // header or attribute is set.
    if (Util.isEmpty(url) || req == null || res == null) {
      return;
    }
    
    if (validate && !HttpUtil.isValidHttpUrl(url)) {
      JcmsUtil.logSecurityIssue(logger,
                                "Redirect attempt to invalid URL '" + url
                                    + "'. User will be redirected to webapp root. Update configuration if URL should be authorized (see javadoc for HttpUtil.isValidHttpUrl()).");
      // An invalid target is logged as a security issue and replaced by the webapp base URL, so a
      // redirect still happens.
      url = ServletUtil.getBaseUrl(req);
    }

    // A redirection to front/forbidden.jsp is handled as a forbidden access
    if (url.indexOf("front/forbidden.jsp") >= 0) {
      // Checked after validation and before any rewriting. sendForbidden builds its own URL and
      // never calls back into sendRedirect.
      sendForbidden(req, res);
      return;
    }

    // Only targets that are neither absolute nor rooted at '/' get the base URL prepended. For
    // example, 'jcms/edit.jsp' becomes the base URL followed by that path, while '/jcms/edit.jsp'
    // is left as it is.
    if (!URLUtils.isAbsoluteUrl(url) && !url.startsWith("/")) {
      // Relative URLs are made absolute
      url = ServletUtil.getBaseUrl(req) + url;
    }

    if (channel.isReverseProxyEnabled()) {
      // we add the reverse proxy host to the URL
      url = channel.processReverseProxyRedirect(req, url);
    }

    // The target is stored on the request even when no header can be sent, so it is available
    // inside an include or after commit. It keeps any escaped ampersands, because unescaping
    // happens only for the header below.
    req.setAttribute("redirect", url);
    // An included request or a committed response cannot change status or headers, so in either
    // case nothing is written.
    boolean isInclude = (req.getAttribute("javax.servlet.include.request_uri") != null);
    boolean isCommitted = res.isCommitted();
    if (!isInclude && !isCommitted) {
      url = ServletUtil.unescapeAmpersand(url);
      int status = channel.getIntegerProperty("channel.redirect", HttpServletResponse.SC_MOVED_TEMPORARILY);
      
      // detect if we are in front-office
      boolean isFO = Util.toBoolean(req.getAttribute("inFO"), false);
      
      // Read from the request attribute, since this static method has no context fields to use.
      if (isFO) {
        status = channel.getIntegerProperty("channel.redirect.front-office", status);
      }
      
      // Potential override by the developer.
      int forcedStatusCode = Util.toInt(req.getAttribute("force-redirect-status-code"), -1);
      // Example: with 'channel.redirect' at 302, the front-office property at 301 and this
      // attribute at 307, the status is 307. An absent attribute reads as -1, and any value up to
      // 0 leaves 301.
      if (forcedStatusCode > 0) {
        status = forcedStatusCode;
      }
      
      // Status and Location are set directly rather than through sendRedirect, so a configured
      // code other than 302 can be used.
      res.setStatus(status);
      res.setHeader("Location", url);
    }
  }

  public static void sendForbidden(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // The caller's stack trace is logged at warn level, but only when debug logging is enabled.
    if (logger.isDebugEnabled()) {
      logger.warn("A send forbidden occurs: here is the stackTrace of the caller:\n" + Util.getCurrentStackTrace());
    }
    
    // Nothing is flagged or sent unless both the request and the response are present.
    if (req == null || res == null) {
      return;
    }
    // Flag that the request has been dropped.
    
    req.setAttribute("jcms.forbidden", Boolean.TRUE);
    
    // A configured 'forbidden' URL is taken from HttpUtil.getValidHttpUrl. Only when that URL is
    // empty does the method log the access and use the fallbacks below.
    String url = HttpUtil.getValidHttpUrl(req, "forbidden");
    if (Util.isEmpty(url)) {
      JcmsUtil.logForbiddenAccess(logger, req);
      // REST calls get a detailed 403 body, in the content type named by the
      // 'responseContentTypeName' attribute, instead of a redirect.
      if(RestUtil.isRest(req)){
        RestUtil.sendDetailedError(res, HttpServletResponse.SC_FORBIDDEN, null, null, (String)req.getAttribute("responseContentTypeName"));
        
        return;
      } 
      // If we have no FORBIDDEN URL configured 
      // we default to old redirection
      if (!HttpUtil.accept(req, "text/html")) {
        // Clients that do not accept text/html get a plain 403 rather than a redirect to an HTML
        // page.
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      
      // The current URL is encoded so it travels as a single value of the 'redirect' parameter.
      url = "front/forbidden.jsp?redirect=" + ServletUtil.encodeURL(ServletUtil.getUrl(req));
    } 
    
    // The configured or fallback path is made context-relative here. For example, with context
    // path '/jcms' the fallback becomes '/jcms/front/forbidden.jsp?redirect=...'.
    url = ServletUtil.getContextPath(req) + "/" + url;
    
    if (channel.isReverseProxyEnabled()) {
      url = channel.processReverseProxyRedirect(req, url);
    }
    
    // As in sendRedirect, the target is recorded even when an include or a committed response
    // prevents the redirect. Here the container's sendRedirect is used, with its default status.
    req.setAttribute("redirect", url);
    boolean isInclude = (req.getAttribute("javax.servlet.include.request_uri") != null);
    boolean isCommitted = res.isCommitted();
    if (!isInclude && !isCommitted) {
      res.sendRedirect(url);
    }
  }

  public void sendError(int errorCode, String msg) {
    HttpServletResponse response = getResponse();
    try {
      // Any failure, including one caused by a committed or null response, is caught and logged at
      // info level, so callers never see an exception.
      response.sendError(errorCode, msg);
    } catch (Exception ex) {
      logger.info("Could not send an error response to the client: " + ex.getMessage(), ex);
    }
  }

  public void sendError(int errorCode) {
    HttpServletResponse response = getResponse();
    try {
      response.sendError(errorCode);
    } catch (Exception ex) {
      logger.info("Could not send an error response to the client: " + ex.getMessage(), ex);
    }
  }
  
  public void addCookie(Cookie aCookie) {
    if(request == null || response == null){
      return;
    }
    
    // In front office, or once the response is committed, the cookie is appended to the request
    // attribute 'cookieList', created on first use, instead of being written on the response.
    // Otherwise it goes straight onto the response.
    if(isInFrontOffice() || response.isCommitted()){
      ArrayList<Cookie> lAl = (ArrayList<Cookie>)(request.getAttribute("cookieList")); 
      if (lAl==null) {
        lAl = new ArrayList<Cookie>();
        request.setAttribute("cookieList", lAl);
      }
      lAl.add(aCookie);
      
    } else {
      response.addCookie(aCookie);
    }
  }
  
  public String getContextPath() {
    return request == null ? null : ServletUtil.getContextPath(request);
  }

  /** Return the base Url of the current request. */
  public String getBaseUrl() {
      return request == null ? null : ServletUtil.getBaseUrl(request);
  }

  /**
   * Thin delegate to PortalManager using the bound request.
   */
  public String getUrlWithCommonUpdatedParams(String[] commonParams, String[] updatedParams, boolean postParamAdded) {
    return PortalManager.getUrlWithCommonUpdatedParams(getRequest(), commonParams, updatedParams, postParamAdded);
  }

  /**
   * Instance forms of the message setters pass this context's request to the static versions.
   */
  public void setSuccessMsg(String msg) {
    setSuccessMsg(msg, this.request);
  }
  
  public void setSuccessMsgSession(String msg) {
    setSuccessMsgSession(msg, this.request);
  }
  
  public void setInfoMsg(String msg) {
    setInfoMsg(msg, this.request);
  }
  
  public void setInfoMsgSession(String msg) {
    setInfoMsgSession(msg, this.request);
  }

  public void setWarningMsg(String msg) {
    setWarningMsg(msg, this.request);
  }
  
  public void setWarningMsgSession(String msg) {
    setWarningMsgSession(msg, this.request);
  }
  
  public void setErrorMsg(String msg) {
    setErrorMsg(msg, this.request);
  }
  
  public void setErrorMsgSession(String msg) {
    setErrorMsgSession(msg, this.request);
  }
  
  /**
   * Single-valued: a second call in the same request overwrites the earlier success message. A
   * null request is ignored.
   */
  public static void setSuccessMsg(String msg, HttpServletRequest req) {
    if(req == null){
      return;
    }
    req.setAttribute("successMsg", msg);
  }
  
  public static void setSuccessMsgSession(String msg, HttpServletRequest req) {
    if(req == null){
      return;
    }
    // Session-scoped variant: the message stays available to later requests of the same session,
    // for example after a redirect, until it is overwritten. getSession() creates a session if
    // needed.
    req.getSession().setAttribute("successMsg", msg);
  }
  
  public static void setInfoMsg(String msg, HttpServletRequest req) {
    if(req == null){
      return;
    }
    req.setAttribute("infoMsg", msg);
  }
  
  public static void setInfoMsgSession(String msg, HttpServletRequest req) {
    if(req == null){
      return;
    }
    req.getSession().setAttribute("infoMsg", msg);
  }
  
  public static void setWarningMsg(String msg, HttpServletRequest req) {
    if(req == null){
      return;
    }
    req.setAttribute("warningMsg", msg);
  }
  
  public static void setWarningMsgSession(String msg, HttpServletRequest req) {
    if(req == null){
      return;
    }
    req.getSession().setAttribute("warningMsg", msg);
  }
  
  public static void setErrorMsg(String msg, HttpServletRequest req) {
    if(req == null){
      return;
    }
    req.setAttribute("errorMsg", msg);
  }
  
  public static void setErrorMsgSession(String msg, HttpServletRequest req) {
    if(req == null){
      return;
    }
    req.getSession().setAttribute("errorMsg", msg);
  }
  
  public static String getSuccessMsg(HttpServletRequest req) {
    // Unlike the setters, these getters dereference req directly, so it must not be null. They
    // return the raw attribute, or null when it is unset.
    return (String)req.getAttribute("successMsg");
  }
  
  public static String getSuccessMsgSession(HttpServletRequest req) {
    // getSession() here also creates a session when none exists.
    return (String)req.getSession().getAttribute("successMsg");
  }
  
  public static String getInfoMsg(HttpServletRequest req) {
    return (String)req.getAttribute("infoMsg");
  }
  
  public static String getInfoMsgSession(HttpServletRequest req) {
    return (String)req.getSession().getAttribute("infoMsg");
  }
  
  public static String getWarningMsg(HttpServletRequest req) {
    return (String)req.getAttribute("warningMsg");
  }
  
  public static String getWarningMsgSession(HttpServletRequest req) {
    return (String)req.getSession().getAttribute("warningMsg");
  }
  
  public static String getErrorMsg(HttpServletRequest req) {
    return (String)req.getAttribute("errorMsg");
  }
  
  public static String getErrorMsgSession(HttpServletRequest req) {
    return (String)req.getSession().getAttribute("errorMsg");
  }
  
  private static void updateToastrCollection(HttpServletRequest req, String collectName, JcmsToastr toastr) {
    // Toasts keep their insertion order, and the LinkedHashSet ignores a toast equal to one
    // already present, so adding the same toast twice shows it once.
    Set<JcmsToastr> toastrCollect = (Set<JcmsToastr>) req.getAttribute(collectName);
    if(toastrCollect == null){
      toastrCollect = new LinkedHashSet<JcmsToastr>();
      req.setAttribute(collectName, toastrCollect);
    }
    toastrCollect.add(toastr);
  }
  
  private static void updateSessionToastrCollection(HttpServletRequest req, String collectName, JcmsToastr toastr) {
    // Same kind of set, stored in the session, so toasts added here stay until removed from it.
    Set<JcmsToastr> toastrCollect = (Set<JcmsToastr>) req.getSession().getAttribute(collectName);
    if(toastrCollect == null){
      toastrCollect = new LinkedHashSet<JcmsToastr>();
      req.getSession().setAttribute(collectName, toastrCollect);
    }
    toastrCollect.add(toastr);
  }
  
  public static void removeMessage(HttpServletRequest req, List<JcmsMessage> msgs){
    // A null or empty list is a no-op. req must be non-null, and its session is created if
    // missing.
    if(Util.isEmpty(msgs)){
      return;
    }
    // Remove from session list if exists
    List<JcmsMessage> msgList = (List<JcmsMessage>) req.getSession().getAttribute("jcmsMsgList");
    if(msgList!= null){
      for(JcmsMessage msg: msgs){
        // List.remove drops only the first equal element. The request list accepts duplicates, so
        // copies of a message can remain there after one removal.
        msgList.remove(msg);
      }
    }
    // Remove from request list if exists
    msgList = (List<JcmsMessage>) req.getAttribute("jcmsMsgList");
    if(msgList!= null){
      for(JcmsMessage msg: msgs){
        msgList.remove(msg);
      }
    }
  }
  
  /**
   * Single-message form: a null message is a no-op. Like the list form, it removes only the first
   * equal entry from each of the two lists.
   */
  public static void removeMessage(HttpServletRequest req, JcmsMessage msg){
    if(msg == null){
      return;
    }
    // Remove from session list if exists
    List<JcmsMessage> msgList = (List<JcmsMessage>) req.getSession().getAttribute("jcmsMsgList");
    if(msgList!= null){
      msgList.remove(msg);
    }
    // Remove from request list if exists
    msgList = (List<JcmsMessage>) req.getAttribute("jcmsMsgList");
    if(msgList!= null){
      msgList.remove(msg);
    }
  }
  
  private static void updateRequestList(HttpServletRequest req, String listName, JcmsMessage msg) {
    // A plain LinkedList is used at request scope, and duplicates are kept, so the same message
    // added twice appears twice.
    List<JcmsMessage> msgList = (List<JcmsMessage>) req.getAttribute(listName);
    if(msgList == null){
      // Ordered collection to keep message insertion order
      msgList = new LinkedList<JcmsMessage>();
      req.setAttribute(listName, msgList);
    }
    msgList.add(msg);
  }
  
  private static void updateSessionList(HttpServletRequest req, String listName, JcmsMessage msg) {
    List<JcmsMessage> msgList = (List<JcmsMessage>) req.getSession().getAttribute(listName);
    if(msgList == null){
      // The session list is synchronized because one session can be used by concurrent requests.
      // The contains() check below keeps each equal message only once.
      msgList = Collections.synchronizedList(new LinkedList<JcmsMessage>());
      
      req.getSession().setAttribute(listName, msgList);
    }
    
    if(!msgList.contains(msg)){
      msgList.add(msg);
    }
    
  }
  
  public void addToastr(JcmsToastr toastr) {
    addToastr(request, toastr);
  }
  
  public void addToastrSession(JcmsToastr toastr) {
    addToastrSession(request, toastr);
  }
  
  public static void addToastr(HttpServletRequest req, JcmsToastr toastr) {
    if(req == null){
      return;
    }
    // Request and session toasts share the attribute name 'jcmsToastrCollection' but live in
    // different scopes.
    updateToastrCollection(req, "jcmsToastrCollection", toastr);
  }
  
  public static void addToastrSession(HttpServletRequest req, JcmsToastr toastr) {
    if(req == null){
      return;
    }
    updateSessionToastrCollection(req, "jcmsToastrCollection", toastr);
  }

  public static Set<JcmsToastr> getToastrSessionCollection(HttpServletRequest req) {
    Set<JcmsToastr> toastrCollection = (Set<JcmsToastr>) req.getSession().getAttribute("jcmsToastrCollection");
    // Absent and empty collections both give null, so callers test only for null. A non-empty set
    // is returned itself, not a copy.
    return toastrCollection == null ? null : toastrCollection.isEmpty() ? null : toastrCollection;
  }

  public static Set<JcmsToastr> getToastrCollection(HttpServletRequest req) {
    Set<JcmsToastr> toastrCollection = (Set<JcmsToastr>) req.getAttribute("jcmsToastrCollection");
    return toastrCollection == null ? null : toastrCollection.isEmpty() ? null : toastrCollection;
  }
  
  public void addMsg(JcmsMessage msg) {
    addMsg(request, msg);
  }
  
  public void addMsgSession(JcmsMessage msg) {
    addMsgSession(request, msg);
  }
  
  public static void addMsg(HttpServletRequest req, JcmsMessage msg) {
    if(req == null){
      return;
    }
    // Request and session messages share the name 'jcmsMsgList'; removeMessage clears a message
    // from both.
    updateRequestList(req, "jcmsMsgList", msg);
  }
  
  public static void addMsgSession(HttpServletRequest req, JcmsMessage msg) {
    if(req == null){
      return;
    }
    updateSessionList(req, "jcmsMsgList", msg);
  }
  
  public static List<JcmsMessage> getMsgList(HttpServletRequest req) {
    List<JcmsMessage> msgList = (List<JcmsMessage>) req.getAttribute("jcmsMsgList"); 
    // Returns the stored list itself, or null when it is absent or empty.
    return msgList == null ? null : msgList.isEmpty() ? null : msgList;
  }
  
  public static List<JcmsMessage> getMsgSessionList(HttpServletRequest req) {
    List<JcmsMessage> sessionList = (List<JcmsMessage>) req.getSession().getAttribute("jcmsMsgList"); 
    return sessionList == null ? null : sessionList.isEmpty() ? null : sessionList;
  }
  
  //
  // Select SUCCESS messages 
  //
  public static List<JcmsMessage> getSuccessMsgList(HttpServletRequest req) {
    // select copies the list before filtering, so the stored list is left intact. A missing list,
    // or one whose messages all fail the selector, gives null.
    List<JcmsMessage> msgList = select( (List<JcmsMessage>) req.getAttribute("jcmsMsgList"), LevelSelector.SUCCESS ); 
    return msgList == null ? null : msgList.isEmpty() ? null : msgList;
  }
  
  public static List<JcmsMessage> getSuccessMsgSessionList(HttpServletRequest req) {
    List<JcmsMessage> sessionList = select( (List<JcmsMessage>) req.getSession().getAttribute("jcmsMsgList"), LevelSelector.SUCCESS); 
    return sessionList == null ? null : sessionList.isEmpty() ? null : sessionList;
  }
  
  //
  // Select INFO messages 
  //
  public static List<JcmsMessage> getInfoMsgList(HttpServletRequest req) {
    List<JcmsMessage> msgList = select( (List<JcmsMessage>) req.getAttribute("jcmsMsgList"), LevelSelector.INFO ); 
    return msgList == null ? null : msgList.isEmpty() ? null : msgList;
  }
  
  public static List<JcmsMessage> getInfoMsgSessionList(HttpServletRequest req) {
    List<JcmsMessage> sessionList = select( (List<JcmsMessage>) req.getSession().getAttribute("jcmsMsgList"), LevelSelector.INFO); 
    return sessionList == null ? null : sessionList.isEmpty() ? null : sessionList;
  }
  
  //
  // Select WARN messages 
  //
  public static List<JcmsMessage> getWarningMsgList(HttpServletRequest req) {
    List<JcmsMessage> msgList = select( (List<JcmsMessage>) req.getAttribute("jcmsMsgList"), LevelSelector.WARN ); 
    return msgList == null ? null : msgList.isEmpty() ? null : msgList;
  }
  
  public static List<JcmsMessage> getWarningMsgSessionList(HttpServletRequest req) {
    List<JcmsMessage> sessionList = select( (List<JcmsMessage>) req.getSession().getAttribute("jcmsMsgList"), LevelSelector.WARN); 
    return sessionList == null ? null : sessionList.isEmpty() ? null : sessionList;
  }
  
  //
  // Select ERROR messages 
  //
  public static List<JcmsMessage> getErrorMsgList(HttpServletRequest req) {
    List<JcmsMessage> msgList = select( (List<JcmsMessage>) req.getAttribute("jcmsMsgList"), LevelSelector.ERROR ); 
    return msgList == null ? null : msgList.isEmpty() ? null : msgList;
  }
  
  public static List<JcmsMessage> getErrorMsgSessionList(HttpServletRequest req) {
    List<JcmsMessage> sessionList = select( (List<JcmsMessage>) req.getSession().getAttribute("jcmsMsgList"), LevelSelector.ERROR); 
    return sessionList == null ? null : sessionList.isEmpty() ? null : sessionList;
  }
  
  public String glp(String key, Object... args){
    // Localizes through JcmsUtil.glp in the cached user language, which is null when the request
    // had no 'userLang' attribute.
    return JcmsUtil.glp(getUserLang(), key, args);
  }
  
  // The following methods add a warning message when validation fails
  
  @SuppressWarnings("javadoc")
  public boolean validateSchedule(String schedule) {
    // Parses only to check the syntax. On ParseException the schedule text is put into a localized
    // warning, which replaces any warning already set on the request, and false is returned.
    try {
      Schedule.parse(schedule);
      return true;
    } catch (ParseException e) {
      setWarningMsg(glp("ui.com.lbl.schedule-with-syntax-error", schedule));
      return false;
    }
  }
  
  @SuppressWarnings("javadoc")
  public boolean validateRegexp(String regexp) {
    // Same pattern as validateSchedule, with Util.validateRegexp as the check.
    if (Util.validateRegexp(regexp)) {
      return true;
    } else {
      setWarningMsg(glp("ui.com.lbl.regexp-with-syntax-error", regexp));
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  public static List<JcmsMessage> select(Collection<? extends JcmsMessage> jcmsMsgList, JcmsMessageSelector selector) { 
    // A null collection gives null.
    if(jcmsMsgList == null) {
      return null;
    }
    // Clone
    if(selector == null && (jcmsMsgList instanceof LinkedList)) {
      // With no selector, a LinkedList is returned as a shallow clone, so the caller can change
      // the copy without touching the stored list.
      return (List<JcmsMessage>)((LinkedList<?>)jcmsMsgList).clone();
    }
    List<JcmsMessage> selected = null;
    // Shallow copy first
    if(selector != null){
      // Copies into a new LinkedList first, because applySelector removes from the list it is
      // given.
      selected = new LinkedList<JcmsMessage>(jcmsMsgList);
      // Apply selector
      selected = JcmsContext.applySelector(selected, selector);
    }
    return selected; 
  }
  
  public static List<JcmsMessage> applySelector(List<JcmsMessage> list, JcmsMessageSelector selector) {
    // A null list or a null selector returns the argument unchanged.
    if (list == null || selector == null) {
      return list;
    }
    
    // Filters in place through the iterator, which avoids a ConcurrentModificationException. For
    // example, [a, b, c] with a selector accepting only b becomes [b], and the same list object is
    // returned.
    for (Iterator<JcmsMessage> it = list.iterator(); it.hasNext();) {
      JcmsMessage msg = it.next();
      if (!selector.isSelected(msg)) {
        it.remove();
      }
    }
    
    return list;
  }
  
  public void updateWorkspace(Workspace ws){
    // Stores the workspace as the 'workspace' request attribute, then runs a full forceUpdate,
    // which also re-reads the member, locale and the other cached values. Nothing happens if
    // Util.notEmpty rejects the request or the workspace.
    if(Util.notEmpty(getRequest()) && Util.notEmpty(ws)){
      getRequest().setAttribute("workspace", ws);
      forceUpdate();
    }
  }
}
