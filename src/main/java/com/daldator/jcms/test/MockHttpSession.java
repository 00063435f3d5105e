/*
 * Stands in for an HTTP session that holds an id, a servlet context and an attribute map.
 * Attribute reads and writes go straight to that map, and a MockHttpServletRequest built with this
 * session returns it from getSession. The remaining session methods pass their own name to
 * NotImplementedException.throwNewException.
 */
package com.daldator.jcms.test;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Customized version of HttpSession object.
 */
@SuppressWarnings("deprecation")
public class MockHttpSession implements HttpSession {
  final ServletContext context;
  /**
   * The id is the construction time in milliseconds as decimal text, and it stays fixed for the
   * session's life.
   */
  String id = String.valueOf(System.currentTimeMillis());
  HashMap               attributeMap;

  public MockHttpSession(ServletContext context) {
    this(context, null);
  }

  public MockHttpSession(ServletContext context, HashMap attributeMap) {
    this.context = context;
    // A null map becomes an empty one. A given map is used directly, so attributes set here show
    // up in the caller's map, and the reverse.
    this.attributeMap = (attributeMap == null) ? new HashMap() : attributeMap;
  }

  public String getId() {
    return id;
  }

  public ServletContext getServletContext() {
    return context;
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
    // Wraps the live key set, so adding or removing attributes while walking the enumeration fails
    // with ConcurrentModificationException.
    return Collections.enumeration(attributeMap.keySet());
  }

  //From here, throws NotImplementedException when not supported yet

  public long getCreationTime() {
    NotImplementedException.throwNewException("getCreationTime");

    return 0;
  }

  public long getLastAccessedTime() {
    NotImplementedException.throwNewException("getLastAccessedTime");

    return 0;
  }

  public int getMaxInactiveInterval() {
    NotImplementedException.throwNewException("getMaxInactiveInterval");

    return 0;
  }

  public HttpSessionContext getSessionContext() {
    NotImplementedException.throwNewException("getSessionContext");

    return null;
  }

  public Object getValue(String name) {
    NotImplementedException.throwNewException("getValue");

    return null;
  }

  public String[] getValueNames() {
    NotImplementedException.throwNewException("getValueNames");

    return null;
  }

  public void invalidate() {
    // Leaves attributeMap untouched; its only action is the NotImplementedException call.
    NotImplementedException.throwNewException("invalidate");
  }

  public boolean isNew() {
    NotImplementedException.throwNewException("isNew");

    return false;
  }

  public void putValue(String name, Object value) {
    NotImplementedException.throwNewException("putValue");
  }

  public void removeValue(String name) {
    NotImplementedException.throwNewException("removeValue");
  }

  public void setMaxInactiveInterval(int interval) {
    NotImplementedException.throwNewException("setMaxInactiveInterval");
  }

}
