/*
 * JSP tag that renders a menu container through an included template and shares template names
 * with its nested item tags. When a menuResource prefix is given, doStartTag stores prefixed names
 * for the menu, submenu and item templates in a per-request map. MenuItemTag and SubMenuTag read
 * those names back, and clean empties the map. The tag also makes sure it has a DOM id, switches
 * to an iterating template when a MenuInfo is set and no resource is given, and exposes its
 * settings to the template through setContext.
 */
package com.daldator.jcms.taglib.menu;

import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class MenuTag extends IncludeTag {

  private static final long serialVersionUID = 1L;

  private static final String RESOURCE = "menu";
  private static final String RESOURCE_ITERATE = "menu-iterate";
  
  // Request attribute
  private static final String MENU_CONTEXT     = "MENU_CONTEXT";
  
  /**
   * Keys in the per-request map, read by the nested item and submenu tags through
   * getIncludeObject.
   */
  public static final String MENU_RESOURCE_ATTR      = "menuResource";

  public static final String SUBMENU_RESOURCE_ATTR   = "submenuResource";

  public static final String MENUITEM_RESOURCE_ATTR  = "menuitemResource";
  
  private String name;

  private String id;

  private String css;

  /**
   * -1 means no depth limit was set on the tag.
   */
  private int maxDepthLevel = -1;

  private MenuInfo menuInfo;
  
  private String menuResource;

  private boolean displayMenuInfoRoot = true;


  @Override
  public int doStartTag() throws JspException {
    // Only when no resource is set explicitly: a prefix "top" registers "top-menu", "top-submenu"
    // and "top-menuitem" and renders "top-menu". Without a prefix the default "menu" template is
    // used.
    if (getResource() == null) {
      String menuResource = getMenuResource();
      
      if (menuResource != null) {
        ServletRequest request = pageContext.getRequest();
        setIncludeObject(request, MENU_RESOURCE_ATTR, menuResource + "-menu");
        setIncludeObject(request, SUBMENU_RESOURCE_ATTR, menuResource + "-submenu");
        setIncludeObject(request, MENUITEM_RESOURCE_ATTR, menuResource + "-menuitem");
        setResource(menuResource + "-menu");
      } else {
        setResource(RESOURCE);
      }
    }
    
    // The id is resolved before super.doStartTag so that nested item tags, which read getId() as
    // their parentId, see a non-null value. A generated id is derived from the resource name.
    id = id != null ? id : ServletUtil.generateUniqueDOMId((HttpServletRequest) pageContext.getRequest(), getResource());
    return super.doStartTag();
  }

  @Override
  protected void include(String resource) {
    // With an empty resource argument and a MenuInfo tree present, the tag's resource is switched
    // to "menu-iterate" before delegating.
    if (Util.isEmpty(resource) && getMenuInfo() != null) {
      setResource(RESOURCE_ITERATE);
    }
    
    super.include(resource);
  }

  @Override
  public void setContext(Map<String, Object> contextMap, String resourceId) {
    super.setContext(contextMap, resourceId);
    contextMap.put("id", getId());
    contextMap.put("name", getName());
    contextMap.put("css", getCss());
    contextMap.put("menuResource", getMenuResource());
    contextMap.put("maxDepthLevel", getMaxDepthLevel());
    contextMap.put("menuInfo", getMenuInfo());
    contextMap.put("displayMenuInfoRoot", displayMenuInfoRoot);
    // Pass resource only if menuResource is not used 
    String res = getResource();
    // The template gets "resource" only for a custom resource set directly on the tag. It is null
    // when a prefix is in use or when one of the two built-in names is active.
    contextMap.put("resource", getMenuResource() != null || RESOURCE.equals(res) || RESOURCE_ITERATE.equals(res) ? null : res);
  }

  @Override
  public void clean() {
    super.clean();
    id = null;
    name = null;
    css = null;
    menuResource = null;
    maxDepthLevel = -1;
    menuInfo = null;
    displayMenuInfoRoot = true;
    
    // The shared map lives on the request, so clearing it keeps this menu's prefixed template
    // names from reaching later menus rendered in the same request.
    Map contextMap = (Map) pageContext.getRequest().getAttribute(MENU_CONTEXT);
    if (contextMap != null) {
      contextMap.clear();
    }
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public String getMenuResource() {
    return menuResource;
  }

  public void setMenuResource(String menuResource) {
    this.menuResource = menuResource;
  }

  public int getMaxDepthLevel() {
    return maxDepthLevel;
  }

  public void setMaxDepthLevel(int maxDepthLevel) {
    this.maxDepthLevel = maxDepthLevel;
  }
  
  public MenuInfo getMenuInfo() {
    return menuInfo;
  }
  
  public void setMenuInfo(MenuInfo menuInfo) {
    this.menuInfo = menuInfo;
  }
  
  public boolean isDisplayMenuInfoRoot() {
    return displayMenuInfoRoot;
  }
  
  public void setDisplayMenuInfoRoot(boolean displayMenuInfoRoot) {
    this.displayMenuInfoRoot = displayMenuInfoRoot;
  }

  /**
   * Creates the request-scoped map on first use and stores it as a request attribute. Later calls
   * in the same request add to that same map.
   */
  public static void setIncludeObject(ServletRequest request, String name, Object value) {
    Map map = (Map) request.getAttribute(MENU_CONTEXT);
    
    if (map == null) {
      map = new HashMap();
      request.setAttribute(MENU_CONTEXT, map);
    }
    
    map.put(name, value);
  }
  
  /**
   * Returns the default when the name or request is null, when no map exists yet, or when the
   * stored value is null. A stored null therefore cannot be told apart from a missing entry.
   */
  public static Object getIncludeObject(ServletRequest request, String name, Object defaultValue) {
    if (name == null || request == null) {
      return defaultValue;
    }
    
    Map map = (Map) request.getAttribute(MENU_CONTEXT);
    if (map == null) {
      return defaultValue;
    }
    
    Object result = map.get(name);
    return result != null ? result : defaultValue;
  }
  
}
