package com.daldator.jcms.servlet;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

import org.jabsorb.JSONRPCBridge;

public abstract class JcmsServletFilter implements Filter {
  
  /**
   * Verify if we can filter the current request.
   * 
   * @return false if the filter has already been used on this request, true otherwise.
   * 
   * @see FriendlyURLFilter
   */
  protected boolean processFilter(ServletRequest request) {
    // The key includes the concrete subclass name, so each filter type guards only itself and
    // never blocks the others.
    String     processName       = this.getClass().getName() + ".FILTER_INVOKED";
    Object     processAttribute  = request.getAttribute(processName);
    boolean    processedByFilter = (processAttribute != null);

    // Mark the request as processed by this filter
    request.setAttribute(processName, Boolean.TRUE);

    // The first call on a request returns true and every later call returns false. The flag stays
    // set until endFilter removes it.
    return !processedByFilter;
  }

  /**
   * Finish filtering the request by removing the filter flag.
   * <p>
   * If necessary this flag will be set to the associated request on next filter call.
   * </p>
   * 
   * @see FriendlyURLFilter
   */
  protected void endFilter(ServletRequest request) {
    // Remove so that the request can be filtered again
    request.removeAttribute(this.getClass().getName() + ".FILTER_INVOKED");
  }

  protected JSONRPCBridge initJSONBridge(HttpSession session) {
    // One bridge per session, created on first use and reused after that.
    JSONRPCBridge bridge = (JSONRPCBridge) session.getAttribute("JSONRPCBridge");
    if (bridge == null) {
      bridge = new JSONRPCBridge();
      session.setAttribute("JSONRPCBridge", bridge);
    }
    return bridge;
  }


}
