/*
 * Checks incoming requests for two kinds of unsafe input, as switched on by the filter's init
 * parameters: a "redirect" parameter naming an absolute URL that is not on a configured prefix or
 * regex list, and configured parameters whose values contain a quote. init reads every setting
 * once, and doFilter runs the redirect check before the parameter check. When a check rejects a
 * request it logs the value, stores it in the session under a public key and redirects the
 * browser, and the rest of the chain is skipped. processFilter, inherited from the parent filter,
 * decides whether a request is checked at all.
 */
package com.daldator.jcms.servlet;

import com.daldator.jcms.JcmsUtil;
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
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class SecurityFilter extends JcmsServletFilter implements Filter {

  public static final String REVISION = "$Revision: 107554 $";
  
  private static final Logger logger = Logger.getLogger(SecurityFilter.class);
  
  public static final String INVALID_REDIRECT_KEY = "com.daldator.jcms.SecurityFilter.InvalidRedirectDetected";
  public static final String INVALID_PARAM_KEY = "com.daldator.jcms.SecurityFilter.InvalidParamDetected";
  
  
  /**
   * Starts false, is read from the "enabled" init parameter, is cleared again by destroy and by a
   * malformed redirect pattern.
   */
  boolean               enabled               = false;

  boolean               filterRedirect        = false;
  /**
   * Prefix list and compiled Perl5 patterns for allowed absolute redirects; after init each is
   * either non-empty or null.
   */
  String[]              validRedirectURLsStrings;
  Pattern[]             validRedirectURLsPatterns;

  boolean               filterXSS             = false;
  String[]              paramsToCheckForXSS;
  
  /**
   * Fallback target after a rejection; may be absolute, start with a slash, or be relative to the
   * application base URL.
   */
  String redirectURL;
  
  public void init(FilterConfig filterConfig) throws ServletException {
    // The field's initial value is passed as the fallback when the parameter is absent.
    enabled        = Util.toBoolean(filterConfig.getInitParameter("enabled"), enabled);
    
    filterRedirect = Util.toBoolean(filterConfig.getInitParameter("filterRedirect"), filterRedirect);
    validRedirectURLsStrings = Util.split(Util.getString(filterConfig.getInitParameter("validRedirectURLs"), ""), " \t\n\r\f;,");
    // Patterns are split on whitespace only, so a comma or semicolon stays part of a pattern,
    // while prefixes are also split on commas and semicolons.
    String[] regexpStrings = Util.split(Util.getString(filterConfig.getInitParameter("validRedirectURLsRegexp"), ""), " \t\n\r\f");
    
    if (Util.notEmpty(regexpStrings)) {
      // Compile RegExp
      Perl5Compiler compiler = new Perl5Compiler();
      validRedirectURLsPatterns = new Pattern[regexpStrings.length];
      for (int i = 0; i < regexpStrings.length; i++) {
        try {
          validRedirectURLsPatterns[i] = compiler.compile(regexpStrings[i]);
        } catch (MalformedPatternException e) {
          // A bad pattern disables the filter and fails initialization instead of running with a
          // partial list.
          enabled = false;
          throw new ServletException("Invalid pattern: " + regexpStrings[i], e);
        }
      }
    }
    
    // Empty lists become null so filterRedirect only has to test for null; with neither list
    // configured, redirect filtering is turned off.
    if (Util.isEmpty(validRedirectURLsStrings)) { validRedirectURLsStrings  = null; }
    if (Util.isEmpty(validRedirectURLsPatterns)) { validRedirectURLsPatterns = null; }
    if (validRedirectURLsStrings == null && validRedirectURLsPatterns == null) {
      filterRedirect = false;
    }
    
    filterXSS = Util.toBoolean(filterConfig.getInitParameter("filterXSS"), filterXSS);
    paramsToCheckForXSS  = Util.split(Util.getString(filterConfig.getInitParameter("paramsToCheckForXSS"), ""), " \t\n\r\f;,");
    // With no parameter names there is nothing to check, so the quote check is switched off.
    if (Util.isEmpty(paramsToCheckForXSS)) {
      filterXSS = false;
    }
    
    redirectURL = filterConfig.getInitParameter("redirectURL");
  }

  public void destroy() {
    enabled       = false;
  }

  
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
    if (!processFilter(req)) {
      chain.doFilter(req, resp);
      return;
    }
    
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;
    // Must happen before any getParameter call below, because the servlet container ignores an
    // encoding set after parameters have been parsed.
    if (request.getCharacterEncoding() == null) request.setCharacterEncoding("UTF-8");
    
    // Short-circuits: a rejected redirect skips the quote check, and either rejection has already
    // sent a redirect, so the chain must not run.
    if (enabled && (filterRedirect(request, response) || filterXSS(request, response))) {
      return;
    }
    
    chain.doFilter(request, response);
  }
  
  
  private boolean filterRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String redirect = request.getParameter("redirect");
    if (!filterRedirect || Util.isEmpty(redirect))  {
      return false;
    }
    
    String decodedRedirect = ServletUtil.decodeURL(redirect);
    // A value such as //host/page or a three-to-five-letter scheme followed by // counts as
    // absolute; "/page.jsp" or "doc.jsp" passes at once.
    boolean matched = !decodedRedirect.matches("([a-zA-Z]{3,5}:)?//.*"); // relative redirects are always allowed, absolute ones must match a valid URL
    
    if (!matched && validRedirectURLsStrings != null) {
      for (int i = 0; i < validRedirectURLsStrings.length; i++) {
        if (decodedRedirect.startsWith(validRedirectURLsStrings[i])) {
          matched = true;
          break;
        }
      }
    }
    
    if (!matched && validRedirectURLsPatterns != null) {
      Perl5Matcher  matcher = new Perl5Matcher();
      for (int i = 0; i < validRedirectURLsPatterns.length; i++) {
        // Perl5Matcher.matches needs the whole decoded value to match the pattern, not just a part
        // of it.
        if (matcher.matches(decodedRedirect, validRedirectURLsPatterns[i])) {
          matched = true;
          break;
        }
      }
    }
    
    if (!matched) {
      String referrer = Util.getString(request.getHeader("Referer"), "");
      JcmsUtil.logSecurityIssue(logger, "Invalid redirect detected: \"" + decodedRedirect + "\"" +
                  ", Referer=\"" + referrer + "\"");
      // getSession creates a session if the request has none.
      request.getSession().setAttribute(INVALID_REDIRECT_KEY, decodedRedirect);
      redirectOnSecurityProblem(request, response, "redirect");
    }
    
    return !matched;
  }
  
  /**
   * A configured redirectURL starting with "http" or "/" is used as is; "error.jsp" becomes the
   * base URL plus "error.jsp". Without one, the current URL is rebuilt with the named parameter
   * set to null.
   */
  private void redirectOnSecurityProblem(HttpServletRequest request, HttpServletResponse response, String paramName) throws IOException {
    String url;
    
    if (Util.notEmpty(redirectURL)) {
      url = redirectURL;
      if (!redirectURL.startsWith("http") && !redirectURL.startsWith("/")) { // Interpret redirectURL as relative to the current application path
        url = ServletUtil.getBaseUrl(request) + redirectURL; 
      }
    } else {
      url = ServletUtil.getUrlWithUpdatedParam(request, paramName, null);
    }
    response.sendRedirect(url);
  }
  
  private boolean filterXSS(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (!filterXSS) {
      return false;
    }   
    
    // Stops at the first rejected parameter, so at most one redirect is sent per request.
    boolean matched = true;
    for (int i = 0; i < paramsToCheckForXSS.length; i++) {
      if (filterXSSParam(request, response, paramsToCheckForXSS[i])) {
        matched = false;
        break;
      }
    }
    
    return !matched;
  }
  
  private boolean filterXSSParam(HttpServletRequest request, HttpServletResponse response, String paramName) throws IOException {
    // getParameter returns only the first value of a multi-valued parameter.
    String paramValue = request.getParameter(paramName);
    if (Util.isEmpty(paramValue)) {
      return false;
    }   
    
    // A value is rejected if it contains a single or double quote
    boolean matched = paramValue.indexOf("'") == -1 && paramValue.indexOf('\"') == -1;
    
    if (!matched) {
      String referrer = Util.getString(request.getHeader("Referer"), "");
      JcmsUtil.logSecurityIssue(logger, "Invalid param detected: " + paramName + "=\"" + paramValue + "\"" +
                  ", Referer=\"" + referrer + "\"");
      // Stores the parameter name, whereas the redirect check stores the rejected value.
      request.getSession().setAttribute(INVALID_PARAM_KEY, paramName);
      redirectOnSecurityProblem(request, response, paramName);
    }
    
    return !matched;
  }
}
