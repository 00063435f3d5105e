package com.daldator.jcms.servlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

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
 * This filter adds an Expires header to the matching resources with the value
 * {@code expires} in milliseconds.
 * <p>
 * The header is added only if all of the following conditions are true:
 * <ul>
 * <li>the filter is processed (i.e: processFilter == true)
 * <li>the request path matches {@code pattern} (case insensitive)
 * </ul>
 * This filter should be linked with all resources we want to cache in the browser.
 */
public class ExpiresFilter extends JcmsServletFilter implements Filter, JcmsConstants {

  public static final String REVISION = "$Revision: 118093 $";
  
  private static final Logger logger = Logger.getLogger(ExpiresFilter.class);
  
  // Cache of Channel
  private Channel channel;

  long expires;
  String regex;
  Pattern pattern;

  
  public void init(FilterConfig filterConfig) {
    // The default of 315360000000 ms is 3650 days, about ten years.
    this.expires = Util.toLong(filterConfig.getInitParameter("expires"), 315360000000L);
    this.regex = Util.getString(filterConfig.getInitParameter("pattern"), ".*\\.(jpg|png|gif|ico)$");
    logger.info("Expires duration : " + DateUtil.formatDuration(this.expires, Locale.ENGLISH));
    logger.info("Resources matching regex : " + this.regex);
    // The pattern is case-insensitive and used with matches(), so the whole path must match. The
    // default accepts "/img/logo.PNG" but not "/img/logo.png.bak".
    this.pattern = Pattern.compile(this.regex, Pattern.CASE_INSENSITIVE);
  }
  

  public void doFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain) throws IOException, ServletException {
    if (channel == null) {
      channel = Channel.getChannel();
    }
    if (!processFilter(request)) {
      chain.doFilter(request, response);
      return;
    }
    
    // The casts assume HTTP requests and responses; any other type throws ClassCastException.
    HttpServletRequest  httpRequest  = (HttpServletRequest)  request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;

    // Path info is appended when present, so paths mapped to a servlet are matched in full.
    String path = httpRequest.getServletPath() + Util.getString(httpRequest.getPathInfo(), "");
    if (this.pattern.matcher(path).matches()) {
      if (logger.isTraceEnabled()) {
        logger.trace("Add Expires header of " + DateUtil.formatDuration(this.expires, Locale.ENGLISH) + " for resource " + path);
      }
      long curTime = System.currentTimeMillis();
      // Expires is absolute: request time plus the duration, recomputed on every request.
      httpResponse.setDateHeader("Expires", curTime + this.expires);
    }
    chain.doFilter(request, response);
  }

  
  public void destroy() {
    channel = null;
  }



}
