/*
 * Stands in for a servlet container's context in tests, rooted at a document directory given to
 * the constructor. Attributes live in an in-memory Hashtable and init parameters are read from a
 * Properties object. Real paths are resolved under the document root, and a few getters return
 * fixed strings. The log methods discard their input and getVirtualServerName returns null. Nearly
 * every other container operation throws NotImplementedException through its static helper, so a
 * test that reaches one fails at once with the operation's name in the message.
 */
package com.daldator.jcms.test;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

public class MockServletContext implements ServletContext {

  /**
   * Source for getInitParameter and getInitParameterNames; Properties.getProperty yields null for
   * any name that is not present, so unknown parameters read as null rather than failing.
   */
  Properties     initProp     = new Properties();
  /**
   * Backs all four attribute methods. Hashtable rejects null keys and values with
   * NullPointerException, so setAttribute with a null value throws instead of removing the
   * attribute, and getAttribute(null) throws too.
   */
  Hashtable      attributeMap = new Hashtable();

  /**
   * Document root against which getRealPath resolves; it is set once by the constructor and never
   * changed afterwards.
   */
  File   parentDir;
  
  /**
   * The directory is neither checked for existence nor created here; a wrong path only shows up
   * later, when callers use the files getRealPath names.
   */
  public MockServletContext(String documentRoot) {
    parentDir = new File(documentRoot);
  }

  /**
   * Fixed text, the same for every instance whatever the document root.
   */
  public String getServletContextName() {
    return "MockServletContextName";
  }

  public String getServerInfo() {
    return "MockServerInfo";
  }

  /**
   * Resolves url as a child of the document root through File(parent, child). On a Unix file
   * system, root "/tmp/site" and url "img/a.png" give "/tmp/site/img/a.png"; a leading slash stays
   * under the root as well, so "/img/a.png" gives the same result.
   */
  public String getRealPath(String url) {
    return new File(parentDir, url).toString();

  }

  /**
   * Ignores its argument and returns the same fixed URL for every path, so callers get a
   * well-formed URL but never the resource's real location. The declared MalformedURLException
   * cannot arise for this constant, which uses the standard http scheme.
   */
  public URL getResource(String url) throws MalformedURLException {
    return new URL("http://localhost/en/");
  }

  public Object getAttribute(String name) {
    return attributeMap.get(name);
  }

  /**
   * Returns the keys of the attribute table in Hashtable order, which is not the order in which
   * they were set.
   */
  public Enumeration getAttributeNames() {
    return attributeMap.keys();
  }

  /**
   * A second call with the same name replaces the earlier value.
   */
  public void setAttribute(String name, Object value) {
    attributeMap.put(name, value);
  }

  public void removeAttribute(String name) {
    attributeMap.remove(name);
  }

  public java.lang.String getInitParameter(java.lang.String name) {
    return initProp.getProperty(name);
  }

  /**
   * Properties is a Hashtable of Objects, so any key stored in it is enumerated here, not only
   * String keys.
   */
  public Enumeration getInitParameterNames() {
    return initProp.keys();
  }

  /**
   * Messages are dropped, so code that logs through the context produces no output during tests.
   */
  public void log(java.lang.String msg) {
  }

  public void log(java.lang.String msg, java.lang.Throwable target) {
  }

  @Deprecated
  public void log(Exception target, java.lang.String msg) {
  }

  /**
   * The return after the helper call only satisfies the compiler, which cannot see that
   * throwNewException always throws; it is never reached. The same pattern follows every
   * unsupported method below.
   */
  public int getMajorVersion() {
    NotImplementedException.throwNewException("getMajorVersion");
    return 1;
  }

  public int getMinorVersion() {
    NotImplementedException.throwNewException("getMinorVersion");
    return 0;
  }

  /**
   * Like the other unsupported operations, this fails with a message made of the operation name
   * followed by " not implemented".
   */
  public ServletContext getContext(java.lang.String uripath) {
    NotImplementedException.throwNewException("getContext");
    return null;
  }

  public RequestDispatcher getRequestDispatcher(java.lang.String path) {
    NotImplementedException.throwNewException("getRequestDispatcher");
    return null;
  }

  public RequestDispatcher getNamedDispatcher(java.lang.String name) {
    NotImplementedException.throwNewException("getNamedDispatcher");
    return null;
  }

  public java.lang.String getMimeType(java.lang.String file) {
    NotImplementedException.throwNewException("getMimeType");
    return null;
  }

  public java.util.Set getResourcePaths(java.lang.String path) {
    NotImplementedException.throwNewException("getResourcePaths");
    return null;
  }

  public java.io.InputStream getResourceAsStream(java.lang.String path) {
    NotImplementedException.throwNewException("getResourceAsStream");
    return null;
  }

  @Deprecated
  public javax.servlet.Servlet getServlet(java.lang.String name) throws javax.servlet.ServletException {
    NotImplementedException.throwNewException("getServlet");
    return null;
  }

  @Deprecated
  public java.util.Enumeration getServlets() {
    NotImplementedException.throwNewException("getServlets");
    return null;
  }

  @Deprecated
  public java.util.Enumeration getServletNames() {
    NotImplementedException.throwNewException("getServletNames");
    return null;
  }

  /**
   * Reports the root context path, so code that builds links from the context path gets "/" as its
   * prefix.
   */
  public String getContextPath() {
    return "/";
  }
  

  /**
   * None of the registration and creation methods from here on are supported. Overloads are told
   * apart in the message by parameter kind, for example "addListener(Class) not implemented".
   */
  @Override
  public void addListener(String className) {
    NotImplementedException.throwNewException("addListener(String)");
  }

  @Override
  public <T extends EventListener> void addListener(T t) {
    NotImplementedException.throwNewException("addListener(T)");
  }

  @Override
  public void addListener(Class<? extends EventListener> listenerClass) {
    NotImplementedException.throwNewException("addListener(Class)");
  }

  @Override
  public <T extends Filter> T createFilter(Class<T> c) throws ServletException {
    NotImplementedException.throwNewException("createFilter");
    return null;
  }

  @Override
  public <T extends EventListener> T createListener(Class<T> c) throws ServletException {
    NotImplementedException.throwNewException("createListener");
    return null;
  }

  @Override
  public <T extends Servlet> T createServlet(Class<T> c) throws ServletException {
    NotImplementedException.throwNewException("createServlet");
    return null;
  }

  @Override
  public void declareRoles(String... roleNames) {
    NotImplementedException.throwNewException("declareRoles");
  }

  @Override
  public ClassLoader getClassLoader() {
    NotImplementedException.throwNewException("getClassLoader");
    return null;
  }

  @Override
  public int getEffectiveMajorVersion() {
    NotImplementedException.throwNewException("getEffectiveMajorVersion");
    return 0;
  }

  @Override
  public int getEffectiveMinorVersion() {
    NotImplementedException.throwNewException("getEffectiveMinorVersion");
    return 0;
  }

  /**
   * Throws instead of storing, so init parameters cannot be added through the context API at all.
   */
  @Override
  public boolean setInitParameter(String name, String value) {
    NotImplementedException.throwNewException("setInitParameter");
    return false;
  }

  @Override
  public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, String className) {
    NotImplementedException.throwNewException("addFilter(String, String)");
    return null;
  }

  @Override
  public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
    NotImplementedException.throwNewException("addFilter(String, Filter)");
    return null;
  }

  @Override
  public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
    NotImplementedException.throwNewException("addFilter(String, Class)");
    return null;
  }

  @Override
  public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, String className) {
    NotImplementedException.throwNewException("addServlet(String, String)");
    return null;
  }

  @Override
  public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
    NotImplementedException.throwNewException("addServlet(String, Servlet)");
    return null;
  }

  @Override
  public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
    NotImplementedException.throwNewException("addServlet(String, Class)");
    return null;
  }

  @Override
  public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
    NotImplementedException.throwNewException("getDefaultSessionTrackingModes");
    return null;
  }

  @Override
  public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
    NotImplementedException.throwNewException("getEffectiveSessionTrackingModes");
    return null;
  }

  @Override
  public FilterRegistration getFilterRegistration(String filterName) {
    NotImplementedException.throwNewException("getFilterRegistration");
    return null;
  }

  @Override
  public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
    NotImplementedException.throwNewException("getFilterRegistrations");
    return null;
  }

  @Override
  public JspConfigDescriptor getJspConfigDescriptor() {
    NotImplementedException.throwNewException("getJspConfigDescriptor");
    return null;
  }

  @Override
  public ServletRegistration getServletRegistration(String servletName) {
    NotImplementedException.throwNewException("getServletRegistration");
    return null;
  }

  @Override
  public Map<String, ? extends ServletRegistration> getServletRegistrations() {
    NotImplementedException.throwNewException("getServletRegistrations");
    return null;
  }

  @Override
  public SessionCookieConfig getSessionCookieConfig() {
    NotImplementedException.throwNewException("getSessionCookieConfig");
    return null;
  }

  @Override
  public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) throws IllegalStateException, IllegalArgumentException {
    NotImplementedException.throwNewException("setSessionTrackingModes");
  }
  
  
  /**
   * Unlike its neighbours this method does not throw; callers asking for the virtual server name
   * simply get null.
   */
  @Override
  public String getVirtualServerName() {
    return null;
  }
  
  @Override
  public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
    NotImplementedException.throwNewException("addJspFile");
    return null;
  }

  /**
   * The character-encoding and session-timeout methods below all throw, setters included, so none
   * of these values can be stored or read.
   */
  @Override
  public String getRequestCharacterEncoding() {

    NotImplementedException.throwNewException("getRequestCharacterEncoding");
    return null;
  }

  @Override
  public String getResponseCharacterEncoding() {

    NotImplementedException.throwNewException("getResponseCharacterEncoding");
    return null;
  }

  @Override
  public int getSessionTimeout() {

    NotImplementedException.throwNewException("getSessionTimeout");
    return 0;
  }

  @Override
  public void setRequestCharacterEncoding(String encoding) {

    NotImplementedException.throwNewException("setRequestCharacterEncoding");
  }

  @Override
  public void setResponseCharacterEncoding(String encoding) {

    NotImplementedException.throwNewException("setResponseCharacterEncoding");
  }

  @Override
  public void setSessionTimeout(int sessionTimeout) {

    NotImplementedException.throwNewException("setSessionTimeout");
  }
  
  
}
