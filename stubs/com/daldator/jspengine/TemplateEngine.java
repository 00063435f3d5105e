/*
 * Replacement, written for this project, for the maker's JSP engine library: renders JSP pages of
 * a web application folder outside a request. The JSP compiler and runtime are not rebuilt: the
 * engine hands on to the servlet container's JSP engine (Apache Jasper, which Tomcat puts on the
 * class path of web applications) and fails with a clear message where none is there.
 */
package com.daldator.jspengine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Renders the JSP pages of a folder: each page is compiled into a work folder on first use (and
 * again when it changes), then run with a request, a session and a context held in memory (see
 * {@link FakedServletRequest}, {@link FakedHttpSession}, {@link FakedServletContext}).
 */
public class TemplateEngine {

  private static final Logger logger = Logger.getLogger(TemplateEngine.class);

  private static final String JSP_SERVLET = "org.apache.jasper.servlet.JspServlet";
  private static final String JSP_INITIALIZER = "org.apache.jasper.servlet.JasperInitializer";

  private final String rootDir;
  private final String workDir;
  private final ClassLoader classLoader;
  private final String classpath;
  private final Level logLevel;

  /** The JSP servlet, and the context it was started with. */
  private Servlet jspServlet;
  private ServletContext jspContext;

  /**
   * @param rootDir the folder of the pages (the web application folder)
   * @param workDir the folder where the pages are compiled
   * @param classLoader the class loader of the classes the pages use
   * @param classpath the class path the pages are compiled with (path separator separated), may
   *          be null
   * @param logLevel the lowest level of the engine messages that are logged ("error", "warn",
   *          "info", "debug")
   */
  public TemplateEngine(String rootDir, String workDir, ClassLoader classLoader, String classpath, String logLevel) {
    this.rootDir = rootDir;
    this.workDir = workDir;
    this.classLoader = classLoader;
    this.classpath = classpath;
    this.logLevel = Level.toLevel(logLevel, Level.ERROR);
  }

  ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Renders a page into a file, with the given request attributes.
   *
   * @param path the path of the page in the root folder ("/types/Article/Article.jsp")
   * @param output the file written
   * @param attributes the request attributes, may be null
   * @throws Exception if the page cannot be compiled or fails
   */
  public void render(String path, File output, Map<String, Object> attributes) throws Exception {
    File parent = output.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    FakedServletContext context = new FakedServletContext(rootDir, this, null, null);
    FakedHttpSession session = new FakedHttpSession(context);
    FakedServletRequest request = new FakedServletRequest(session, attributes, null, path);
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
      FakedServletResponse response = new FakedServletResponse(out);
      response.setCharacterEncoding("UTF-8");
      render(request, response, path);
    }
  }

  /**
   * Renders a page into a response.
   *
   * @param path the path of the page in the root folder
   * @throws Exception if the page cannot be compiled or fails
   */
  public void render(HttpServletRequest request, HttpServletResponse response, String path) throws Exception {
    String page = path.startsWith("/") ? path : "/" + path;
    ServletContext context = request.getServletContext();
    if (!(context instanceof FakedServletContext)) {
      context = new FakedServletContext(rootDir, this, null, null);
    }
    if (!new File(rootDir, page).isFile()) {
      throw new ServletException("No page " + page + " in " + rootDir);
    }
    service(context, new PageRequest(request, page, context), response);
    response.flushBuffer();
  }

  /**
   * Renders a page included by another one (see {@link FakedServletContext#getRequestDispatcher}).
   */
  void include(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException,
      java.io.IOException {
    service(request.getServletContext(), request, response);
  }

  private void service(ServletContext context, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, java.io.IOException {
    Servlet servlet = getJspServlet(context);
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(context.getClassLoader());
    try {
      servlet.service(request, response);
    } finally {
      Thread.currentThread().setContextClassLoader(previous);
    }
  }

  /** The request of a rendered page: its servlet path is the page. */
  private static final class PageRequest extends HttpServletRequestWrapper {
    private final String page;
    private final ServletContext context;

    PageRequest(HttpServletRequest request, String page, ServletContext context) {
      super(request);
      this.page = page;
      this.context = context;
    }

    @Override
    public String getServletPath() {
      return page;
    }

    @Override
    public String getPathInfo() {
      return null;
    }

    @Override
    public String getRequestURI() {
      return getContextPath() + page;
    }

    @Override
    public Object getAttribute(String name) {
      // a top-level rendering is not an include, whatever the request it wraps
      if (name.startsWith("javax.servlet.include.")) {
        return null;
      }
      return super.getAttribute(name);
    }

    @Override
    public ServletContext getServletContext() {
      return context;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
      if (path != null && !path.startsWith("/")) {
        path = page.substring(0, page.lastIndexOf('/') + 1) + path;
      }
      return context.getRequestDispatcher(path);
    }
  }

  /** Starts the JSP engine on the given context, once. */
  private synchronized Servlet getJspServlet(final ServletContext context) throws ServletException {
    if (jspServlet != null) {
      return jspServlet;
    }
    ClassLoader loader = context.getClassLoader();
    Class<?> servletClass;
    Class<?> initializerClass;
    try {
      servletClass = Class.forName(JSP_SERVLET, true, loader);
      initializerClass = Class.forName(JSP_INITIALIZER, true, loader);
    } catch (ClassNotFoundException e) {
      throw new ServletException("No JSP engine on the class path (" + JSP_SERVLET + "): cannot render pages of "
          + rootDir, e);
    }
    new File(workDir).mkdirs();
    final Map<String, String> params = new HashMap<>();
    params.put("scratchdir", workDir);
    params.put("development", "true");
    params.put("suppressSmap", "true");
    params.put("xpoweredBy", "false");
    params.put("compilerSourceVM", "1.8");
    params.put("compilerTargetVM", "1.8");
    if (classpath != null && !classpath.isEmpty()) {
      params.put("classpath", classpath);
    }
    try {
      ((ServletContainerInitializer) initializerClass.getDeclaredConstructor().newInstance()).onStartup(null, context);
      Servlet servlet = (Servlet) servletClass.getDeclaredConstructor().newInstance();
      servlet.init(new ServletConfig() {
        @Override
        public String getServletName() {
          return "jsp";
        }

        @Override
        public ServletContext getServletContext() {
          return context;
        }

        @Override
        public String getInitParameter(String name) {
          return params.get(name);
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
          return Collections.enumeration(params.keySet());
        }
      });
      jspServlet = servlet;
      jspContext = context;
      if (Level.INFO.isGreaterOrEqual(logLevel)) {
        logger.info("JSP engine started on " + rootDir + ", work folder " + workDir);
      }
      return servlet;
    } catch (ServletException e) {
      throw e;
    } catch (Exception e) {
      throw new ServletException("Could not start the JSP engine on " + rootDir, e);
    }
  }

  @Override
  public String toString() {
    return "TemplateEngine[" + rootDir + ", work: " + workDir + (jspContext != null ? ", started" : "") + "]";
  }
}
