/*
 * Wraps the HTTP request of an Ajax call so JSP code sees it like the page request that created
 * the stored JcmsJspAjaxContext. On construction it merges the stored parameters with the live
 * ones, moves portal action parameters into the session, and copies the context's user, workspace,
 * publication and forward values into request attributes. Parameter getters serve the merged map
 * unless propagation is turned off by a channel property or a per-request attribute. Path and
 * locale getters switch to the stored values only while the per-thread fake-request flag is on.
 * The static helpers act on the wrapper held in a thread-local for the calling thread.
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.servlet.DisplayServlet;
import com.daldator.jcms.servlet.InitFilter;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Matcher;

public class AjaxRequestWrapper extends HttpServletRequestWrapper {

  public static final String REVISION = "$Revision: 135919 $";

  public static boolean isParametersPropagationEnabled() {
    Channel channel = Channel.getChannel();
    if (channel != null) {
      return channel.getBooleanProperty("channel.ajax.propagate-parameters", false);
    }
    return false;
  }

  /**
   * While this is false, the overridden path and locale getters pass through to the real request.
   * The static useFakeRequest method flips it for the wrapper bound to the current thread.
   */
  private boolean useFakeRequest = false;

  public AjaxRequestWrapper(HttpServletRequest request, JcmsJspAjaxContext jjac) {
    super(request);
    // jjac has to be set before the two calls below, because both read from it.
    this.jjac = jjac;

    setRequestParameters();

    // Set Request Attributes updates immediately the context of
    // the current thread whilst useFakeRequest does not
    setRequestAttributes();

    // register user language
    HttpSession session = request.getSession(false);
    // getSession(false) does not create a session, so a request without one skips the language
    // step.
    if (session == null) {
      return;
    }
    String userLangParam = PortalManager.getActionParam(null, "userLang");
    String userLang = (String) session.getAttribute(userLangParam);

    // The user language is only pushed into InitFilter when the session holds no value under the
    // userLang action parameter name, so a language already chosen is not replaced.
    if (userLang == null) {
      InitFilter.updateUserLanguage(request, jjac.getUserLang());
    }
  }

  //
  // => Allow to override parameters which are slightly different
  // between a regular request and an ajax request
  //

  @Override
  public String getRequestURI() {
    // Each path getter follows the same pattern: the stored value of the originating request while
    // faking, otherwise the wrapped request's value.
    if (useFakeRequest) {
      return jjac.reqRequestURI;
    } else {
      return super.getRequestURI();
    }
  }

  @Override
  public String getContextPath() {
    if (useFakeRequest) {
      return jjac.reqContextPath;
    } else {
      return super.getContextPath();
    }
  }

  @Override
  public String getPathInfo() {
    if (useFakeRequest) {
      return jjac.reqPathInfo;
    } else {
      return super.getPathInfo();
    }
  }

  @Override
  public String getPathTranslated() {
    if (useFakeRequest) {
      return jjac.reqPathTranslated;
    } else {
      return super.getPathTranslated();
    }
  }

  @Override
  public String getQueryString() {
    if (useFakeRequest) {
      return jjac.reqQueryString;
    } else {
      return super.getQueryString();
    }
  }

  @Override
  public String getServletPath() {
    if (useFakeRequest) {
      return jjac.reqServletPath;
    } else {
      return super.getServletPath();
    }
  }

  /**
   * These accessors ignore useFakeRequest and always return the real request's values.
   */
  public String getOriginalServletPath() {
    return super.getServletPath();
  }
  
  public String getOriginalPathInfo() {
    return super.getPathInfo();
  }

 @Override
  public Locale getLocale() {
    if (useFakeRequest){
     return jjac.getUserLocale();
    } else {
      return super.getLocale();
    }
  }

  //
  // ===============================
  //

  public static void disableParameterPropagation(ServletRequest request) {
    request.setAttribute("disable-ajax-request-wrapper", Boolean.TRUE);
  }

  public static void enableParameterPropagation(ServletRequest request) {
    request.setAttribute("disable-ajax-request-wrapper", Boolean.FALSE);
  }

  public static void restoreDefaultParameterPropagation(ServletRequest request) {
    request.removeAttribute("disable-ajax-request-wrapper");
  }

  /**
   * The request attribute set by the three static toggles is checked first. Util.toBoolean is
   * given the negated channel property as its default.
   */
  protected boolean isParameterPropagationDisabled() {
    return Util.toBoolean(getAttribute("disable-ajax-request-wrapper"), !isParametersPropagationEnabled());
  }

  /**
   * Built only when propagation is enabled at construction time. In that case it holds the stored
   * Ajax parameters, overlaid with the live request parameters.
   */
  private Map<String, String[]> parameterMap;

  public String getParameter(String name) {
    if (isParameterPropagationDisabled()) {
      return super.getParameter(name);
    }

    // A missing name returns null. An array yields only its first element.
    Object val = parameterMap.get(name);
    if (val == null) {
      return (String) val;
    }

    if (val instanceof String[]) {
      return ((String[]) val)[0];
    }

    return (String) val;
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    if (isParameterPropagationDisabled()) {
      return super.getParameterMap();
    }

    return parameterMap;
  }

  public Map<String, String[]> getOriginalParameterMap() {
    return super.getParameterMap();
  }

  public Enumeration<String> getParameterNames() {
    if (isParameterPropagationDisabled()) {
      return super.getParameterNames();
    }

    return Collections.enumeration(parameterMap.keySet());
  }

  public String[] getParameterValues(String name) {
    if (isParameterPropagationDisabled()) {
      return super.getParameterValues(name);
    }

    Object val = parameterMap.get(name);
    if (val == null) {
      return null;
    }

    if (val instanceof String[]) {
      return (String[]) val;
    }

    return new String[] { (String) val };
  }

  public String getHeader(String name) {
    // These two headers are answered from the wrapper itself, so the request always reports itself
    // as XMLHttpRequest and carries the stored Ajax id.
    if ("X-Requested-With".equals(name)) {
      return "XMLHttpRequest";
    }

    if ("X-Jcms-Ajax-Id".equals(name)) {
      return jjac.ajaxReqId;
    }

    return super.getHeader(name);
  }

  ////////////////////////////////////
  // Request Params and Attributes
  ////////////////////////////////////

  private JcmsJspAjaxContext jjac;

  private void setRequestParameters() {
    if (!isParameterPropagationDisabled()) {
      parameterMap = new HashMap<String, String[]>();
      String servletPath = ServletUtil.getServletPath((HttpServletRequest) getRequest());

      // The two autocomplete JSPs get the extra filtering below on the parameters they inherit
      // from the parent page.
      boolean isAutocomplete = (getRequest() != null) && ("/jcore/autocomplete/acmember.jsp".equals(servletPath) || "/jcore/autocomplete/acwiki.jsp".equals(servletPath));

      Map<String, String[]> ajaxParams = jjac.getParameterMap();
      if (Util.notEmpty(ajaxParams)) {
        parameterMap.putAll(ajaxParams);

        // Autocompletion only keeps a numeric usage parameter
        if (isAutocomplete && parameterMap.containsKey("usage")) {
          // Only a whole, optionally negative integer survives. "12" and "-3" are kept, while
          // "abc", "1.5" or a null first value cause usage to be dropped.
          String usageValue = (String) Util.getFirst(parameterMap.get("usage"));
          if (usageValue == null || !usageValue.matches("-?\\d+")) {
            parameterMap.remove("usage");
          }
        }

        // Remove workspace params from parent page for autocompletion.
        if (isAutocomplete && (parameterMap.containsKey("ws")
          || parameterMap.containsKey("wrkspc"))) {
          parameterMap.remove("ws");
          parameterMap.remove("wrkspc");
        }
      }
    }

    // POST-SET PREFIXETED PARAMETERS AND ATTRIBUTES
    PatternMatcher matcher = new Perl5Matcher();
    // The live request parameters come after putAll, so a live value replaces a stored one of the
    // same name. The XJcmsAjaxId parameter is never copied.
    for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
      String name = entry.getKey();

      if ("XJcmsAjaxId".equals(name)) {
        continue;
      }

      if (matcher.matches(name, PortalManager.PORTAL_ACTION_REGEXP)) {
        // Post-processing portal parameters
        MatchResult mr = matcher.getMatch();
        // Group 2 of the portal action match is used as a data id. If it resolves to a
        // PortalElement, only that element's cache parameter is updated in the session. If not,
        // all of the session's cache entries are cleared.
        String id = mr.group(2);
        PortalElement pe = (PortalElement) Channel.getChannel().getData(id);
        if (pe != null) {
          // Update cache parameter since are not propagated
          getSession().setAttribute(PortalManager.getCacheParam(pe), pe.getId());
        } else {
          // Reset all cache entries of the session
          Channel.getChannel().getCacheManager().removeSessionEntries(getSession());
        }
        // Only the first value is used. The literal "Remove" deletes the session attribute instead
        // of storing it.
        String value = Util.getString(entry.getValue(), 0, null);
        // Portal action parameters go to the session and never into parameterMap.
        if ("Remove".equals(value)) {
          getSession().removeAttribute(name);
        } else {
          // Sets value in the session
          getSession().setAttribute(name, value);
        }
      } else if (!isParameterPropagationDisabled()) {
        parameterMap.put(name, entry.getValue());
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  // Compute JspContext request instance attributes & set them as
  // request Attributes - attributes are NOT propagated

  public void setRequestAttributes() {
    setAttribute("userLang", jjac.getUserLang());
    setAttribute("userCountry", jjac.getUserCountry());
    setAttribute("userLocale", jjac.getUserLocale());
    setAttribute("userZoneId", jjac.getUserZoneId());

    setAttribute("workspace", jjac.getWorkspace());
    setAttribute("zone", jjac.getZone());

    setAttribute("inFO", String.valueOf(jjac.isInFrontOffice()));

    if (Util.notEmpty(jjac.getPortalCategory())) {
      setAttribute("portalCategory", jjac.getPortalCategory());
    }

    if (Util.notEmpty(jjac.getCurrentCategory())) {
      setAttribute("currentCategory", jjac.getCurrentCategory());
    }

    // Front-Office Specific Attributes
    if (Util.notEmpty(jjac.getPortal())) {
      setAttribute("Portal", jjac.getPortal());
    }
    if (Util.notEmpty(jjac.getPublication())) {
      // A database-backed publication is fetched again from the channel by id rather than reusing
      // the instance held in the context.
      if (jjac.getPublication().isDBData()) {
        setAttribute("publication", Channel.getChannel().getData(jjac.getPublication().getId()));
      } else {
        setAttribute("publication", jjac.getPublication());
      }
    }
    if (Util.notEmpty(jjac.getCtxCategories())) {
      setAttribute("ctxCategories", jjac.getCtxCategories());
    }

    // Set originating Request URI for forward
    if (Util.notEmpty(jjac.fwdRequestURI)) {
      setAttribute("javax.servlet.forward.request_uri", jjac.fwdRequestURI);
    }
    if (Util.notEmpty(jjac.fwdContextPath)) {
      setAttribute("javax.servlet.forward.context_path", jjac.fwdContextPath);
    }
    if (Util.notEmpty(jjac.fwdServletPath)) {
      setAttribute("javax.servlet.forward.servlet_path", jjac.fwdServletPath);
    }
    if (Util.notEmpty(jjac.fwdPathInfo)) {
      setAttribute("javax.servlet.forward.path_info", jjac.fwdPathInfo);
    }
    if (Util.notEmpty(jjac.fwdQueryString)) {
      setAttribute("javax.servlet.forward.query_string", jjac.fwdQueryString);
    }

    // DisplayServlet original request dispatcher attribute
    if (Util.notEmpty(jjac.displayServlet)) {
      setAttribute(DisplayServlet.DISPLAY_SERVLET_REQUEST, jjac.displayServlet);
    }

    // Jcms Ajax Request Id attribute
    if (Util.notEmpty(jjac.ajaxReqId)) {
      setAttribute("X-Jcms-Ajax-Id", jjac.ajaxReqId);
    }

    // Set JcmsContext request
    JcmsContext context = (JcmsContext) getAttribute("jcmsContext");
    if (context != null) {
      context.setRequest(this);
    }
  }

  //////////////////////////////////////////////////////////////////////
  // Request Wrapper Preparation
  //////////////////////////////////////////////////////////////////////

  static ThreadLocal<AjaxRequestWrapper> currentAjaxRequestWrapper = new ThreadLocal<AjaxRequestWrapper>();

  public static void useFakeRequest(boolean flag) {
    AjaxRequestWrapper wrapper = currentAjaxRequestWrapper.get();
    if (wrapper == null) {
      return;
    }

    wrapper.useFakeRequest = flag;
  }

  public static void setFakeAttributes() {
    AjaxRequestWrapper wrapper = currentAjaxRequestWrapper.get();
    if (wrapper == null) {
      return;
    }

    // Re-applies the context attributes to the request, for example after other code has
    // overwritten them.
    wrapper.setRequestAttributes();
  }

}
