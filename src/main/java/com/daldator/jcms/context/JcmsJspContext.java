package com.daldator.jcms.context;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.Form;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.a11y.avoidancelinks.AvoidanceLinkManager;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.accessibility.AccessibilityContext;
import com.daldator.jcms.accessibility.AccessibilityContextManager;
import com.daldator.jcms.ajax.AjaxManager;
import com.daldator.jcms.ajax.JcmsJspAjaxContext;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalPolicyManager;
import com.daldator.jcms.tools.CssPacker;
import com.daldator.jcms.tools.JsPacker;
import com.daldator.jcms.tools.PackerUtils;
import com.daldator.jcms.uicomponent.WebAssetsUtils;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Browser;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.jabsorb.JSONRPCBridge;

/**
 * The <code>JcmsJspContext</code> object contains all informations about a jcms runtime JSP context.
 * <p>
 * It contains the JSP page context objects such as the included publication, the current category, the
 * portal surrounding the JSP portlet or the attributes from the JSP page (such as the portlet, etc.)
 * </p>
 */
public class JcmsJspContext extends JcmsContext {

  public static final String REVISION = "$Revision: 134031 $";

  private static final Logger logger = Logger.getLogger(JcmsJspContext.class);

  protected PageContext pageContext = null;
  protected JspWriter out = null;

  private PortalInterface portal = null;
  private Category currentCategory = null;
  private Category portalCategory = null;
  private Category[] ctxCategories = null;
  
  private Map<String, String> handlebarTemplates = new HashMap<>();

  // Element counter shared by the form widget tags of the page, -1 until a tag starts it
  private int formElementCount = -1;

  public JcmsJspContext() {
    super();
  }

  public JcmsJspContext(PageContext pageContext) {
    super();
    setPageContext(pageContext);
  }

  @Override
  public void forceUpdate() {
    super.forceUpdate();

    // Update display context
    initDone = false;
    // Fields are cleared first because the lazy getters below only read the request when a field
    // is null.
    portal = null;
    currentCategory = null;
    portalCategory = null;
    ctxCategories = null;

    // Reset edit icon flag
    initEditIcon = false;

    // Without a request, fields stay null and are read lazily once one is set. The edit icon flag
    // is then computed on the first isEditIcon call.
    if (request != null) {
      // Relist portal display context objects
      getPortal();
      getCurrentCategory();
      getPortalCategory();
      getCtxCategories();
      // Update edit icon flag with new context
      isEditIcon(null, (Publication) null);
    }

    initDone = true; // Init is now done
  }

  /**
   * Set the JSP page context (and resource manager objects as well) and update the display context.
   */
  public void setPageContext(PageContext pageContext) {
    if (pageContext == null)
      return;

    // Register page context if is changes
    if (this.pageContext != pageContext) {
      // Identity comparison: passing the same page context again does not rerun forceUpdate.
      this.pageContext = pageContext;
      out = pageContext.getOut();
      request = (HttpServletRequest) pageContext.getRequest();
      response = (HttpServletResponse) pageContext.getResponse();

      // Update display context
      forceUpdate();
    }
  }

  /**
   * @return the page context of the context JSP.
   */
  public PageContext getPageContext() {
    return pageContext;
  }

  /**
   * @return the content applied to the page (Content, UserContent) or in the portlet (PortalElement). A
   *         form is considered as a content.
   */
  public Publication getPublication() {
    Publication pub = getContentForm();
    if (pub != null) {
      return pub;
    }
    // Return PortalElement applied for the request (case of PortalElement rendering)
    return getPortlet();
  }

  /**
   * @return the Content applied to the page or window (Content, UserContent, Form)
   */
  public Publication getContentForm() {
    if (request == null)
      return null;
    // Any other kind of publication, such as a PortalElement, is not returned here. A
    // non-Publication attribute value makes the cast throw.
    Publication pub = (Publication) request.getAttribute("publication");
    if (pub instanceof Content || pub instanceof UserContent || pub instanceof Form) {
      return pub;
    }
    return null;
  }

  /**
   * @return the current PortalElement object rendered, or <code>null</code> if there is none.
   */
  public PortalElement getPortlet() {
    if (request == null)
      return null;
    return (PortalElement) request.getAttribute("PortalElement");
  }

  /**
   * @return the Portal surrounding the portlet.
   */
  public PortalInterface getPortal() {
    // Only a non-null value is kept. A missing attribute is looked up again on each call, but a
    // later change to a present attribute is not seen until forceUpdate.
    if (portal == null && request != null)
      portal = (PortalInterface) request.getAttribute("Portal");
    return portal;
  }

  /**
   * @return The value of the attribute <code>currentCategory</code> in the servlet request.
   */
  public Category getCurrentCategory() {
    if (currentCategory == null && request != null)
      currentCategory = (Category) request.getAttribute("currentCategory");
    return currentCategory;
  }

  /**
   * @return The value of the attribute <code>portalCategory</code> in the servlet request.
   */
  public Category getPortalCategory() {
    if (portalCategory == null && request != null)
      portalCategory = (Category) request.getAttribute("portalCategory");
    return portalCategory;
  }

  /**
   * @return The value of the attribute <code>ctxCategories</code> in the servlet request.
   */
  public Category[] getCtxCategories() {
    if (ctxCategories == null && request != null)
      ctxCategories = (Category[]) request.getAttribute("ctxCategories");
    return ctxCategories;
  }

  /**
   * Returns the value of the attribute <code>templateUsage</code> defined in the servlet request. This
   * attribute will be used to select a JSP or XSLT template.
   */
  public String getTemplateUsage() {
    if(request != null) {
      return (String) request.getAttribute("templateUsage");
    }
    return null;
  }
  
  /**
   * Returns <code>true</code> if the current page is rendering in print mode (i.e. no-link, no-layout,
   * etc.), <code>false</code> otherwise.
   */
  public boolean isPrintView() {
    if (request == null)
      return false;
    // Any non-null "printView" attribute, or the mere presence of the parameter, counts.
    // isEditIcon instead reads the parameter's boolean value.
    return isCaddyPrintView() || request.getAttribute("printView") != null
        || HttpUtil.hasParameter(request, "printView");
  }

  /**
   * Returns <code>true</code> if the current page is the caddy 'print' view by checking
   * the 'jsp' parameter.
   */
  private boolean isCaddyPrintView() {
    // The 'jsp' parameter is compared with the configured caddy print page. A missing parameter
    // compares as empty.
    return HttpUtil.getUntrustedStringParameter(request, "jsp", "").equals(channel.getProperty("jcms.caddy.caddyprint.jsp", "work/caddy/printCaddy.jsp"));
  }

  /**
   * Sets the value of the attribute <code>templateUsage</code> in the servlet request.
   */
  public void setTemplateUsage(String usage) {
    if(request == null) {
      return;
    }
    if(Util.isEmpty(usage)) {
      // An empty usage removes the attribute rather than storing an empty value.
      request.removeAttribute("templateUsage");
    } else {
      request.setAttribute("templateUsage", usage);
    }
  }


  /**
   * Register the given display context.
   * <p>
   * It stores its fields (publication/portal/currentCat/portalCat) into their associated
   * request's attributes and updates the display context from the request.
   * </p>
   */
  public void registerDisplayContext(DisplayContext dispCtx) {
    if (getRequest() == null)
      return;

    // Content initialization
    if (dispCtx.getPublication() != null) {
      request.setAttribute("publication", dispCtx.getPublication());
    }

    // Category initialization
    if (dispCtx.getCurrentCategory() != null) {
      request.setAttribute("currentCategory", dispCtx.getCurrentCategory());
    }

    if (dispCtx.getPortalCategory() != null) {
      request.setAttribute("portalCategory", dispCtx.getPortalCategory());
    }

    // Portal initialization
    if (dispCtx.getPortal() != null) {
      request.setAttribute("Portal", dispCtx.getPortal());
    }

    if (dispCtx.getPortal() != null) {
      request.setAttribute("PortalElement", dispCtx.getPortal());
    }

    // Update display context from request
    forceUpdate();
  }

  /**
   * Debug purpose only.
   */
  public void debugDisplayContext() {
    if (!isDebug())
      return;
    System.out.print("Publication: " + getPublication() + " > ");
    System.out.print("Current Category: " + getCurrentCategory() + " > ");
    System.out.print("Portal Category: " + getPortalCategory() + " > ");
    System.out.print("Portal: " + getPortal() + " / ");
    System.out.print("Portal Element: " + getPortlet() + "\n ");
    System.out.print("ctxCategories: " + Util.join(getCtxCategories(), ",") + "\n ");
  }

  // //////////////////////////////////////
  // //////////////////////////////////////
  // //////////////////////////////////////
  // SHOW/EDIT ICONS
  // //////////////////////////////////////
  // //////////////////////////////////////
  // //////////////////////////////////////

  // Flag to know if the edit icon flag has been computed
  // Must be unset for context update
  protected boolean initEditIcon = false;

  // Computed icon flag
  protected boolean editIcon = false;

  // Show/Hide edit icons attribute
  protected static final String SHOW_EDIT_ICON = "SHOW_EDIT_ICON";

  public static final String AJAX_REQUEST_ATTRIBUTES = "AJAX_REQUEST_ATTRIBUTES";
  
  public static final String JAVASCRIPT_SET_ATTRIBUTE = "com.daldator.jcms.context.JcmsJspContext.JAVASCRIPT_SET_ATTRIBUTE";
  public static final String JAVASCRIPT_CODE_SET_ATTRIBUTE = "com.daldator.jcms.context.JcmsJspContext.JAVASCRIPT_CODE_SET_ATTRIBUTE";
  public static final String CSS_HEADER = "CSSHeader";
  public static final String CSS_FOOTER = "CSSFooter";
  public static final String STYLE_HEADER = "StyleHeader";
  public static final String CUSTOM_HEADER = "CustomHeader";
  public static final String BODY_HEADER = "BodyHeader";
  public static final String HTTPEQUIV_HEADER = "HttpEquiv";
  public static final String HTTPNAME_HEADER = "HttpName";

  @Deprecated
  public boolean isEditIcon() {
    return isEditIcon(null, (Publication) null);
  }

  public boolean isEditIconForPublish(Workspace ws, Set<Class<?>> classSet){
    if (Util.notEmpty(classSet)) {
      for (Class<?> theClass : classSet) {
        if (isEditIcon(ws, null, theClass)) {
          return true;
        }
      }
    }

    return false;
  }
  
  public boolean isEditIconForPublish(Workspace ws, Class<?> theClass) {
    return isEditIcon(ws, null, theClass);
  }
  
  public boolean isEditIcon(Workspace ws, Publication pub) {
    return isEditIcon(ws, pub, pub == null ? null : pub.getClass());
  }
  
  private boolean isEditIcon(Workspace ws, Publication pub, Class<?> theClass) {
    // Compute flag based on context unless already computed
    if (!initEditIcon) {
      // Precedence is request attribute "adminIcon", then session attribute, then channel default.
      // The result is then masked by print view, login and rights. This needs a request and a
      // session.
      editIcon = channel.getBooleanProperty("channel.default-show-adminicon", false);
      if (getRequest().getAttribute("adminIcon") != null) {
        editIcon = Util.toBoolean(getRequest().getAttribute("adminIcon"), true);
      } else if (getSession().getAttribute("adminIcon") != null) {
        editIcon = Util.toBoolean(getSession().getAttribute("adminIcon"), true);
      }
      // Show icon if
      // !- show flag is set
      // !- is not in print view
      // !- is logged with rights for the current page

      editIcon = editIcon && !isCaddyPrintView()
          && !Util.toBoolean(getRequest().getParameter("printView"), false)
          && (loggedMember != null)
          && (loggedMember.isWorker(ws) || (pub == null ? theClass != null && loggedMember.canPublish(theClass) : loggedMember.canWorkOn(pub)));

      // Keep the computed flag only when workspace and publication are known
      if (ws != null && pub != null) {
        // The flag is kept only when both workspace and publication are known. Calls with a null
        // workspace or publication recompute it every time. Once kept, later calls return it for
        // any workspace or publication until forceUpdate or setEditIcon clears initEditIcon.
        initEditIcon = true;
      }
    }

    return editIcon;
  }

  public boolean showEditIcon(Workspace ws, Data d) {
    return showEditIcon(ws, d, null);
  }

  public boolean showEditIcon(Workspace ws, Data d, Class<?> theClass) {
    // Compute default show/hide State based on d state
    if (d != null && d instanceof Publication) {
      // A session SHOW_EDIT_ICON value, when set, overrides the computed flag. The computed flag
      // is only the default.
      return Util.toBoolean(getSession().getAttribute(SHOW_EDIT_ICON), isEditIcon(ws, (Publication) d));
    }

    // With a class and no publication, the session SHOW_EDIT_ICON value is not consulted.
    if (theClass != null) {
      return isEditIcon(ws, null, theClass);
    } else {
      return Util.toBoolean(getSession().getAttribute(SHOW_EDIT_ICON), isEditIcon());
    }
  }

  public boolean showEditIcon() {
    return Util.toBoolean(getSession().getAttribute(SHOW_EDIT_ICON), isEditIcon());
  }

  public void setShowEditIcon(boolean showFlag) {
    getSession().setAttribute(SHOW_EDIT_ICON, (showFlag ? Boolean.TRUE : Boolean.FALSE));
    // Drops this session's cache entries so output cached under the previous setting is not served
    // again.
    channel.getCacheManager().removeSessionEntries(getSession());
  }

  /**
   * Changes the edit icon flag according to the value and the scope.
   */
  public void setEditIcon(boolean flag, boolean setAsAttribute, boolean setAsSessionAttributes) {
    // Force a recompute
    initEditIcon = false;

    // Set as request or session attribute if needed
    if (setAsAttribute) {
      getRequest().setAttribute("adminIcon", (flag ? Boolean.TRUE : Boolean.FALSE));
    }
    if (setAsSessionAttributes) {
      getSession().setAttribute("adminIcon", (flag ? Boolean.TRUE : Boolean.FALSE));
    }
  }

  /**
   * Forces the display of the edit icon for the current display context
   */
  public void forceEditIcon(boolean flag) {
    setEditIcon(flag, true, false);
  }

  //
  // AJAX Request ID
  //

  public void setAjaxRequestId(String ajaxId) {
    addBodyAttributes("id", ajaxId);

    if (response != null)
      response.setHeader("X-Jcms-Ajax-Id", ajaxId);

    if (request != null)
      request.setAttribute("X-Jcms-Ajax-Id", ajaxId);
  }

  public String getAjaxRequestId() {
    if (request == null)
      return null;
    return (String) request.getAttribute("X-Jcms-Ajax-Id");
  }

  @SuppressWarnings("unchecked")
  public void setAjaxRequestAttribute(String attKey, Object attValue) {
    // Lookup in jcmsContext attributes
    String reqId = getAjaxRequestId();
    // With an Ajax context for the request id, attributes go there. Otherwise they go to a
    // per-request map. This requires a request.
    JcmsJspAjaxContext ajaxCtx = AjaxManager.getInstance().getContext(reqId, request.getSession());
    if (ajaxCtx != null) {
      ajaxCtx.setAttribute(attKey, attValue);
      return;
    }

    Map<String, Object> ajaxAtt = (Map<String, Object>) request.getAttribute(AJAX_REQUEST_ATTRIBUTES);
    if (ajaxAtt == null) {
      ajaxAtt = new HashMap<>();
      request.setAttribute(AJAX_REQUEST_ATTRIBUTES, ajaxAtt);
    }
    ajaxAtt.put(attKey, attValue);
  }

  @SuppressWarnings("unchecked")
  public Object getAjaxRequestAttribute(String attKey) {
    // Lookup in dedicated ajax attribute
    String reqId = getAjaxRequestId();
    JcmsJspAjaxContext ajaxCtx = AjaxManager.getInstance().getContext(reqId, request.getSession());
    if (ajaxCtx != null) {
      Object refAjaxAtt = ajaxCtx.getAttribute(attKey);
      // A value stored under the same key as a plain request attribute takes precedence over it.
      return (refAjaxAtt != null ? refAjaxAtt : request.getAttribute(attKey));
    }

    Map<String, Object> ajaxAtt = (Map<String, Object>) request.getAttribute(AJAX_REQUEST_ATTRIBUTES);
    // Without the per-request map, null is returned even if a plain request attribute of that name
    // exists.
    if (ajaxAtt == null)
      return null;

    Object refAjaxAtt = ajaxAtt.get(attKey);
    return (refAjaxAtt != null ? refAjaxAtt : request.getAttribute(attKey));
  }

  @SuppressWarnings("unchecked")
  public Object removeAjaxRequestAttribute(String attKey) {
    // Lookup in dedicated ajax attribute
    String reqId = getAjaxRequestId();
    JcmsJspAjaxContext ajaxCtx = AjaxManager.getInstance().getContext(reqId, request.getSession());
    if (ajaxCtx != null) {
      // A stored null counts as absent and falls through to the plain request attribute.
      if (ajaxCtx.getAttribute(attKey) != null) {
        return ajaxCtx.removeAttribute(attKey);
      } else {
        // Fallback to standard request attribute
        Object refRequestAtt = request.getAttribute(attKey);
        if (refRequestAtt != null) {
          request.removeAttribute(attKey);
        }
        return refRequestAtt;
      }
    }

    Map<String, Object> ajaxAtt = (Map<String, Object>) request.getAttribute(AJAX_REQUEST_ATTRIBUTES);
    if (ajaxAtt == null)
      return null;

    Object refAjaxAtt = ajaxAtt.get(attKey);
    if (refAjaxAtt != null) {
      ajaxAtt.remove(attKey);
      return refAjaxAtt;
    }

    // Fallback to standard request attribute
    refAjaxAtt = request.getAttribute(attKey);
    if (refAjaxAtt != null) {
      request.removeAttribute(attKey);
      return refAjaxAtt;
    }

    return null;
  }

  /**
   * @return The attribute named "JSONRPCBridge" in the servlet session if it exists, <code>null</code>
   *         otherwise. This JSONRPCBridge is useful to get the RPC service registered.
   */
  public JSONRPCBridge getJSONBridge() {
    return (JSONRPCBridge) getSession().getAttribute("JSONRPCBridge");
  }

  /**
   * Set the page title for the template.
   */
  public void setPageTitle(String title) {
    if (Util.isEmpty(title))
      return;
    if (request == null)
      return;
    request.setAttribute("title", title);
  }

  /**
   * Return the currently defined page title.
   */
  public String getPageTitle(String title) {
    String nTitle = title;
    if (request == null)
      return nTitle;
    return Util.getString(request.getAttribute("title"), nTitle);
  }

  /**
   * Set the page zone for the template.
   */
  public void setPageZone(String zone) {
    if (Util.isEmpty(zone))
      return;
    if (request == null)
      return;
    request.setAttribute("zone", zone);
  }

  /**
   * Return the currently defined template zone.
   */
  public String getPageZone(String zone) {
    String nZone = zone;
    if (request == null)
      return nZone;
    return Util.getString(request.getAttribute("zone"), nZone);
  }

  /**
   * Sets the page doctype for the template.
   */
  public void setDocType(String docType) {
    if (Util.isEmpty(docType))
      return;
    if (request == null)
      return;
    request.setAttribute("docType", docType);
  }

  /**
   * Return the currently defined template docType.
   */
  public String getDocType(String docType) {
    String nDocType = docType;
    if (request == null)
      return nDocType;
    return Util.getString(request.getAttribute("docType"), nDocType);
  }

  // //////////////////////////////
  //
  // HTTP HEADERS handling
  //
  // //////////////////////////////

  public static final LinkedHashMap<String, String> httpequivMap = new LinkedHashMap<>();
  public static final LinkedHashMap<String, String> httpnameMap = new LinkedHashMap<>();
  public static final LinkedHashMap<String, String> cssfoMap = new LinkedHashMap<>();
  public static final LinkedHashMap<String, String> cssboMap = new LinkedHashMap<>();
  public static final LinkedHashSet<String> jsfoSet = new LinkedHashSet<>();
  public static final LinkedHashSet<String> jsboSet = new LinkedHashSet<>();

  /**
   * Adds an HTTP equiv entry to the HTTP headers
   */
  public void addHttpEquivHeader(String httpequiv, String content) {
    if (Util.isEmpty(httpequiv))
      return;
    if (Util.isEmpty(content))
      return;
    getEmptyHeadersMap(HTTPEQUIV_HEADER).put(httpequiv, content);
  }

  /**
   * Returns the HTTP equiv headers map
   */
  public Map<String, String> getHttpEquivHeaders() {
    return getEmptyHeadersMap(HTTPEQUIV_HEADER);
  }

  /**
   * Adds an HTTP name entry to the HTTP headers
   */
  public void addHttpNameHeader(String httpname, String content) {
    if (Util.isEmpty(httpname))
      return;
    if (Util.isEmpty(content))
      return;
    getEmptyHeadersMap(HTTPNAME_HEADER).put(httpname, content);
  }

  /**
   * Returns the HTTP name headers map
   */
  public Map<String, String> getHttpNameHeaders() {
    return getEmptyHeadersMap(HTTPNAME_HEADER);
  }

  /**
   * Adds a body attribute entry
   */
  public void addBodyAttributes(String attName, String attValue) {
    if (Util.isEmpty(attName))
      return;
    if (Util.isEmpty(attValue))
      return;
    getEmptyHeadersMap(BODY_HEADER).put(attName, attValue);
  }

  /**
   * Returns the body attributes map
   */
  public Map<String, String> getBodyAttributes() {
    return getEmptyHeadersMap(BODY_HEADER);
  }

  /**
   * Adds a custom header which is just a string
   */
  public void addCustomHeader(String str) {
    if (Util.isEmpty(str))
      return;
    // Custom headers are keys with null values, so a repeated string is kept once, in first-added
    // order.
    getEmptyHeadersMap(CUSTOM_HEADER).put(str, null);
  }

  /**
   * Returns the custom headers collection
   */
  public Collection getCustomHeaders() {
    return getEmptyHeadersMap(CUSTOM_HEADER).keySet();
  }

  /**
   * Adds a stylesheet/css link into the header
   */
  public void addStyleHeader(String href) {
    addStyleHeader(href, null);
  }

  /**
   * Adds a stylesheet/css link into the header
   */
  public void addStyleHeader(String href, String media) {
    if (Util.isEmpty(href)) {
      return;
    }
    getEmptyHeadersMap(STYLE_HEADER).put(href, media);
  }

  /**
   * Returns the style headers map
   */
  public Map<String, String> getStyleHeaders() {
    return getEmptyHeadersMap(STYLE_HEADER);
  }

  /**
   * Adds a prefetch link
   */
  public void addPrefetchHeader(String href) {
    if (Util.isEmpty(href)) {
      return;
    }
    addCSSHeader(href, "prefetch");
  }
  
  /**
   * Adds a CSS header, it will be transformed into a link rel=stylesheet when
   * accessed by getCSSHeaders()
   * 
   * @param href
   *          URL of css file to include
   */
  public void addCSSHeader(String href) {
    if (Util.isEmpty(href)) {
      return;
    }
    addCSSHeader(href, null);
  }
  
  public void addCSSHeader(String href, String media) {
    if (Util.isEmpty(href)) {
      return;
    }
    
    // Once doEmptyHeader has written the headers, a new href is diverted to the footer map. A href
    // already in the header map stays there and only its media is replaced.
    Map<String, String> headerMap = getEmptyHeadersMap(CSS_HEADER);
    
    // Headers already written: new CSS files go to the footer
    if (Util.toBoolean(request.getAttribute("doEmptyHeader-done"), false)
        && !headerMap.containsKey(href)) {
      logger.trace("CSS headers have already been written to output in doEmptyHeader, '" + href
          + "' will be added in footer as a workaround.");
      
      headerMap = getEmptyHeadersMap(CSS_FOOTER);
    }
    headerMap.put(href, media);
  }

  /**
   * Add several CSS header (URL/href)
   * 
   * @see #addCSSHeader(String)
   */
  public void addCSSHeader(String[] hrefs) {
    if (Util.isEmpty(hrefs)) {
      return;
    }
    for (int i = 0; i < hrefs.length; i++) {
      addCSSHeader(hrefs[i]);
    }
  }

  /**
   * Add a CSS bunch of headers (map of URL/href)
   * 
   * @see #addCSSHeader(String)
   */
  public void addCSSHeader(Map<String, String> cssMap) {
    if (Util.isEmpty(cssMap)) {
      return;
    }
    getEmptyHeadersMap(CSS_HEADER).putAll(cssMap);
  }

  public Map<String, String> getCSSHeaders() {
    return getEmptyHeadersMap(CSS_HEADER);
  }

  public static Map<String, String> getFrontOfficeCSSHeader() {
    Map<String, String> cssHeader = new LinkedHashMap<>(10);
    bootstrapCSSHeader(cssHeader, true, null);
    return cssHeader;
  }

  public static Map<String, String> getBackOfficeCSSHeader() {
    Map<String, String> cssHeader = new LinkedHashMap<>(10);
    bootstrapCSSHeader(cssHeader, false, null);
    return cssHeader;
  }

  /**
   * @return the JavaScript set to be included at the end of page according to the front-office
   *         policy (ResourceHelper)
   */
  public static Set<String> getFrontOfficeJavaScriptSet() {
    LinkedHashSet<String> jsSet = new LinkedHashSet<>();
    // This static variant has no request. It treats the user as not logged, keeps the packer off
    // and adds no accessibility scripts. If serving to anonymous users is switched off, the set
    // stays empty.
    bootstrapJavaScriptSet(jsSet, true, false, Util.getString(channel.getCurrentUserLang(), channel.getLanguage()), false, null);
    return jsSet;
  }

  public static Set<String> getBackOfficeJavaScriptSet() {
    LinkedHashSet<String> jsSet = new LinkedHashSet<>();
    bootstrapJavaScriptSet(jsSet, false, false, Util.getString(channel.getCurrentUserLang(), channel.getLanguage()), false, null);
    return jsSet;
  }

  public void internalSetupEmptyHeader() {
    PortalPolicyManager.getInstance().setupHeaders(getEmptyHeadersMap(CSS_HEADER), CSS_HEADER, this);
    PortalPolicyManager.getInstance().setupHeaders(getEmptyHeadersMap(STYLE_HEADER), STYLE_HEADER, this);
    PortalPolicyManager.getInstance().setupHeaders(getEmptyHeadersMap(CUSTOM_HEADER), CUSTOM_HEADER, this);
    PortalPolicyManager.getInstance().setupHeaders(getEmptyHeadersMap(BODY_HEADER), BODY_HEADER, this);
    PortalPolicyManager.getInstance().setupHeaders(getEmptyHeadersMap(HTTPEQUIV_HEADER), HTTPEQUIV_HEADER, this);
    PortalPolicyManager.getInstance().setupHeaders(getEmptyHeadersMap(HTTPNAME_HEADER), HTTPNAME_HEADER, this);
  }

  /**
   * Get the empty headers map from the request. Boostrap and fill it if the headers map is not
   * found in the request
   * 
   * @param headerName
   *          the header id
   * @return the filled map for the header
   */
  private Map getEmptyHeadersMap(String headerName) {
    if (request == null)
      return null;

    // The new map is stored in the request before it is filled. Re-entrant calls from the
    // bootstrap or portal policy then get the same map instead of creating another. Class
    // bootstrap runs before the portal level, so the portal level can override it. Returns null
    // without a request, and callers that use the result directly need one.
    Map headersMap = (Map) request.getAttribute(headerName);
    if (headersMap == null) {
      headersMap = new LinkedHashMap<>(10);
      request.setAttribute(headerName, headersMap);
      // Bootstrap request header with class specific static information.
      bootstrapEmptyHeader(headersMap, headerName);
      // Portal level
      PortalPolicyManager.getInstance().initHeaders(headersMap, headerName, this);
    }

    return headersMap;
  }

  /**
   * Boostrap header with class specific static information.
   * @param headerName
   *          The header name to fill. One of constant
   *          HTTPEQUIV_HEADER || HTTPNAME_HEADER || CSS_HEADER || BODY_HEADER
   * @param map
   */
  private void bootstrapEmptyHeader(Map<String, String> map, String headerName) {
    if (HTTPEQUIV_HEADER.equals(headerName)) {
      bootstrapHTTPEquivHeader(map);
    } else if (HTTPNAME_HEADER.equals(headerName)) {
      bootstrapHTTPNameHeader(map);
    } else if (CSS_HEADER.equals(headerName)) {
      // Ajax responses get no bootstrap CSS. Their map holds only portal-level and explicitly
      // added entries.
      if (isAjaxRequest()) {
        return;
      }
      bootstrapCSSHeader(map, isInFrontOffice());
    } else if (BODY_HEADER.equals(headerName)) {
      bootstrapBodyAttributes(map);
    }
  }

  /**
   * Fill HTTPEquiv Headers in given map
   */
  private void bootstrapHTTPEquivHeader(Map<String, String> httpEquivMap) {
    httpEquivMap.putAll(ResourceHelper.getInstance().getHTTPEquivHeaderMap());
    String v = channel.getProperty("channel.x-ua-compatible", null);
    if (Util.notEmpty(v)) {
      httpEquivMap.put("X-UA-Compatible", v);
    }
  }

  private void bootstrapHTTPNameHeader(Map<String, String> httpNameMap) {
    // No indexing when authentication is required, except on the login page
    if (channel.isAuthenticationRequired() && !ServletUtil.getResourcePath(request).equals(ResourceHelper.getPrivateLogin()))
      httpNameMap.put("robots", "noindex");
    // Add configured meta names, replacing {year} by the current year
    Map<String, String> httpMap = ResourceHelper.getInstance().getHTTPNameHeaderMap();
    // {year} in a configured value is replaced by the current calendar year. Empty values are
    // skipped.
    String currentYear = "" + Calendar.getInstance().get(Calendar.YEAR);
    for(Map.Entry<String, String> entry : httpMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if(Util.isEmpty(value)) {
        continue;
      }
      value = Util.replaceAll(value, "{year}", currentYear);
      httpNameMap.put(key, value);
    }
  }

  private void bootstrapCSSHeader(Map<String, String> cssMap, boolean frontOffice) {
    bootstrapCSSHeader(cssMap, frontOffice, request);
  }

  private static void bootstrapCSSHeader(Map<String, String> cssMap, boolean frontOffice, HttpServletRequest request) {
    for (Map.Entry<String, String> entry : ResourceHelper.getInstance().getHTTPCSSHeaderMap().entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (Util.isEmpty(value)) {
        continue;
      }
      if (frontOffice ? key.endsWith(".bo") : key.endsWith(".fo")) {
        continue;
      }
      // Transform the key into a media name: strip the prefix and keep the part up to the next dot
      String media = key.substring(12);
      int nl = media.indexOf(".");
      if (nl != -1)
        media = media.substring(0, nl);

      cssMap.put(value, media);
    }

    // Adds particular css of AccessibilityContext
    if (frontOffice && request != null) {
      AccessibilityContext ctx = AccessibilityContextManager.getInstance().getCurrentAccessibilityContext(request);
      if (ctx != null && Util.notEmpty(ctx.getCssMap())) {
        Map<String, String> ctxCssMap = ctx.getCssMap();
        if (Util.notEmpty(ctxCssMap)) {
          cssMap.putAll(ctxCssMap);
        }
      }
    }
  }

  private static void bootstrapBodyAttributes(Map<String, String> atts) {
    String packVersion = PackerUtils.getPackVersion();
    if (Util.notEmpty(packVersion)) {
      atts.put("data-daldator-pack-version", packVersion);
    }
  }

  /*----------------------------------------
   * CSS & JS Packer support
   *----------------------------------------
   */

  public LinkedHashMap<String, String> getFinalCSSMap() {
    
    // Requires a request, like the other getFinal methods. The packer can be switched off per
    // request by disablePacker or the "no-css-pack" parameter.
    Map<String, String> originalCssMap = getCSSHeaders();
    
    boolean disabledForRequest = Util.toBoolean(request.getAttribute(DISABLE_PACKER_FOR_REQUEST), false) || HttpUtil.hasParameter(request, "no-css-pack");

    // no packer flag, return original
    if (!cssPackerEnabled || disabledForRequest) {  
      LinkedHashMap<String, String> cssMap = new LinkedHashMap<>();
      cssMap.putAll(originalCssMap);
      return workaroundBrowserBaseHrefBug(cssMap);
    }

    // Add portal css for the current css which are in the request
    LinkedHashMap<String, String> requestCssMap = new LinkedHashMap<>();
    bootstrapEmptyHeader(requestCssMap, CSS_HEADER);
    PortalPolicyManager.getInstance().initHeaders(requestCssMap, CSS_HEADER, this);
    // requestCssMap is rebuilt with the same bootstrap and portal steps as the header map, so it
    // holds the page-level CSS. originalCssMap keeps the rest for separate packing.
    originalCssMap = Util.subMap(originalCssMap, requestCssMap.keySet());

    // Request CSS
    LinkedHashMap<String, String> packedCssMap = getCSSPacked(requestCssMap);
    // Add to packer list if needed
    LinkedHashMap<String, String> packedAddCssMap = getCSSPacked(originalCssMap);
    // Fill the map with the CSS to display. Pages CSS are overriden by addCSS
    LinkedHashMap<String, String> finalCssMap = new LinkedHashMap<>();
    // The added CSS is put last so it overrides the media of any href that is also in the
    // page-level set.
    finalCssMap.putAll(packedCssMap);
    finalCssMap.putAll(packedAddCssMap);
    return workaroundBrowserBaseHrefBug(finalCssMap);
  }

  public LinkedHashMap<String, String> getFinalCSSFooterMap() {
    
    Map<String, String> originalCssMap = getEmptyHeadersMap(CSS_FOOTER);
    
    boolean disabledForRequest = Util.toBoolean(request.getAttribute(DISABLE_PACKER_FOR_REQUEST), false) || HttpUtil.hasParameter(request, "no-css-pack");

    // no packer flag, return original
    if (!cssPackerEnabled || disabledForRequest) {
      LinkedHashMap<String, String> cssMap = new LinkedHashMap<>();
      cssMap.putAll(originalCssMap);
      return workaroundBrowserBaseHrefBug(cssMap);
    }

    // Add to packer list if needed
    LinkedHashMap<String, String> packedAddCssMap = getCSSPacked(originalCssMap);

    return workaroundBrowserBaseHrefBug(packedAddCssMap);
  }

  private boolean jsPackerEnabled = PackerUtils.isJsPackerEnabled();
  private boolean cssPackerEnabled = PackerUtils.isCssPackerEnabled();
  /**
   * Namespaced by class name so it cannot clash with other request attributes.
   */
  private static final String DISABLE_PACKER_FOR_REQUEST = JcmsJspContext.class.getCanonicalName() + "."
      + "DISABLE_PACKER_FOR_REQUEST";
  public void disablePacker() {
    request.setAttribute(DISABLE_PACKER_FOR_REQUEST, Boolean.TRUE);
  }

  /**
   * Transform the sourcePart into the packed version
   */
  private LinkedHashMap<String, String> getCSSPacked(Map<String, String> inputMap) {
    if (Util.isEmpty(inputMap))
      return new LinkedHashMap<>();

    LinkedHashMap<String, String> resultMap = new LinkedHashMap<>();
    // The values are media names, so one pass runs per distinct media.
    Set<String> mediaSet = new HashSet<>(inputMap.values());
    for (String media : mediaSet) {
      // A null media is grouped as "all", and fillPackedCssHeadersForMedia also reads a null value
      // as "all". If both null and "all" occur, that group is filled twice, and the result keys
      // absorb the repeat. Media groups come out in HashSet order, not input order.
      if (media == null)
        media = "all"; // HOOK : null is "all"
      fillPackedCssHeadersForMedia(inputMap, media, resultMap);
    }
    return resultMap;
  }

  /**
   * For each entry of the inputMap having the required media, fill the resultMap with either the entry or
   * the associated pack name
   */
  private void fillPackedCssHeadersForMedia(Map<String, String> inputMap, String media,
      Map<String, String> resultMap) {

    if (Util.isEmpty(media) || Util.isEmpty(inputMap)) {
      return;
    }

    // We need to keep the link order
    LinkedHashSet<String> packableSet = new LinkedHashSet<>();
    LinkedHashSet<String> externalSet = new LinkedHashSet<>();

    for (Map.Entry<String, String> entry : inputMap.entrySet()) {

      // An entry without media belongs to the "all" group.
      String testMedia = Util.getString(entry.getValue(), "all");
      if (!media.equals(testMedia)) {
        continue;
      }

      String url = entry.getKey();
      // Protocol-relative and absolute http(s) URLs cannot be packed and are passed through
      // unchanged.
      if (url.startsWith("//") || url.startsWith("http://") || url.startsWith("https://")) {
        externalSet.add(url);
        continue;
      }

      packableSet.add(url);
    }

    // List of packed or non-packed files
    for (Object packFile : CssPacker.getCSSFilesInPack(packableSet, getBrowser().getBrowserShortName())) {
      // Within one media group, local files (packed or not) are placed before external ones, even
      // if an external URL came first in the input.
      resultMap.put((String) packFile, media);
    }

    for (String packFile : externalSet) {
      resultMap.put(packFile, media);
    }

  }

  public Map getAllHeadersMap() {
    Map map = new HashMap();
    // Copies, so the snapshot is not changed by later additions to the live maps.
    map.put(CSS_HEADER, new LinkedHashMap(getEmptyHeadersMap(CSS_HEADER)));
    map.put(STYLE_HEADER, new LinkedHashMap(getEmptyHeadersMap(STYLE_HEADER)));
    map.put(CUSTOM_HEADER, new LinkedHashMap(getEmptyHeadersMap(CUSTOM_HEADER)));
    map.put(BODY_HEADER, new LinkedHashMap(getEmptyHeadersMap(BODY_HEADER)));
    map.put(HTTPEQUIV_HEADER, new LinkedHashMap(getEmptyHeadersMap(HTTPEQUIV_HEADER)));
    map.put(HTTPNAME_HEADER, new LinkedHashMap(getEmptyHeadersMap(HTTPNAME_HEADER)));
    return map;
  }

  public Map getAllHeadersDiffMap(Map prevMap) {
    Map diffMap = new HashMap();
    // A header missing from prevMap is reported whole. Null entries mean no change for that
    // header.
    diffMap.put(CSS_HEADER, subMap((Map) prevMap.get(CSS_HEADER), getEmptyHeadersMap(CSS_HEADER)));
    diffMap.put(STYLE_HEADER, subMap((Map) prevMap.get(STYLE_HEADER), getEmptyHeadersMap(STYLE_HEADER)));
    diffMap.put(CUSTOM_HEADER, subMap((Map) prevMap.get(CUSTOM_HEADER), getEmptyHeadersMap(CUSTOM_HEADER)));
    diffMap.put(BODY_HEADER, subMap((Map) prevMap.get(BODY_HEADER), getEmptyHeadersMap(BODY_HEADER)));
    diffMap.put(HTTPEQUIV_HEADER, subMap((Map) prevMap.get(HTTPEQUIV_HEADER), getEmptyHeadersMap(HTTPEQUIV_HEADER)));
    diffMap.put(HTTPNAME_HEADER, subMap((Map) prevMap.get(HTTPNAME_HEADER), getEmptyHeadersMap(HTTPNAME_HEADER)));
    return (Util.isEmpty(diffMap.values()) ? null : diffMap);
  }

  public void setAllHeadersDiffMap(Map map) {
    Map m = (Map) map.get(CSS_HEADER);
    if (m != null)
      getEmptyHeadersMap(CSS_HEADER).putAll(m);
    m = (Map) map.get(STYLE_HEADER);
    if (m != null)
      getEmptyHeadersMap(STYLE_HEADER).putAll(m);
    m = (Map) map.get(CUSTOM_HEADER);
    if (m != null)
      getEmptyHeadersMap(CUSTOM_HEADER).putAll(m);
    m = (Map) map.get(BODY_HEADER);
    if (m != null)
      getEmptyHeadersMap(BODY_HEADER).putAll(m);
    m = (Map) map.get(HTTPEQUIV_HEADER);
    if (m != null)
      getEmptyHeadersMap(HTTPEQUIV_HEADER).putAll(m);
    m = (Map) map.get(HTTPNAME_HEADER);
    if (m != null)
      getEmptyHeadersMap(HTTPNAME_HEADER).putAll(m);
  }

  private Map subMap(Map mapOne, Map mapTwo) {
    if (mapTwo == null) {
      return null;
    }

    if (mapOne == null) {
      return new LinkedHashMap(mapTwo);
    }

    // Equal sizes count as "no change" and give null rather than an empty diff. This relies on the
    // current map only ever growing from the snapshot taken by getAllHeadersMap.
    if (mapOne.size() == mapTwo.size()) {
      return null;
    }

    Map mapDiff = new LinkedHashMap(5);
    // Only keys missing from the snapshot are reported. A changed value under an existing key is
    // not part of the diff.
    for (Map.Entry e : (Set<Map.Entry>) mapTwo.entrySet()) {
      if (!mapOne.containsKey(e.getKey())) {
        mapDiff.put(e.getKey(), e.getValue());
      }
    }
    return mapDiff;
  }

  /**
   * Add web assets to the context page
   */
  public void addWebAssets(String downloadURL) {
    WebAssetsUtils.addWebAssets(this, downloadURL);
  }

  /**
   * Adds Javascript at the end of HTML document (just before the body tag)
   */
  public void addJavaScript(String js) {
    if (Util.isEmpty(js))
      return;
    getJavaScriptSet().add(js);
  }

  public void addJavaScript(String[] jsArray) {
    if (Util.isEmpty(jsArray))
      return;
    Util.addAll(jsArray, getJavaScriptSet());
  }

  public void addJavaScript(Collection<String> jsSet) {
    if (Util.isEmpty(jsSet))
      return;
    getJavaScriptSet().addAll(jsSet);
  }

  @SuppressWarnings("unchecked")
  public LinkedHashSet<String> getJavaScriptSet() {
    if (request == null)
      return null;

    // The set is created once per request and stored before bootstrapping, so every context
    // sharing the request adds to the same ordered set.
    LinkedHashSet<String> jsSet = (LinkedHashSet<String>) request.getAttribute(JAVASCRIPT_SET_ATTRIBUTE);
    if (jsSet == null) {
      jsSet = new LinkedHashSet<>(); // Keep order
      request.setAttribute(JAVASCRIPT_SET_ATTRIBUTE, jsSet);
      // Bootstrap context
      bootstrapJavaScriptSet(jsSet, isInFrontOffice());
      // PortalAPI entries
      PortalPolicyManager.getInstance().initJavaScriptSet(jsSet, this);
    }
    return jsSet;
  }

  private void bootstrapJavaScriptSet(LinkedHashSet<String> jsSet, boolean frontOffice) {
    // Ajax requests get no bootstrap scripts, only portal policy entries and explicit additions.
    if (isAjaxRequest()) {
      return;
    }
    
    String lang;
    // The user language is used only if it is one of the channel languages. Otherwise the channel
    // language is used.
    if (channel.getJcmsLanguageList().contains(getUserLang())) {
      lang = this.getUserLang();
    } else {
      lang = channel.getLanguage();
    }
    
    bootstrapJavaScriptSet(jsSet, frontOffice, isLogged, lang, jsPackerEnabled, request);
  }

  private static void bootstrapJavaScriptSet(LinkedHashSet<String> jsSet, boolean frontOffice,
      boolean isLogged, String lang, boolean jsPackerEnabled, HttpServletRequest request) {

    // Check if channel property set for JS to be served only to logged users
    boolean isAnonymousServingActivated = Util.toBoolean(
      channel.getProperty("channel.serve-js-to-anonymous", ""), true);

    // Anonymous users with serving switched off get no bootstrap scripts at all. Portal policy
    // entries are still added afterwards in getJavaScriptSet.
    if(!isLogged && !isAnonymousServingActivated) {
      return;
    }
    
    for (Map.Entry<String, String> entry : ResourceHelper.getInstance().getHTTPJSHeaderMap().entrySet()) {
      String propName = entry.getKey();
      String entryValue = entry.getValue();
      if (Util.isEmpty(entryValue)) {
        continue;
      }
      // Check if filter applied based on '.fo' or '.bo' property suffix 
      if (frontOffice ? propName.endsWith(".bo") : propName.endsWith(".fo")) {
        continue;
      }
      // Replace {lang} by the given language if the localized resource exists (or if {lang} is in
      // the query string), otherwise by the channel language. Resolved paths are cached.
      if (entryValue.indexOf("{lang}") != -1) {
        String tmpValue = Util.replaceAll(entryValue, "{lang}", lang);

        // The cache key is the path after {lang} replacement, so each language is resolved once.
        // The map is static and shared by every context.
        synchronized (localizedJsPathMap) {
        if (localizedJsPathMap.containsKey(tmpValue)) {
          entryValue = localizedJsPathMap.get(tmpValue);
        } else {
          // When no '?' is present, indexOf returns -1, so the replaced value is taken without a
          // file check. The existence check on disk runs only when a '?' comes after {lang}. For
          // example, "/js/{lang}/x.js?v=1" has {lang} at index 4 and '?' at 16, so the file is
          // looked up. "/js/x.js?l={lang}" puts {lang} after the '?', so it is taken as is.
          if (entryValue.indexOf("{lang}") > entryValue.indexOf("?")) {
            entryValue = tmpValue;
          } else {
            final File locJS = new File(channel.getRealPath(tmpValue));
            if (locJS.exists()) {
              entryValue = tmpValue;
            } else {
              entryValue = Util.replaceAll(entryValue, "{lang}", channel.getLanguage());
            }
          }
          localizedJsPathMap.put(tmpValue, entryValue);
        }
        }
      }
      // A null pack version replaces {packVersion} with an empty string.
      if (entryValue.indexOf("{packVersion}") != -1) {
        entryValue = Util.replaceAll(entryValue, "{packVersion}", Util.toString(PackerUtils.getPackVersion(), ""));
      }
      jsSet.add(entryValue);
    }
    
    // Adds particular js of AccessibilityContext
    if (frontOffice && request != null) {
      AccessibilityContext ctx = AccessibilityContextManager.getInstance().getCurrentAccessibilityContext(request);
      if (ctx != null && Util.notEmpty(ctx.getJsArray())) {
        Util.addAll(ctx.getJsArray(), jsSet);
      }
    }
  }

  // Cache of resolved localized JS paths
  static HashMap<String, String> localizedJsPathMap = new HashMap<>();  

  public LinkedHashSet<String> getFinalJavaScriptSet() {

    // "no-js-pack" is the JavaScript counterpart of "no-css-pack". Either test alone returns the
    // unpacked set.
    boolean disabledForRequest = Util.toBoolean(request.getAttribute(DISABLE_PACKER_FOR_REQUEST), false) || HttpUtil.hasParameter(request, "no-js-pack");

    // no packer flag, return original
    if (!jsPackerEnabled || disabledForRequest) {
      return workaroundBrowserBaseHrefBug(getJavaScriptSet());
    }

    LinkedHashSet<String> jsFirstNoPackSet = new LinkedHashSet<>();
    LinkedHashSet<String> jsPackableSet = new LinkedHashSet<>();
    LinkedHashSet<String> jsNoPackSet = new LinkedHashSet<>();

    for (String js : getJavaScriptSet()) {
      boolean isOutside = js.startsWith("//") || js.startsWith("http://") || js.startsWith("https://");
      // HOOK: nopack in the name => must not by packed
      boolean packable = !isOutside && js.indexOf("nopack") == -1;
      // "nopackfirst" contains "nopack", so such files are never packable. External URLs are never
      // packed either. Final order is nopackfirst files, then the packed set, then the other
      // non-packed files, whatever the original order.
      if (packable) {
        jsPackableSet.add(js);
      } else if (js.indexOf("nopackfirst") != -1) {
        jsFirstNoPackSet.add(js);
      } else {
        jsNoPackSet.add(js);
      }
    }

    LinkedHashSet<String> finalJsSet = new LinkedHashSet<>();
    if (Util.notEmpty(jsFirstNoPackSet)) {
      finalJsSet.addAll(jsFirstNoPackSet);
    }
    finalJsSet.addAll(getJSPacked(jsPackableSet));
    if (Util.notEmpty(jsNoPackSet)) {
      finalJsSet.addAll(jsNoPackSet);
    }

    return workaroundBrowserBaseHrefBug(finalJsSet);
  }

  private Set getJSPacked(Set jsPackableSet) {
    Set jsPacked = new LinkedHashSet();
    if (Util.notEmpty(jsPackableSet)) {
      jsPacked.addAll(JsPacker.getJSFilesInPack(jsPackableSet, getBrowser().getBrowserShortName()));
    }
    return jsPacked;
  }

  private boolean useWorkaroundBrowserBaseHrefBug() {
    Browser b = getBrowser();
    if (b != null) {
      // Both workarounds default to on. Only IE7 and IE8 are affected, and every other browser
      // gets URLs unchanged.
      if (b.isIE8() && Util.toBoolean(channel.getProperty("workaround.ie8.lookahead-downloader-bug", ""), true)) {
        return true;
      }

      if (b.isIE7() && Util.toBoolean(channel.getProperty("workaround.ie7.favicon-base-href-bug", ""), true)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Make URLs absolute to work around IE 7/8 bugs related to the &lt;base href&gt; tag.
   */
  public String workaroundBrowserBaseHrefBug(String file) {
    if (!useWorkaroundBrowserBaseHrefBug()) {
      return file;
    }

    return ServletUtil.toAbsoluteUrl(getRequest(), file);
  }

  private LinkedHashMap<String, String> workaroundBrowserBaseHrefBug(LinkedHashMap<String, String> fileMap) {
    if (!useWorkaroundBrowserBaseHrefBug()) {
      return fileMap;
    }

    LinkedHashMap<String, String> returnMap = new LinkedHashMap<>();
    for (Map.Entry<String, String> entry : fileMap.entrySet()) {
      String fixedFileName = ServletUtil.toAbsoluteUrl(getRequest(), entry.getKey());
      returnMap.put(fixedFileName, entry.getValue());
    }

    return returnMap;
  }

  private LinkedHashSet<String> workaroundBrowserBaseHrefBug(LinkedHashSet<String> fileSet) {
    if (!useWorkaroundBrowserBaseHrefBug()) {
      return fileSet;
    }

    LinkedHashSet<String> returnSet = new LinkedHashSet<>();
    for (String file : fileSet) {
      String fixedFileName = ServletUtil.toAbsoluteUrl(getRequest(), file);
      returnSet.add(fixedFileName);
    }

    return returnSet;
  }

  /**
   * Adds Javascript code at the end of HTML document (just before the body tag)
   */
  public void addJavaScriptCode(String jsCode) {
    if (Util.isEmpty(jsCode))
      return;
    
    Set<String> set = getJavaScriptCodeSet();
    
    if (!set.contains(jsCode)) {
      set.add(jsCode);
    }
  }

  //
  // JAVASCRIPT UPDATE SYSTEM
  //

  @SuppressWarnings("unchecked")
  public LinkedHashSet<String> getJavaScriptCodeSet() {
    if (request == null)
      return null;

    LinkedHashSet<String> jsCodeSet = (LinkedHashSet<String>) request.getAttribute(JAVASCRIPT_CODE_SET_ATTRIBUTE);
    
    if (jsCodeSet == null) {
      jsCodeSet = new LinkedHashSet<String>(); //keep order
      request.setAttribute(JAVASCRIPT_CODE_SET_ATTRIBUTE, jsCodeSet);
      
      PortalPolicyManager.getInstance().initJavaScriptCodeSet(jsCodeSet, this);
    }
    
    return jsCodeSet;
  }

  /**
   * Perform a check access based on the current request and channel
   */
  public boolean checkAccess(String roles) {
    Map<String, Object> map = AccessControlUtil.getContext(Workspace.getRequestWorkspace(request));
    return AccessControlManager.getInstance().checkAccess(getLoggedMember(), roles, map);
  }

  /**
   * Perform a check access based on the current request, channel and additional given
   * context
   */
  public boolean checkAccess(String roles, Map<String, Object> extraContext) {
    // When given, extraContext is changed in place: its "workspace" entry is replaced with the
    // request workspace.
    if (extraContext == null) {
      return checkAccess(roles);
    }
    
    // Add current request workspace to context
    extraContext.put("workspace", Workspace.getRequestWorkspace(request));
    
    return AccessControlManager.getInstance().checkAccess(getLoggedMember(), roles, extraContext);
  }

  public boolean checkCSRF() {
    boolean check = HttpUtil.checkCSRF(request);
    
    if (!check) {
      // Log invalid CSRF only once per request
      if (request.getAttribute("jcms.invalid-csrf") == null) {
        // Any non-null value marks the failure as logged for this request.
        request.setAttribute("jcms.invalid-csrf", Boolean.FALSE);
        JcmsUtil.logSecurityIssue(
            logger,
            "["
                + ServletUtil.getRequestId(request)
                + "] Possible attack attempt on "
                + ServletUtil.getResourcePath(request)
                + ". Request does not validate CSRF prevention checks. Requested URL : '"
                + ServletUtil.getUrl(request, false) + "'");
      }
    } else {
      request.setAttribute("jcms.valid-csrf", Boolean.TRUE);
      if (logger.isTraceEnabled()) {
        logger.trace("[" + ServletUtil.getRequestId(request)
            + "] CSRF token successfully validated at "
            + ServletUtil.getResourcePath(request));
      }
    }
    
    return check;
  }
  
  public String addHandlebarTemplate(String name, String template) {
    // Each name is added once per context, and skipped if an Ajax attribute already holds it.
    // Repeated calls give an empty string.
    if (handlebarTemplates.containsKey(name)) {
      return "";
    }
    if (Util.notEmpty(getAjaxRequestAttribute(name))) {
      return "";
    }
    handlebarTemplates.put(name, template);
    setAjaxRequestAttribute(name, template);
    // Ajax responses get the template inline. Full pages collect it for getHandlebarTemplates.
    if (isAjaxRequest()) {
      return template;
    }
    return "";
  }
  
  public String getHandlebarTemplates() {
    String value = "";
    // Concatenated in HashMap order, not in the order added.
    for (String template : handlebarTemplates.values()) {
      value += template;
    }
    return value;
  }
  
  public void addAvoidanceLink(String target, String label) {
    Map<String, String> avoidanceLinks = (Map<String, String>) getRequest().getAttribute("ctxAvoidanceLinks");
    // A missing or empty map is replaced by a new one and stored back on every call.
    if (Util.isEmpty(avoidanceLinks)) {
      avoidanceLinks = new HashMap<>();
    }
    avoidanceLinks.put(target, label);
    getRequest().setAttribute("ctxAvoidanceLinks", avoidanceLinks);
  }
  
  public Map<String, String> getAvoidanceLinks() {
    AvoidanceLinkManager manager = AvoidanceLinkManager.getInstance();
    if (!manager.isAvoidanceLinksEnabled()) {
      return null;
    }
    
    Map<String, String> links = new HashMap<>();
    manager.getAvoidanceLinks(getUserLang()).stream()
      .forEach(avoidanceLink -> {
        links.put(avoidanceLink.getTarget(), avoidanceLink.getLabel());
      });

    Map<String, String> ctxLinks = (Map<String, String>) getRequest().getAttribute("ctxAvoidanceLinks");
    // Contextual links are added last, so a request label replaces the configured one for the same
    // target.
    if (manager.isAvoidanceContextualLinksEnabled() && Util.notEmpty(ctxLinks)) {
      links.putAll(ctxLinks);
    }
    return links;
  }
  
  public int getFormElementCount() {
    return formElementCount;
  }

  public void setFormElementCount(int formElementCount) {
    this.formElementCount = formElementCount;
  }
  
}
