/*
 * Handles one WebDAV request: it filters clients by IP address, asks for HTTP Basic or Digest
 * credentials when no member is attached to the request, and rewrites a one-segment path that
 * names a file document into that document's full category path. authenticate runs first, and
 * initAfterAuthentication then runs only for an authenticated member. initAfterAuthentication
 * initializes the shared file system, answers with a 301 redirect when the raw path was rewritten,
 * and otherwise stores the workspace in the session. Path and destination headers are resolved
 * once and cached per instance. The compiled IP pattern is static, so every instance shares it
 * until updateProperties clears it.
 */
package com.daldator.jcms.webdav.cat;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.handlers.HttpBasicAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.HttpDigestAuthenticationHandler;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavFileSystem;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class CatWebdavContext extends WebdavContext {

  private static final Logger            logger                     = Logger.getLogger(CatWebdavContext.class);

  public static final String             REVISION                   = "$Revision: 107554 $";

  private static final String            BASIC_WEBDAV_REALM         = "JCMS_Webdav";

  public static final String             DIGEST_WEBDAV_REALM        = "JCMS_Webdav";

  /**
   * Read from the "loggedMember" request attribute in authenticate; it stays null until then and
   * when no member is attached.
   */
  protected Member                       loggedMember               = null;

  /**
   * Created only in initAfterAuthentication when no redirect is sent; it stays null on a
   * redirected request.
   */
  protected JcmsContext                  jcmsContext                = null;

  /**
   * True when filtering is off, because the ip-filter property is empty or failed to compile; it
   * stays true until updateProperties resets it.
   */
  protected static boolean               webdavIpNoPattern          = false;
  /**
   * Compiled lazily and shared by every instance, guarded by the class lock.
   */
  protected static Pattern               webdavIpPattern            = null;

  @Override
  public synchronized WebdavFileSystem getWebdavFileSystem() {
    // The class lock makes the read-then-store on the servlet context atomic across instances, so
    // one CatWebdavFileSystem is created and shared per servlet context. The instance that creates
    // it is the one passed to its constructor.
    synchronized (CatWebdavContext.class) {
      WebdavFileSystem fs = (WebdavFileSystem) conf.getServletContext().getAttribute("WFS_Cat");
      if (fs == null) {
        fs = new CatWebdavFileSystem(this);
        conf.getServletContext().setAttribute("WFS_Cat", fs);
      }
      return fs;
    }
  }

  @Override
  public void init(HttpServletRequest req, HttpServletResponse res, ServletConfig conf) {
    super.init(req, res, conf);
  }

  @Override
  public boolean initAfterAuthentication() {

    CatWebdavFileSystem fs = (CatWebdavFileSystem) getWebdavFileSystem();
    fs.init();

    // Uses the raw header from the superclass, not this class's cached resolved one, so the
    // comparison below can tell whether resolveLnkPath rewrote the path.
    String pathHeader = super.getPathHeader();

    String resolvedUri = resolveLnkPath(pathHeader);

    if (!pathHeader.equals(resolvedUri)) { // Path resolved to a document path : redirect
      String baseUrl = ServletUtil.getBaseUrl(req);
      String servletPath = ServletUtil.getServletPath(req);
      String httpRedirectUrl = baseUrl.substring(0, baseUrl.length() - 1) + servletPath
              + resolvedUri;
      if (logger.isTraceEnabled()) {
        logger.trace("Redirecting to " + httpRedirectUrl);
      }
      res.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
      res.setHeader("Location", ServletUtil.unescapeAmpersand(httpRedirectUrl));

      // Returning false ends handling of this request after the redirect, and jcmsContext is left
      // null.
      return false;
    }

    // At this point the cached resolved path equals the raw one, since a rewritten path has
    // already been redirected.
    Workspace from = fs.getWorkspaceFromURI(getPathHeader(), this);
    if (from != null) {
      Workspace.setSessionWorkspace(req.getSession(), from);
    }
    jcmsContext = new JcmsContext(req, res);
    return true;
  }

  @Override
  public boolean authenticate() {
    // The IP check runs before the member is read or a challenge is sent.
    if (!isValideIP()) {
      return false;
    }

    loggedMember = (Member) req.getAttribute("loggedMember");

    // When no member is attached, a challenge header has just been written and the request is
    // refused.
    if (requestAuthentication(req, res)) {
      return false;
    }

    if (loggedMember != null && loggedMember.hasWebdavAccess()) {
      // The request's "userLang" attribute takes precedence over the member's own language, and
      // the locale is replaced only when a "userLocale" attribute is present.
      this.lang = Util.getString(req.getAttribute("userLang"), loggedMember.getLanguage());
      Locale userLocale = (Locale) req.getAttribute("userLocale");
      if (userLocale != null) {
        this.locale = userLocale;
      }
      return true;
    }

    return false;
  }

  public boolean isValideIP() {
    if (webdavIpNoPattern) {
      return true;
    }

    // The matcher is created per call, so matching state is never shared between threads.
    PatternMatcher matcher = new Perl5Matcher();
    PatternCompiler compiler = new Perl5Compiler();
    Pattern ipPattern;
    synchronized (CatWebdavContext.class) {
      if (webdavIpPattern == null) {
        String ipPatternString = Channel.getChannel().getProperty("channel.webdav.ip-filter", "");
        if (Util.isEmpty(ipPatternString)) {
          webdavIpNoPattern = true;
          return true;
        }
        try {
          webdavIpPattern = compiler.compile(ipPatternString);
        } catch (Exception e) {
          logger.warn("An exception occured while compiling webdav-ip perl5 pattern: "
                  + ipPatternString, e);
          webdavIpNoPattern = true;
          return true;
        }
      }
      // The pattern is copied to a local under the lock, so a concurrent updateProperties can't
      // null it out during matching.
      ipPattern = webdavIpPattern;
    }

    String remoteAddress = req.getRemoteAddr();
    if ("127.0.0.1".equals(remoteAddress)) {
      return true;
    }

    boolean validIP = matcher.matches(remoteAddress, ipPattern);
    if (!validIP) {
      JcmsUtil
              .logSecurityIssue(logger, "reject webdav access for " + remoteAddress + " (not a valid IP address)");
    }

    return validIP;
  }

  /**
   * Returns false when a member is attached. Otherwise it writes a Digest or Basic challenge,
   * chosen from the channel property on each call, and returns true.
   */
  public static boolean requestAuthentication(HttpServletRequest req, HttpServletResponse res) {
    Member member = (Member) req.getAttribute("loggedMember");
    if (member != null) {
      return false;
    }

    if (CatWebdavUtil.useDigestAuthentication()) {
      HttpDigestAuthenticationHandler.setHttpDigestAuthorizationHeader(req.getSession(), res, DIGEST_WEBDAV_REALM);
      logger.trace("Requesting authentication using HTTP Digest authorization");
    } else {
      HttpBasicAuthenticationHandler.setHttpBasicAuthorizationHeader(res, BASIC_WEBDAV_REALM);
      logger.trace("Requesting authentication using HTTP Basic authorization");
    }

    return true;
  }

  /**
   * Static synchronized, so it takes the same class lock as isValideIP. The next isValideIP call
   * re-reads the ip-filter property and recompiles the pattern.
   */
  public static synchronized void updateProperties() {
    webdavIpPattern = null;
    webdavIpNoPattern = false;
  }

  /**
   * Holds the resolved destination for the lifetime of this instance; a null result is recomputed
   * on the next call.
   */
  protected String cachedDestinationHeader = null;

  @Override
  public String getDestinationHeader() {
    if (cachedDestinationHeader == null) {
      String destinationHeader = super.getDestinationHeader();

      String resolvedUri = resolveLnkPath(destinationHeader);
      cachedDestinationHeader = resolvedUri;

      if (logger.isTraceEnabled()) {
        logger.trace("Update DestinationHeader: " + destinationHeader + " -> "
                + cachedDestinationHeader);
      }
    }
    return cachedDestinationHeader;
  }

  /**
   * Holds the resolved request path; initAfterAuthentication reads it when it looks up the
   * workspace.
   */
  protected String cachedPathHeader = null;

  @Override
  public String getPathHeader() {
    if (cachedPathHeader == null) {
      String pathHeader = super.getPathHeader();

      cachedPathHeader = resolveLnkPath(pathHeader);

      if (logger.isTraceEnabled()) {
        logger.trace("Update PathHeader: " + pathHeader + " -> " + cachedPathHeader);
      }
    }
    return cachedPathHeader;
  }

  /**
   * Resolve a single-segment path naming a document. <br>
   * If the path has exactly one segment and it matches a FileDocument, the full
   * webdav path of that document is returned.
   * 
   * @param path
   *          the path to resolve
   * @return the resolved path (same path if no document matches)
   */
  private String resolveLnkPath(String path) {
    if (logger.isTraceEnabled()) {
      logger.trace("resolveLnkPath() : path = " + path);
    }

    String[] tabPath = Util.split(path, "/");
    if ((tabPath != null) && (tabPath.length == 1)) {
      // Look up the document from its name
      String workspaceName = tabPath[0];
      // The qualified segment is the key of the FileDocument lookup in the channel.
      workspaceName = IOUtil.getQualifiedName(workspaceName);

      Channel channel = Channel.getChannel();
      FileDocument doc = channel.getData(FileDocument.class, workspaceName);

      if (logger.isTraceEnabled()) {
        logger.trace("resolveLnkPath() : doc = '" + doc + "' (" + workspaceName + ")");
      }
      if (doc == null) { // Invalid document.
        logger.trace("resolveLnkPath() : invalid workspace and/or document.");
        return path;
      }

      // Generate path.
      String resolvedPath = "/" + CatWebdavUtil.getPath(doc);
      if (logger.isTraceEnabled()) {
        logger.trace("resolveLnkPath() : resolvedPath = " + resolvedPath);
      }

      return resolvedPath;
    }

    return path;
  }

  public Member getLoggedMember() {
    return loggedMember;
  }

  public JcmsContext getJcmsContext() {
    return jcmsContext;
  }
}
