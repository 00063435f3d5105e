/*
 * Servlet entry point of the open API. It answers 503 when no channel exists, wraps the request,
 * and runs the global, read and write switches and the IP rules. It then hands the call to the
 * Restlet server through a response wrapper that allows forwarding. Each outcome decided here
 * appends an analytics event. A failure to record that event is only logged and never changes the
 * response.
 */
package com.daldator.jcms.rest;

import com.daldator.jcms.Channel;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.noelios.restlet.ext.servlet.ServerServlet;
import com.noelios.restlet.ext.servlet.ServletCall;
import com.noelios.restlet.http.HttpServerHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

public class JcmsRestletServlet extends ServerServlet {

  private Logger logger = Logger.getLogger(JcmsRestletServlet.class);
  
  @Override
  public void init() throws ServletException {
    super.init();
    // Register the Restlet application
    RestManager.getInstance().setApplication((RestletApplication)getApplication());
    
    // Disable default Restlet log
    getComponent().getLogService().setEnabled(false);
  }

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	  // The URL is HTML-escaped before it is logged at debug level.
	  if (Channel.getChannel() == null) {
		  response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
          logger.debug("Request sent to OpenAPI while service is unavailable url='" + Util.escapeHtml(ServletUtil.getUrl(request)) + "'");
          try {
        	  AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_UNAVAILABLE"), request);
	  	  } catch (Exception e) {
	  	  	logger.warn(e.getMessage(), e);
	  	  }
		  return; // fail fast
    }

    // Wrap request for RESTLET
    HttpServletRequest restRequest = new HttpServletRequestRestWrapper(request);

    // Configuration checking
    MediaType responseContentType = RestUtil.getRestContentType(request);
    // The negotiated type is stored under responseContentTypeName and also passed to the checks
    // below, which use it for their error bodies.
    restRequest.setAttribute("responseContentTypeName", responseContentType.getName());

    // A false result means an error response and an analytics event have already been produced.
    if (!checkRestConfiguration(restRequest, response, responseContentType)) {
      return;
    }

    // Use Restlet to handle request
    HttpServerHelper server = getServer(restRequest);
    if (server != null) {
      // Patch Servlet Response to Forward content when needed
      response = new HttpServletResponseForwardableWrapper(response);
      server.handle(new ServletCall(server.getServer(), restRequest, response));
      // Request was forwarded by a resource
      if (Boolean.TRUE.equals(request.getAttribute(HttpServletResponseForwardableWrapper.FORWARDED_REST_REQUEST_FLAG))) {
        try {
          AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_OK"), request);
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
        }        
        return;
      }
    } else {
      // Unable to get the server!
      log("[Noelios Restlet Engine] - Unable to get the Restlet HTTP server connector. Status code 500 returned.");
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      try {
        AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_ERROR"), request);
      } catch (Exception e) {
        logger.warn(e.getMessage(), e);
      }
    }

  }

  /**
   * Returns true when the request may proceed. The order is: the global switch; then, for GET
   * only, the read switch and the read IP rule. Every other method goes through the platform
   * data-write lock (skipped for admin paths), the write switch and the write IP rule.
   */
  private boolean checkRestConfiguration(HttpServletRequest request,
                                         HttpServletResponse response,
                                         MediaType responseContentType) throws IOException {
    RestManager rm = RestManager.getInstance();
    
    // Global switch
    if (!rm.isEnable()) {
        // A disabled API is reported as 500 with a detailed body in the negotiated type.
        RestUtil.sendDetailedError(response, Status.SERVER_ERROR_INTERNAL.getCode(), null, "JCMS Open API is disabled", responseContentType);
        try {
          AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_DISABLED"), request);
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
        }   
        return false;
    }
    // Read / Write depending or request type
    String meth = request.getMethod();
    String remoteAddr = request.getRemoteAddr();
    // The method match ignores case, and only GET counts as a read. HEAD or OPTIONS, for example,
    // go through the write checks.
    if (meth.equalsIgnoreCase("GET")) {
      if (!rm.isReadAccessEnable()) {
          RestUtil.sendDetailedError(response, Status.SERVER_ERROR_INTERNAL.getCode(), null, "JCMS Open API read access are disabled", responseContentType);
          try {
            AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_READ_ACCESS_DISABLED"), request);
          } catch (Exception e) {
            logger.warn(e.getMessage(), e);
          }   
          return false;
      }
      if (!rm.checkReadAccessIP(remoteAddr)) {
        // An IP rejection uses a plain 403 sendError without the detailed body.
        response.sendError(Status.CLIENT_ERROR_FORBIDDEN.getCode());
        try {
          AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_READ_ACCESS_FORBIDDEN"), request);
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
        }
        return false;
      }
      return true;
    } else {
      // When platform data writes are disabled, only paths under /admin/ pass. The reply is 400,
      // with its message taken from the channel.data-write.status property or a default text.
      if (!Channel.getChannel().isDataWriteEnabled() 
          && !isAdminResource(request)) {
        RestUtil.sendDetailedError(response, Status.CLIENT_ERROR_BAD_REQUEST.getCode(), null, Channel.getChannel().getProperty("channel.data-write.status", "Data write are disabled on platform"), responseContentType);
        try {
          AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_GLOBAL_DATA_WRITE_DISABLED"), request);
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
        }        
        return false;
      }
      if (!rm.isWriteAccessEnable()) {
          RestUtil.sendDetailedError(response, Status.SERVER_ERROR_INTERNAL.getCode(), null, "JCMS Open API write access are disabled", responseContentType);
          try {
            AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_WRITE_ACCESS_DISABLED"), request);
          } catch (Exception e) {
            logger.warn(e.getMessage(), e);
          }   
          return false;
      }
      if (!rm.checkWriteAccessIP(remoteAddr)) {
        response.sendError(Status.CLIENT_ERROR_FORBIDDEN.getCode());
        try {
          AnalyticsManager.appendEventData(new EventData("OPENAPI", "OPENAPI_WRITE_ACCESS_FORBIDDEN"), request);
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
        }
        return false;
      }      
      return true;
    }
  }
  
  /**
   * True only when the path info starts with "/admin/". For example, "/admin/x" is true, while
   * "/admin" and a null path are false.
   */
  private boolean isAdminResource(HttpServletRequest request) {
    String requestPath = request.getPathInfo();
    if (requestPath != null) {
      if (requestPath.startsWith("/admin/")) {
        return true;
      }
    }
    return false;
  }
}
