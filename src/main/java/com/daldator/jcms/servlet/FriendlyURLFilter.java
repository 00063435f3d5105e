/*
 * Redirects a request whose path matches a friendly URL to the display URL of the content it maps
 * to, and passes every other request along the filter chain unchanged. The servlet path and path
 * info are joined, lowercased and stripped of a trailing slash before the lookup. When a target is
 * found, a whitelist of campaign parameters is copied into the redirect query string. The filter
 * then writes only a status and a Location header and never calls the chain. Requests already
 * marked by processFilter, and requests made when no channel exists, go straight to the chain.
 */
package com.daldator.jcms.servlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FriendlyURLManager;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * Redirect requests with a friendly url to a canonical url.
 */
public class FriendlyURLFilter extends JcmsServletFilter implements Filter, Serializable {

  public static final String REVISION = "$Revision: 135589 $";

  private static final Logger logger = Logger.getLogger(FriendlyURLFilter.class);

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
      ServletException {

    // processFilter sets a request attribute that this filter never removes, so a later pass of
    // the same request object through this filter goes directly to the chain.
    if(!processFilter(request)) {
      chain.doFilter(request, response);
      return;
    }

    Channel channel = Channel.getChannel();
    if (channel == null) {
      chain.doFilter(request, response);
      return;
    }

    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    if (channel.isReverseProxyEnabled()) {
      channel.processReverseProxyRequest(req);
    }

    if (logger.isTraceEnabled()) {
      logger.trace("[contextPath:" + ServletUtil.getContextPath(req) + ", servletpath:"
          + ServletUtil.getServletPath(req) + ", pathInfo:" + ServletUtil.getPathInfo(req) + "]");
    }

    // Example: servlet path "/Promo" and path info "/Summer/" give "/promo/summer/", which becomes
    // "/promo/summer" below. A null path info adds nothing.
    String servletPath = (ServletUtil.getServletPath(req) + Util.getString(ServletUtil.getPathInfo(req), "")).toLowerCase();
    if (!servletPath.startsWith("/")) {
      servletPath = "/" + servletPath;
    }

    // Remove ending "/"
    if (servletPath.length() > 1 && servletPath.endsWith("/")) {
      // The length check keeps the root path "/" from becoming an empty string.
      servletPath = servletPath.substring(0, servletPath.length() - 1);
    }

    // A null result means no friendly URL is mapped to this path, and the request falls through to
    // the chain below.
    Data target = FriendlyURLManager.getInstance().getDataFromFriendlyURL(servletPath);

    if (target == null) {
      // No friendly URL found: to prevent spamming logs, log this message in trace mode only.
      if (logger.isTraceEnabled()) {
        logger.trace("No friendly URL found for \"" + servletPath + "\"");
      }
    }

    // If a friendly url is found redirect request to the associated url.
    if (target != null) {
      // Propagate some parameters to the redirection query string.
      List<String> parameterToKeep = Util.splitToList(channel.getProperty("friendly-url.kept-parameters", "utm_source utm_medium utm_campaign utm_term utm_content"), " ");
      // Only parameters present on the request are stored. Each keeps its full value array, so
      // repeated values survive in the redirect.
      Map          parameters      = new HashMap();
      for (String parameterName : parameterToKeep) {
        String[] parameterValues = req.getParameterValues(parameterName);
        if (parameterValues != null) {
          parameters.put(parameterName, parameterValues);
        }
      }
      // With none of the kept parameters present, no "?" is appended.
      String queryString = parameters.isEmpty() ? "" : "?" + URLUtils.getQueryString(parameters);

      Locale userLocale = InitFilter.getUserLocale(req, null);
      // The display URL depends on the user's locale, so the same friendly URL can redirect to
      // different URLs for users with different locales.
      String redirectUrl = ServletUtil.getBaseUrl(req) + JcmsUtil.getDisplayUrl(target, userLocale) + queryString;
      if (logger.isDebugEnabled()) {
        logger.debug(servletPath + " is a friendly URL for " + target + " (" + target.getId() + ") redirecting to : " + redirectUrl);
      }

      // Redirect using the configured status code.
      res.setStatus(channel.getIntegerProperty("channel.redirect.friendly-url", HttpServletResponse.SC_MOVED_TEMPORARILY));
      // No body is written and the chain is not invoked, so the target resource is served only
      // when the client follows the redirect.
      res.setHeader("Location", redirectUrl);
    }
    // No friendly url found, continue filter chain.
    else {
      chain.doFilter(request, response);
    }
  }

  /**
   * init and destroy are empty because the filter keeps no fields and looks up the channel on each
   * request.
   */
  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void destroy() {
  }
}
