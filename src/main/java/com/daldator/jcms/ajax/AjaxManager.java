/*
 * Keeps a small per-session cache of Ajax JSP contexts, keyed by generated request ids, so that
 * later Ajax calls can find the context of the page that issued them. registerContext creates the
 * id and stores the context, getContext looks it up, and setContext stores a context under a given
 * id. The cache lives in a session attribute holding an access-ordered map capped at 20 entries.
 * Two channel properties, read once when the shared instance is built, can turn off the session
 * cache or the deflated request attribute.
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsJspContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class AjaxManager implements Serializable {

  public static final String AJAX_CONTEXT_LRU_MAP      = "AJAX_CONTEXT_LRU_MAP";
  public static final int    AJAX_CONTEXT_LRU_MAP_SIZE = 20;

  private static transient AjaxManager singleton;

  /**
   * Both flags default to true and are replaced in the constructor by channel properties. With
   * isLRU false, nothing is kept in the session and getContext always returns null.
   */
  private boolean                      isLRU     = true;
  private boolean                      isDeflate = true;

  public AjaxManager() {
    Channel channel = Channel.getChannel();

    this.isLRU = channel.getBooleanProperty("channel.ajax-manager.lru", true);
    this.isDeflate = channel.getBooleanProperty("channel.ajax-manager.deflate", true);
  }

  /**
   * The instance is created on the first call and then reused, so property changes made after that
   * are not seen by it.
   */
  public static AjaxManager getInstance() {
    if (singleton != null) {
      return singleton;
    }

    singleton = new AjaxManager();
    return singleton;
  }

  public JcmsJspAjaxContext getContext(String ajaxReqId, HttpSession session) {
    if (session == null) {
      return null;
    }

    if (ajaxReqId == null) {
      return null;
    }

    if (!isLRU) {
      return null;
    }

    Map<String, JcmsJspAjaxContext> ctxMap = null;

    // The session lock only covers reading the map attribute. The map returned by buildContextMap
    // synchronizes its own calls, so the get below runs outside this block.
    synchronized (session) {
      ctxMap = (Map<String, JcmsJspAjaxContext>) session.getAttribute(AJAX_CONTEXT_LRU_MAP);
      if (ctxMap == null) {
        return null;
      }
    }

    // Because the map is access-ordered, a hit also marks the entry as most recently used, which
    // keeps it from being evicted next.
    JcmsJspAjaxContext jjac = ctxMap.get(ajaxReqId);

    if (jjac != null) {
      jjac.debug("Retrieve: " + jjac.ajaxReqId);
    }

    return jjac;
  }

  public void setContext(String ajaxReqId, JcmsJspAjaxContext jjac, HttpSession session) {
    if (session == null) {
      return;
    }

    if (ajaxReqId == null) {
      return;
    }

    if (jjac == null) {
      return;
    }

    Map<String, JcmsJspAjaxContext> ctxMap = null;

    // Creating and storing the map under the session lock stops two concurrent requests from each
    // installing a map and losing the other's entries.
    synchronized (session) {
      ctxMap = (Map<String, JcmsJspAjaxContext>) session.getAttribute(AJAX_CONTEXT_LRU_MAP);
      if (ctxMap == null) {
        ctxMap = buildContextMap();
        session.setAttribute(AJAX_CONTEXT_LRU_MAP, ctxMap);
      }
    }

    ctxMap.put(ajaxReqId, jjac);
  }

  private Map<String, JcmsJspAjaxContext> buildContextMap() {
    // The true flag orders entries by access. removeEldestEntry runs after each put, so the 21st
    // entry evicts the least recently used one and the size stays at 20.
    return Collections.synchronizedMap(new LinkedHashMap<String, JcmsJspAjaxContext>(AJAX_CONTEXT_LRU_MAP_SIZE, 0.75f, true) {
      public boolean removeEldestEntry(Map.Entry<String, JcmsJspAjaxContext> eldest) {
        return size() > AJAX_CONTEXT_LRU_MAP_SIZE;
      }
    });
  }

  public void registerContext(JcmsJspContext jjc) {
    HttpSession session = jjc.getSession();

    if (session == null) {
      return;
    }

    JcmsJspAjaxContext jjac = new JcmsJspAjaxContext(jjc);
    long time = System.currentTimeMillis();

    // Without the cache, the id always uses counter 0 and the context is only attached to the
    // request, never to the session.
    if (!isLRU) {
      String ajaxReqId = "AjaxCtxt-0-" + time;
      jjc.setAjaxRequestId(ajaxReqId);
      jjac.ajaxReqId = ajaxReqId;

      if (isDeflate) {
        jjc.getRequest().setAttribute("AjaxCtxtDeflate", jjac.deflate());
      }

      return;
    }

    Map<String, JcmsJspAjaxContext> ctxMap = null;

    synchronized (session) {
      ctxMap = (Map<String, JcmsJspAjaxContext>) session.getAttribute(AJAX_CONTEXT_LRU_MAP);
      if (ctxMap == null) {
        ctxMap = buildContextMap();
        session.setAttribute(AJAX_CONTEXT_LRU_MAP, ctxMap);
      }
    }

    // Ids take the form "AjaxCtxt-<n>-<millis>". With time 5000 and "AjaxCtxt-0-5000" taken, the
    // loop tries "AjaxCtxt-1-5000", then 2, and so on until i reaches 99. Holding the map lock
    // makes the containsKey check and the put one step for other callers.
    String ajaxReqId = "AjaxCtxt-0-" + time;
    synchronized (ctxMap) {
    for (int i = 1; i < 100; i++) {
      if (!ctxMap.containsKey(ajaxReqId)) {
        ctxMap.put(ajaxReqId, jjac);

        jjc.setAjaxRequestId(ajaxReqId);
        jjac.ajaxReqId = ajaxReqId;
        break;
      } else {
        ajaxReqId = "AjaxCtxt-" + i + "-" + time;
      }
    }
    }

    jjac.debug("Register: " + ajaxReqId);

    // The deflated context is stored as a request attribute in both the cached and uncached paths.
    if (isDeflate) {
      jjc.getRequest().setAttribute("AjaxCtxtDeflate", jjac.deflate());
    }
  }

}
