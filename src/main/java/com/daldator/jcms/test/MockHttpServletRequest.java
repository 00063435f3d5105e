/*
 * Stands in for an HTTP request by answering URL, parameter, attribute, header, session, cookie
 * and client-address queries from plain fields and maps. Those values come from the constructors
 * or the setters. Parameters come from the query string: setQueryString parses it into a table of
 * value arrays, and the parameter getters read that table. The request URI is rebuilt from the
 * context path, servlet path and path info. Most other request methods pass their own name to
 * NotImplementedException.throwNewException, and the value written after that call is what a
 * caller gets only if the call returns normally.
 */
package com.daldator.jcms.test;

import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Mock HttpServletRequest used during servlet filter tests.
 */
@SuppressWarnings("deprecation")
public class MockHttpServletRequest implements HttpServletRequest {
  /**
   * Both getSession methods return this as it is, so it is null when the caller passed null.
   */
  HttpSession session;
  String      scheme;
  String      serverName;
  int         serverPort;
  String      contextPath;
  String      servletPath;
  String      pathInfo;
  String      queryString;
  /**
   * Maps each parameter name to all its values in query-string order; getParameter reads element
   * 0.
   */
  Hashtable<String, String[]>   parameterMap;
  HashMap     attributeMap;
  HashMap     headerMap;
  String      method;
  String      remoteAddr;
  String      remoteHost;
  /**
   * Starts as an empty array, so getCookies gives no cookies rather than null until setCookies is
   * called.
   */
  Cookie[]    cookies      = new Cookie[0];

  /**
   * Defaults are http, localhost, port 80, context path /en, servlet path /mockservlet, no path
   * info, an empty query string and empty maps, so getRequestURI starts with /en/mockservlet.
   */
  public MockHttpServletRequest(HttpSession session) {
    this(session, "http", "localhost", 80, "/en", "/mockservlet", null, "", null, null, null);
  }

  public MockHttpServletRequest(HttpSession session, String scheme, String serverName, int serverPort, String contextPath, String servletPath, String pathInfo, String queryString, Hashtable parameterMap, HashMap attributeMap, HashMap headerMap) {
    this(session, scheme, serverName, serverPort, contextPath, servletPath, pathInfo, queryString, parameterMap, attributeMap, headerMap, "GET", "127.0.0.1");
  }

  public MockHttpServletRequest(HttpSession session, String scheme, String serverName, int serverPort, String contextPath, String servletPath, String pathInfo, String queryString, Hashtable parameterMap, HashMap attributeMap, HashMap headerMap, String method, String remoteAddr) {

    this.session = session;
    this.scheme = scheme;
    this.serverName = serverName;
    this.serverPort = serverPort;
    this.contextPath = contextPath;
    this.servletPath = servletPath;
    this.pathInfo = pathInfo;
    // The table must exist before setQueryString runs, because parsing adds entries to it. A
    // caller's table is used directly, so its values are kept and query values are appended after
    // them.
    this.parameterMap = (parameterMap == null) ? new Hashtable() : parameterMap;
    setQueryString(queryString);
    // Null attribute and header maps become empty ones; given maps are used directly and shared
    // with the caller.
    this.attributeMap = (attributeMap == null) ? new HashMap() : attributeMap;
    this.headerMap = (headerMap == null) ? new HashMap() : headerMap;
    this.method = method;
    this.remoteAddr = remoteAddr;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  /**
   * Parsing appends and does not replace, so calling this twice with a=1 maps a to two values.
   * queryString must not be null, because split is called on it.
   */
  public void setQueryString(String queryString) {
    this.queryString = queryString;
    
    // add each key/value pair to parameterMap
    if (parameterMap == null) {
      parameterMap = new Hashtable();
    }
    // Pieces without an equals sign are skipped, so a=1&a=2&b maps a to [1, 2] and adds no entry
    // for b. An empty string splits into one empty piece and adds nothing.
    String[] parameters = queryString.split("&");
    if (Util.notEmpty(parameters)) {
      for (int i = 0; i < parameters.length; i++) {
        String parameter = parameters[i];
        if (parameter != null && parameter.indexOf("=") >= 0) {
          // Only the first equals sign splits the pair, so x=y=z gives name x and value y=z, and
          // =v gives an empty name. Only the value goes through ServletUtil.decodeURL; the name is
          // kept as written.
          String parameterName = parameter.substring(0, parameter.indexOf("="));
          String parameterValue = ServletUtil.decodeURL(parameter.substring(parameter.indexOf("=") + 1));
          String[] oldArray = parameterMap.get(parameterName);
          String[] newArray;
          if (oldArray == null) {
            newArray = new String[1];
          }
          else {
            // Grows the array by one and copies the earlier values, so the new value goes last and
            // repeated names keep their arrival order.
            newArray = new String[oldArray.length + 1];
            for (int j = 0; j < oldArray.length; j++) {
              newArray[j] = oldArray[j];
            }
          }
          newArray[newArray.length - 1] = parameterValue;
          parameterMap.put(parameterName, newArray);
        }
      }
    }
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public void setRemoteAddr(String remoteAddr) {
    this.remoteAddr = remoteAddr;
  }

  public void setRemoteHost(String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public void clearAttributes() {
    // Empties the map, which is the caller's own map if one was given to the constructor.
    attributeMap.clear();
  }

  public String getScheme() {
    return scheme;
  }

  public String getServerName() {
    return serverName;
  }

  public int getServerPort() {
    return serverPort;
  }

  public String getContextPath() {
    return contextPath;
  }

  public String getServletPath() {
    return servletPath;
  }

  public String getPathInfo() {
    return pathInfo;
  }

  public String getQueryString() {
    return queryString;
  }

  public Map getParameterMap() {
    // The new HashMap holds the same value arrays. Adding or removing its keys leaves this request
    // unchanged, but editing an array element is seen by both.
    return new HashMap(parameterMap);
  }
  
  public Enumeration getParameterNames() {
    // Enumerates the live key set of the table.
    return parameterMap.keys();
  }

  public String[] getParameterValues(String key) {
    return parameterMap.get(key);
  }

  public String getParameter(String key) {
    String[] ret = getParameterValues(key);
    // Returns null for an unknown name or an empty array, otherwise the first value.
    return ((ret == null) || (ret.length < 1)) ? null : ret[0];
  }

  public Object getAttribute(String key) {
    return attributeMap.get(key);
  }

  public void setAttribute(String key, Object value) {
    attributeMap.put(key, value);
  }

  public void removeAttribute(String key) {
    attributeMap.remove(key);
  }

  public Enumeration getAttributeNames() {
    // Wraps the live key set, so changing attributes while walking the enumeration fails with
    // ConcurrentModificationException.
    return Collections.enumeration(attributeMap.keySet());
  }

  public HttpSession getSession() {
    return session;
  }

  public HttpSession getSession(boolean create) {
    // The create flag is ignored; the stored session is returned and none is ever made.
    return session;
  }

  public String getHeader(String name) {
    // Uses an exact, case-sensitive map lookup on the name as stored by setHeader or the
    // constructor map.
    return (String) headerMap.get(name);
  }

  public Enumeration getHeaderNames() {
    return Collections.enumeration(headerMap.keySet());
  }

  public void setHeader(String name, String value) {
    headerMap.put(name, value);
  }

  public void removeHeader(String name) {
    headerMap.remove(name);
  }
  
  public String getRequestURI() {
    // Joins the three path parts with no separator added, so /en, /mockservlet and /page give
    // /en/mockservlet/page. A null path info goes through Util.getString with an empty default.
    return getContextPath() + getServletPath() + Util.getString(getPathInfo(), "");
  }

  @Override
  public void login(String username, String password) throws ServletException {
    NotImplementedException.throwNewException("login");
  }
  
  @Override
  public void logout() throws ServletException {
    NotImplementedException.throwNewException("logout");
  }

  // From here, throws NotImplementedException when not supported yet


  public Enumeration getHeaders(String name) {
    // Expect is the only name answered here, and it always gets an empty enumeration whatever
    // headerMap holds; every other name goes to NotImplementedException.
    if ("Expect".equals(name)) {
      return new Vector().elements();
    }
    NotImplementedException.throwNewException("getHeaders");

    return null;
  }

  public int getIntHeader(String name) {
    NotImplementedException.throwNewException("getIntHeader");

    return 0;
  }

  public long getDateHeader(String name) {
    NotImplementedException.throwNewException("getDateHeader");

    return 0;
  }

  public String getAuthType() {
    NotImplementedException.throwNewException("getAuthType");

    return null;
  }

  public Cookie[] getCookies() {
    return cookies;
  }
  
  public void setCookies(Cookie[] cookies) {
    // Stores the array as given, so passing null makes getCookies return null.
    this.cookies = cookies;
  }

  public String getMethod() {
    return method;
  }

  public String getPathTranslated() {
    NotImplementedException.throwNewException("getPathTranslated");

    return null;
  }

  public String getRealPath(String path) {
    NotImplementedException.throwNewException("getRealPath");

    return null;
  }

  public String getRemoteUser() {
    NotImplementedException.throwNewException("getRemoteUser");

    return null;
  }

  public String getRequestedSessionId() {
    NotImplementedException.throwNewException("getRequestedSessionId");

    return null;
  }

  public StringBuffer getRequestURL() {
    NotImplementedException.throwNewException("getRequestURL");

    return null;
  }

  public Principal getUserPrincipal() {
    NotImplementedException.throwNewException("getUserPrincipal");

    return null;
  }

  public boolean isRequestedSessionIdFromCookie() {
    NotImplementedException.throwNewException("isRequestedSessionIdFromCookie");

    return false;
  }

  public boolean isRequestedSessionIdFromUrl() {
    NotImplementedException.throwNewException("isRequestedSessionIdFromUrl");

    return false;
  }

  public boolean isRequestedSessionIdFromURL() {
    NotImplementedException.throwNewException("isRequestedSessionIdFromURL");

    return false;
  }

  public boolean isRequestedSessionIdValid() {
    NotImplementedException.throwNewException("isRequestedSessionIdValid");

    return false;
  }

  public boolean isUserInRole(String role) {
    NotImplementedException.throwNewException("isUserInRole");

    return false;
  }

  public String getCharacterEncoding() {
    NotImplementedException.throwNewException("getCharacterEncoding");

    return null;
  }

  public int getContentLength() {
    NotImplementedException.throwNewException("getContentLength");

    return 0;
  }

  public long getContentLengthLong() {
    // Delegates to getContentLength, so it ends in the same NotImplementedException call.
    return getContentLength();
  }

  public String getContentType() {
    NotImplementedException.throwNewException("getContentType");

    return null;
  }

  public ServletInputStream getInputStream() throws IOException {
    NotImplementedException.throwNewException("getInputStream");

    return null;
  }

  public Locale getLocale() {
    NotImplementedException.throwNewException("getLocale");

    return null;
  }

  public Enumeration getLocales() {
    NotImplementedException.throwNewException("getLocales");

    return null;
  }

  public String getProtocol() {
    NotImplementedException.throwNewException("getProtocol");

    return null;
  }

  public BufferedReader getReader() throws IOException, IllegalStateException {
    NotImplementedException.throwNewException("getReader");

    return null;
  }

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public int getRemotePort() {
    NotImplementedException.throwNewException("getRemotePort");

    return 0;
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    NotImplementedException.throwNewException("getRequestDispatcher");

    return null;
  }

  /**
   * Compares the scheme exactly, so only lowercase https counts as secure; HTTPS and http do not.
   */
  public boolean isSecure() {
    // Secure if scheme is https 
    return "https".equals(scheme);
  }

  public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
    NotImplementedException.throwNewException("setCharacterEncoding");
  }

  
  public String getLocalAddr() {
  NotImplementedException.throwNewException("getLocalAddr");
  return null;
}

  public String getLocalName() {
  NotImplementedException.throwNewException("getLocalName");
  return null;
}

  public int getLocalPort() {
  NotImplementedException.throwNewException("getLocalPort");
  return 0;
}
  
  public ServletContext getServletContext() {
    NotImplementedException.throwNewException("getServletContext");
    return null;
  }
  
  @Override
  public boolean isAsyncStarted() {
    NotImplementedException.throwNewException("isAsyncStarted");
    return false;
  }
  
  @Override
  public boolean isAsyncSupported() {
    NotImplementedException.throwNewException("isAsyncSupported");
    return false;
  }
  
  public boolean authenticate(HttpServletResponse response)
      throws IOException,
    ServletException {
    NotImplementedException.throwNewException("authenticate");
    return false;
  }

  public  String  changeSessionId()  {
    // Returns null without calling NotImplementedException and leaves the session id as it is.
    return null;
  }

  public <T extends HttpUpgradeHandler> T  upgrade(Class<T>  handlerClass) throws  IOException,  ServletException {
    // Returns null without calling NotImplementedException and creates no handler.
    return null;
  }
 
  public AsyncContext getAsyncContext() {
    NotImplementedException.throwNewException("getAsyncContext");
    return null;
  }

  public DispatcherType getDispatcherType() {
    NotImplementedException.throwNewException("getDispatcherType");
    return null;
  }
  
  public AsyncContext startAsync() {
    NotImplementedException.throwNewException("startAsync");
    return null;
  }
  
  public AsyncContext startAsync(ServletRequest request, ServletResponse response) {
    NotImplementedException.throwNewException("startAsync(ServletRequest, ServletResponse)");
    return null;
  }

  public  Part  getPart(String  name) throws  IOException,  IllegalStateException,  ServletException {
    NotImplementedException.throwNewException("getPart");
    return null;
  }

  public  Collection<Part>  getParts() throws  IOException,  IllegalStateException,  ServletException {
    NotImplementedException.throwNewException("getParts");
    return null;
  }


}
