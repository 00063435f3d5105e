package com.daldator.jcms.accessibility;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This manager defines specific singleton per JVM to manage the state of the
 * accessibility context and the current user, e.g the current accessibility
 * context that is displayed to the current user.
 */
public class AccessibilityContextManager {

  /** Lone instance of the singleton */
  private static AccessibilityContextManager instance = null;

  /** @return the lone instance of this singleton */
  public static synchronized AccessibilityContextManager getInstance() {
    if (instance == null) {
      instance = new AccessibilityContextManager();
    }
    return instance;
  }

  /** Initialize the different context for the current Channel */
  private AccessibilityContextManager() {
    Channel channel = Channel.getChannel();
    Map accessibilityContexts = channel.getSubProperties("ui.accessibility.context.");
    if (Util.isEmpty(accessibilityContexts)) {
      manyContexts = false;
      return;
    }

    // Find accessibility context from the Channel properties that are prefixed with
    // "ui.accessibility.context." : ui.accessibility.context.{yourId}
    Iterator it = accessibilityContexts.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      String key = (String) e.getKey();
      Map val = (Map) e.getValue();

      String jslist = (String) val.get("jslist");

      String[] jsArray = jslist != null ? jslist.split("\\s") : new String[] {};
      JProperties cssProperties = channel.getProperties("ui.accessibility.context." + key + ".csslist");
      LinkedHashMap css = new LinkedHashMap();
      if (Util.notEmpty(cssProperties)) {
        Iterator cssIt = cssProperties.entrySet().iterator();
        while (cssIt.hasNext()) {
          Map.Entry cssE = (Map.Entry) cssIt.next();
          String name = (String) cssE.getKey();
          name = name.substring(name.lastIndexOf('.') + 1, name.length());
          css.put(name, (String) cssE.getValue());
        }
      }

      // Register context
      contexts.put(key, new AccessibilityContext(key, jsArray, css));

      // Set the default context
      if ("standard".equals(key)) {
        defaultContext = "standard";
      }
    }

    // Manage multiple context
    manyContexts = contexts.size() > 1;

    if (defaultContext == null) {
      defaultContext = contexts.firstKey();
    }
  }

  /** Keep shared context for current channel */
  private boolean manyContexts = false;
  private String defaultContext = null;
  private SortedMap<String, AccessibilityContext> contexts = new TreeMap<>(); // sorted
  // by
  // context
  // id

  /** Session attribute holding the id of the current context */
  private static final String ACCESSIBILITY_CONTEXT_CURRENT = "ACCESSIBILITY_CONTEXT_CURRENT";

  /** @return true if there are many context, false otherwise */
  public boolean hasManyContexts() {
    return manyContexts;
  }

  /**
   * @return a collection of all context registered for this channel
   */
  public Collection<AccessibilityContext> getContexts() {
    return contexts.values();
  }

  /**
   * Get the current accessibility context for the current user
   */
  public AccessibilityContext getCurrentAccessibilityContext(HttpServletRequest request) {
    if (request == null) return null;
    return getCurrentAccessibilityContext(request.getSession());
  }

  /**
   * Get the current accessibility context for the current user session
   */
  public AccessibilityContext getCurrentAccessibilityContext(HttpSession session) {

    if (session != null && !Util.isEmpty(session.getAttribute(ACCESSIBILITY_CONTEXT_CURRENT))) {
      return contexts.get(session.getAttribute(ACCESSIBILITY_CONTEXT_CURRENT));
    }
    
    if (Util.notEmpty(defaultContext) && Util.notEmpty(contexts.get(defaultContext))) {
      return contexts.get(defaultContext);
    } else {
      return null;
    }

  }

  /**
   * Define the current accessibility context
   */
  public boolean setCurrentAccessibilityContext(HttpServletRequest request, String name) {
    if (request == null) return false;
    return setCurrentAccessibilityContext(request.getSession(), name);
  }

  /**
   * Define the current accessibility context for the user session
   */
  public boolean setCurrentAccessibilityContext(HttpSession session, String name) {
    if (!(session != null && !Util.isEmpty(contexts.get(name)))) {
      return false;
    }
    session.setAttribute(ACCESSIBILITY_CONTEXT_CURRENT, name);
    return true;
  }
}
