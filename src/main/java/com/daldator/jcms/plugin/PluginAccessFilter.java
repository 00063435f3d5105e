/*
 * Servlet filter that guards plugin resources. Requests that processFilter does not select pass
 * straight through. For the others, the resource path is checked with PluginManager: allowed
 * requests continue down the chain, and refused ones get a 403 status and stop here without a
 * body. Refusals are logged only at debug level.
 */
package com.daldator.jcms.plugin;

import com.daldator.jcms.servlet.JcmsServletFilter;
import com.daldator.util.ServletUtil;

import java.io.IOException;
import java.io.Serializable;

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

/**
 * Filter denying access to plugin resources refused by the PluginManager.
 */
public class PluginAccessFilter extends JcmsServletFilter implements Filter, Serializable {

  public static final String REVISION = "$Revision: 118678 $";

  private static final Logger logger = Logger.getLogger(PluginAccessFilter.class);

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    final HttpServletRequest httpRequest = (HttpServletRequest) request;
    final HttpServletResponse httpResponse = (HttpServletResponse) response;
    
    // Requests outside this filter's scope skip the access check entirely.
    if (!processFilter(httpRequest)) {
      chain.doFilter(httpRequest, httpResponse);
      return;
    }
    
    String path = ServletUtil.getResourcePath(httpRequest);
    if (PluginManager.getInstance().checkResourceAccess(path)) {
      chain.doFilter(httpRequest, httpResponse);
    } else { 
      // The chain is not called, so the resource is never served; only the status is set.
      httpResponse.setStatus(Status.CLIENT_ERROR_FORBIDDEN.getCode());
      if (logger.isDebugEnabled()) {
        logger.debug("Prevent access to " + ServletUtil.getJsp(httpRequest));
      }
    }
  }
  
  @Override
  public void init(FilterConfig filterConfig) {
  }
  
  @Override
  public void destroy() {
  }
}
