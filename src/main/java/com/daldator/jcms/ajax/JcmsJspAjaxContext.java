/*
 * Snapshots the servlet request data that an Ajax call needs in order to rebuild a JSP context
 * later: the request's own paths, the paths recorded by a forward, the display-servlet flag, an
 * Ajax request id and a map of extra attributes. setJcmsContext copies these values from a live
 * request. writeObject puts them into a string-keyed map and readObject restores them from such a
 * map, so the two methods must use the same keys. The attribute map is filled from the request and
 * by setAttribute, but the map serialization neither writes nor reads it.
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.context.AbstractJcmsAjaxContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.servlet.DisplayServlet;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class JcmsJspAjaxContext extends AbstractJcmsAjaxContext {

  //---------------------------------------------------------
  //
  // Data Members
  //
  //---------------------------------------------------------
  
  private static final Logger logger = Logger.getLogger(JcmsJspAjaxContext.class);
  
  /**
   * Values from the request as it reached the current resource. They are transient, so plain Java
   * serialization skips them and they travel only through writeObject and readObject.
   */
  protected transient String reqRequestURI;
  protected transient String reqContextPath;
  protected transient String reqPathInfo;
  protected transient String reqPathTranslated;
  protected transient String reqQueryString;
  protected transient String reqServletPath;

  /**
   * Servlet forward attributes. Each is null unless the request was forwarded, in which case it
   * holds the matching path value of the request before the forward.
   */
  protected transient String fwdRequestURI;
  protected transient String fwdContextPath;
  protected transient String fwdPathInfo;
  protected transient String fwdQueryString;
  protected transient String fwdServletPath;
  
  protected transient String  ajaxReqId;
  
  protected transient Map<String,Object> attributeMap;
  
  /**
   * Stays null after setJcmsContext when the request has no such attribute, but is never null
   * after readObject.
   */
  protected transient Boolean displayServlet;

  //---------------------------------------------------------
  //
  // Constructors
  //
  //---------------------------------------------------------

  public JcmsJspAjaxContext() {
    super();
  }
  
  public JcmsJspAjaxContext(JcmsJspContext ctx) {
    super(ctx);
  }

  //---------------------------------------------------------
  //
  // Overriden methods: setJcmsContext
  //
  //---------------------------------------------------------

  public void setJcmsContext(JcmsJspContext ctx) {
    // Every field is filled from the request before the parent's setJcmsContext runs.
    HttpServletRequest req = ctx.getRequest();
    
    reqRequestURI      = req.getRequestURI();
    reqContextPath     = req.getContextPath();
    reqPathInfo        = req.getPathInfo();
    reqPathTranslated  = req.getPathTranslated();
    reqQueryString     = req.getQueryString(); 
    reqServletPath     = req.getServletPath();
    
    fwdRequestURI      = (String)req.getAttribute("javax.servlet.forward.request_uri");
    fwdContextPath     = (String)req.getAttribute("javax.servlet.forward.context_path");
    fwdPathInfo        = (String)req.getAttribute("javax.servlet.forward.path_info");
    fwdQueryString     = (String)req.getAttribute("javax.servlet.forward.query_string"); 
    fwdServletPath     = (String)req.getAttribute("javax.servlet.forward.servlet_path");
    
    displayServlet     = (Boolean) req.getAttribute(DisplayServlet.DISPLAY_SERVLET_REQUEST);
    
    ajaxReqId          = (String)req.getAttribute("X-Jcms-Ajax-Id");
    
    // Entries are merged into any existing map rather than replacing it. Keys already set by
    // setAttribute survive unless the request map holds the same key, in which case the request
    // value wins.
    Map sourceMap = (Map)req.getAttribute("AJAX_REQUEST_ATTRIBUTES");
    if (sourceMap != null) {
      if (attributeMap == null) {
        attributeMap = new HashMap<>();
      }
      attributeMap.putAll(sourceMap);
    }
    
    super.setJcmsContext(ctx);
  }
  
  //---------------------------------------------------------
  //
  // ajax request attributes management
  //
  //---------------------------------------------------------

  public void setAttribute(String name, Object value) {
    // The map is created lazily, so getAttribute and removeAttribute treat a null map as empty.
    if (attributeMap == null) {
      attributeMap = new HashMap<>();
    }
    attributeMap.put(name, value);
  }
  
  public Object getAttribute(String name) {
    if (attributeMap == null) {
      return null;
    }
    return attributeMap.get(name);
  }

  public Object removeAttribute(String name) {
    if (attributeMap == null) {
      return null;
    }
    Object value = attributeMap.get(name);
    // A key mapped to null returns null here without being removed, which is the same result as an
    // absent key.
    if (value == null) {
      return null;
    }
    attributeMap.remove(name);
    return value;
  }
  
  //---------------------------------------------------------
  //
  // Overriden methods: Net Serializing / Unserializing
  //
  //---------------------------------------------------------

  protected void writeObject(Map<String,Object> map) {
    // Parent fields are written first, then these keys. readObject reads the same names, so
    // renaming a key here means renaming it there too.
    super.writeObject(map);
    
    map.put("reqRequestURI", reqRequestURI);
    map.put("reqContextPath", reqContextPath);
    map.put("reqPathInfo", reqPathInfo);
    map.put("reqPathTranslated", reqPathTranslated);
    map.put("reqQueryString", reqQueryString);
    map.put("reqServletPath", reqServletPath);
    
    map.put("fwdRequestURI", fwdRequestURI);
    map.put("fwdContextPath", fwdContextPath);
    map.put("fwdPathInfo", fwdPathInfo);
    map.put("fwdQueryString", fwdQueryString);
    map.put("fwdServletPath", fwdServletPath);
    
    // Stored as the string "true" or "false", or as null when the flag was never set.
    map.put("displayServlet", displayServlet != null ? displayServlet.toString() : null);
    
    map.put("ajaxReqId", ajaxReqId);
  }
  
  protected void readObject(Map<String,Object> map, HttpServletRequest req) {
    super.readObject(map, req);
    
    reqRequestURI = (String)map.get("reqRequestURI"); 
    reqContextPath = (String)map.get("reqContextPath"); 
    reqPathInfo = (String)map.get("reqPathInfo"); 
    reqPathTranslated = (String)map.get("reqPathTranslated"); 
    reqQueryString = (String)map.get("reqQueryString"); 
    reqServletPath = (String)map.get("reqServletPath"); 
    
    fwdRequestURI = (String)map.get("fwdRequestURI"); 
    fwdContextPath = (String)map.get("fwdContextPath"); 
    fwdPathInfo = (String)map.get("fwdPathInfo"); 
    fwdQueryString = (String)map.get("fwdQueryString"); 
    fwdServletPath = (String)map.get("fwdServletPath");
    
    // Whatever Util.toBoolean yields, the ternary stores Boolean.TRUE or Boolean.FALSE, so a null
    // written flag does not come back as null.
    displayServlet = Util.toBoolean(map.get("displayServlet"), false) ? Boolean.TRUE : Boolean.FALSE;
    
    ajaxReqId = (String)map.get("ajaxReqId");
  }

  //---------------------------------------------------------
  //
  // Overriden methods: debug()
  //
  //---------------------------------------------------------

  public boolean debug(String ctxType) {
    // Nothing is logged when the parent reports debugging off. The value returned is the parent's
    // debug field.
    if (!super.debug(ctxType)) {
      return false;
    }
    
    logger.debug("ajaxReqId: " + ajaxReqId);
    
    logger.debug("reqRequestURI: " + reqRequestURI); 
    logger.debug("reqContextPath: " + reqContextPath); 
    logger.debug("reqPathInfo: " + reqPathInfo); 
    logger.debug("reqPathTranslated: " + reqPathTranslated); 
    logger.debug("reqQueryString: " + reqQueryString); 
    logger.debug("reqServletPath: " + reqServletPath); 
    
    logger.debug("fwdRequestURI: " + fwdRequestURI); 
    logger.debug("fwdContextPath: " + fwdContextPath); 
    logger.debug("fwdPathInfo: " + fwdPathInfo); 
    logger.debug("fwdQueryString: " + fwdQueryString); 
    logger.debug("fwdServletPath: " + fwdServletPath);
    
    logger.debug("displayServlet: " + displayServlet);
    
    if(attributeMap != null) {
      logger.debug("Attributes:");
      for (Map.Entry<String, Object> entry : attributeMap.entrySet()) {
        logger.debug("  * " + entry.getKey() + ": " + entry.getValue());
      }
    }
    
    return debug;
  }
  
}
