/*
 * Replacement, written for this project, for the maker's JSP engine library: an HTTP session held
 * in memory, to render pages outside a request.
 */
package com.daldator.jspengine;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A session whose attributes are held in memory.
 */
public class FakedHttpSession implements HttpSession {

  private final ServletContext context;
  private final String id = UUID.randomUUID().toString();
  private final long creationTime = System.currentTimeMillis();
  private final Map<String, Object> attributes = new ConcurrentHashMap<>();
  /**
   * Only stored: unlike a container, this stub never invalidates the session once the interval has
   * passed.
   */
  private int maxInactiveInterval = 30 * 60;
  private boolean valid = true;

  public FakedHttpSession(FakedServletContext context) {
    this(context, null);
  }

  /**
   * @param context the context of the session
   * @param attributes the initial session attributes, may be null
   */
  public FakedHttpSession(FakedServletContext context, Map<?, ?> attributes) {
    this.context = context;
    if (attributes != null) {
      for (Map.Entry<?, ?> e : attributes.entrySet()) {
        if (e.getKey() != null && e.getValue() != null) {
          this.attributes.put(e.getKey().toString(), e.getValue());
        }
      }
    }
  }

  @Override
  public long getCreationTime() {
    return creationTime;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public long getLastAccessedTime() {
    // Stays at the creation time in this stub, whereas a servlet container moves it forward with
    // each request that uses the session.
    return creationTime;
  }

  @Override
  public ServletContext getServletContext() {
    return context;
  }

  @Override
  public void setMaxInactiveInterval(int interval) {
    maxInactiveInterval = interval;
  }

  @Override
  public int getMaxInactiveInterval() {
    return maxInactiveInterval;
  }

  @Override
  @Deprecated
  public javax.servlet.http.HttpSessionContext getSessionContext() {
    return null;
  }

  private void checkValid() {
    if (!valid) {
      throw new IllegalStateException("Session invalidated");
    }
  }

  @Override
  public Object getAttribute(String name) {
    checkValid();
    return attributes.get(name);
  }

  @Override
  @Deprecated
  public Object getValue(String name) {
    return getAttribute(name);
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    checkValid();
    return Collections.enumeration(new HashMap<>(attributes).keySet());
  }

  @Override
  @Deprecated
  public String[] getValueNames() {
    checkValid();
    return attributes.keySet().toArray(new String[0]);
  }

  @Override
  public void setAttribute(String name, Object value) {
    checkValid();
    if (value == null) {
      removeAttribute(name);
      return;
    }
    Object old = attributes.put(name, value);
    if (old != value) {
      if (value instanceof HttpSessionBindingListener) {
        ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
      }
      if (old instanceof HttpSessionBindingListener) {
        ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
      }
    }
  }

  @Override
  @Deprecated
  public void putValue(String name, Object value) {
    setAttribute(name, value);
  }

  @Override
  public void removeAttribute(String name) {
    checkValid();
    Object old = attributes.remove(name);
    if (old instanceof HttpSessionBindingListener) {
      ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
    }
  }

  @Override
  @Deprecated
  public void removeValue(String name) {
    removeAttribute(name);
  }

  @Override
  public void invalidate() {
    checkValid();
    for (String name : attributes.keySet().toArray(new String[0])) {
      removeAttribute(name);
    }
    valid = false;
  }

  @Override
  public boolean isNew() {
    // Always true in this stub; a container returns false once the client has joined the session,
    // and throws IllegalStateException on an invalidated one.
    return true;
  }
}
