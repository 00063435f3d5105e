/*
 * Serves WebDAV requests. init reads a context class name from the "WebdavContext" init parameter
 * and creates one WebdavManager. Each request gets a fresh context built by reflection; that
 * context may end the request itself, and otherwise the manager handles it. Requests the manager
 * does not take fall through to the parent servlet's dispatch. With debug logging on, the response
 * is wrapped so its status and headers can be logged after processing.
 */
package com.daldator.jcms.webdav;

import com.daldator.jcms.Channel;
import com.daldator.jcms.servlet.JcmsServlet;
import com.daldator.util.ServletUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * JCMS implementation of the webdav server.
 * Uses a <code>WebdavManager</code> to handle requests.
 */
public class WebdavServlet extends JcmsServlet {

  public static final String REVISION = "$Revision: 112717 $";
  
  private static final Logger logger = Logger.getLogger(WebdavServlet.class);
  private static final Logger loggerVERBOSE = Logger.getLogger("com.daldator.jcms.webdav.VERBOSE");

  /**
   * Holds a class name, not a context; the local variables named webdavContext in service and
   * getWebdavContext shadow it.
   */
  protected String webdavContext = null;
  protected WebdavManager manager = null;
  
  /**
   * Initializes the webdav server:
   *  - webdav context class name and manager
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    webdavContext  = config.getInitParameter("WebdavContext");
    
    // A single manager is shared by every request this servlet instance handles.
    this.manager = new WebdavManager();

    if (logger.isDebugEnabled()) logger.debug("[init()] "+webdavContext);
  }


  /**
   * Processes the received request and forwards the resulting content to the client according to the response specified by the manager.
   * @see WebdavManager#handleWebdavRequest(WebdavContext)
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp)
  throws ServletException, IOException {

    // When WebDAV is disabled on the channel, the method returns without setting any status or
    // body.
    if (!Channel.getChannel().isWebdavEnabled()) return;

    if (logger.isDebugEnabled()) {
      logger.trace(  "START --------------------------------------------------------------------------");
      // The request is logged first. The response is then replaced by the recording wrapper, so
      // every later status and header call passes through it.
      logRequestInformation(req);

      // TRANSFORM HTTP RESPONSE TO BE ABLE TO LOG THE RESPONSE
      resp = new WebdavHttpServletResponseWrapper(resp);
    }

    // CREATE WEBDAV CONTEXT
    WebdavContext webdavContext = getWebdavContext(req, resp);
    // A null context means construction or init failed, which getWebdavContext has already logged;
    // the client gets a 500.
    if (webdavContext == null) {
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    
    // If the context's own service step returns false, the request ends here and never reaches the
    // manager.
    if (!webdavContext.service()) {
      return;
    }
    
    // RUN WEBDAV / GET OUT
    if (!manager.handleWebdavRequest(webdavContext)) {
      // A false result means the manager did not take the request, so the parent servlet's normal
      // HTTP method dispatch runs instead.
      super.service(req, resp);
    }

    // The cast depends on resp having been wrapped under this same debug check at the start of the
    // method.
    if (logger.isDebugEnabled()) {
      // PURPOSE: log the response informations
      ((WebdavHttpServletResponseWrapper)resp).logResponseInformation();
      logger.trace("END ----------------------------------------------------------------------------");
    }
  }
  
  // -------- DEBUG LOGGER PURPOSES -----------   
  private void logRequestInformation(HttpServletRequest req) {
    // The guard is repeated so the method does nothing when called without the caller's check.
    if (!logger.isDebugEnabled()) return;  

    logger.debug(req.getMethod() + " " + req.getRequestURI());
    if (logger.isTraceEnabled()) {
      logger.trace("SessionID=" + req.getSession().getId());
      logger.trace("ServletPath=" + ServletUtil.getServletPath(req));
      logger.trace("ContextPath=" + ServletUtil.getContextPath(req));
      logger.trace("PathInfo=" + ServletUtil.getPathInfo(req));
    }

    if (loggerVERBOSE.isDebugEnabled()) {
      Enumeration<?> e = req.getHeaderNames();
      while (e.hasMoreElements()) {
        String title = (String) e.nextElement();
        // credentials are not written to the log
        String value = "Authorization".equalsIgnoreCase(title) ? "***" : req.getHeader(title);
        loggerVERBOSE.debug(" " + title + ": " + value);
      }    
    }
  }
  
  // PURPOSE: log the information of the response
  public static class WebdavHttpServletResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Stays -1 when no status or error was set through this wrapper.
     */
    int status = -1;
    String statusMsg = "";
    /**
     * LinkedHashMap keeps headers in the order they were first recorded, for the log. Keys are
     * case-sensitive, so "ETag" and "Etag" would be listed separately.
     */
    HashMap<String, List<String>> headerMap = new LinkedHashMap<>();

    WebdavHttpServletResponseWrapper(HttpServletResponse response) {
      super(response);
    }

    @Override
    public void setStatus(int status) {
      super.setStatus(status);
      this.status = status;
    }

    @Override
    public void setStatus(int status, String statusMsg) {
      super.setStatus(status, statusMsg);
      this.status = status;
      this.statusMsg = statusMsg;
    }

    @Override
    public void sendError(int status) throws IOException {
      super.sendError(status);
      this.status = status;
    }

    @Override
    public void sendError(int status, String statusMsg) throws IOException {
      super.sendError(status, statusMsg);
      this.status = status;
      this.statusMsg = statusMsg;
    }

    @Override
    public void addHeader(String header, String value) {
      super.addHeader(header, value);
      // addHeader appends, so two added "DAV" values are both logged under one key.
      List<String> value_list = headerMap.get(header);
      if (value_list == null) {
        value_list = new LinkedList<>();
        headerMap.put(header, value_list);
      }
      value_list.add(value);
    }

    @Override
    public void setHeader(String header, String value) {
      super.setHeader(header, value);
      // setHeader discards any earlier recorded values for that name, mirroring the replace
      // behaviour of the wrapped response.
      List<String> value_list = new LinkedList<>();
      value_list.add(value);
      headerMap.put(header, value_list);
    }

    void logResponseInformation() {
      logger.debug("Status Code " + status + " " + statusMsg);
      if (loggerVERBOSE.isDebugEnabled()) {
        Set<Map.Entry<String, List<String>>> entrySet = headerMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entrySet) {
          String header = entry.getKey();
          List<String> value_list = entry.getValue();

          for (String value : value_list) {
            loggerVERBOSE.debug("Response header: " + header + ": " + value);
          }
        }
      }
      loggerVERBOSE.debug("\nEND ============================================================================\n\n");
      logger.trace("\nEND ----------------------------------------------------------------------------");
    }
  }


  /**
   * The configured class must be a WebdavContext with an accessible no-argument constructor. A
   * null or unknown name, a missing constructor, a wrong type or a failing init all end in the
   * catch.
   */
  protected WebdavContext getWebdavContext(HttpServletRequest request, HttpServletResponse response) {
    WebdavContext webdavContext = null;
    try {
      // A new context is built for each request. Any failure while creating or initialising it is
      // only logged as a warning, and null is returned.
      webdavContext = (WebdavContext) Class.forName(this.webdavContext).getDeclaredConstructor().newInstance();
      webdavContext.init(request, response, getServletConfig());
    } catch (Exception e) {
      logger.warn(e);
      webdavContext = null;
    }
    return webdavContext;
  }
}
