package com.daldator.jcms.portlet;

import com.daldator.io.RegexpFileFilter;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.DescriptiveURLs;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.TemplatePolicyManager;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.ajax.AjaxRequestWrapper;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.recenthistory.RecentHistoryManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Browser;
import com.daldator.util.CssUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import generated.PortletPortalRedirect;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * <p>
 * PortalManager acts as proxy between the defined portal (i.e a PortalInterface
 * instance) and JCMS (especially {@link JcmsContext})
 * </p>
 * <p>
 * PortalManager provides access to all public informations necessary to render
 * portal content.
 * </p>
 * <p>
 * Here are the list of informations available through a get method:
 * </p>
 * <ul>
 * <li>Default Portal</li>
 * <li>Print Portal</li>
 * <li>Home Category</li>
 * </ul>
 * 
 * @see PortalInterface
 */
public final class PortalManager {

  public static final String REVISION = "$Revision: 136232 $";

  /**
   * Set this property to false (default is true) to disable the head tags for
   * OpenGraph specification
   */
  public static final String SEO_OPENGRAPH_ENABLED_PROP = "seo.opengraph.enabled";
  
  /**
   * Session attribute storing the id of the current portal category.
   * 
   * @see DisplayContext
   */
  private static final String CURRENT_PORTAL_CATEGORY_ID_SESSION_ATTR = "com.daldator.jcms.portlet.PortalManager.currentPortalCategoryId";

  /**
   * This properties indicates if the CURRENT_PORTAL_CATEGORY_ID_SESSION_ATTR session variable
   * should be used.
   */
  private static final String USE_FRONT_SESSION_PORTAL_PROP = "display.use-front-session-portal";

  /**
   * Helper method to check if USE_FRONT_SESSION_PORTAL_PROP is sets to true
   * (with request attribute caching)
   * 
   * @return true if USE_FRONT_SESSION_PORTAL_PROP is sets to true
   */
  private static boolean isUseFOSessionPortal() {
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    if (request == null) {
      return Channel.getChannel().getBooleanProperty(USE_FRONT_SESSION_PORTAL_PROP, true);
    }
    // Cached per request in an attribute named after the property. Without a request, the property
    // is read on every call. Defaults to true.
    Boolean useFOSessionPortal = (Boolean) request.getAttribute(USE_FRONT_SESSION_PORTAL_PROP);
    if (useFOSessionPortal == null) {
      useFOSessionPortal = Channel.getChannel().getBooleanProperty(USE_FRONT_SESSION_PORTAL_PROP, true);
      request.setAttribute(USE_FRONT_SESSION_PORTAL_PROP, useFOSessionPortal);
    }
    return useFOSessionPortal;
  }

  /**
   * Defines the Portal Site Attribute
   */
  public static final String APP_PORTAL_ATTR = "daldator-app-portal";

  /**
   * Request Attribute holding the category being processed by the checkPortal
   * method
   */
  public static final String CHECK_PORTAL_CATEGORY_ATTR = "portalManager.checkPortal.category";
  
  /**
   * Request Attribute used to store displayed publications during the request
   */
  private static final String DISPLAYED_PUBLICATIONS_ATTR = "portalManager.displayedPublicationsSet";
  
  private PortalManager() {
    // singleton
  }

  // ------------------------------------------------------
  // Private attributes
  // ------------------------------------------------------

  /**
   * When true (default), PortalRedirect publications of a category are
   * checked first when looking for the category's portal.
   */
  public static final String PRIORITIZE_PORTLET_REDIRECT_PROP = "display.prioritize-redirect";

  private static final Logger logger = Logger.getLogger(PortalManager.class);

  // ------------------------------------------------------
  // CONST CONSTANT
  // ------------------------------------------------------

  public static final String PORTAL_ACTION        = "PortalAction";
  public static final String PORTAL_ACTION_REMOVE = "Remove";
  public static final String PORTAL_ACTION_CACHE  = "Cache";
  public static final String PORTAL_ACTION_MODE   = "Mode";
  /**
   * Id put in action parameter names when no PortalElement is given. It fits the id group of
   * PORTAL_ACTION_REGEXP as "x", "_", "000".
   */
  public static final String PORTAL_PORTLET_FAKE  = "x_000";

  public static final String PORTAL_CSS_DIRECTORY = "css/portal";

  public static final String PORTAL_ACTION_CUT  = "Cut";
  public static final String PORTAL_ACTION_PAST = "Past"; // value is "position|portletId"

  public static final Pattern PORTAL_ACTION_REGEXP;
  static {
    Pattern newPattern = null;
    try {
      final PatternCompiler compiler = new Perl5Compiler();
      final StringBuffer buffer = new StringBuffer();

      // Builds "(PortalAction)_([^_]+_\d*)_(\S*)". Group 2 is the element id and group 3 is the
      // action name. For "PortalAction_j_12_Cut", group 2 is "j_12" and group 3 is "Cut". An id is
      // recognised only if it is a run without underscores, then an underscore, then digits. The
      // action name may contain underscores, because \S* takes the rest.
      buffer.append("(").append(PORTAL_ACTION).append(")")
            .append("_").append("([^_]+_\\d*)")
            .append("_").append("(\\S*)");

      newPattern = compiler.compile(buffer.toString());
    }
    catch (MalformedPatternException ex) {
      logger.warn("An exception occured while compiling portal action perl5 pattern", ex);
    }
    // PORTAL_ACTION_REGEXP stays null when compilation fails; the warning above is the only trace
    // of it.
    PORTAL_ACTION_REGEXP = newPattern;
  }

  public static final String PORTAL_MODE_ENABLE = "Enable";

  public static final String PORTAL_CLIPBOARD      = "portal_clipboard";

  /* Name of the ServletRequest attribute caching the id of the default portal
   * for the current request.
   */
  public static final String PORTAL_DEFAULT_CACHE  = "PORTAL_DEFAULT_CACHE";
  public static final String PORTAL_PUBLICATION     = "publication";
  public static final String PORTAL_PORTALELEMENT   = "PortalElement";
  
  /**
   * Contains the HTML id attribute of the PortalElement that is currently
   * rendered
   */
  public static final String PORTAL_PORTALELEMENT_DOMID = "PortalElementDomId";
  public static final String PORTAL_PORTAL          = "Portal";
  public static final String PORTAL_CURRENTCATEGORY = "currentCategory";
  public static final String PORTAL_PORTALCATEGORY  = "portalCategory";
  public static final String PORTAL_CTXCATEGORIES   = "ctxCategories";
  public static final String PORTAL_TEMPLATEUSAGE   = "templateUsage";
  public static final String PORTAL_CONTEXTE_INCLUDE= "cxtInclude";

  public static final String PORTAL_AJAX_URI = "jcore/portal/ajaxPortal.jsp";

  /**
   * The extra data key that is set on the PortletSearch generated automatically.
   * For more information see {@link #getPortletSearchTopbar()}.
   */
  public static final String PORTLET_SEARCH_TOPBAR_EXTRADATA = "topbar";

  // ------------------------------------------------------
  // handling actions in cache
  // ------------------------------------------------------
  /**
   * @param portalElement the PortalElement, may be null
   * @param sessionAttributeName the action name
   * @return the name of the action parameter
   */
  public static String getActionParam(final PortalElement portalElement, final String sessionAttributeName) {
    final StringBuffer buffer = new StringBuffer(PORTAL_ACTION);

    // Produces "PortalAction_<id>_<name>", e.g. "PortalAction_x_000_Mode" without an element. The
    // shape must stay in step with PORTAL_ACTION_REGEXP so handleRequest can split it back.
    buffer.append("_")
          .append(null != portalElement ? portalElement.getId() : PORTAL_PORTLET_FAKE)
          .append("_")
          .append(sessionAttributeName);

    return buffer.toString();
  }

  public static String sendAction(final HttpServletRequest request, final PortalElement portalElement, final String actionParam, final String value) {
    // Returns the current URL with the action parameter set to value. Following it lets
    // handleRequest store the action in the session.
    return ServletUtil.getUrlWithUpdatedParam(request, getActionParam(portalElement, actionParam), value);
  }

  /**
   * To know if action has been defined for the given PortalElement and action.
   * The action is available until to be removed
   *
   * @param request The current ServletRequest
   * @param portalElement The PortalElement
   * @param actionParam The action that would be found
   * @return The value of the action if defined, null in other case
   */
  public static String receiveAction(final HttpServletRequest request, final PortalElement portalElement, final String actionParam) {
    return (String) request.getSession().getAttribute(getActionParam(portalElement, actionParam));
  }

  public static String removeAction(final HttpServletRequest request, final PortalElement portalElement, final String actionParam) {
    // Returns the stored value, or null, and deletes it from the session.
    final String sessionAttributeName = getActionParam(portalElement, actionParam);
    final String value = (String) request.getSession().getAttribute(sessionAttributeName);
    request.getSession().removeAttribute(sessionAttributeName);
    return value;
  }

  /**
   * Processes all actions. If it contains 'past' and 'cut' at the same time,
   * the 'cut' actions are only processed when no error occurs on 'past'
   *
   * @param request The HttpServletRequest
   * @param elemList The PortalElement of each action
   * @param member The current selected member
   * @param actionList The actions
   * @param valueList The value of each action
   * @param paramList The session attribute name of each action
   */
  public static void processActions(final HttpServletRequest request, final List<PortalElement> elemList, final Member member, 
      final List<String> actionList, final List<String> valueList, final List<String> paramList) {
    
    /////////////////////////// PAST

    boolean noPastError = true;
    final Map<PortletCollection, Integer> pastCache = new HashMap<PortletCollection, Integer>();
    String value;

    for (int i=0; i < actionList.size(); i++) {
      if (PORTAL_ACTION_PAST.equals(actionList.get(i))) {
        value = valueList.get(i);
        // The value has the form "position|portletId". A non-numeric position falls back to 0.
        int pos = Util.toInt(value.substring(0, value.indexOf('|')), 0);
        final Portlet portlet = (Portlet) Channel.getChannel().getPublication(value.substring(value.indexOf('|') + 1));
        final PortletCollection coll = (PortletCollection) elemList.get(i);

        // Only the last paste position of each collection is kept, and the cut pass uses it to
        // shift positions.
        pastCache.put(coll, Integer.valueOf(pos));
        if (!coll.past(portlet, pos, member)) {
          noPastError = false;
        }
        // Remove session attribute
        request.getSession().removeAttribute(paramList.get(i));
      }
    }

    ////////////////////////// CUT

    int i = 0;
    for (String action : actionList) {
      if (PORTAL_ACTION_CUT.equals(action)) {
        // One failed paste cancels every cut of the request. Their session attributes are still
        // removed so they are not replayed.
        if (!noPastError) {
          // Remove session attribute
          request.getSession().removeAttribute(paramList.get(i));
          i++;
          continue;
        }

        int pos;
        PortletCollection coll = (PortletCollection) elemList.get(i);
        // A collection with no paste gets Integer.MAX_VALUE, so no cut position is greater and
        // none is shifted.
        int c_pos = pastCache.containsKey(coll) ? pastCache.get(coll).intValue() : Integer.MAX_VALUE;

        // A non-numeric cut position becomes Integer.MAX_VALUE.
        pos = Util.toInt(valueList.get(i), Integer.MAX_VALUE);
        // Pastes run first, and each one shifts the later entries of its collection by one. So a
        // cut position after the paste position is moved up by one. With a paste at 2, a cut
        // requested at 3 removes index 4, while a cut at 2 or below is not moved.
        pos = pos > c_pos ? pos + 1 : pos;

        // Cut portlets go to the caddy of the request; a null result from cut adds nothing.
        Portlet portlet = coll.cut(pos, member);
        if (portlet != null) {
          final Caddy caddy = Caddy.getCaddy(request);
          caddy.add(portlet);
        }
        // Remove session attribute
        request.getSession().removeAttribute(paramList.get(i));
      }
      i++;
    }
  }

  /**
   * <p>
   * Builds an URL with parameters values explicitly set as arguments and
   * keeping "id", "portal", "portlet", "cid", "jsp" and "details" pertinent
   * ones (if any) from the initial request.
   * </p>
   * <p>
   * Given parameters names and values are url-encoded when abs is true.
   * </p>
   */
  public static String getUrlWithCommonUpdatedParams(final HttpServletRequest request, final String[] paramsNames, final String[] paramsValues, final boolean abs) {
    // BUILD QUERY PARAM MAP STATE
    final String requestPortalId = request.getParameter("portal");
    // Without an "id" parameter, the id carried by a descriptive URL is used.
    final String requestId       = Util.getString(request.getParameter("id"), DescriptiveURLs.getId(request));
    final String requestPortlet = request.getParameter("portlet");
    final String[] requestCxtCid = request.getParameterValues("cid");
    final String requestJsp      = request.getParameter("jsp");
    final String requestDetails  = request.getParameter("details");

    // PARAMS NAME && VALUES ARE URL-ENCODED WHEN abs IS TRUE
    final Map<String, String[]> paramsMap = new HashMap<String, String[]>();
    if (Util.notEmpty(paramsNames) && Util.notEmpty(paramsValues)) {
      for (int i=0; i<paramsNames.length && i<paramsValues.length; i++) {
        // Pairs are taken up to the shorter of the two arrays, and empty names are skipped.
        if (Util.isEmpty(paramsNames[i])) {
          continue;
        }

        final String encodedKey     = abs ? ServletUtil.encodeURL(paramsNames[i])  : paramsNames[i];
        final String encodedValue   = abs ? ServletUtil.encodeURL(paramsValues[i]) : paramsValues[i];

        // A repeated name gets its values merged into one array, in argument order.
        if (paramsMap.containsKey(paramsNames[i])) {
          paramsMap.put(encodedKey, (String[]) Util.insertArray(paramsMap.get(paramsNames[i]), -1, encodedValue));
        } else {
          paramsMap.put(encodedKey, new String[] { encodedValue });
        }
      }
    }

    // KEEP "id" REQUEST PARAM (IF ANY) IF NOTHING SET IN paramsNames[i]
    if (Util.notEmpty(requestId) && !paramsMap.containsKey("id")) {
      // "encode" param because requestId may be a request.getParameter(...)
      paramsMap.put("id", new String[] { ServletUtil.encodeURL(requestId) });
    }

    // KEEP "portal" REQUEST PARAM (IF ANY) IF NOTHING SET IN paramsNames[i]
    if (Util.notEmpty(requestPortalId) && !paramsMap.containsKey("portal")) {
      // "encode" param because requestPortalId may be a request.getParameter(...)
      paramsMap.put("portal", new String[] { ServletUtil.encodeURL(requestPortalId) });
    }

    // KEEP "portlet" REQUEST PARAM (IF ANY) IF NOTHING SET IN paramsNames[i]
    if (Util.notEmpty(requestPortlet) && !paramsMap.containsKey("portlet")) {
      // "encode" param because requestPortlet may be a request.getParameter(...)
      paramsMap.put("portlet", new String[] { ServletUtil.encodeURL(requestPortlet) });
    }

    // KEEP "cid" REQUEST PARAM (IF ANY) IF NOTHING SET IN paramsNames[i]
    if (Util.notEmpty(requestCxtCid) && !paramsMap.containsKey("cid")) {
      // encode each param because requestCxtCid are retrieved from request.getParameter(...)
      final String[] encodedRequestCxtCidArray = new String[requestCxtCid.length];
      for (int i=0; i<requestCxtCid.length ; i++) {
        encodedRequestCxtCidArray[i] = ServletUtil.encodeURL(requestCxtCid[i]);
      }
      paramsMap.put("cid", encodedRequestCxtCidArray);
    }

    // KEEP "jsp" REQUEST PARAM (IF ANY) IF NOTHING SET IN paramsNames[i]
    if (Util.notEmpty(requestJsp) && !paramsMap.containsKey("jsp")) {
      // "encode" param because requestJsp may be a request.getParameter(...)
      paramsMap.put("jsp", new String[] { ServletUtil.encodeURL(requestJsp) });
    }

    // KEEP "details" REQUEST PARAM (IF ANY) IF NOTHING SET IN paramsNames[i]
    if (Util.notEmpty(requestDetails) && !paramsMap.containsKey("details")) {
      // "encode" param because requestDetails may be a request.getParameter(...)
      paramsMap.put("details", new String[] { ServletUtil.encodeURL(requestDetails) });
    }

    // BUILD REQUIRED URL
    String resourcePath = null;
    final StringBuffer mappedUrl = new StringBuffer(512);
    // With descriptive URLs, the first id value is folded into the display path and removed from
    // the query. Otherwise the current resource path is kept.
    if (DescriptiveURLs.isEnabled()) {
      Data data = null;
      final Locale locale = (Locale) request.getAttribute("userLocale");
      if (paramsMap.containsKey("id")) {
        final String[] viewedIds = paramsMap.get("id");
        data = Channel.getChannel().getData(viewedIds[0]);
        paramsMap.remove("id"); // the display url already designates the data, no need to add id later
      }
      resourcePath = JcmsUtil.getDisplayUrl(data, locale);
    } else {
      resourcePath = ServletUtil.getResourcePath(request);
    }

    mappedUrl.append(resourcePath);

    // When nothing is left to append, the bare path is returned without "?".
    if (Util.isEmpty(paramsMap)) {
      return mappedUrl.toString();
    }

    // PARAM MAP INITIATION
    mappedUrl.append("?");
    // i counts the pairs actually written, so the separator goes only between pairs, and empty
    // values are skipped. Pairs are joined with "&amp;", so the URL is meant for HTML markup.
    // Their order follows HashMap iteration: portal=j_1 and two cid values give
    // "path?portal=j_1&amp;cid=a&amp;cid=b" in some order.
    int i = 0;
    for (Map.Entry<String, String[]> currEntry : paramsMap.entrySet()) {
      String currKey      = currEntry.getKey();
      String[] currValues = currEntry.getValue();

      for (int j=0; j<currValues.length ; j++) {
        if (Util.isEmpty(currValues[j])) {
          continue;
        }

        if (i++ > 0) {
          mappedUrl.append("&amp;");
        }

        mappedUrl.append(currKey).append("=").append(currValues[j]);
      }
    }
    return mappedUrl.toString();
  }

  /**
   * Stores every PortalAction_* request parameter in the session, runs the resulting paste and cut
   * actions, then redirects to the same page. Returns true only after sendRedirect has been
   * called; the response is then committed and the caller must not render.
   */
  public static boolean handleRequest(final HttpServletRequest request, final HttpServletResponse response, final Member member) throws IOException {
    final List<String>        paramNames = new ArrayList<String>();
    final List<String>        paramValue = new ArrayList<String>();
    final List<PortalElement> paramElems = new ArrayList<PortalElement>();
    final List<String>        paramLinkA = new ArrayList<String>();
    final List<String>        paramList  = new ArrayList<String>(request.getParameterMap().keySet());
    final List<String>        tmpList    = new ArrayList<String>();

    final PatternMatcher matcher = new Perl5Matcher();

    // paramList is a snapshot of the parameter names, taken before the loop.
    for (final String param : paramList) {
      if (!matcher.matches(param, PORTAL_ACTION_REGEXP)) {
        continue;
      }

      // Every matched parameter, including "Remove" ones, is collected for the redirect URL.
      tmpList.add(param);

      // getMatch() reflects the last matches() call, so no other matching may run on this matcher
      // until group 3 is read below.
      final PortalElement portalElement = (PortalElement) Channel.getChannel().getData(matcher.getMatch().group(2));
      if (portalElement != null) {
        // The "<id>_Cache" session entry makes containsAction report this element, so its cached
        // rendering is refreshed on the next display.
        request.getSession().setAttribute(getCacheParam(portalElement), portalElement.getId());
      } else {
        // When no PortalElement is found for the id, all cache entries of the session are dropped
        // instead.
        Channel.getChannel().getCacheManager().removeSessionEntries(request.getSession());
      }

      final String value = request.getParameter(param);
      // The value "Remove" deletes the stored action and schedules nothing.
      if (PORTAL_ACTION_REMOVE.equals(value)) {
        request.getSession().removeAttribute(param);
        continue;
      }

      request.getSession().setAttribute(param, value);

      paramLinkA.add(param);
      paramNames.add(matcher.getMatch().group(3));
      paramValue.add(value);
      paramElems.add(portalElement);
    }

    processActions(request, paramElems, member, paramNames, paramValue, paramLinkA);

    // redirect
    if (tmpList.size() == 0) {
      return false;
    }

    final String[] paramTabParam = tmpList.toArray(new String[]{});
    // Every value stays null. The array is passed as the new values of the action parameters in
    // the redirect URL.
    final String[] paramTabValue = new String[ paramTabParam.length ];

    String url = null;
    // For Ajax requests, the URL is built from the wrapped request's servlet path and path info.
    // The leading "/" of the servlet path is stripped before it is appended to the base URL.
    if (request instanceof AjaxRequestWrapper) {
      final HttpServletRequest innerRequest = (HttpServletRequest)((AjaxRequestWrapper) request).getRequest();

      url = ServletUtil.getBaseUrl(request) 
          + StringUtils.removeStart(Util.getString(innerRequest.getServletPath(), ""), "/")
          + Util.getString(innerRequest.getPathInfo(), "")
          + ServletUtil.getUpdatedParams(request, paramTabParam, paramTabValue, null, false);
    } else {
      url = ServletUtil.getAbsUrlWithUpdatedParams(request, paramTabParam, paramTabValue, null, false);
    }

    response.sendRedirect(url);
    return true;
  }

  /**
   * Returns the permalink for the given Data without any given locale.
   *
   * @param d
   * @return the permalink for the given Data.
   */
  public static String getPermalink(final Data d) {
    return getPermalink(d, null);
  }

  /**
   * Returns the permalink for the given Data in the given locale.
   *
   * @param d the Data for which a permalink is returned
   * @param locale the locale in which the permalink returned shall be generated
   * @return the permalink for the given Data in the given locale.
   */
  public static String getPermalink(final Data d, final Locale locale) {
    // FileDocument permalinks point to the details view
    String permalink = JcmsUtil.getDisplayUrl(d, locale, (d instanceof FileDocument) ? "details=true" : null, true);
    // The locale-less policy hook runs first, and its result feeds the locale-aware one.
    permalink = PortalPolicyManager.getInstance().checkPermalink(permalink, d);
    permalink = PortalPolicyManager.getInstance().checkPermalink(permalink, d, locale);
    return permalink;
  }

  /**
   * @param portalElement The given PortalElement
   * @return the name of the parameter to store the ID of the PortalElement.
   */
  public static String getCacheParam(final PortalElement portalElement) {
    // Session attribute name "<id>_Cache"; containsAction finds these entries by their suffix.
    final StringBuffer buffer = new StringBuffer(portalElement.getId());
    buffer.append("_").append(PORTAL_ACTION_CACHE);
    return buffer.toString();
  }

  /**
   * Only elements with a session cache are refreshed. A full-display change is checked before
   * pending actions.
   */
  public static boolean refreshCache(final HttpServletRequest request, final PortalElement portalElement, final Member member) {
    if (!portalElement.hasCacheSession()) return false;
    if (updateFullDisplay(request, portalElement, member)) return true;
    return containsAction(request, portalElement);
  }

  /**
   * The checks that apply to everyone come first, and for a null member only those apply. Admins
   * skip group and server caches.
   */
  public static boolean disableCache(final HttpServletRequest request, final PortalElement portalElement, final Member member) {
    if (portalElement.hasNoCache())                                         return true;
    if (updateFullDisplay(request, portalElement, member))                  return true;
    if (containsAction(request, portalElement))                             return true;
    if (member == null)                                                     return false;
    if (member.isAdmin() && ( portalElement.hasCacheGroups() || portalElement.hasCacheServer() )) return true;
    return false;
  }

  /**
   * Tells whether a pending "<id>_Cache" session marker designates this element or one of its tree
   * children.
   */
  protected static boolean containsAction(final HttpServletRequest request, final PortalElement portalElement) {
    final Enumeration enumeration = request.getSession().getAttributeNames();

    while (enumeration.hasMoreElements()) {
      final String sessionParam = (String) enumeration.nextElement();

      // Only attributes ending with the "Cache" suffix written by getCacheParam are considered.
      if (!sessionParam.endsWith(PORTAL_ACTION_CACHE)) {
        continue;
      }

      PortalElement session = (PortalElement) Channel.getChannel().getData((String) request.getSession().getAttribute(sessionParam));

      // A marker for the element itself is consumed, so it forces at most one refresh.
      if (portalElement.equals(session)) {
        request.getSession().removeAttribute(sessionParam);
        return true;
      }

      // A marker for a child is left in place for the child to consume.
      if (portalElement.isChildTreeNode(session)) return true;
    }

    return false;
  }

  /**
   * A full-display change is possible only when the request names a jsp or portlet, or carries a
   * publication attribute.
   */
  protected static boolean updateFullDisplay(final HttpServletRequest request, final PortalElement portalElement, final Member member) {
    if (HttpUtil.hasParameter(request, "jsp") || HttpUtil.hasParameter(request, "portlet") || request.getAttribute(PORTAL_PUBLICATION) instanceof Publication) {
      return hasFullDisplay(portalElement, member);
    }

    return false;
  }

  /**
   * True when the element or any tree descendant is a FullDisplay; member is not consulted.
   */
  public static boolean hasFullDisplay(final PortalElement portalElement, final Member member) {
    if (portalElement == null) {
      return false;
    }
    if (portalElement instanceof FullDisplay) {
      return true;
    }

    if (portalElement.isTreeLeaf())
      return false;

    for (PortalElement child : portalElement.getAllTreeChildren()) {
      if (child == null) continue;
      if (child instanceof FullDisplay) return true;
    }

    return false;
  }

  // -----------------------------------------
  // Portlet Preview
  // -----------------------------------------

  /**
   * This method allow to know if a portlet is in preview.
   *
   * @param request The current ServletRequest
   * @param portlet The portlet to identify
   * @return if portlet is in preview
   */
  public static boolean isPreview(final HttpServletRequest request, final PortalElement portlet) {
    if(portlet == null) return false;
    // A missing session flag means the portlet is not in preview.
    return Util.toBoolean(request.getSession().getAttribute( "PortletPreview_" + portlet.getId() ), false);
  }

  /**
   * This method allow you to set or unset the preview of a portlet.
   *
   * @param request The current ServletRequest
   * @param portlet The portlet to identify
   * @param isPreview If the portlet should be in preview or not
   */
  public static void setPreview(final HttpServletRequest request, final PortalElement portlet, final boolean isPreview) {
    if(portlet == null) return;
    if(isPreview) {
      request.getSession().setAttribute( "PortletPreview_" + portlet.getId(), Boolean.TRUE);
    } else {
      request.getSession().removeAttribute( "PortletPreview_" + portlet.getId() );
    }
  }

  // ------------------------------------------------------
  // Public methods
  // ------------------------------------------------------

  public static boolean canWorkOnSome(final PortalInterface portal, final Member member) {
    if (portal == null)
      return false;
    // The TreeSet merges the portal with its descendants without duplicates. member must be
    // non-null once portal is non-null, since canWorkOn is called on it.
    Set<PortalElement> set = new TreeSet<PortalElement>();
    set.add( (PortalElement)portal );
    set.addAll( portal.getAllTreeChildren() );

    for (PortalElement oElement : set) {
      if (oElement == null) continue;
      if (member.canWorkOn(oElement)) {
        if( logger.isDebugEnabled() ) logger.debug( "canWorkOn " + oElement);
        return true;
      }
    }

    return false;
  }

  /**
   * @return portal by defaut for the member currently logged
   */
  public static PortalInterface getDefaultPortal() {
    // Properties are loaded lazily on first use; see updateProperties.
    if (!propertiesLoaded)
      updateProperties();

    final Channel oChannel = Channel.getChannel();
    final HttpServletRequest request = oChannel.getCurrentServletRequest();
    
    if (request != null) {      
      // The default portal id is cached per request. A missing attribute, or an id with no data,
      // falls through to the policy.
      PortalInterface portalInterface = (PortalInterface) oChannel.getData((String) request.getAttribute(PORTAL_DEFAULT_CACHE));
      if (portalInterface != null) {
        return portalInterface;
      }
    }

    final Member member = oChannel.getCurrentLoggedMember();
    // The policy may return a member-specific portal, and only a non-null result is cached.
    final PortalInterface portalInterface = PortalPolicyManager.getInstance().getDefaultPortal(defaultPortal, member);

    if (request != null && portalInterface != null) {
      request.setAttribute(PORTAL_DEFAULT_CACHE, portalInterface.getId());
    }

    return portalInterface;
  }

  public static PortalInterface getAppPortal() {
    return appPortal;
  }

  /**
   * @return portal to use for print an article
   */
  public static PortalInterface getPrintPortal() {
    if (!propertiesLoaded)
      updateProperties();
    return printPortal;
  }

  /**
   * @return root index's category
   */
  public static Category getHomeCategory() {
    if (!propertiesLoaded)
      updateProperties();
    Member mb = Channel.getChannel().getCurrentLoggedMember();
    // The configured home category goes through the policy, which may return a member-specific
    // one.
    return PortalPolicyManager.getInstance().getHomeCategory(homeCategory, mb);
  }

  /**
   * @return category to consider to start to read navigation path
   */
  public static Category[] getRootNavigate() {
    if (!propertiesLoaded)
      updateProperties();
    return rootNavigate;
  }

  // ------------------------------------------------------
  // properties utilities
  // ------------------------------------------------------

  private static PortalInterface         defaultPortal  = null;
  private static PortalInterface         printPortal    = null;
  private static PortalInterface         appPortal      = null;
  private static Category                homeCategory   = null;
  private static Category[]              rootNavigate   = null;
  private static boolean                 propertiesLoaded = false;

  /**
   * Reads properties to fill attr
   */
  public static void updateProperties() {
    final Channel oChannel = Channel.getChannel();
    // Fixed fallback ids are used when the properties are unset. Values are read once; later
    // property changes take effect only when this method is called again.
    defaultPortal = (PortalInterface) oChannel.getData(oChannel.getProperty("channel.default-portal", "j_206"));      
    homeCategory = oChannel.getCategory(oChannel.getProperty("channel.default-index"));
    printPortal = (PortalInterface) oChannel.getData(oChannel.getProperty("channel.default-printportal", "j_55"));
    appPortal = (PortalInterface) oChannel.getData(oChannel.getProperty("channel.app-portal", null));
    // display.navigate-root is a space-separated list of category ids, in the priority order used
    // by CatDiscrimComparator.
    rootNavigate = JcmsUtil.idCollectionToDataArray(Util.splitToList(oChannel.getProperty("display.navigate-root", ""), " "), Category.class);
    propertiesLoaded = true;
  }

  // ------------------------------------------------------------------------
  // NAVIGATE IN PORTAL
  // ------------------------------------------------------------------------

  /**
   * Attempts to find the main context portal when displaying a Publication.<br>
   * If no portal have been found using the publication's category, it then looks if the publication belongs to a workspace
   * and tries to find if the working category or the current portal category belongs to a portal defined by the workspace.
   */
  public static boolean findPortal(final Publication pub, final DisplayContext displayContext, 
      final Member member, final boolean redirect, final boolean isMiddleTree, final boolean isSearch, final Category[] ctxCategories) {
    // Tries strategies in order and stops at the first success: pub is itself a portal;
    // checkPortal accepts pub; the workspace main portal; the session category; then pub's
    // categories and their ancestors. True means displayContext holds a portal.
    if (pub == null) {
      return false;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("FindPortal - ******************* Starting findPortal ***********************");
      logger.debug(MessageFormat.format("FindPortal - Find portal for publication {0}", JcmsUtil.dataToString(pub)));
    }
    
    final Channel channel = Channel.getChannel();
    Category[] pubCats = pub.getCategories();
    final TreeSet pubCatSet = pub.getCategorySet();

    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("FindPortal - Publication categories: {0}", JcmsUtil.dataArrayToIdSet(pubCats)));
      logger.debug(MessageFormat.format("FindPortal - Publication catSet: {0}", pubCatSet));
      if (logger.isTraceEnabled() && Util.notEmpty(pubCats)) {
        for (Category cat : pubCats) {
          logger.trace("\t" + JcmsUtil.dataToString(cat));
        }
      }
    }

    // Special portal case when this is a portal
    if (pub instanceof PortalInterface) {
      // In Collaborative Space: remove the CS typologies from working
      // categories.
      Category category = channel.getCsTypologyRootCat();
      Category workingCategory = null;
      if (Util.notEmpty(pubCatSet) && category != null && pub.getWorkspace() != null && pub.getWorkspace().isCollaborativeSpace()) {
        Set<Category> pubCatSetRealCategories = new LinkedHashSet<Category>(pubCatSet);
        pubCatSetRealCategories.remove(category);
        // remove all cs root typologies descendants
        Set<Category> cslist = category.getDescendantSet();
        if (Util.notEmpty(cslist)) {
          pubCatSetRealCategories.removeAll(cslist);
        }
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("FindPortal - Publication categories (after removal of CS typologies): {0}", pubCatSetRealCategories));
        }
        workingCategory = (Category) Util.getFirst(pubCatSetRealCategories);
      } else {
        // Outside that case, the first category of the publication is taken as is.
        workingCategory = (Category) Util.getFirst(pubCats);
      }

      displayContext.setPortal((PortalInterface) pub);
      displayContext.setCurrentCategory(workingCategory);
      displayContext.setPortalCategory(workingCategory);

      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - Publication is a PortalInterface: set current cat and portal cat to the first category: {0}", JcmsUtil.dataToString(workingCategory)));
      }
      return true;
    }

    // Simple case : try on publication's category
    if (checkPortal((Category) null, pub, displayContext, member, redirect, isMiddleTree, isSearch)) {
      if (logger.isDebugEnabled()) {
        logger.debug("FindPortal - CheckPortal has returned true, publication is a portal");
      }

      displayContext.setPortal((PortalInterface) pub);

      // Here we process the rank of each category
      if (Util.notEmpty(pubCats)) {
        List<Category> catList = new ArrayList<Category>(Arrays.asList(pubCats));

        if (logger.isDebugEnabled()) {
          logger.debug("FindPortal - Portal has categories, sort it by using CatDiscrimComparator");          
        }
        Collections.sort(catList, new CatDiscrimComparator(ctxCategories, rootNavigate));
        final Category workingCategory = catList.get(0);
        displayContext.setCurrentCategory(workingCategory);
        displayContext.setPortalCategory(workingCategory);
        
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("FindPortal - Setting context currentCategory and portalCategory to: {0}", JcmsUtil.dataToString(workingCategory)));
        }
        
        return true;
      }

    } else {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - Publication is not a portal, context publication is: {0}", JcmsUtil.dataToString(pub)));
      }

      displayContext.setPublication(pub);
    }
    
    Workspace workspace = pub.getWorkspace();
    final PortalInterface mainPortal = workspace.getMainPortal();
    // A readable workspace main portal wins over any category-based search.
    if (mainPortal != null && ((PortalElement) mainPortal).canBeReadBy(member)) {
      final Category workingCategory = (Category) Util.getFirst(mainPortal.getCategorySet());
      
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - Found a mainPortal: set current cat and portal cat to the first mainPortal''s category: {0}", JcmsUtil.dataToString(workingCategory)));
      }
      
      displayContext.setCurrentCategory(workingCategory);
      displayContext.setPortalCategory(workingCategory);
      displayContext.setPublication(pub);
      displayContext.setPortal(mainPortal);
      
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - Setting portal to workspace''s mainPortal: {0}", JcmsUtil.dataToString((Data) mainPortal)));
      }
      
      return true;
    }

    boolean found = false;

    if (isUseFOSessionPortal()) {
      // Session related FindPortal
      // Search portal based on session FO categories is done here
      // Will stop searching if a portal is found
      final Category categorySession = channel.getCategory((String) channel.getCurrentServletRequest().getSession().getAttribute(CURRENT_PORTAL_CATEGORY_ID_SESSION_ATTR));


      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - Session portal is enabled, try to find a session portal. Current portal category in session is: {0}", JcmsUtil.dataToString(categorySession)));
      }
      
      // Only for publications outside collaborative spaces. The session category is used when it
      // equals one of pub's categories or is an ancestor of one. findPortal gets isSearch false,
      // so parents of the session category are not tried.
      if (!pub.getWorkspace().isCollaborativeSpace() && categorySession != null && Util.notEmpty(pubCats)) {
        for (Category elem : pubCats) {
          if (elem.hasAncestor(categorySession)
              || elem == categorySession
              ) {
            if (findPortal(categorySession, displayContext, member, redirect, false, false)) {
              
              if (logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format("FindPortal - Publication is not in a CS: set portal cat to: {0}", JcmsUtil.dataToString(categorySession)));
              }
              
              displayContext.setPortalCategory(categorySession);
              
              if (logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format("FindPortal - Publication is not in a CS: set current cat to: {0}", JcmsUtil.dataToString(elem)));
              }
              
              displayContext.setCurrentCategory(elem);
              found = true;
              break;
            }
          }
        }

        if (found) {
          return true;
        }
      }
    }

    // Hard case - search portal among category's tree
    if (Util.isEmpty(pubCats)) {
      TreeNode p = (TreeNode) pub;
      // Use the categories of the first parent Publication that has some
      while ((p = p.getTreeParent()) != null) {
        if (p instanceof Publication) {
          final Category[] parentCat = ((Publication) p).getCategories();
          if (Util.notEmpty(parentCat)) {
            pubCats = parentCat;
            break;
          }
        }
      }
    }

    List<Category> catList = null;
    if (Util.isEmpty(pubCats)) {
      // Last chance : it is probably better than fall into default forbidden
      // redirect

      catList = new ArrayList<Category>();
      
      if (logger.isDebugEnabled()) {
        logger.debug("FindPortal - Case: there is still no categories: invoke hook: checkWorkingCategories");
      }
      
      // The policy hook may fill the empty list.
      PortalPolicyManager.getInstance().checkWorkingCategories(catList, pub, member, redirect, isMiddleTree, isSearch, ctxCategories);

      if (logger.isDebugEnabled()) {
        logger.debug("FindPortal - Case: there is still no categories: aftert hook: checkWorkingCategories, categories are: " + JcmsUtil.dataListToString(catList, " > "));
        if (logger.isTraceEnabled() && Util.notEmpty(catList)) {
          for (Category cat : catList) {
            logger.trace("\t" + JcmsUtil.dataToString(cat));
          }
        }
      }

    } else {
      catList = new ArrayList<Category>(Arrays.asList(pubCats));
    }

    // pub without cat
    if (Util.isEmpty(catList)) {
      // Last chance : it is probably better than fall into default forbidden
      // redirect
      workspace = pub.getWorkspace();
      HashSet<Category> catSet;
      if (workspace != null && Util.notEmpty( catSet = workspace.getCatSet())) {
        if (logger.isDebugEnabled()) {
          logger.debug("FindPortal - There is no workingCategories, use workspace's categories: " + JcmsUtil.dataListToString(catSet, " > "));
          if (logger.isTraceEnabled() && Util.notEmpty(catSet)) {
            for (Category cat : catSet) {
              logger.trace("\t" + JcmsUtil.dataToString(cat));
            }
          }
        }
        
        catList.addAll(catSet);
      }
    }

    // belongs CS
    if ((pub instanceof Content || pub instanceof UserContent) && pub.getWorkspace().isCollaborativeSpace()) {
      Set<Category> set = new HashSet<Category>();
      for (final Category cat : pub.getWorkspace().getCatSet(member)) {
        set.addAll(cat.getDescendantSet());
        set.add(cat);
      }

      Set<Category> listInter = Util.interSet(new HashSet<Category>(catList), set);
      
      if (logger.isDebugEnabled()) {
        logger.debug("FindPortal - Publication belongs to a CS: add CS workspace categories to working categories: " + JcmsUtil.dataListToString(listInter, " > "));
        if (logger.isTraceEnabled() && Util.notEmpty(listInter)) {
          for (Category cat : listInter) {
            logger.trace("\t" + JcmsUtil.dataToString(cat));
          }
        }
      }
      
      catList = new ArrayList<Category>(listInter);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("FindPortal - Categories not yet sorted are: " + JcmsUtil.dataListToString(catList, " > "));
      if (logger.isTraceEnabled() && Util.notEmpty(catList)) {
        for (Category cat : catList) {
          logger.trace("\t" + JcmsUtil.dataToString(cat));
        }
      }
    }
    
    // This ranking decides which category's portal wins; see CatDiscrimComparator.
    Collections.sort(catList, new CatDiscrimComparator(ctxCategories, rootNavigate));

    if (logger.isDebugEnabled()) {
      logger.debug("FindPortal - Categories have been sorted by CatDiscrimComparator, current order is: " + JcmsUtil.dataListToString(catList, " > "));
      if (logger.isTraceEnabled() && Util.notEmpty(catList)) {
        for (Category cat : catList) {
          logger.trace("\t" + JcmsUtil.dataToString(cat));
        }
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("FindPortal - Invoke hook: checkWorkingCategories");
    }
    // The hook runs again on the sorted list and may reorder or empty it.
    PortalPolicyManager.getInstance().checkWorkingCategories(catList, pub, member, redirect, isMiddleTree, isSearch, ctxCategories);
    if (logger.isDebugEnabled()) {
      logger.debug("FindPortal - Aftert hook: checkWorkingCategories, categories are: " + JcmsUtil.dataListToString(catList, " > "));
      if (logger.isTraceEnabled() && Util.notEmpty(catList)) {
        for (Category cat : catList) {
          logger.trace("\t" + JcmsUtil.dataToString(cat));
        }
      }
    }

    // If we don't get any categories, this is probably because category should redirect
    if (Util.isEmpty(catList)) {
      // An emptied list signals a redirect; success then depends on whether the hook set a portal.
      return displayContext.getPortal() != null; // Means that a redirect has been set
    }

    // Loop over all categories (then their parents) and get the first one which is giving us an answer
    // So the order IS IMPORTANT !!
    final List<Category> catListStatic = new ArrayList<Category>(catList);

    // Each pass tries all categories, then getAllCategories climbs one level to their readable
    // parents, until none are left. From the second pass on, isMiddleTree is forced true, so
    // exact-category portals are rejected.
    for (int i = 0; Util.notEmpty(catList); catList = getAllCategories(member, catList), i++) {
      for (final Category elem : catList) {
        // After the first turn, exact category portals are no longer accepted
        if (findPortal(elem, displayContext, member, redirect, isMiddleTree || (i > 0), false)) {
          // we have found a portal but we now must check if it is a portal from a CS
          if (canAccessCollaborativeSpace(member, displayContext.getPortal())) {
            // On the first turn, a portal readable by the member is kept as is
            if (i == 0 && member != null && member.canRead((Publication) displayContext.getPortal(), true)) {
              return true;
            }
        
            // Set the current category to the first category of catListStatic under the portal category
            final Category portalCat = displayContext.getPortalCategory();
            for (final Category cat : catListStatic) {
              if (cat == portalCat || cat.hasAncestor(portalCat)) {
                displayContext.setCurrentCategory(cat);
                // Push currentCategory into session
                Channel.getChannel().getCurrentServletRequest().getSession().setAttribute(CURRENT_PORTAL_CATEGORY_ID_SESSION_ATTR, cat.getId());
                break;
              }
            }

            return true;
          }
        }
      }
    }
    // A portal may already be set by an earlier strategy even when this search fails.
    return displayContext.getPortal() != null;
  }

  /**
   * Checks if the user has access to the collaborative workspace if
   * the given portal belongs to this workspace
   *
   * @param member
   * @param portalInterface
   * @return false if the portal belongs to a private collaborative space the member does not belong to
   */
  private static boolean canAccessCollaborativeSpace(final Member member, final PortalInterface portalInterface) {

    // Outside collaborative spaces, access is not restricted here.
    if (!portalInterface.getWorkspace().isCollaborativeSpace()) {
      return true;
    }
    Publication portal = (Publication) portalInterface;

    String accessPolicy = "";
    // A portal without an accessPolicy field keeps "" and is treated as not private.
    try {
      accessPolicy = (String) portal.getFieldValue("accessPolicy");
    }
    catch (final NoSuchFieldException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot get field value of accessPolicy field");
      }
    }

    if ("private".equals(accessPolicy)) {
      return member.belongsToWorkspace(portal.getWorkspace());
    }

    return true;
  }

  /**
   * Fills the current and portal categories only when unset. Then it tries this category and, when
   * isSearch is true, its ancestors recursively. On failure the portal category and then the
   * current category are reset to null, so a failed call leaves both cleared.
   */
  public static boolean findPortal(final Category currentCat, final DisplayContext displayContext, 
      final Member member, final boolean redirect, final boolean isMiddleTree, final boolean isSearch) {
    if (currentCat == null) {
      return false;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("FindPortal - Find portal for category {0}", JcmsUtil.dataToString(currentCat)));
    }

    if (displayContext.getCurrentCategory() == null) {
      displayContext.setCurrentCategory(currentCat);
    
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - context category is: {0}", JcmsUtil.dataToString(currentCat)));
      }
    
    }
    if (displayContext.getPortalCategory() == null) {
      displayContext.setPortalCategory(currentCat);
      
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - portal category is: {0}", JcmsUtil.dataToString(currentCat)));
      }
    }

    if (checkPortal(currentCat, displayContext, member, redirect, isMiddleTree)) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - portal has been found for category: {0}", JcmsUtil.dataToString(currentCat)));
      }
      
      return true;
    }
    // Reset portal category to null since no portal has been found for this one
    displayContext.setPortalCategory(null);
    // Try on its parent if no portal has been found
    if (currentCat.getParent() != null
        && isSearch
        && findPortal(currentCat.getParent(), displayContext, member, redirect, isMiddleTree, isSearch)) {
      
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("FindPortal - searching for portal on parent category of: {0}", JcmsUtil.dataToString(currentCat)));
      }
      
      return true;
    }
    // Reset category to null since neither current category nor parent category are portal
    displayContext.setCurrentCategory(null);
    
    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("FindPortal - No portal has been found for: {0}", JcmsUtil.dataToString(currentCat)));
    }
    
    return false;
  }

  /**
   * Exact-category portals are tried first, in set order. Non-exact ones are collected and tried
   * only afterwards. On success, the portal category becomes currentCategory.
   */
  public static boolean checkPortal(final Category currentCategory, final DisplayContext displayContext, 
      final Member member, final boolean redirect, final boolean isMiddleTree) {
    if (currentCategory == null) {
      return false;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("CheckPortal - Starting checkPortal for Category: {0}", JcmsUtil.dataToString(currentCategory)));
    }

    // per CATEGORY
    if (Util.isEmpty(currentCategory.getPublicationSet())) {
      
      if (logger.isDebugEnabled()) {
        logger.debug("CheckPortal - category has no publications, return false");
      }
      
      return false;
    }

    List<PortalInterface> portal = new ArrayList<PortalInterface>();
    
    final Set<Publication> publis;
    final Channel channel = Channel.getChannel();
    // With the property on (the default), PortalRedirectComparator puts PortletPortalRedirect
    // publications first. Otherwise the category's own set order is used.
    if (channel.getBooleanProperty(PRIORITIZE_PORTLET_REDIRECT_PROP, true)) {
      PortalRedirectComparator comp = new PortalRedirectComparator();
      publis = new TreeSet<Publication> (comp);
      publis.addAll(currentCategory.getPublicationSet());
    }
    else {
      publis = currentCategory.getPublicationSet();
    }

    for (final Publication oPub : publis) {
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("CheckPortal - searching through all publications of category {0}", JcmsUtil.dataToString(currentCategory)));
      }
      
      if (!(oPub instanceof PortalInterface)) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("CheckPortal - publication is not a PortalInterface: {0}", JcmsUtil.dataToString(oPub)));
        }
        continue;
      }
      
      final PortalInterface pi = (PortalInterface) oPub;
      if (!pi.getExactCategory()) {
        portal.add(pi);
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("CheckPortal - publication {0} is a PortalInterface, adding it to portal List since exact category is set to false", JcmsUtil.dataToString(oPub)));
        }
        continue;
      }

      if (checkPortal(currentCategory, oPub, displayContext, member, redirect, isMiddleTree)) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("CheckPortal - publication {0} is a PortalInterface has been found as portal and is exact category", JcmsUtil.dataToString(oPub)));
        }
        
        displayContext.setPortalCategory(currentCategory);
        return true;
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("CheckPortal - iterate over portal list since no Portal has been found with exact category");
    }
    
    for (final PortalInterface pi : portal) {
      final Publication oPub = (Publication) pi;

      if (checkPortal(currentCategory, oPub, displayContext, member, redirect, isMiddleTree)) {
        displayContext.setPortalCategory(currentCategory);
        
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("CheckPortal - publication {0} has been found as portal", JcmsUtil.dataToString(oPub)));
        }
        
        return true;
      }
    }

    return false;
  }

  protected static boolean checkPortal(final Category currentCategory, final Publication publi, final DisplayContext displayContext, 
      final Member member, final boolean redirect, final boolean isMiddleTree) {
    return checkPortal(currentCategory, publi, displayContext, member, redirect, isMiddleTree, false);
  }
  protected static boolean checkPortal(final Category currentCategory, final Publication publi, final DisplayContext displayContext, 
      final Member member, final boolean redirect, final boolean isMiddleTree, boolean isSearch) {
    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("CheckPortal - Starting checkPortal for Publication : {0} on category {1}", JcmsUtil.dataToString(publi), JcmsUtil.dataToString(currentCategory)));
    }
    
    if (publi == null) {
      return false;
    }

    // The portal already chosen is accepted without further checks, the policy included.
    if (publi.equals(displayContext.getPortal())) {
      return true;
    }

    // Not a Portal
    if (!(publi instanceof PortalInterface)) {
      return false;
    }
    PortalInterface portalInterface = (PortalInterface) publi;

    // accept base on basic compatibility
    boolean accept = true;
    // The base verdict rejects the portal when it is unreadable, or is a PortalRedirect while
    // redirect is requested. It also rejects an exact-category portal in a middle tree or when the
    // current and portal categories differ, and an invisible one outside search. The policy below
    // may override this verdict either way.
    if (!publi.canBeReadBy(member, true)) {
      accept = false;
    } else if (redirect && portalInterface instanceof PortalRedirect) {
      accept = false;
    } else if (portalInterface.getExactCategory() && (isMiddleTree || displayContext.getCurrentCategory() != displayContext.getPortalCategory())) {
      accept = false;
    } else if (!publi.isInVisibleState() && !isSearch) {
      accept = false;
    }

    //------------------------------------------
    // let the policy decide
    //-----------------------------------------
    final HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    if (request != null) {
      // Request attribute storing the category being processed
      request.setAttribute(CHECK_PORTAL_CATEGORY_ATTR, currentCategory);
    }
    accept = PortalPolicyManager.getInstance().checkPortal(portalInterface, publi,
                                                           displayContext, member,
                                                           redirect, isMiddleTree,
                                                           isSearch, accept);
    // The attribute exists only while the hook runs.
    if (request != null) {
      request.removeAttribute(CHECK_PORTAL_CATEGORY_ATTR);
    }

    if (!accept) {
      return false;
    }

    // forbidden for the print and application portal
    if (portalInterface == getPrintPortal()) {
      return false;
    }
    if (portalInterface == getAppPortal()) {
      return false;
    }
    // ok
    displayContext.setPortal(portalInterface);
    return true;
  }

  // Readable parents of the given categories, without duplicates
  protected static List<Category> getAllCategories(final Member member, final Collection<Category> catList) {
    // Returns null for empty input, and an empty list once all categories are roots; that ends the
    // pass loop in findPortal. Unreadable categories contribute no parent.
    if (Util.isEmpty(catList)) return null;
    
    List<Category> resultat = new ArrayList<Category>();

    for (Category oCat : catList) {
      if (oCat != null && oCat.canBeReadBy(member)) {
        Category cat = oCat.getParent();
        if (cat == null) continue;
        if (resultat.contains(cat)) continue;
        resultat.add(cat);
      }
    }

    return resultat;
  }

  // /////////////////////////////////////////////////////////////////////////////////////
  // Portal Location
  // /////////////////////////////////////////////////////////////////////////////////////
  /**
   * Returns the categories related to the current request.
   * The categories are retrieved from the "cid" request parameter
   *
   * @param request
   * @return The categories related to the current request.
   */
  public static Category[] getCtxCategories(final HttpServletRequest request) {
    final String[] catId = request.getParameterMap().get("cid");
    final List<Category> list = new ArrayList<Category> ();
    final Channel channel = Channel.getChannel();
    // Unknown ids are skipped, and the policy may filter the list in place.
    if (Util.notEmpty(catId)) {
      for (int i = 0 ; i < catId.length; i++) {
        Category cat = channel.getCategory(catId[i]);
        if (cat != null) {
          list.add(cat);
        }
      }
    }
    // check if ctx categories are valid to use when parsing content
    PortalPolicyManager.getInstance().checkCtxCategories(list);
    
    return list.toArray(new Category[]{});
  }

  /**
   * @param categoryToUse
   * @param categories
   * @param resourcePath
   * @param queryParams
   * @param updateCategories
   * @return URL with ctx categories set
   */
  public static String getUrlWithUpdateCtxCategories(final Category categoryToUse, final Category[] categories, 
      final String resourcePath, final Map<String,String[]> queryParams, final boolean updateCategories) {
    if (categoryToUse == null) {
      return "";
    }
    
    // Without an update, the category's display URL is returned and the query parameters are not
    // used.
    if (!updateCategories) {
      final JcmsContext jcmsContext = Channel.getChannel().getCurrentJcmsContext();
      return JcmsUtil.getDisplayUrl(categoryToUse, jcmsContext != null ? jcmsContext.getUserLocale() : null);
    }

    // Each context category in the same branch as categoryToUse (ancestor or descendant) is
    // replaced by categoryToUse. Other categories are kept, and categoryToUse is appended if
    // absent. With [A, P], where P is the parent of C, and categoryToUse C, the result is cid=A
    // and cid=C. Several matching entries each put categoryToUse in the list again.
    boolean bIsCurrentUsed = false;
    final List<Category> listCat = new ArrayList<Category> ();
    if (Util.notEmpty(categories)) {
      for (int i = 0 ; i < categories.length ; i++) {
        if (categories[i] == categoryToUse) {
          bIsCurrentUsed = true;
        } else if (categoryToUse.hasAncestor(categories[i]) || categoryToUse.containsDescendant(categories[i])) {
          listCat.add(categoryToUse);
        } else {
          listCat.add(categories[i]);  
        }
      }
    }
    
    if (!listCat.contains(categoryToUse) && !bIsCurrentUsed) {
      listCat.add(categoryToUse);
    }
    
    // ---

    String ctxStrList[] = null;
    if (Util.isEmpty(listCat)) {
      ctxStrList = new String[1]; // empty array of fixed length
    } else {
      // Ids are joined with "|" and split back into one array entry per id.
      final String catStrId = JcmsUtil.dataListToString(listCat, "|");
      ctxStrList = Util.split(catStrId, "|");
    }

    final String[] nameNew = new String[ ctxStrList.length ];
    Arrays.fill(nameNew, "cid");
    // One "cid" name per id, so the name and value arrays have equal length.
    return ServletUtil.getUrlWithUpdatedParams(resourcePath, queryParams, nameNew, ctxStrList, (String[]) null, true);
  }
  /**
   * Using request
   */
  public static String getUrlWithUpdateCtxCategories(final Category categoryToUse, final Category[] categories, final HttpServletRequest request, final boolean updateCategories) {
    return PortalManager.getUrlWithUpdateCtxCategories(categoryToUse, categories, ServletUtil.getResourcePath(request), request.getParameterMap(), updateCategories);
  }

  // ---------------------------------
  // PortalProxy
  // ---------------------------------
  
  /**
   * @return DisplayContext
   */
  public static DisplayContext getDisplayContext(final JcmsContext jcmsContext) {
    if (logger.isDebugEnabled()) {
      logger.debug("getDisplayContext - **** Fulfilling DisplayContext ****");
    }
    final HttpServletRequest request = jcmsContext.getRequest();
    final String id = request.getParameter("id"); 
    final String portalId = request.getParameter("portal");
    
    PortalInterface originalPortal = (PortalInterface) Channel.getChannel().getPublication(portalId);
    final Category[] ctxCategories = (Category[]) request.getAttribute(PORTAL_CTXCATEGORIES);
    // The preview flag defaults to false when the parameter is absent.
    final boolean preview = HttpUtil.getBooleanParameter(request, "preview", false);
    final DisplayContextParameters params = new DisplayContextParameters(id, originalPortal, ctxCategories, jcmsContext.getLoggedMember(), preview, ServletUtil.getQueryString(request, false));

    // Check displayContext parameter and allow plugins to override the portal
    PortalPolicyManager.getInstance().filterDisplayContext(params);
    
    // Retrieve displayContext based on params
    final DisplayContext displayContext = getDisplayContext(params.id, params.overrided, params.ctxCategories, params.loggedMember, params.preview, params.queryString);
    
    if (logger.isDebugEnabled()) {
      if (displayContext == null) {
        logger.debug("getDisplayContext - displayContext is null: forbidden?");
      } else {
        logger.debug(MessageFormat.format("getDisplayContext - Final portal is: {0}", JcmsUtil.dataToString((Data)displayContext.getPortal())));
        logger.debug(MessageFormat.format("getDisplayContext - Final portal category is: {0}", JcmsUtil.dataToString(displayContext.getPortalCategory())));
        logger.debug("getDisplayContext - **** End of Fulfilling of DisplayContext ****");
      }
    }
    return displayContext;
  }

  /**
   * Resolution order is the data for id, the requested portal, a small-device home redirect, the
   * home category, the root category, then index.jsp. A null result means the publication is not
   * readable by the member.
   */
  public static DisplayContext getDisplayContext(final String id, final PortalInterface originalPortal, final Category[] ctxCategories, final Member loggedMember, final boolean preview, final String queryString) {
    final Channel channel = Channel.getChannel();
    
    DisplayContext displayContext = new DisplayContext();
    
    // Retrieve the data requested through the id
    Data data = channel.getData(id);
    final JcmsContext oContext = Channel.getChannel().getCurrentJcmsContext();

    // No data for the id: use the requested portal
    if (data == null) {
      data = (Data) originalPortal;
    }

    // check context id
    if (data == null) {
      final Browser oBrowser = oContext.getBrowser();
      if (oBrowser != null && oBrowser.isSmallDevice()) {
        // The browser-specific home comes first and the generic one second. Without either, the
        // normal home category is used.
        String url = channel.getProperty("small-device.home." + oBrowser.getBrowserName(), null);
        if (Util.isEmpty(url)) {
          url = channel.getProperty("small-device.home", null);
        }
        if (Util.notEmpty(url)) {
          if (logger.isDebugEnabled()) {
            logger.debug("getDisplayContext - Redirecting user to small device home");
          }
          displayContext.setRedirect(url);
          return displayContext;
        }
      }
      data = getHomeCategory() != null ? getHomeCategory() : channel.getRootCategory();
    }

    // Generate redirection path
    if (data == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("getDisplayContext - No data has been found, redirect on index.jsp");
      }
      displayContext.setRedirect("index.jsp");

    } 
    // If Data is a Member -> redirect to member display
    else if (data instanceof Member) {
      // The member display gets "mid", while "id" and "jsp" are dropped from the query.
      String url = ResourceHelper.getMemberDisplay() + ServletUtil.getUpdatedParams(oContext.getRequest(), new String[]{"mid"}, new String[]{data.getId()}, new String[]{"id", "jsp"});
      if (logger.isDebugEnabled()) {
        logger.debug("getDisplayContext - Data is a Member, redirect to : " + ResourceHelper.getMemberDisplay());
      }
      displayContext.setRedirect(url);
      Category categoryToUseForCanWrite = getHomeCategory() != null ? getHomeCategory() : channel.getRootCategory();
      PortalPolicyManager.getInstance().checkDisplay(displayContext, (Member) data, categoryToUseForCanWrite, loggedMember);
    } 
    // If Data is a Workspace -> redirect to ws home url
    else if (data instanceof Workspace) {
      displayContext.setRedirect(((Workspace) data).getHomeUrl(oContext.getUserLocale()));
      if (logger.isDebugEnabled()) {
        logger.debug("getDisplayContext - Data is a Workspace, redirect to workspace home url : " + ((Workspace) data).getHomeUrl(oContext.getUserLocale()));
      }
    } 
    // If Data is a Category
    else if (data instanceof Category) {
      Category category = (Category) data;
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("getDisplayContext - Data is a Category : {0}", JcmsUtil.dataToString(category)));
      }
      
      category = PortalPolicyManager.getInstance().checkCategory(category, loggedMember);

      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("getDisplayContext - Category after checkCategory hook : {0}", JcmsUtil.dataToString(category)));
      }
      
      // Readability is checked on the category returned by the policy's checkCategory, not on the
      // requested one.
      if (!category.canBeReadBy(loggedMember, true, true)) {

        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("getDisplayContext - Category ({0}) cannot be read by current user, redirect to forbidden page", JcmsUtil.dataToString(category)));
        }
        displayContext.setRedirect("front/forbidden.jsp");
        return displayContext;
      }

      // The default portal is the fallback when no portal is found for the category.
      Data portal = (Data) getDefaultPortal();
      if (findPortal(category, displayContext, loggedMember, false, false, true)) {
        portal = (PortalElement) displayContext.getPortal();
      }

      // The requested portal overrides the found one, unless it is a redirect portal
      if (originalPortal != null && !(portal instanceof PortalRedirect)) {
        portal = (Data) originalPortal;
      }

      displayContext.setPortal((PortalInterface) portal);
      PortalPolicyManager.getInstance().checkDisplay(displayContext, category, loggedMember);
      portal = (PortalElement) displayContext.getPortal();
      
      // Save category
      Channel.getChannel().getCurrentServletRequest().getSession().setAttribute(CURRENT_PORTAL_CATEGORY_ID_SESSION_ATTR, category.getId());
      
      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("getDisplayContext - Adding category ({0}) to session portal attribute", JcmsUtil.dataToString(category)));
      }

      // If portal is a regular portal, add it to the history
      if (portal instanceof PortalInterface && portal instanceof Publication) {
        RecentHistoryManager.getInstance().updateHistory((Publication) portal, loggedMember);
      }
      
    } 
    // If Data is a Publication
    else if (data instanceof Publication) {

      Publication publi = (Publication) data;

      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("getDisplayContext - Data is a Publication : {0}", JcmsUtil.dataToString(publi)));
      }
      
      publi = PortalPolicyManager.getInstance().checkPublication(publi, loggedMember, preview);

      if (logger.isDebugEnabled()) {
        logger.debug(MessageFormat.format("getDisplayContext - Publication after checkPublication hook : {0}", JcmsUtil.dataToString(publi)));
      }
      
      // If Publication is not in visible state and preview is not allowed: redirect toward displayWork.jsp
      if (!publi.isInVisibleState() && !preview) {
        if (logger.isDebugEnabled()) {
          logger.debug("getDisplayContext - Publication is not in a visible state, redirect to displayWork.jsp");
        }
        // The work display gets the id, then the original query string (none for a descriptive URL
        // such as display/c_20, which DisplayServlet forwards).
        displayContext.setRedirect("work/displayWork.jsp?id=" + publi.getId() + (Util.isEmpty(queryString) ? "" : "&" + queryString));
        return displayContext;
      }

      if (!publi.canBeReadBy(loggedMember)) {

        if (logger.isDebugEnabled()) {
          logger.debug("getDisplayContext - Publication cannot be read by current user, send forbidden");
        }
        
        // A trashed publication gets an info message for logged members before null is returned.
        if (publi.isTrashed() && loggedMember != null) {
          JcmsContext.addMsgSession(Channel.getChannel().getCurrentServletRequest(), 
              new JcmsMessage(JcmsMessage.Level.INFO, JcmsUtil.glp(channel.getCurrentUserLang(), "msg.trash.forbidden.trashed-publication")));
        }
        return null;
      }

      // Add viewed publication to Recently Viewed
      RecentHistoryManager.getInstance().updateHistory(publi, loggedMember);

      // In addition here we find the portal by publication categories
      if (displayContext.isEmpty()) {
        if (logger.isDebugEnabled()) {
          logger.debug("getDisplayContext - DisplayContext is empty, try on default portal");
        }       
        Data portal = (Data) getDefaultPortal();
        // redirect true rejects PortalRedirect portals. isSearch follows preview, so invisible
        // portals are accepted only in preview.
        if (findPortal(publi, displayContext, loggedMember, true, false, preview, ctxCategories)) {        
          portal = (PortalElement) displayContext.getPortal();
        }

        // Unlike the category branch, a requested portal overrides the found one here
        // unconditionally.
        if (originalPortal != null) {
          portal = (Data) originalPortal;
        }

        displayContext.setPortal((PortalInterface) portal);
        PortalPolicyManager.getInstance().checkDisplay(displayContext, publi, loggedMember);
        
        if (logger.isDebugEnabled()) {
          logger.debug("getDisplayContext - Portal is " + displayContext.getPortal());
          logger.debug("getDisplayContext - ******************* End of findPortal ***********************");
        }
        
        final HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
        PortalInterface portalInterface = displayContext.getPortal();        
        // The session portal category is the first category of the chosen portal, not of the
        // publication.
        Category mainCat = (portalInterface != null ? (Category) Util.getFirst(portalInterface.getCategorySet()) : null);
        if (mainCat != null) {
          String mainCatId = mainCat.getId();
          request.getSession().setAttribute(CURRENT_PORTAL_CATEGORY_ID_SESSION_ATTR, mainCatId);
        }
        portal = (PortalElement) displayContext.getPortal();
      }
    }
    
    return displayContext;
  }
  
  /**
   * Sets the various request and context attributes relative to the current
   * display.
   *
   * @param oJcmsContext The JcmsJspContext to use
   * @param displayContext The DisplayContext to register
   * @param memberLastConnection The logged member last connection timestamp
   */
  public static void handleDisplayRequest(final JcmsJspContext oJcmsContext, final DisplayContext displayContext,
      final long memberLastConnection) {
    final HttpServletRequest request = oJcmsContext.getRequest();
    oJcmsContext.setPageZone("Public");
    oJcmsContext.registerDisplayContext(displayContext);
    setCanonical(oJcmsContext, displayContext);
    oJcmsContext.debugDisplayContext();
    
    // Without a portal, the default workspace is used, and the policy may replace it.
    final Workspace workspace = ((Publication) displayContext.getPortal()) != null ? 
        ((Publication) displayContext.getPortal()).getWorkspace() : Channel.getChannel().getDefaultWorkspace();
    Workspace.setRequestWorkspace(request, 
        PortalPolicyManager.getInstance().checkWorkspace(displayContext, workspace, oJcmsContext.getLoggedMember()));
    oJcmsContext.forceWorkspaceUpdate();
  }

  /**
   * Sets the &lt;link rel="canonical"/&gt; tag to be added in html header
   * If no jsp parameter exists and if the channel property 'channel.set-canonical' is set to true (default)
   */
  private static void setCanonical(JcmsJspContext oJcmsContext, DisplayContext displayContext) {
    // CHANNEL.SET -> abort
    if (!Channel.getChannel().getBooleanProperty("channel.set-canonical", true)) {
      return;
    }
    // JSP PARAMETER -> abort
    if (HttpUtil.hasParameter(oJcmsContext.getRequest(), "jsp")) {
      return;
    }

    // Most specific first: publication, then current category, then portal.
    Data data = null;
    if (displayContext.getPublication() != null) {
      data = displayContext.getPublication();
    } else if (displayContext.getCurrentCategory() != null) {
      data = displayContext.getCurrentCategory();
    } else if (displayContext.getPortal() != null) {
      data = (Data)displayContext.getPortal();
    }

    if (data != null) {
      String url = getPermalink(data, oJcmsContext.getUserLocale());
      // Protocol-relative URLs count as absolute; all other URLs get the base URL prefix.
      boolean abs = url.startsWith("http://") || url.startsWith("https://") || url.startsWith("//");
      if (!abs) {
        url = oJcmsContext.getBaseUrl() + url;
      }
      oJcmsContext.addCustomHeader("<link rel=\"canonical\" href=\"" + url + "\" />");
      // og:url reuses the canonical URL.
      if(Channel.getChannel().getBooleanProperty(SEO_OPENGRAPH_ENABLED_PROP, true)) {
        oJcmsContext.addCustomHeader("<meta property=\"og:url\" content=\"" + url + "\"/>");
      }
    }
  }
  
  // Highlight
  
  /**
   * Highlight request attribute and query parameter: enable or disable highlighted text in the result.
   * The request parameter defaults to true.
   * 
   * @see #addHighlightAttributes(HttpServletRequest, String, String)
   * @see #clearHighlightAttributes(HttpServletRequest)
   */
  public static final String HIGHLIGHT_ENABLED = "highlight";
  
  /**
   * Highlight request attribute: the highlighted text in the result.
   * 
   * @see #addHighlightAttributes(HttpServletRequest, String, String)
   * @see #clearHighlightAttributes(HttpServletRequest)
   * @see #HIGHLIGHT_ENABLED
   */
  public static final String HIGHLIGHT_TEXT = "hlText";

  /**
   * Highlight request attribute: the highlighted mode in the result.
   * 
   * @see #addHighlightAttributes(HttpServletRequest, String, String)
   * @see #clearHighlightAttributes(HttpServletRequest)
   * @see #HIGHLIGHT_ENABLED
   */
  public static final String HIGHLIGHT_MODE = "hlMode";
  
  /**
   * Define the default mode if there is nothing.
   * 
   * @see #HIGHLIGHT_MODE
   * @see #addHighlightAttributes(HttpServletRequest, String, String)
   * @see #clearHighlightAttributes(HttpServletRequest)
   * @see #HIGHLIGHT_ENABLED
   */
  public static final String HIGHLIGHT_DEFAULT_MODE = "all";

  /**
   * Adds the given text and the given mode in the request attributes,
   * unless the HIGHLIGHT_ENABLED request parameter is false.
   * Nothing is done if the text is empty.
   * 
   * @param request
   * @param text
   * @param mode
   */
  public static void addHighlightAttributes(HttpServletRequest request, String text, String mode) {
    if (Util.notEmpty(text)) {
      // The enabled flag is set whenever text is given, even when the "highlight" parameter is
      // false and no text or mode is stored.
      request.setAttribute(HIGHLIGHT_ENABLED, Boolean.TRUE);
      if (HttpUtil.getBooleanParameter(request, HIGHLIGHT_ENABLED, true)) {
        request.setAttribute(HIGHLIGHT_TEXT, text);
        request.setAttribute(HIGHLIGHT_MODE, mode);
      }
    }
  }
  
  /**
   * Clears the Highlight attribute in this request.
   *
   * @param request
   */
  public static void clearHighlightAttributes(HttpServletRequest request) {
    request.removeAttribute(HIGHLIGHT_TEXT);
    request.removeAttribute(HIGHLIGHT_MODE);
  }
  
  /**
   * Get URL parameters from request previously marked for highlighting. Can be
   * used by the selector tag to pass highlighting attributes.
   * 
   * @param request
   * @return "&amp;amp;hlText=..." to be used as is in a jsp include url
   */
  public static String getHightlightParams(HttpServletRequest request) {
    String text = (String) request.getAttribute(PortalManager.HIGHLIGHT_TEXT);
    String mode = (String) request.getAttribute(PortalManager.HIGHLIGHT_MODE);
    // The mode is left out when it is the default "all", and only the text is URL-encoded. The
    // result starts with "&amp;" so it can be appended to an existing query, e.g.
    // "&amp;hlText=abc".
    String params = (Util.notEmpty(text) ? "&amp;" + PortalManager.HIGHLIGHT_TEXT + "=" + ServletUtil.encodeURL(text) : "") +
                    (Util.notEmpty(mode) && !PortalManager.HIGHLIGHT_DEFAULT_MODE.equals(mode) ? "&amp;" + PortalManager.HIGHLIGHT_MODE + "=" + mode : "");
    
    return params;
  }

  /**
   * PortalElement Ajax Portlet will redirect to this URL.
   * ajaxPortal.jsp allow call portlet and portlet's page using ajax
   *
   * @param portlet the portlet to call
   * @deprecated
   * @return URL To jcms ajaxPortal
   */
  @Deprecated
  public static String getAjaxPortalUrl(final PortalElement portlet) {
    return PORTAL_AJAX_URI + "?portletId=" + portlet.getId();
  }

  /**
   * Return the URL to the ajaxPortal.jsp for an ajax request, the current resource path otherwise
   *
   * @param request the current HttpServletRequest containing portletId and optional usage
   */
  public static String getAjaxPortalUrl(final HttpServletRequest request) {
    JcmsContext jcmsContext = Channel.getChannel().getCurrentJcmsContext();

    if (jcmsContext.isAjaxRequest()) {
      // portletId and usage are read through the data-id and alphanumeric parameter helpers.
      String portletId = HttpUtil.getDataIdParameter(request, "portletId");
      String usage = HttpUtil.getAlphaNumParameter(request, "usage", null);
      String url = PORTAL_AJAX_URI + "?" + "portletId=" + portletId;
      if (Util.notEmpty(usage)) {
        url += "&usage=" + usage;
      }
      return url;
    }

    return ServletUtil.getResourcePath(request);
  }

  /**
   * Return the same URL than getAjaxPortalUrl with the X-Jcms-Ajax-Id header added to the query string
   *
   * @param request the current HttpServletRequest
   */
  public static String getAjaxPortalRedirect(final HttpServletRequest request) {
    String ajaxPortalUrl = getAjaxPortalUrl(request);
    // Uses "&" when the URL already has a query and "?" otherwise. The header value is appended as
    // is.
    return ajaxPortalUrl + (ajaxPortalUrl.indexOf("?") != -1 ? "&" : "?") + "XJcmsAjaxId=" + request.getHeader("X-Jcms-Ajax-Id");
  }

  // ---------------------------------
  //          Behaviour
  // ---------------------------------
  
  // Variable to keep track of the portal behavior property
  private static boolean newBehaviourComputed = false;
  private static boolean newBehaviour = false;
  
  private static boolean backwardCompatibility = true;
  
  /**
   * Returns if is new behaviour
   * 
   * @return new behaviour
   */
  public static boolean isNewBehaviour() {
    // Computed once from the channel properties
    if (!newBehaviourComputed) {
      // Only the exact value "div" enables the new behaviour. Both flags are computed together,
      // once, and later property changes do not refresh them.
      newBehaviour = Channel.getChannel().getProperty("display.portal.behavior", "").equals("div");
      backwardCompatibility = Channel.getChannel().getBooleanProperty("display.portal.behavior.backcompatibility", true);
      newBehaviourComputed = true;
    }
    return newBehaviour;
  }
  
  /**
   * Returns if the behaviour is backward compatible
   * 
   * @return backward compatibility
   */
  public static boolean isBehaviourBackCompatible() {
    if (!newBehaviourComputed) {
      // Ensures backwardCompatibility has been read from the properties before it is returned.
      PortalManager.isNewBehaviour();
    }
    return backwardCompatibility;
  }
  
  // ---------------------------------
  //          Table
  // ---------------------------------
  
  private static final String[] UNITS             = new String[]{"pt", "pc", "in", "mm", "cm", "px", "em", "ex"};
  
  /**
   * Constant value for Inner Div (and old Td) HTML class
   */
  public static final String CSS_INNER = "SkinItem";
  /**
   * Constant value for Outter  (and old Table) HTML class
   */
  public static final String CSS_OUTER = "SkinBox";
  
  /**
   * Used to generate outer css styles, formatted style=(styles)
   * 
   * @param portlet
   * @return styles outside
   */
  public static String getOutterStyles(PortalElement portlet) {
    String styles = "";
    if(portlet instanceof Portlet) {
      Portlet port = (Portlet) portlet;
      
      int t = port.getInsetTop();
      int r = port.getInsetRight();
      int d = port.getInsetBottom();
      int l = port.getInsetLeft();
      // Once any inset is non-zero, all four sides are written and the zero or negative ones
      // become "auto". Top 5 with 0 elsewhere gives " margin: 5px auto auto auto ;".
      if (t != 0 || r != 0 || d != 0 || l != 0) {
        styles += " margin: ";
        styles += t > 0 ? t + "px " : "auto ";
        styles += r > 0 ? r + "px " : "auto ";
        styles += d > 0 ? d + "px " : "auto ";
        styles += l > 0 ? l + "px " : "auto ";
        styles += ";";
      }
      
      String alignTable = port.getAlignTable();
      if (alignTable != null) {
        if (alignTable.equals("left") || alignTable.equals("right")) {
          styles += " float: ";
          styles += alignTable;
          styles += ";";
        } else if (alignTable.equals("center")) {
          // "center" becomes inline display rather than a float; other values add nothing.
          styles += " display: inline;";
        }
      }
      
      String width = port.getWidth();
      if (Util.notEmpty(width)) {
        width = width.trim();
        // A width ending with a unit from UNITS is copied as is; a bare number adds no width.
        for (int i = 0; i < UNITS.length; i++) {
          if (width.endsWith(UNITS[i])) {
            styles += " width: " + width + ";";
          }
        }
        if (width.endsWith("%")) {
          // Percent widths must be integers. "50 %" gives " width: 50%;", while 0 and 100 add
          // nothing. A non-numeric value such as "x%" makes parseInt throw NumberFormatException.
          int w = Integer.parseInt(width.substring(0, width.length() - 1).trim());
          if(w > 0 && w != 100) {
            styles += " width: " + w + "%;";
          }
        }
      }
      
      // A border needs both a positive width and a color.
      if (port.getBorder() > 0 && Util.notEmpty(port.getBorderColor())) {
         styles += " border: ";
         styles += port.getBorder() + "px";
         styles += " solid ";
         styles += port.getBorderColor();
         styles += ";";
      }

      if (Util.notEmpty(port.getBackColor())) {
        styles += " background-color: ";
        styles += port.getBackColor();
        styles += ";";
      }

      if (Util.notEmpty(port.getBackImage())) {
        styles += " background-image: ";
        styles += "url('" + port.getBackImage() + "')";
        styles += ";";
      }
      
      // Template policy styles are appended last.
      String outterStyles = TemplatePolicyManager.getInstance().getOutterStyles(portlet);
      if (Util.notEmpty(outterStyles)) {
        styles += " " + outterStyles;
      }
    }
    
    // Encoded for use in an HTML attribute. Non-Portlet elements give the encoding of "".
    return HttpUtil.encodeForHTMLAttribute(styles);
  }
  /**
   * Used to generate inner css styles, formatted style=(styles)
   * 
   * @param portlet
   * @return styles inside
   */
  public static String getInnerStyles(PortalElement portlet) {
    String styles = "";
    if(portlet instanceof Portlet) {
      Portlet port = (Portlet) portlet;
      
      if(port.getCellPadding() > 0) {
        styles += " padding: ";
        styles += port.getCellPadding() + "px";
        styles += ";";
      }

      if (Util.notEmpty(port.getAlignV())) {
        styles += " vertical-align: ";
        // Alignment values are lower-cased for CSS.
        styles += port.getAlignV().toLowerCase();
        styles += ";";
      }
      
      if (Util.notEmpty(port.getAlignH())) {
        styles += " text-align: ";
        styles += port.getAlignH().toLowerCase();
        styles += ";";
      }
      
      String innerStyles = TemplatePolicyManager.getInstance().getInnerStyles(portlet);
      if (Util.notEmpty(innerStyles)) {
        styles += " " + innerStyles;
      }
    }
    
    return styles;
  }
  
  /**
   * Returns the portlet's outer css classes
   * 
   * @param portlet
   * @return css classes outside
   */
  public static String getOutterClasses(PortalElement portlet) {
    if (portlet == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    
    JcmsJspContext context = (JcmsJspContext) Channel.getChannel().getCurrentJcmsContext();
    HttpServletRequest request = context != null ? context.getRequest() : null;
    
    String templateUsage = context != null ? context.getTemplateUsage() : null;

    // The usage comes from the context template usage, then the "usage" parameter, then "box".
    String usage = Util.getString(templateUsage, request != null ? HttpUtil.getAlphaNumParameter(request, "usage", "box") : "box");
    
    // For a Portlet in box usage outside portlet mode with no template usage, the result starts
    // with "Outter <ClassShortName> ID_<id> box-responsive ajax-refresh-div Portlet".
    sb.append("Outter");
    // Outter all
    sb.append(" ").append(Util.getClassShortName(portlet.getClass()));
    sb.append(" ID_" + portlet.getId());
    sb.append("box".equals(usage) ?  " box-responsive" : "");
    // Outside of portlet mode
    if (!(request != null && Util.toBoolean(request.getAttribute("isPortletMode"), false))) {
      sb.append(" ajax-refresh-div");
      if (templateUsage != null) {
        sb.append(" USAGE_" + templateUsage);
      }
      
      if (portlet instanceof Portlet) {
        sb.append(" Portlet");
      }
    }
    
    // Supports
    if (portlet instanceof PortletSkinable) {
      PortletSkinable skinable = (PortletSkinable)portlet;
      sb.append(" PortletSkinable");
      if (Util.notEmpty(skinable.getSkinCSS())) {
        sb.append(" ").append(skinable.getSkinCSS());  
      }
      // Back-compatible behaviour also adds the prefixed "PortletSkinable_<skin>" class.
      if (isBehaviourBackCompatible()) {
        if (Util.notEmpty(skinable.getSkinCSS())) {
          sb.append(" PortletSkinable_" + skinable.getSkinCSS());  
        }
      }
      if (Util.notEmpty(skinable.getSkinClasses())) {
        sb.append(" ").append(skinable.getSkinClasses());  
      }
    }
    // portlet collection
    if (portlet instanceof PortletCollection) {
      sb.append(" PortletCollection");
    }
    
    String innerClasses = TemplatePolicyManager.getInstance().getOutterClasses(portlet);
    if (Util.notEmpty(innerClasses)) {
      sb.append(" ").append(innerClasses);
    }
    
    return HttpUtil.encodeForHTMLAttribute(sb.toString());
  }
  
  /**
   * Returns the portlet's inner css classes
   * 
   * @param portlet
   * @return css classes inside
   */
  public static String getInnerClasses(PortalElement portlet) {
    // Every part ends with a space, so the result always starts with "Inner " and may end with a
    // trailing space.
    String css = "Inner ";
    
    if (portlet != null) {
      // Portlet
      if (portlet instanceof Portlet) {
        if (Util.notEmpty(((Portlet) portlet).getDisplayCSS())) {
          css += ((Portlet) portlet).getDisplayCSS() + " ";  
        }
        if (isBehaviourBackCompatible()) {
          if (Util.notEmpty(((Portlet) portlet).getDisplayCSS())) {
            // The back-compatible class has the form "<ClassShortName>_<displayCSS>".
            css += Util.getClassShortName(portlet.getClass()) + "_" + ((Portlet) portlet).getDisplayCSS() + " ";
          }
        }
      }
      
      if (Util.notEmpty(portlet.getCssClasses())) {
        css += portlet.getCssClasses() + " ";
      }
      
      String innerClasses = TemplatePolicyManager.getInstance().getInnerClasses(portlet);
      if (Util.notEmpty(innerClasses)) {
        css += innerClasses + " ";  
      }
    }
    

    return HttpUtil.encodeForHTMLAttribute(css);
  }
  
  
  // ---------------------------------
  //        Portal Helpers
  // ---------------------------------
  
  /**
   * Get css files from css/portal directory, plugins and template policies
   *
   * @return The array of css files
   */
  public static File[] getCssFiles() {
    try {
      RegexpFileFilter filesFilter = new RegexpFileFilter(".*\\.css");
      File repository = new File(Channel.getChannel().getRealPath(PORTAL_CSS_DIRECTORY));
      // A missing css/portal directory gives an empty base list. Plugin files, then template
      // policy files, are appended in that order. Null is returned only if the filter pattern
      // fails to compile.
      File[] cssFiles = repository.exists() ? repository.listFiles(filesFilter) : null;
      List<File> fileList = cssFiles != null ? new ArrayList<File>(Arrays.asList(cssFiles)) : new ArrayList<File>();
  
      // Add Plugins CSS
      PluginManager.getPluginManager().getCssFiles(fileList, filesFilter);
      // Add template policy Css
      TemplatePolicyManager.getInstance().getCssFiles(fileList);
      return fileList.toArray(new File[fileList.size()]);
    } catch (MalformedPatternException ex) {
      logger.warn("An exception occured while retrieving css files filter", ex);
    }
    return null;
  }

  /**
   * Used to get skins (display css) which matches target and class attribute.
   *
   * @param target The target to search for
   * @param clazz The portal element class to search for skins that match it
   * @return TreeMap The skin list
   */
  @SuppressWarnings("unchecked")
  public static Map<String, String> getCSSMap(final String target, Class clazz) {
    // Keys are labels kept sorted by the TreeMap. A later file with the same label overwrites the
    // earlier value.
    final Map<String, String> list = new TreeMap<String, String>();
    final String disp = Util.getClassShortName(clazz);
    final String generic = Util.getClassShortName(PortletSkinable.class);
    final File[] files = PortalManager.getCssFiles();
    if (files == null) return list;
    for (int i = 0 ; i < files.length ; i++) {
      // Each CSS file may embed XML, and files without it are skipped.
      String sCss = CssUtil.extractXMLFromCss(files[i]);
      if (Util.isEmpty(sCss)) {
        continue;
      }
      try {
        SAXBuilder saxBuilder = new SAXBuilder(SAXParser.class.getName());
        // External entities are never resolved
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Element root = saxBuilder.build(new StringReader(sCss)).getRootElement();
        // An empty root stops the whole scan, not just this file.
        if (root == null) return list;
        List cssElemList = root.getChildren("CSS");
        if (cssElemList == null) return list;
        for (int j=0; j < cssElemList.size(); j++) {
          Element skinElem = (Element) cssElemList.get(j);
          String label = skinElem.getAttributeValue("label");
          String value = skinElem.getAttributeValue("value");
          String skinType = skinElem.getAttributeValue("type");
          String skinTarget = skinElem.getAttributeValue("target");
          // An entry matches when skinTarget equals target and skinType is the short name of clazz or of
          // PortletSkinable.
          if (target.equals(skinTarget) && (disp.equals(skinType) || generic.equals(skinType))) {
            list.put(label, value);
          }
        }
      } catch (Exception e) {
        // A file that fails to parse is logged and skipped, and the remaining files are still
        // read.
        logger.warn("An exception occured while parsing css XML for file: " + files[i] + "\n XML: " + sCss, e);
      }
    }
    return list;
  }
  
  // *************************************************************************************************************************************
  //
  //                                      INNER-CLASS
  //
  // *************************************************************************************************************************************


  // ------------------------------------------------------------------------
  // Comparator
  // ------------------------------------------------------------------------
  static public class CatDiscrimComparator implements Comparator<Category> {
    /**
     * Orders categories by weight, highest first, so index 0 after sorting is the preferred
     * working category.
     */
    protected Category[] discrim = null;
    protected Category[] rootNav = null;

    public CatDiscrimComparator(final Category[] aDiscrim, final Category[] aRootNav) {
      this.rootNav = aRootNav;
      this.discrim = aDiscrim;
    }

    // The category with the highest weight comes first
    public int compare(final Category o1, final Category o2) {
      // The weight starts at 1. Each rootNav entry the category is, or lies under, adds (length -
      // index). Then each discrim entry it is, or lies under, doubles the weight. With rootNav
      // [R1, R2] and discrim [D], a category under R1 and D weighs (1+2)*2 = 6, and one under R2
      // only weighs 1+1 = 2, so the first sorts before.
      int score1 = 1;
      int score2 = 1;

      // Null categories sort last.
      if (o1 == null)
        return +1;
      if (o2 == null)
        return -1;

      // rootnav
      if (Util.notEmpty(rootNav)) {
        if (logger.isDebugEnabled()) {
          logger.debug("CatDiscrimComparator - comparing " + o1 + " with " + o2);
        }
    
        for (int i = 0, l = rootNav.length, n = rootNav.length; i < n; i++) {
          if (rootNav[i] != null) {
            score1 += o1 == rootNav[i] || o1.hasAncestor(rootNav[i]) ? l - i : 0;
            score2 += o2 == rootNav[i] || o2.hasAncestor(rootNav[i]) ? l - i : 0;
          }
        }
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("CatDiscrimComparator - Weight computing based on root nav categories : "
            + JcmsUtil.dataArrayToIdSet(rootNav) 
            + " - " + o1 + " has a weight of " + score1 
            + " - " + o2 + " has a weight of " + score2);
      }
      
      // discrim
      if (Util.notEmpty(discrim)) {
        for (int i = 0; i < discrim.length; i++) {
          if (discrim[i] != null) {
            score1 *= o1 == discrim[i] || o1.hasAncestor(discrim[i]) ? 2 : 1;
            score2 *= o2 == discrim[i] || o2.hasAncestor(discrim[i]) ? 2 : 1;
          }
        }
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("CatDiscrimComparator - Weight computing based on discrim nav categories : "
            + JcmsUtil.dataArrayToIdSet(discrim) 
            + " - " + o1 + " has a weight of " + score1 
            + " - " + o2 + " has a weight of " + score2);
      }

      // On a tie, the session portal category comes first; otherwise the categories' natural order
      // decides.
      if (score1 == score2) {
        final Channel channel = Channel.getChannel();
        final HttpServletRequest request  = channel.getCurrentServletRequest();
        
        if (request != null && isUseFOSessionPortal()) {
          final String categoryIdSession = (String) request.getSession().getAttribute(CURRENT_PORTAL_CATEGORY_ID_SESSION_ATTR);
          if(Util.notEmpty(categoryIdSession)) {
            final Category categorySession  = channel.getCategory(categoryIdSession);
            if (o1 == categorySession) {
              return -1;
            } else if (o2 == categorySession) {
              return +1;
            }
          }
        }
        
        if (logger.isDebugEnabled()) {
          logger.debug("CatDiscrimComparator - categories have same weight");
        }

        return o1.compareTo(o2);
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("CatDiscrimComparator - " + o1 + " has a weight of " + score1 + " - " + o2 + " has a weight of " + score2);
        }
        // The reversed difference puts the heavier category first.
        return score2 - score1;
      }
    }
  }

  public static class PortalRedirectComparator extends Publication.PdateComparator<Publication> {

    public PortalRedirectComparator() {
    }

    @Override
    public int compare(final Publication o1, final Publication o2) {
      // PortletPortalRedirect publications sort before all others. Pairs of the same kind fall
      // back to the PdateComparator order.
      boolean isPortalRedirect1 = (Object) o1 instanceof PortletPortalRedirect;
      boolean isPortalRedirect2 = (Object) o2 instanceof PortletPortalRedirect;

      if (isPortalRedirect1 && !isPortalRedirect2) {
        return 0 - 1;
      }
      else if (isPortalRedirect2 && !isPortalRedirect1) {
        return 1 - 0;
      }
      return super.compare(o1, o2);
    }
  }

  /**
   * Parameters for getDisplayContext method
   */
  public static final class DisplayContextParameters {
    /**
     * The fields are public so filterDisplayContext can rewrite them. The private constructor
     * means only PortalManager creates instances.
     */
    public String id = null;
    public PortalInterface overrided = null;
    public Category[] ctxCategories = null;
    public Member loggedMember = null;
    public boolean preview = false;
    public String queryString = null;
    /**
     * 
     * @param id
     * @param originalPortal
     * @param ctxCategories
     * @param loggedMember
     * @param preview
     * @param queryString
     */
    private DisplayContextParameters(String id, PortalInterface originalPortal, Category[] ctxCategories, Member loggedMember,
        boolean preview, String queryString) {
      this.id = id;
      this.overrided = originalPortal;
      this.ctxCategories = ctxCategories;
      this.loggedMember = loggedMember;
      this.preview = preview;
      this.queryString = queryString;
    }
  }

  /**
   * Logs the given cause in an exception to the given log4j logger. Then, if the jsp writer is not null
   * and the property channel.dev-mode.enabled is true, prints the given cause in the jsp writer (escaping
   * the exception message) and adds an id that can be used to find back the exact message in the log.
   *
   * @param jspWriter the jsp writer
   * @param e the exception
   * @param portlet the considered portlet
   * @param logger the log4j logger
   */
  public static void printPortletException(JspWriter jspWriter, Throwable e, PortalElement portlet, Logger logger) throws IOException {
    String portletTitle = portlet != null ? portlet.getTitle() : "";
    printPortletException(jspWriter, e, portletTitle, logger);
  }

  /**
   * Helper version of {@link #printPortletException(JspWriter, Throwable, PortalElement, Logger)}.
   * 
   * @param jspWriter
   * @param e
   * @param portletTitle
   * @param logger
   * @throws IOException
   */
  public static void printPortletException(JspWriter jspWriter, Throwable e, String portletTitle, Logger logger) throws IOException {
    // Nothing happens without an exception or a title. A null portlet yields "" and is still
    // reported.
    if (e == null || portletTitle == null) {
      return;
    }
    Channel channel = Channel.getChannel();

    Throwable ex = getRelevantPortletException(e);

    if (logger != null) {
      String message = "Exception in '" + portletTitle + "'";
      // When a nested cause was extracted, the outer message is kept in the log line.
      if (ex != e) {
        message += ": " + e.getMessage();
      }
      logger.warn(message, ex);
    }

    // Dev mode defaults to true when the property is unset.
    boolean devMode = Util.toBoolean(channel.getProperty("channel.dev-mode.enabled"), true);
    if (jspWriter != null && devMode) {
      StringBuilder sb = new StringBuilder(4096);

      sb.append("Exception in '").append(portletTitle).append("'\n\n");

      if (ex != e) {
        sb.append("Message: ").append(e.getMessage()).append("\n\n");
      }
      sb.append("Stack Trace:\n");
      sb.append(Util.getStackTrace(ex));
      // The id joins the title-derived ID and the current time, so each printed block is distinct.
      // The message and trace are HTML-encoded before insertion.
      jspWriter.println(JcmsUtil.glp(channel.getCurrentUserLang(), "ui.com.msg.portlet.exception",
                                     Util.buildID(portletTitle) + System.currentTimeMillis(), HttpUtil.encodeForHTML(sb.toString())));
    }
  }

  /**
   * Recursively gets the root cause of the Throwable if it is a ServletException or a JspException
   * 
   * @param e the Throwable
   * @return the cause that is really relevant to the developer (in the given Throwable).
   */
  private static Throwable getRelevantPortletException(Throwable e) {
    Throwable subJspEx = null;
    // Unwraps ServletException root causes and JspException causes until another type is reached
    // or no cause is left.
    if (e instanceof ServletException) {
      subJspEx = ((ServletException) e).getRootCause();
    } else if (e instanceof JspException) {
      subJspEx = ((JspException) e).getCause();
    }
    if (subJspEx != null) {
      return getRelevantPortletException(subJspEx);
    }
    return e;
  }

  // Cache of the portlet used as topbar portlet search
  private static Portlet portletSearchTopbar;

  /**
   * Returns the portlet search with extra data topbar value true,
   * creates it if it does not exist.
   *
   * @return The topbar search portlet, null if not existing or cannot be created.
   */
  public static Portlet getPortletSearchTopbar() {
    // Only a non-null result is cached, so a failed lookup is retried on the next call.
    if (portletSearchTopbar == null) {
      portletSearchTopbar = findPortletSearchTopbar();
    }
    return portletSearchTopbar;
  }
  
  /**
   * Returns an existing portlet to use by default as topbar portlet search or creates it if it does not exist.
   *
   * @return The portlet to use as topbar
   */
  private static Portlet findPortletSearchTopbar() {
    try {
      final Channel channel = Channel.getChannel();
      // Search and creation run while holding the channel's monitor.
      synchronized (channel) {
        DataSelector selector = new DataSelector() {
          @Override
          public boolean isSelected(Data data) {
            // A portlet is selected only when its extra data is exactly "true".
            return "true".equals(data.getExtraData(PORTLET_SEARCH_TOPBAR_EXTRADATA));
          }
        };
        final Class portletClass = channel.getClass("generated.PortletSearch");
        Portlet portletSearchTopbar = (Portlet) Util.getFirst(JcmsUtil.select(channel.getDataSet(portletClass), selector, null));
        if (portletSearchTopbar == null) {
          portletSearchTopbar = buildPortletSearchTopbar(portletClass);
        }
        return portletSearchTopbar;
      }
    } catch (Exception e) {
      logger.error("An exception occurred while searching or creating for the topbar PortletSearch", e);
    }
    // Any failure is logged and gives null.
    return null;
  }

  /**
   * Creates the PortletSearch with all fields set for it to be the topbar portlet search.
   * 
   * @param portletClass the PortletSearch class
   * @return the newly created portlet
   * @throws Exception
   */
  private static Portlet buildPortletSearchTopbar(Class<Portlet> portletClass) throws Exception {
    Channel channel = Channel.getChannel();
    // PortletSearch is a generated class loaded by name, so its own setters are called by
    // reflection. A missing setter throws, and findPortletSearchTopbar then returns null.
    Portlet portletSearchTopbar = portletClass.getDeclaredConstructor().newInstance();
    portletClass.getMethod("setQuery", String.class).invoke(portletSearchTopbar, "types=" + Content.class.getName());
    // The array is wrapped in Object[] so invoke passes it as the single argument instead of
    // spreading it as varargs.
    portletClass.getMethod("setSkins", String[].class).invoke(portletSearchTopbar, new Object[] { new String[] { "box.noskin" } });
    portletClass.getMethod("setSearchIn", String[].class).invoke(portletSearchTopbar, new Object[] { new String[] { "searchInMembers" } });
    portletClass.getMethod("setInstantSearch", boolean.class).invoke(portletSearchTopbar, true);
    portletSearchTopbar.setTitle("Topbar");
    portletSearchTopbar.setTemplates(new String[] { "topbar" });
    portletSearchTopbar.setExtraData(PORTLET_SEARCH_TOPBAR_EXTRADATA, "true");
    portletSearchTopbar.setCacheType("Server");
    portletSearchTopbar.setBehaviorCopy("false");
    portletSearchTopbar.setAuthor(channel.getDefaultAdmin());
    // The portlet is created with the default admin as author.
    portletSearchTopbar.performCreate(null);
    return portletSearchTopbar;
  }
  
  /**
   * Adds the given publication to the set of displayed publications
   * of the currently processing request.
   * 
   * <p>Nothing is done if the given request or the publication is null.</p>
   * 
   * @param request the HttpServletRequest that stores the Set of the displayed publication
   * @param publication the displayed Publication
   */
  public static void addDisplayedPublication(HttpServletRequest request, Publication publication) {
    if (request == null || publication == null) {
      return;
    }
    Set<Publication> displayedPubliSet = getDisplayedPublicationSet(request);

    // The set is created on first use in each request. Adding the same publication twice keeps one
    // entry.
    if (displayedPubliSet == null) {
      displayedPubliSet = new HashSet<Publication>();
      request.setAttribute(DISPLAYED_PUBLICATIONS_ATTR, displayedPubliSet);
    }
    displayedPubliSet.add(publication);
  }
  
  /**
   * Returns the Set of the displayed Publications during the request.
   * 
   * <p>If there is no Set of displayed Publication it returns null.</p>
   * 
   * @param request the currently processed request
   * @return the Set of the displayed publication. Might be null.
   */
  @SuppressWarnings("unchecked")
  public static Set<Publication> getDisplayedPublicationSet(HttpServletRequest request) {
    return (Set<Publication>) request.getAttribute(DISPLAYED_PUBLICATIONS_ATTR);
  }
  
  /**
   * Returns the size of the set of displayed publications.
   * 
   * <p>Returns 0 if there is no set of displayed publications.</p>
   * 
   * @param request the currently processing request
   * @return the size of the set of displayed publications
   */
  public static int getDisplayedPublicationCount(HttpServletRequest request) {
    return Util.getSize(getDisplayedPublicationSet(request));
  }

}
