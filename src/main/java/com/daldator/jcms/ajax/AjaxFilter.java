package com.daldator.jcms.ajax;

import com.daldator.jcms.Channel;
import com.daldator.jcms.rest.HttpServletRequestRestWrapper;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.servlet.JcmsServletFilter;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Filter that will keep track of data for ajax calls on a server side.
 * This a way to have stateFull ajax call
 */
public class AjaxFilter extends JcmsServletFilter implements Filter {
  
  public static final    String REVISION              = "$Revision: 67511 $";
  private static final   Logger logger                = Logger.getLogger(AjaxFilter.class);

  /** HTTP Header holding the Ajax id of the jQuery Ajax request */
  public static final    String AJAX_HEADER           = "X-Jcms-Ajax-Id";
/** HTTP Header holding the deflated Ajax request context content */
  public static final    String DEFLATE_HEADER        = "X-Jcms-Ajax-Deflate";
  private static Channel channel;

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    if(!processFilter(req)) {
      chain.doFilter(req, res);
      return;
    }
    HttpServletRequest  request  = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    request.setCharacterEncoding("UTF-8");

    // If no X-Jcms-Ajax-Id Header continue filtering chain. The body of a REST request is left to
    // its resource: its parameters are read from the URL only.
    String ajaxId = getAjaxId(RestUtil.isRest(request) ? new HttpServletRequestRestWrapper(request) : request);
    if (Util.isEmpty(ajaxId)) {
      chain.doFilter(req, res);
      return;
    }

    // Retrieve the Ajax Context for current filter execution
    JcmsJspAjaxContext ajaxCtx = getJcmsJspAjaxContext(ajaxId, request);
    
    // No AjaxContext while Ajax ID => reload page
    if (ajaxCtx == null) {
      response.setStatus(HttpServletResponse.SC_RESET_CONTENT); // Reset Content
      return;
    }
    
    if(channel == null) {
      channel = Channel.getChannel();
    }
    if(logger.isTraceEnabled()) {
      logger.trace( "[contextPath:" + request.getContextPath()
          + ", servletpath:" + request.getServletPath()
          + ", pathInfo:"    + request.getPathInfo()
          + "]"
          );
    }

    response.setHeader("X-Jcms-Ajax-Id", request.getHeader("X-Jcms-Ajax-Id"));

    try {
      AjaxRequestWrapper wrapper = new AjaxRequestWrapper(request, ajaxCtx);
      AjaxRequestWrapper.currentAjaxRequestWrapper.set(wrapper);
      chain.doFilter(wrapper, res);
    }
    finally {
      AjaxRequestWrapper.currentAjaxRequestWrapper.remove();
    }
  }

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void destroy() {
    channel = null;
  }
  
  public static String getAjaxId(HttpServletRequest request) {
    // Retrieve the AjaxContext Name
    String ajaxId = request.getHeader(AJAX_HEADER); // From Header
    if (Util.isEmpty(ajaxId)) {
      ajaxId = request.getParameter("XJcmsAjaxId"); // From Url Param
    }
    return ajaxId;
  }

  public static JcmsJspAjaxContext getJcmsJspAjaxContext(String ajaxId, HttpServletRequest request) {
    AjaxManager ajaxm = AjaxManager.getInstance();
    JcmsJspAjaxContext ajaxCtx = ajaxm.getContext(ajaxId, request.getSession());
    if (ajaxCtx == null) {
      // Retrieve the deflated Ajax Request Context
      String deflate = request.getHeader(DEFLATE_HEADER);
      if (Util.notEmpty(deflate)) {
        logger.debug("Inflate the " + DEFLATE_HEADER);
        ajaxCtx = new JcmsJspAjaxContext();
        ajaxCtx.inflate(deflate, request);
        ajaxm.setContext(ajaxId, ajaxCtx, request.getSession());
      }
    }
    return ajaxCtx;
  }

}
