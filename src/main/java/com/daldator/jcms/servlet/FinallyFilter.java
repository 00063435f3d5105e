package com.daldator.jcms.servlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * This filter clears the current servlet request and response of the channel
 * once the request has been processed.
 */
public class FinallyFilter extends JcmsServletFilter implements Filter, JcmsConstants {

  public static final String REVISION = "$Revision: 63145 $";
  
  public void init(FilterConfig filterConfig) throws ServletException {
    // Nothing to init
  }
  

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // Requests this filter does not process leave the channel state untouched.
    if (!processFilter(request)) {
      chain.doFilter(request, response);
      return;
    }
    // The finally block clears the channel's current request and response even when a later filter
    // or servlet throws, so they do not outlive this request.
    try {
      chain.doFilter(request, response);
    } finally {
      clean();
    }
  }

  
  private void clean() {
    Channel channel = Channel.getChannel();
    if (channel == null) return;
    channel.clearCurrentServletRequest();
    channel.clearCurrentServletResponse();
  }
  
  
  public void destroy() {
    // Nothing to destroy
  }

}
