/*
 * Servlet filter that adds an X-UA-Compatible chrome=1 header and cache-disabling headers to
 * requests whose User-Agent mentions chromeframe, then passes the request on. Three checks come in
 * turn: processFilter, the chrome-frame-enabled request attribute, and the User-Agent. Each failed
 * check hands the request to chain.doFilter unchanged, so only a request that passes all three
 * gets the headers.
 */
package com.daldator.jcms.servlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.util.ServletUtil;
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

public class ChromeFrameFilter extends JcmsServletFilter implements Filter, JcmsConstants {

  public static final String REVISION = "$Revision: 26092 $";

  private static final Logger logger = Logger.getLogger(ChromeFrameFilter.class);

  private Channel channel;

  public void init(FilterConfig fc) {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

    if (!processFilter(req)) {
      chain.doFilter(req, res);
      return;
    }

    if (channel == null) {
      channel = Channel.getChannel();
    }
    
    // Util.toBoolean with default false means a missing attribute skips the filter, so the headers
    // appear only when the attribute reads true.
    if (!Util.toBoolean(req.getAttribute("chrome-frame-enabled"), false)) {
      chain.doFilter(req, res);
      return;
    }
    
    HttpServletRequest request = (HttpServletRequest) req;
    // WE FORCE ENCODING 
    request.setCharacterEncoding("UTF-8"); 

    // Test User-Agent
    if (Util.getString(request.getHeader("User-Agent"), "").toLowerCase().indexOf("chromeframe") < 0) {
      chain.doFilter(req, res);
      return;
    }
    
    HttpServletResponse response = (HttpServletResponse) res; 
    response.setHeader("Pragma", "no-cache");
    response.setHeader("X-UA-Compatible", "chrome=1"); // set X-UA-Compatible meta value
    response.addHeader("Cache-Control", "must-revalidate"); 
    response.addHeader("Cache-Control", "no-cache"); 
    response.addHeader("Cache-Control", "no-store");
    // Expires 0 is the epoch date, so the response counts as already expired.
    response.setDateHeader("Expires", 0);
    
    if (logger.isTraceEnabled()) {
      logger.trace("Adding Chrome-Frame Headers: " + ServletUtil.getUrl(request));
    }
    
    chain.doFilter(req, res); 
  }

  public void destroy() {
    channel = null;
  }

}
