/*
 * Replacement, written for this project, for the maker's JSP engine library: an HTTP request held
 * in memory, to render pages outside a request.
 */
package com.daldator.jspengine;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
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
 * A GET request for a page of the web application, with attributes, parameters and headers held
 * in memory. The attribute and parameter maps given are also available as the attributes
 * "javax.servlet.http.HttpServletRequest.attributes" and
 * "javax.servlet.http.HttpServletRequest.parameters".
 */
public class FakedServletRequest implements HttpServletRequest {

  public static final String ATTRIBUTES_ATTRIBUTE = "javax.servlet.http.HttpServletRequest.attributes";
  public static final String PARAMETERS_ATTRIBUTE = "javax.servlet.http.HttpServletRequest.parameters";

  private final FakedHttpSession session;
  private final String servletPath;
  private final Map<String, Object> attributes = new ConcurrentHashMap<>();
  private final Map<String, String[]> parameters = new LinkedHashMap<>();
  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private String characterEncoding = "UTF-8";

  /**
   * A request for a page, with no attribute or parameter.
   */
  public FakedServletRequest(FakedHttpSession session, String path) {
    this(session, null, null, path);
  }

  /**
   * @param session the session of the request
   * @param attributes the request attributes, may be null
   * @param parameters the request parameters (values: String, String[] or any object, read as
   *          text), may be null
   * @param path the path of the page in the web application
   */
  public FakedServletRequest(FakedHttpSession session, Map<?, ?> attributes, Map<?, ?> parameters, String path) {
    this.session = session;
    this.servletPath = path == null ? "/" : (path.startsWith("/") ? path : "/" + path);
    if (attributes != null) {
      for (Map.Entry<?, ?> e : attributes.entrySet()) {
        if (e.getKey() != null && e.getValue() != null) {
          this.attributes.put(e.getKey().toString(), e.getValue());
        }
      }
    }
    if (parameters != null) {
      for (Map.Entry<?, ?> e : parameters.entrySet()) {
        Object v = e.getValue();
        if (e.getKey() == null || v == null) {
          continue;
        }
        String[] values;
        if (v instanceof String[]) {
          values = (String[]) v;
        } else if (v instanceof Collection) {
          List<String> list = new ArrayList<>();
          for (Object o : (Collection<?>) v) {
            list.add(String.valueOf(o));
          }
          values = list.toArray(new String[0]);
        } else {
          values = new String[] { v.toString() };
        }
        this.parameters.put(e.getKey().toString(), values);
      }
    }
    this.attributes.put(ATTRIBUTES_ATTRIBUTE, attributes != null ? attributes : new HashMap<>());
    this.attributes.put(PARAMETERS_ATTRIBUTE, parameters != null ? parameters : new HashMap<>());
  }

  // -- HttpServletRequest ---------------------------------------------------

  @Override
  public String getAuthType() {
    return null;
  }

  @Override
  public Cookie[] getCookies() {
    return null;
  }

  @Override
  public long getDateHeader(String name) {
    String value = getHeader(name);
    if (value == null) {
      return -1;
    }
    try {
      return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value).getTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException("Not a date header: " + name);
    }
  }

  @Override
  public String getHeader(String name) {
    List<String> values = headers.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public Enumeration<String> getHeaders(String name) {
    List<String> values = headers.get(name);
    return Collections.enumeration(values == null ? Collections.<String>emptyList() : values);
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    return Collections.enumeration(headers.keySet());
  }

  @Override
  public int getIntHeader(String name) {
    String value = getHeader(name);
    return value == null ? -1 : Integer.parseInt(value);
  }

  @Override
  public String getMethod() {
    return "GET";
  }

  @Override
  public String getPathInfo() {
    return null;
  }

  @Override
  public String getPathTranslated() {
    return null;
  }

  @Override
  public String getContextPath() {
    return "";
  }

  /**
   * This is null even when parameters were given, while a GET request in the Servlet API carries
   * its parameters in the query string.
   */
  @Override
  public String getQueryString() {
    return null;
  }

  @Override
  public String getRemoteUser() {
    return null;
  }

  @Override
  public boolean isUserInRole(String role) {
    return false;
  }

  @Override
  public Principal getUserPrincipal() {
    return null;
  }

  @Override
  public String getRequestedSessionId() {
    return session == null ? null : session.getId();
  }

  @Override
  public String getRequestURI() {
    return getContextPath() + servletPath;
  }

  @Override
  public StringBuffer getRequestURL() {
    return new StringBuffer(getScheme()).append("://").append(getServerName()).append(getRequestURI());
  }

  @Override
  public String getServletPath() {
    return servletPath;
  }

  @Override
  public HttpSession getSession(boolean create) {
    // Both getSession methods return the given session as is. A null session is never created, and
    // create=false still returns an existing one, unlike the Servlet API.
    return session;
  }

  @Override
  public HttpSession getSession() {
    return session;
  }

  @Override
  public String changeSessionId() {
    // The id is returned unchanged, where the Servlet API gives the session a new id. Without a
    // session this returns null instead of throwing IllegalStateException.
    return getRequestedSessionId();
  }

  @Override
  public boolean isRequestedSessionIdValid() {
    return session != null;
  }

  @Override
  public boolean isRequestedSessionIdFromCookie() {
    return false;
  }

  @Override
  public boolean isRequestedSessionIdFromURL() {
    return false;
  }

  @Override
  @Deprecated
  public boolean isRequestedSessionIdFromUrl() {
    return false;
  }

  @Override
  public boolean authenticate(HttpServletResponse response) {
    return false;
  }

  @Override
  public void login(String username, String password) {
  }

  @Override
  public void logout() {
  }

  @Override
  public Collection<Part> getParts() {
    return Collections.emptyList();
  }

  @Override
  public Part getPart(String name) {
    return null;
  }

  @Override
  public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) {
    throw new UnsupportedOperationException("No protocol upgrade outside a servlet container");
  }

  // -- ServletRequest -------------------------------------------------------

  @Override
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    return Collections.enumeration(new HashMap<>(attributes).keySet());
  }

  @Override
  public String getCharacterEncoding() {
    return characterEncoding;
  }

  @Override
  public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
    if (!Charset.isSupported(env)) {
      throw new UnsupportedEncodingException(env);
    }
    characterEncoding = env;
  }

  @Override
  public int getContentLength() {
    return -1;
  }

  @Override
  public long getContentLengthLong() {
    return -1;
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public ServletInputStream getInputStream() {
    final ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
    return new ServletInputStream() {
      @Override
      public int read() {
        return in.read();
      }

      @Override
      public boolean isFinished() {
        return true;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(ReadListener readListener) {
      }
    };
  }

  @Override
  public String getParameter(String name) {
    String[] values = parameters.get(name);
    return values == null || values.length == 0 ? null : values[0];
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(parameters.keySet());
  }

  @Override
  public String[] getParameterValues(String name) {
    return parameters.get(name);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    return Collections.unmodifiableMap(parameters);
  }

  @Override
  public String getProtocol() {
    return "HTTP/1.1";
  }

  @Override
  public String getScheme() {
    return "http";
  }

  @Override
  public String getServerName() {
    return "localhost";
  }

  @Override
  public int getServerPort() {
    return 80;
  }

  @Override
  public BufferedReader getReader() {
    return new BufferedReader(new StringReader(""));
  }

  @Override
  public String getRemoteAddr() {
    return "127.0.0.1";
  }

  @Override
  public String getRemoteHost() {
    return "localhost";
  }

  @Override
  public void setAttribute(String name, Object o) {
    if (o == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, o);
    }
  }

  @Override
  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  @Override
  public Locale getLocale() {
    // The locale comes from a request attribute named userLocale, or else the platform default.
    // The Servlet API takes it from the Accept-Language header.
    Object locale = attributes.get("userLocale");
    return locale instanceof Locale ? (Locale) locale : Locale.getDefault();
  }

  @Override
  public Enumeration<Locale> getLocales() {
    return Collections.enumeration(Collections.singletonList(getLocale()));
  }

  @Override
  public boolean isSecure() {
    return false;
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String path) {
    ServletContext context = getServletContext();
    if (context == null || path == null) {
      return null;
    }
    if (!path.startsWith("/")) {
      path = servletPath.substring(0, servletPath.lastIndexOf('/') + 1) + path;
    }
    return context.getRequestDispatcher(path);
  }

  @Override
  @Deprecated
  public String getRealPath(String path) {
    ServletContext context = getServletContext();
    return context == null ? null : context.getRealPath(path);
  }

  @Override
  public int getRemotePort() {
    return 0;
  }

  @Override
  public String getLocalName() {
    return "localhost";
  }

  @Override
  public String getLocalAddr() {
    return "127.0.0.1";
  }

  @Override
  public int getLocalPort() {
    return 80;
  }

  @Override
  public ServletContext getServletContext() {
    // Without a session there is no context, so getRequestDispatcher and getRealPath above give
    // null.
    return session == null ? null : session.getServletContext();
  }

  @Override
  public AsyncContext startAsync() {
    throw new IllegalStateException("No asynchronous processing outside a servlet container");
  }

  @Override
  public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
    throw new IllegalStateException("No asynchronous processing outside a servlet container");
  }

  @Override
  public boolean isAsyncStarted() {
    return false;
  }

  @Override
  public boolean isAsyncSupported() {
    return false;
  }

  @Override
  public AsyncContext getAsyncContext() {
    throw new IllegalStateException("No asynchronous processing outside a servlet container");
  }

  @Override
  public DispatcherType getDispatcherType() {
    // This is always REQUEST. The include wrapper of FakedServletContext delegates here, so
    // included and forwarded pages also see REQUEST rather than INCLUDE or FORWARD.
    return DispatcherType.REQUEST;
  }
}
