/*
 * Replacement, written for this project, for the maker's JSP engine library: a servlet context
 * held in memory, over a web application folder, to render pages outside a request.
 */
package com.daldator.jspengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A servlet context whose resources are the files of a web application folder, with attributes
 * and init parameters held in memory. Its request dispatchers render pages through a
 * {@link TemplateEngine}. Servlets, filters and listeners cannot be added.
 */
public class FakedServletContext implements ServletContext {

  private static final Logger logger = Logger.getLogger(FakedServletContext.class);

  private final File root;
  private final TemplateEngine engine;
  private final Map<String, Object> attributes = new ConcurrentHashMap<>();
  private final Map<String, String> initParameters = new ConcurrentHashMap<>();

  /**
   * A context over a web application folder, with no template engine.
   */
  public FakedServletContext(String webappPath) {
    this(webappPath, null, null, null);
  }

  /**
   * @param webappPath the web application folder
   * @param engine the engine that renders the pages included or forwarded to, may be null
   * @param attributes the initial application attributes, may be null
   * @param initParameters the context init parameters, may be null
   */
  public FakedServletContext(String webappPath, TemplateEngine engine, Map<?, ?> attributes, Map<?, ?> initParameters) {
    this.root = new File(webappPath);
    this.engine = engine;
    if (attributes != null) {
      for (Map.Entry<?, ?> e : attributes.entrySet()) {
        if (e.getKey() != null && e.getValue() != null) {
          this.attributes.put(e.getKey().toString(), e.getValue());
        }
      }
    }
    if (initParameters != null) {
      for (Map.Entry<?, ?> e : initParameters.entrySet()) {
        if (e.getKey() != null && e.getValue() != null) {
          this.initParameters.put(e.getKey().toString(), e.getValue().toString());
        }
      }
    }
  }

  private File file(String path) {
    return new File(root, path == null ? "" : path.replace('/', File.separatorChar));
  }

  @Override
  public String getContextPath() {
    return "";
  }

  @Override
  public ServletContext getContext(String uripath) {
    return uripath != null && uripath.startsWith("/") ? this : null;
  }

  @Override
  public int getMajorVersion() {
    return 3;
  }

  @Override
  public int getMinorVersion() {
    return 1;
  }

  @Override
  public int getEffectiveMajorVersion() {
    return 3;
  }

  @Override
  public int getEffectiveMinorVersion() {
    return 1;
  }

  @Override
  public String getMimeType(String file) {
    return URLConnection.guessContentTypeFromName(file);
  }

  @Override
  public Set<String> getResourcePaths(String path) {
    if (path == null || !path.startsWith("/")) {
      return null;
    }
    File[] children = file(path).listFiles();
    if (children == null) {
      return null;
    }
    String prefix = path.endsWith("/") ? path : path + "/";
    Set<String> set = new TreeSet<>();
    for (File child : children) {
      set.add(prefix + child.getName() + (child.isDirectory() ? "/" : ""));
    }
    return set;
  }

  @Override
  public URL getResource(String path) throws MalformedURLException {
    if (path == null || !path.startsWith("/")) {
      throw new MalformedURLException("Path must start with '/': " + path);
    }
    File f = file(path);
    return f.exists() ? f.toURI().toURL() : null;
  }

  @Override
  public InputStream getResourceAsStream(String path) {
    File f = file(path);
    try {
      return f.isFile() ? new FileInputStream(f) : null;
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public RequestDispatcher getRequestDispatcher(final String path) {
    if (path == null || !path.startsWith("/")) {
      return null;
    }
    return new RequestDispatcher() {
      @Override
      public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // Forward resets the response and flushes it around an include. The target page therefore
        // gets the same include-style request wrapper, with include attributes and an unchanged
        // servlet path. The Servlet API instead changes the request path and sets forward
        // attributes.
        response.resetBuffer();
        include(request, response);
        response.flushBuffer();
      }

      @Override
      public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        if (engine == null) {
          throw new ServletException("No template engine to render " + path);
        }
        String page = path;
        // The query string is cut off and dropped. Unlike in the Servlet API, its parameters are
        // not added to the request, and no query-string include attribute is set.
        int q = page.indexOf('?');
        if (q >= 0) {
          page = page.substring(0, q);
        }
        engine.include(new IncludedRequest((HttpServletRequest) request, page), (HttpServletResponse) response, page);
      }
    };
  }

  /** The request seen by an included page: the including request at the included path. */
  private static final class IncludedRequest extends HttpServletRequestWrapper {
    private final String path;

    IncludedRequest(HttpServletRequest request, String path) {
      super(request);
      this.path = path;
    }

    @Override
    public Object getAttribute(String name) {
      // Only these two include attributes are answered here. The other javax.servlet.include
      // attributes fall through to the wrapped request; in the Servlet API the dispatcher sets
      // them.
      if (RequestDispatcher.INCLUDE_SERVLET_PATH.equals(name)) {
        return path;
      }
      if (RequestDispatcher.INCLUDE_REQUEST_URI.equals(name)) {
        return getContextPath() + path;
      }
      return super.getAttribute(name);
    }
  }

  @Override
  public RequestDispatcher getNamedDispatcher(String name) {
    return null;
  }

  @Override
  @Deprecated
  public Servlet getServlet(String name) {
    return null;
  }

  @Override
  @Deprecated
  public Enumeration<Servlet> getServlets() {
    return Collections.emptyEnumeration();
  }

  @Override
  @Deprecated
  public Enumeration<String> getServletNames() {
    return Collections.emptyEnumeration();
  }

  @Override
  public void log(String msg) {
    logger.info(msg);
  }

  @Override
  @Deprecated
  public void log(Exception exception, String msg) {
    logger.warn(msg, exception);
  }

  @Override
  public void log(String message, Throwable throwable) {
    logger.warn(message, throwable);
  }

  @Override
  public String getRealPath(String path) {
    return file(path).getPath();
  }

  @Override
  public String getServerInfo() {
    return "FakedServletContext/3.1";
  }

  @Override
  public String getInitParameter(String name) {
    return initParameters.get(name);
  }

  @Override
  public Enumeration<String> getInitParameterNames() {
    return Collections.enumeration(initParameters.keySet());
  }

  @Override
  public boolean setInitParameter(String name, String value) {
    // Init parameters can be set at any time here, while the Servlet API throws
    // IllegalStateException once the context is initialized.
    return initParameters.putIfAbsent(name, value) == null;
  }

  @Override
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    return Collections.enumeration(new HashMap<>(attributes).keySet());
  }

  @Override
  public void setAttribute(String name, Object object) {
    if (object == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, object);
    }
  }

  @Override
  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  @Override
  public String getServletContextName() {
    return root.getName();
  }

  /**
   * The add and create methods for servlets and filters, and createListener, all throw this. The
   * Servlet API instead registers them while the context is being initialized.
   */
  private static UnsupportedOperationException unsupported() {
    return new UnsupportedOperationException("Not supported outside a servlet container");
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String servletName, String className) {
    throw unsupported();
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
    throw unsupported();
  }

  @Override
  public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
    throw unsupported();
  }

  @Override
  public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
    throw unsupported();
  }

  @Override
  public ServletRegistration getServletRegistration(String servletName) {
    return null;
  }

  @Override
  public Map<String, ? extends ServletRegistration> getServletRegistrations() {
    return Collections.emptyMap();
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String filterName, String className) {
    throw unsupported();
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
    throw unsupported();
  }

  @Override
  public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
    throw unsupported();
  }

  @Override
  public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
    throw unsupported();
  }

  @Override
  public FilterRegistration getFilterRegistration(String filterName) {
    return null;
  }

  @Override
  public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
    return Collections.emptyMap();
  }

  @Override
  public SessionCookieConfig getSessionCookieConfig() {
    return null;
  }

  /**
   * The modes given are ignored, so both getters below keep returning empty sets.
   */
  @Override
  public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
  }

  @Override
  public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
    return Collections.emptySet();
  }

  @Override
  public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
    return Collections.emptySet();
  }

  /** Listeners (e.g. declared by tag libraries) are not run outside a container: ignored. */
  @Override
  public void addListener(String className) {
    logger.debug("Listener ignored: " + className);
  }

  @Override
  public <T extends EventListener> void addListener(T t) {
    logger.debug("Listener ignored: " + t);
  }

  @Override
  public void addListener(Class<? extends EventListener> listenerClass) {
    logger.debug("Listener ignored: " + listenerClass);
  }

  @Override
  public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
    throw unsupported();
  }

  @Override
  public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
    throw unsupported();
  }

  private int sessionTimeout = 30;
  private String requestCharacterEncoding;
  private String responseCharacterEncoding;

  @Override
  public int getSessionTimeout() {
    return sessionTimeout;
  }

  @Override
  public void setSessionTimeout(int sessionTimeout) {
    this.sessionTimeout = sessionTimeout;
  }

  @Override
  public String getRequestCharacterEncoding() {
    return requestCharacterEncoding;
  }

  @Override
  public void setRequestCharacterEncoding(String encoding) {
    this.requestCharacterEncoding = encoding;
  }

  @Override
  public String getResponseCharacterEncoding() {
    return responseCharacterEncoding;
  }

  @Override
  public void setResponseCharacterEncoding(String encoding) {
    this.responseCharacterEncoding = encoding;
  }

  @Override
  public JspConfigDescriptor getJspConfigDescriptor() {
    return null;
  }

  @Override
  public ClassLoader getClassLoader() {
    ClassLoader loader = engine != null ? engine.getClassLoader() : null;
    return loader != null ? loader : Thread.currentThread().getContextClassLoader();
  }

  @Override
  public void declareRoles(String... roleNames) {
  }

  @Override
  public String getVirtualServerName() {
    return "localhost";
  }
}
