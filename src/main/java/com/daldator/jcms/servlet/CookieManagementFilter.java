/*
 * Adds a SameSite attribute to the Set-Cookie headers of configured cookies that lack one. Rules
 * are read from channel sub-properties under channel.security.cookies-rules., keyed by cookie
 * name, with replace-empty-samesite giving the value to add. The first request binds the filter to
 * the channel, subscribes it to property changes and builds the rules, which each change rebuilds.
 * Matching responses are wrapped in ResponseProxy, which rewrites the headers before body output
 * or before an error or redirect is sent.
 */
package com.daldator.jcms.servlet;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpCookie;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

/**
 * Filter applying cookie rules defined in the channel properties.
 * 
 * Example of channel property :
 * 
 * # channel.security.cookies-rules.jsessionid.replace-empty-samesite=none
 * 
 * the mentioned property requests this Filter to add a SameSite=none configuration when the cookie has no SameSite attribute.
 * 
 */
public class CookieManagementFilter extends JcmsServletFilter implements JPropertiesListener {

  private static final String SET_COOKIE            = "Set-Cookie";
  private static final String COOKIES_RULES_PREFIX  = "channel.security.cookies-rules.";
  private static final String REPLACE_EMPTY_SAMESITE_SUFFIX = "replace-empty-samesite";
  private static Logger       LOG                   = Logger.getLogger(CookieManagementFilter.class);
  private static final String SAMESITE_ATTRIBUTE = "SameSite";
  private Channel channel;
  /**
   * Null when no rule is configured, which lets doFilter skip wrapping; a rebuild replaces it as a
   * whole.
   */
  private Map<String, CookiesParameters> cookiesParametersMap = null;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    // do nothing
  }

  @Override
  public void destroy() {
    // do nothing
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
      throws IOException, ServletException {
    // Runs on the first request only, since channel stays set afterwards, so the listener is
    // registered once.
    if(channel == null) {
      channel = Channel.getChannel();
      channel.addPropertiesListener(this);
      initProperties();
    }
    
    // With no rules, or for requests processFilter excludes, the response passes through
    // unwrapped.
    if(Util.isEmpty(cookiesParametersMap)) {
      filterChain.doFilter(servletRequest, servletResponse);
      return;
    }
    
    if(!processFilter(servletRequest)) {
      filterChain.doFilter(servletRequest, servletResponse);
      return;
    }
    
    // Only an HTTP response exposes headers that can be rewritten.
    if(servletResponse instanceof HttpServletResponse) {
      // Case regular http request
      filterChain.doFilter(servletRequest, new ResponseProxy((HttpServletResponse)servletResponse));
    } else {
      // Case non http response
      filterChain.doFilter(servletRequest, servletResponse);
    }
  }

  @Override
  public void propertiesChange(JProperties prop) {
    initProperties();
  }

  /**
   * Fills a local map and installs it only when complete; an empty result installs null.
   */
  private void initProperties() {
    Map<String, CookiesParameters> tmpCookiesParametersMap = new HashMap<String, CookiesParameters>();
    channel.getSubProperties(COOKIES_RULES_PREFIX).forEach((key, value) -> {
      // Values that are not property groups, such as a plain entry directly under the prefix, are
      // ignored.
      if(!(value instanceof JProperties)) {
        return;
      }
      JProperties props = (JProperties) value;
      // so far the only rule which should be managed is related to samesite
      if(props.containsKey(REPLACE_EMPTY_SAMESITE_SUFFIX)) {
        CookiesParameters cookiesParameters = tmpCookiesParametersMap.get(key);
        if(cookiesParameters == null) {
          cookiesParameters = new CookiesParameters();
          tmpCookiesParametersMap.put(key, cookiesParameters);
        }
        // For jsessionid.replace-empty-samesite=none the rule for jsessionid holds none.
        cookiesParameters.setSameSiteValue(props.get(REPLACE_EMPTY_SAMESITE_SUFFIX));
      }
    });
    if(Util.isEmpty(tmpCookiesParametersMap)) {
      this.cookiesParametersMap = null;
    } else {
      this.cookiesParametersMap = tmpCookiesParametersMap;
    }
  }

  private class CookiesParameters {
    private String sameSiteValue;

    public String getSameSiteValue() {
      return sameSiteValue;
    }

    public void setSameSiteValue(String sameSiteValue) {
      this.sameSiteValue = sameSiteValue;
    }
  }

  /**
   * Extension of the HttpServletResponseWrapper rewriting the Set-Cookie headers
   * according to the cookie rules before the response is committed.
   */
  private class ResponseProxy extends HttpServletResponseWrapper {

    private HttpServletResponse response;

    public ResponseProxy(HttpServletResponse response) {
      super(response);
      this.response = response;
    }

    /**
     * These overrides rewrite cookies before body output starts or an error or redirect is sent,
     * because header changes made after the response is committed have no effect.
     */
    @Override
    public void sendError(int sc) throws IOException {
      doCookieManagement();
      super.sendError(sc);
    }

    @Override
    public PrintWriter getWriter() throws IOException {
      doCookieManagement();
      return super.getWriter();
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
      doCookieManagement();
      super.sendError(sc, msg);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
      doCookieManagement();
      super.sendRedirect(location);
    }
    
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
      doCookieManagement();
      return super.getOutputStream();
    }

    /**
     * Writes every Set-Cookie value back in order: the first with setHeader, which removes all
     * existing Set-Cookie headers, and the rest with addHeader, amending those that have a rule. A
     * second run finds SameSite already present, so amended values do not change twice.
     */
    private void doCookieManagement() {
      Collection<String> setCookieHeaders = response.getHeaders(SET_COOKIE);
      boolean firstCookie = true;
      for (String headerValue : setCookieHeaders) {
        // Empty values do not take the first slot, so the setHeader on a later non-empty value
        // removes them too.
        if (Util.isEmpty(headerValue)) {
          continue;
        }
        List<HttpCookie> cookieList = null;
        try {
          // in some case the headerValue does not follow http spec ...
          cookieList = HttpCookie.parse(headerValue);
        } catch(IllegalArgumentException ie) {
          LOG.trace(String.format("Cookie header [%s] violates the cookie specification and will be ignored", headerValue));
        }
        // Headers that do not parse, or that hold more than one cookie, are written back as they
        // are.
        CookiesParameters cookiesParameters = null;
        // For sid=abc; Path=/, parse yields one cookie named sid, whose name is looked up in the
        // rules.
        if (cookieList != null && cookieList.size() == 1) {
          cookiesParameters = cookiesParametersMap.get(cookieList.get(0).getName());
        }
        if(cookiesParameters != null) {
          updateCookie(headerValue, cookiesParameters, firstCookie);
        } else if (firstCookie) {
          response.setHeader(SET_COOKIE, headerValue);
        } else {
          response.addHeader(SET_COOKIE, headerValue);
        }
        firstCookie = false;
      }
    }

    private void updateCookie(String initialCookieHeader, CookiesParameters cookiesParameters, boolean firstCookie) {
      String newCookie = initialCookieHeader;
      // This is a plain substring test: any occurrence of SameSite leaves the value as is;
      // otherwise sid=abc; Path=/ with rule none becomes sid=abc; Path=/; SameSite=none.
      if(!initialCookieHeader.contains(SAMESITE_ATTRIBUTE)) {
        // need to be added
        newCookie = String.format("%s; %s", initialCookieHeader, SAMESITE_ATTRIBUTE + "=" + cookiesParameters.getSameSiteValue());
      }
      
      if(firstCookie) {
        response.setHeader(SET_COOKIE, newCookie);
      } else {
        response.addHeader(SET_COOKIE, newCookie);
      }
    }
  }

}
