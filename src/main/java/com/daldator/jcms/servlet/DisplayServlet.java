package com.daldator.jcms.servlet;

import com.daldator.jcms.DescriptiveURLs;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.upload.MultipartRequest;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The displayServlet sets the request attribute "inFO" and forwards the
 * real work to the "display.jsp" page.
 * <p>
 * The servlet acts as a proxy to the "display.jsp" page.
 */
public class DisplayServlet extends JcmsServlet implements JcmsConstants {
  
  /**
   * Source revision of this class
   */
  public static final String REVISION = "$Revision: 129340 $";   
  
  /**
   * Logger of this class
   */
  private static final Logger logger = Logger.getLogger(DisplayServlet.class);

  /**
   * Request attribute identifying current DisplayServlet processing request
   */
  public static final String DISPLAY_SERVLET_REQUEST = DisplayServlet.class.getName() + ".DISPLAY_SERVLET_REQUEST";

  private ServletContext context = null;

  /**
   * Gets the Servlet context
   * 
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    this.context = config.getServletContext();
  }

  /**
   * Forwards the GET request to the "display.jsp" by
   * adding the attribute "inFO".
   *
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
    
    // Both attributes are set before the path check, so even a rejected request is marked as
    // handled here.
    request.setAttribute("inFO", Boolean.TRUE);
    request.setAttribute(DISPLAY_SERVLET_REQUEST, Boolean.TRUE);
    
    // Check valid path
    String path = request.getServletPath() + Util.getString(request.getPathInfo(), "");
    // The full path, servlet path plus path info, is validated before any dispatch. Invalid paths
    // are logged as a security issue and get a 403.
    if (!HttpUtil.isValidDisplayServletPath(path)) {
      JcmsUtil.logSecurityIssue(logger, "Access to invalid display path '" + path + "'");
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    
    String id = DescriptiveURLs.getId(request);
    // For example, id "abc" dispatches to "/display.jsp?id=abc". Without an id, display.jsp
    // receives no id parameter from here.
    String dispatchPath = id != null ? "/display.jsp?id="+id : "/display.jsp";

    // Fix for parameters of the MultipartRequest
    if (id != null && request instanceof MultipartRequest) {
      ((MultipartRequest)request).setParameter("id", id);
    }
    
    // Try to force the user language only if not logged User !
    Member logged = (Member) request.getAttribute("loggedMember");
    // Language is forced only for anonymous visitors and only when an id was found. The userLang
    // parameter is read only if the URL carries no language and the language part of URLs is
    // disabled.
    if (logged == null) {
      String language = DescriptiveURLs.getLanguage(request);
      if (!DescriptiveURLs.isLanguagePartEnabled() && language == null) {
        language = HttpUtil.getAlphaNumParameter(request, PortalManager.getActionParam(null, "userLang"), null);
      }
      if (id != null && language != null) {
         InitFilter.updateUserLanguage(request, language);
      }
    }
    
    context.getRequestDispatcher(dispatchPath).forward(request, response);
  }
  
  /**
   * Check whether current request is being processed by {@link DisplayServlet}.
   * @param request current request
   * @return true iff current request is being processed by {@link DisplayServlet}
   */
  public static boolean isDisplayServletRequest(HttpServletRequest request) {
    // Requests never handled by this servlet have no such attribute and yield false.
    return Util.toBoolean(request.getAttribute(DISPLAY_SERVLET_REQUEST), false);
  }
}
