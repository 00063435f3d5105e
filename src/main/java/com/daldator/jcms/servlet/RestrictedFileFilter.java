/*
 * Guards direct requests for files on disk. When the channel is unavailable or in fail-safe mode,
 * REST requests get a 503 status and other requests are redirected to a not-available page.
 * Otherwise checkAccess decides whether the request proceeds. It can end the request with a
 * status, a redirect to a forbidden page, or a redirect to a resized thumbnail. If the request
 * proceeds, the chain serves the file and trackAccess then records the read, with partial-content
 * responses counted only for ranges that start at zero. Requests carrying a valid JSync ticket
 * attribute bypass both the access check and the tracking.
 */
package com.daldator.jcms.servlet;

import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.authentication.handlers.AuthKeyAuthenticationHandler;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.restlet.data.Status;

public class RestrictedFileFilter extends JcmsServletFilter implements Filter, JcmsConstants {

  public static final String REVISION = "$Revision: 107686 $";

  private static final Logger logger = Logger.getLogger(RestrictedFileFilter.class);

  private FilterConfig config;
  /**
   * Fetched lazily on the first request and cleared in destroy, after which the next request
   * fetches it again.
   */
  private Channel      channel;
  
  @Override
  public void init(FilterConfig filterConfig) {
    config = filterConfig;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
      ServletException {
    
    if(!processFilter(request)) {
      chain.doFilter(request, response);
      return;
    }

    if (channel == null) {
      channel = Channel.getChannel();
    }

    HttpServletRequest  req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    if (channel == null) {
      chain.doFilter(req, res);
      return;
    }

    if (!channel.isAvailable() || channel.isFailSafeMode()) {
      if (RestUtil.isRest(req)) {
        res.setStatus(Status.SERVER_ERROR_SERVICE_UNAVAILABLE.getCode());
      } else {
        // The full original URL is encoded into the redirect parameter.
        res.sendRedirect(ServletUtil.getBaseUrl(req) + "front/notAvailable.jsp?" + "redirect=" + ServletUtil.encodeURL(ServletUtil.getUrl(req)));
      }
      return;
    }

    if (channel.isReverseProxyEnabled()) {
      channel.processReverseProxyRequest(req);
    }

    // When checkAccess returns false it has already set a status or sent a redirect, so the chain
    // must not run.
    if (!checkAccess(req, res)) {
      return;
    }

    // Add Content-Encoding header to force browser to expand .svgz files
    String resourcePath = ServletUtil.getResourcePath(req);
    // The decoded path is tested, so a path such as "maps/area.svgz" gets a gzip encoding header
    // and the browser decompresses the file.
    if (Util.notEmpty(resourcePath) && ServletUtil.decodeURL(resourcePath).endsWith(".svgz")) {
      res.addHeader("Content-Encoding", "gzip");
    }

    // The start time is taken before the chain runs, so the duration passed to analytics includes
    // serving the file.
    long startTime = System.currentTimeMillis();
    chain.doFilter(req, res);

    // Partial content requests (206) are tracked only once, see performTrackAccess
    if (performTrackAccess(res.getStatus(), req)) {
      trackAccess(req, res, startTime);
    }

  }

  /**
   * Verify if performing the access on the request is required
   * <p>
   * Should be performed when not partial content (206) or when the range partial is on the start of the file.
   * </p>
   * 
   * @return true to perform the access, false otherwise
   */
  private boolean performTrackAccess(int statusCode, HttpServletRequest req) {
    // Normal
    if (statusCode != HttpServletResponse.SC_PARTIAL_CONTENT) {
      return true;
    }
    else {
      String range = req.getHeader("Range");
      // Example: "bytes=0-499" becomes "0-499" and is tracked, while "bytes=500-999" is not
      // tracked. A 206 response without a Range header gives "" and is not tracked.
      range = Util.notEmpty(range) ? range.substring(range.indexOf("=") + 1, range.length()) : "";
      return range.startsWith("0");
    }
  }

  /**
   * Register access of the File
   */
  void trackAccess(HttpServletRequest req, HttpServletResponse res, long startTime) throws IOException {
    // Skip if JSyncTicket
    if (Util.toBoolean(req.getAttribute("RequestHasValidJSyncTicket"), false)) {
      return;
    }

    // This method runs after the chain has served the file, so it only records statistics and
    // never changes the response.
    String resourcePath = ServletUtil.getResourcePath(req);
    Member logged = (Member) req.getAttribute("loggedMember");
    if (logger.isDebugEnabled()) {
      logger.debug("trackAccess for '" + resourcePath + "'");
    }

    // When the path maps to a document, one read is tracked for it. Non-image documents are also
    // tagged for page statistics in the "Download" zone with the elapsed time.
    FileDocument fd = FileDocument.getFileDocumentFromFilename(resourcePath);
    if (fd != null) {
      fd.trackReader(logged, 1);
      Object obj = req.getAttribute("trace");
      if (obj != null && obj instanceof HashMap) {
        HashMap map = (HashMap) obj;
        map.put("zone", "public");
        map.put("document", fd.getId());
      }
      // This may be null when no earlier filter set a language; it is used only for the document
      // title.
      String userLang = (String) req.getAttribute("userLang");
      // Tracking only for real file
      if (!fd.isImage()) {
        req.setAttribute("DALDATOR_STATTHISPAGE", "true");
        req.setAttribute("zone", "Download");
        req.setAttribute("publication", fd);
        req.setAttribute("title", fd.getTitle(userLang));
        AnalyticsManager.appendPageEvent(req, System.currentTimeMillis() - startTime);
      }
    } else {
      // PDF Download and Stats
      trackPDFDownload(resourcePath, logged);
    }

  }

  /**
   * Tracking downloads of generated files (i.e. PDF).
   */
  private void trackPDFDownload(String resourcePath, Member logged) {
    // Check
    if (!FileDocument.isGeneratedPDF(resourcePath)) {
      // Only generated PDFs are tracked here. Other unmapped paths are ignored.
      return;
    }
    // Get FileDocument
    AssociatedFilesManager afm = AssociatedFilesManager.getInstance();
    // The generated file is mapped back to the file it came from, and the read is credited to the
    // document owning that source file.
    FileDocument fd = FileDocument.getFileDocumentFromFile(afm.getOriginatedFile(new File(channel.getRealPath(resourcePath))));
    if (fd == null) {
      return;
    }

    // trackReader
    fd.trackReader(logged, 1);
  }

  /**
   * Returns true to let the chain serve the file. On false the response has already been handled.
   */
  boolean checkAccess(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // Skip if JSyncTicket
    if (Util.toBoolean(req.getAttribute("RequestHasValidJSyncTicket"), false)) {
      return true;
    }

    // Init
    String resourcePath = ServletUtil.getResourcePath(req);
    if (logger.isDebugEnabled()) {
      logger.debug("checkAccess for '" + resourcePath + "'");
    }

    // Get Logged Member
    Member logged = (Member) req.getAttribute("loggedMember");
    Member authKeyMember = AuthKeyAuthenticationHandler.checkAuthenticationFromAuthKey(req);
    // A valid AuthKey Member overrides loggedMember
    if (authKeyMember != null && authKeyMember.isValidAccount()) {
      if (logger.isDebugEnabled() && !JcmsUtil.isSameId(logged, authKeyMember)) {
        logger.debug("Override loggedMember with member retrieved from authkey : '" + authKeyMember.getFullName() + "' (" + authKeyMember.getId() + ")");
      }
      logged = authKeyMember;
    }
    // Get File/Folder
    File resourceFile = new File(channel.getRealPath(ServletUtil.decodeURL(resourcePath)));
    // File does not exist
    if (!resourceFile.exists()) {
      // Existence is checked on the decoded path, while the permission check and document lookup
      // below use the raw resource path.
      res.setStatus(Status.CLIENT_ERROR_NOT_FOUND.getCode());
      return false;
    }
    // Directory listing
    else if (resourceFile.isDirectory()) {
      res.setStatus(Status.CLIENT_ERROR_FORBIDDEN.getCode());
      return false;
    }
    // jsp file: they should be reached only through the associated servlet
    else if (IOUtil.getExtension(resourceFile).endsWith("jsp")) {
      // JSP files are refused even when they exist: browser requests are redirected to the
      // forbidden page and REST requests get 401.
      logger.debug("Access to JSP file forbidden");
      if (!RestUtil.isRest(req)) {
        res.sendRedirect(ServletUtil.getBaseUrl(req) + "front/forbidden.jsp");
      } else {
        res.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED.getCode());
      }
      return false;
    }

    // Accessibility
    int status = channel.checkMemberAccessFile(resourcePath, logged, (Set) req.getSession().getAttribute("com.daldator.jcms.servlet.RestrictedFileFilter.SESSION_AUTHORIZED_FILENAMES_SET"));
    // Not allowed to access
    if (status == 2) {
      // A result of 2 from checkMemberAccessFile denies access. The session's set of authorized
      // filenames, which may be absent, is passed along to that check.
      if (logger.isDebugEnabled()) {
        logger.debug("Member (" + logged + ") not allowed to access file");
      }
      if (!RestUtil.isRest(req)) {
        res.sendRedirect(ServletUtil.getBaseUrl(req) + "front/forbidden.jsp?redirect=" + ServletUtil.encodeURL(ServletUtil.getUrl(req, false)));
      } else if (logged == null) {
        res.setStatus(Status.CLIENT_ERROR_FORBIDDEN.getCode());
      } else {
        res.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED.getCode());
      }
      JcmsUtil.logSecurityIssue(logger, "Forbidden access to restricted file " + resourcePath);
      return false;
    }
    // Allowed to access over non-https: prevent shared caching
    else if (status == 1 && !"https".equals(req.getScheme()) && !ServletUtil.getBaseUrl(req).startsWith("https")) {
      // These headers are added only when both the request scheme and the base URL are not https.
      res.addHeader("Cache-Control", "private");
      res.addHeader("Pragma", "no-cache");
      logger.debug("no-cache");
    }

    // Check webImage
    FileDocument fd = FileDocument.getFileDocumentFromFilename(resourcePath);
    // Example: "?w=200" gives width 200 and height 0, and a thumbnail of that size is looked up.
    // Missing or invalid values fall back to 0, and with both at 0 the original file is served.
    if (fd != null && fd.isWebImage()) {
      // Read size settings
      int width = HttpUtil.getIntParameter(req, "w", 0);
      int height = HttpUtil.getIntParameter(req, "h", 0);
      
      if (width > 0 || height > 0) {
        // Load the associated file
        File f = new File(channel.getRealPath(fd.getFilename()));
        // Get Thumbnail
        File thumbnail = ThumbnailTag.getThumbnailFile(null, f, null, width, height);
        // A missing thumbnail is generated synchronously, and only for a member who is a worker in
        // the document's workspace. For anyone else, the original file is served.
        if (!thumbnail.exists() && logged != null && logged.isWorker(fd.getWorkspace())) {
          // Generate Thumbnail of webImage
          ThumbnailTag.createThumbnailNow(null, f, null, ImageFormat.JPEG, width, height, thumbnail, null);
        }
        if (thumbnail.exists()) {
          // Redirect to thumbnail
          JcmsContext.sendRedirect(channel.getRelativePath(thumbnail), req, res);
          // Returning false keeps the chain from serving the full-size image once the redirect is
          // sent.
          return false;
        }
      }

    }

    return true;
  }

  public FilterConfig getFilterConfig() {
    return config;
  }

  public void setFilterConfig(FilterConfig filterConfig) {
    config = filterConfig;
  }

  @Override
  public void destroy() {
    // Clearing the channel makes a later doFilter call fetch it again.
    channel = null;
    config = null;
  }

}
