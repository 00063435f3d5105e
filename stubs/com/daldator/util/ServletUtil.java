/*
 * Replacement, written for this project, for the maker's com.daldator.util library: the servlet
 * helpers that build the URL of the current request (with added, changed or removed parameters),
 * encode URLs and keep request attributes around an include.
 */
package com.daldator.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * URL helpers. The URLs of the current request are relative to the web application ("a/b.jsp?x=1")
 * unless their name says "Abs". When a method has no escapeAmp argument, the '&' between parameters
 * are written "&amp;" (ready for HTML); {@link #unescapeAmpersand(String)} turns them back.
 */
public final class ServletUtil {

  /**
   * Another way to build the URLs of a request, which {@link #setAlternateImpl} installs. Each
   * method gives null when the standard URL is to be used.
   */
  public interface ServletUtilAlternate {

    String getUrl(HttpServletRequest request, boolean escapeAmp);

    String getUrlWithUpdatedParams(HttpServletRequest request, String[] names, String[] values, String[] keyFilters, boolean escapeAmp);

    String getAbsUrlWithUpdatedParams(HttpServletRequest request, String[] names, String[] values, String[] keyFilters, boolean escapeAmp);

    String getUrlWithAddedParam(HttpServletRequest request, String name, String value, boolean escapeAmp);

    String getUrlWithUpdatedParams(String resourcePath, Map paramMap, String[] names, String[] values, String[] keyFilters, boolean escapeAmp);
  }

  private static final String FORWARD_SERVLET_PATH = "javax.servlet.forward.servlet_path";
  private static final String FORWARD_PATH_INFO = "javax.servlet.forward.path_info";
  private static final String FORWARD_QUERY_STRING = "javax.servlet.forward.query_string";
  private static final String FORWARD_REQUEST_URI = "javax.servlet.forward.request_uri";

  private static final String REQUEST_ID_ATTRIBUTE = ServletUtil.class.getName() + ".requestId";
  private static final String DOM_ID_ATTRIBUTE = ServletUtil.class.getName() + ".domIdCounter";
  private static final String BACKUP_ATTRIBUTE_PREFIX = ServletUtil.class.getName() + ".backup.";

  private static final AtomicLong REQUEST_COUNTER = new AtomicLong();

  private static volatile ServletUtilAlternate alternateImpl;

  private ServletUtil() {
  }

  /**
   * Installs (or with null removes) the alternate way to build URLs.
   */
  public static void setAlternateImpl(ServletUtilAlternate impl) {
    alternateImpl = impl;
  }

  // ----------------------------------------------------------------------
  // Encoding
  // ----------------------------------------------------------------------

  /** URL encoding in UTF-8, spaces as "%20". */
  public static String encodeURL(String str) {
    if (str == null) {
      return null;
    }
    try {
      return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public static String decodeURL(String str) {
    if (str == null) {
      return null;
    }
    try {
      return URLDecoder.decode(str, "UTF-8");
    } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
      return str;
    }
  }

  /** "&" becomes "&amp;" (already escaped ones are kept). */
  public static String escapeAmpersand(String url) {
    return url == null ? null : url.replaceAll("&(?!amp;)", "&amp;");
  }

  /** "&amp;" becomes "&". */
  public static String unescapeAmpersand(String url) {
    return url == null ? null : url.replace("&amp;", "&");
  }

  // ----------------------------------------------------------------------
  // Parts of the request, as the browser sent it (forwards aside)
  // ----------------------------------------------------------------------

  public static String getContextPath(HttpServletRequest request) {
    return Util.getString(request.getContextPath(), "");
  }

  public static String getServletPath(HttpServletRequest request) {
    Object forwarded = request.getAttribute(FORWARD_REQUEST_URI);
    if (forwarded != null) {
      return Util.getString(request.getAttribute(FORWARD_SERVLET_PATH), "");
    }
    return Util.getString(request.getServletPath(), "");
  }

  public static String getPathInfo(HttpServletRequest request) {
    if (request.getAttribute(FORWARD_REQUEST_URI) != null) {
      return (String) request.getAttribute(FORWARD_PATH_INFO);
    }
    return request.getPathInfo();
  }

  /**
   * The query string, or null; with escapeAmp its '&' are written "&amp;".
   */
  public static String getQueryString(HttpServletRequest request, boolean escapeAmp) {
    String query = request.getAttribute(FORWARD_REQUEST_URI) != null ? (String) request.getAttribute(FORWARD_QUERY_STRING) : request.getQueryString();
    return escapeAmp ? escapeAmpersand(query) : query;
  }

  /**
   * The path of the requested resource in the web application, without a leading '/'
   * ("admin/admin.jsp", "rest/data/c_1").
   */
  public static String getResourcePath(HttpServletRequest request) {
    String path = getServletPath(request) + Util.getString(getPathInfo(request), "");
    return path.startsWith("/") ? path.substring(1) : path;
  }

  /**
   * The JSP that the request runs, without a leading '/' ("admin/admin.jsp").
   */
  public static String getJsp(HttpServletRequest request) {
    if (request == null) {
      return null;
    }
    String path = Util.getString(request.getServletPath(), "");
    return path.startsWith("/") ? path.substring(1) : path;
  }

  /**
   * "http://host:port/context/", always ending with '/'.
   */
  public static String getBaseUrl(HttpServletRequest request) {
    StringBuilder sb = new StringBuilder();
    String scheme = request.getScheme();
    int port = request.getServerPort();
    sb.append(scheme).append("://").append(request.getServerName());
    if (port > 0 && !(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))) {
      sb.append(':').append(port);
    }
    sb.append(getContextPath(request)).append('/');
    return sb.toString();
  }

  /**
   * The URL unchanged when absolute, else made absolute: from the server root when it starts with
   * '/', from the web application otherwise.
   */
  public static String toAbsoluteUrl(HttpServletRequest request, String url) {
    if (url == null || URLUtils.isAbsoluteUrl(url)) {
      return url;
    }
    String base = getBaseUrl(request);
    if (url.startsWith("/")) {
      return base.substring(0, base.indexOf('/', base.indexOf("://") + 3)) + url;
    }
    return base + url;
  }

  /**
   * The parameters of the request, in the order of its query string, then the others.
   */
  public static Map<String, String[]> getOrderedParameterMap(HttpServletRequest request) {
    Map<String, String[]> map = new LinkedHashMap<String, String[]>();
    for (String name : URLUtils.parseUrlQueryString(getQueryString(request, false)).keySet()) {
      String[] values = request.getParameterValues(name);
      if (values != null) {
        map.put(name, values);
      }
    }
    for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
      if (!map.containsKey(entry.getKey())) {
        map.put(entry.getKey(), entry.getValue());
      }
    }
    return map;
  }

  // ----------------------------------------------------------------------
  // URLs of the current request
  // ----------------------------------------------------------------------

  public static String getUrl(HttpServletRequest request) {
    return getUrl(request, true);
  }

  public static String getUrl(HttpServletRequest request, boolean escapeAmp) {
    ServletUtilAlternate alt = alternateImpl;
    if (alt != null) {
      String url = alt.getUrl(request, escapeAmp);
      if (url != null) {
        return url;
      }
    }
    String query = getQueryString(request, escapeAmp);
    return getResourcePath(request) + (Util.isEmpty(query) ? "" : "?" + query);
  }

  public static String getUrlWithUpdatedParam(HttpServletRequest request, String name, String value) {
    return getUrlWithUpdatedParams(request, new String[] { name }, new String[] { value }, null, true);
  }

  public static String getAbsUrlWithUpdatedParam(HttpServletRequest request, String name, String value) {
    return getAbsUrlWithUpdatedParams(request, new String[] { name }, new String[] { value }, null, true);
  }

  public static String getUrlWithUpdatedParams(HttpServletRequest request, String[] names, String[] values) {
    return getUrlWithUpdatedParams(request, names, values, null, true);
  }

  /**
   * Same as {@link #getUrlWithUpdatedParams(HttpServletRequest, String[], String[], String[], boolean)}
   * with one key filter ("" removes every parameter of the request).
   */
  public static String getUrlWithUpdatedParams(HttpServletRequest request, String[] names, String[] values, String keyFilter) {
    return getUrlWithUpdatedParams(request, names, values, keyFilter == null ? null : new String[] { keyFilter }, true);
  }

  /**
   * The URL of the request where the parameters names get the values (a null value removes the
   * parameter), without the parameters whose name contains one of the keyFilters.
   */
  public static String getUrlWithUpdatedParams(HttpServletRequest request, String[] names, String[] values, String[] keyFilters, boolean escapeAmp) {
    ServletUtilAlternate alt = alternateImpl;
    if (alt != null) {
      String url = alt.getUrlWithUpdatedParams(request, names, values, keyFilters, escapeAmp);
      if (url != null) {
        return url;
      }
    }
    return getResourcePath(request) + getUpdatedParams(request, names, values, keyFilters, escapeAmp);
  }

  public static String getAbsUrlWithUpdatedParams(HttpServletRequest request, String[] names, String[] values, String[] keyFilters, boolean escapeAmp) {
    ServletUtilAlternate alt = alternateImpl;
    if (alt != null) {
      String url = alt.getAbsUrlWithUpdatedParams(request, names, values, keyFilters, escapeAmp);
      if (url != null) {
        return url;
      }
    }
    return getBaseUrl(request) + getResourcePath(request) + getUpdatedParams(request, names, values, keyFilters, escapeAmp);
  }

  /**
   * Same as {@link #getUrlWithUpdatedParams(HttpServletRequest, String[], String[], String[], boolean)}
   * for a resource path and its parameters (Map of String[] or String).
   */
  public static String getUrlWithUpdatedParams(String resourcePath, Map paramMap, String[] names, String[] values, String[] keyFilters, boolean escapeAmp) {
    ServletUtilAlternate alt = alternateImpl;
    if (alt != null && resourcePath != null) {
      String url = alt.getUrlWithUpdatedParams(resourcePath, paramMap, names, values, keyFilters, escapeAmp);
      if (url != null) {
        return url;
      }
    }
    String path = Util.getString(resourcePath, "");
    String params = buildParams(paramMap, names, values, keyFilters, escapeAmp);
    if (params.isEmpty()) {
      return path;
    }
    return path + (path.indexOf('?') < 0 ? "?" : (escapeAmp ? "&amp;" : "&")) + params;
  }

  public static String getUrlWithRemovedParams(HttpServletRequest request, String[] names, boolean escapeAmp) {
    return getUrlWithUpdatedParams(request, names, new String[names == null ? 0 : names.length], null, escapeAmp);
  }

  public static String getAbsUrlWithRemovedParams(HttpServletRequest request, String[] names) {
    return getAbsUrlWithUpdatedParams(request, names, new String[names == null ? 0 : names.length], null, true);
  }

  public static String getUpdatedParams(HttpServletRequest request, String[] names, String[] values, String[] keyFilters) {
    return getUpdatedParams(request, names, values, keyFilters, true);
  }

  /**
   * The query string ("?a=1&b=2", or "" when empty) of the request parameters updated as
   * {@link #getUrlWithUpdatedParams(HttpServletRequest, String[], String[], String[], boolean)}
   * says.
   */
  public static String getUpdatedParams(HttpServletRequest request, String[] names, String[] values, String[] keyFilters, boolean escapeAmp) {
    String params = buildParams(getOrderedParameterMap(request), names, values, keyFilters, escapeAmp);
    return params.isEmpty() ? "" : "?" + params;
  }

  private static String buildParams(Map paramMap, String[] names, String[] values, String[] keyFilters, boolean escapeAmp) {
    if ((names == null) != (values == null) || (names != null && names.length != values.length)) {
      throw new IllegalArgumentException("Arguments 'names' and 'values' must be arrays of the same size (or both null)");
    }
    String amp = escapeAmp ? "&amp;" : "&";
    StringBuilder sb = new StringBuilder();
    if (paramMap != null) {
      nextParam:
      for (Object o : paramMap.entrySet()) {
        Map.Entry entry = (Map.Entry) o;
        String key = String.valueOf(entry.getKey());
        for (int i = 0; names != null && i < names.length; i++) {
          if (key.equals(names[i])) {
            continue nextParam;
          }
        }
        for (int i = 0; keyFilters != null && i < keyFilters.length; i++) {
          if (keyFilters[i] != null && key.contains(keyFilters[i])) {
            continue nextParam;
          }
        }
        Object value = entry.getValue();
        String[] vals = value instanceof String[] ? (String[]) value : new String[] { value == null ? null : String.valueOf(value) };
        for (String val : vals) {
          if (val != null) {
            sb.append(sb.length() > 0 ? amp : "").append(encodeURL(key)).append('=').append(encodeURL(val));
          }
        }
      }
    }
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i] != null && values[i] != null) {
        sb.append(sb.length() > 0 ? amp : "").append(encodeURL(names[i])).append('=').append(encodeURL(values[i]));
      }
    }
    return sb.toString();
  }

  // ----------------------------------------------------------------------
  // Request state
  // ----------------------------------------------------------------------

  /**
   * An id of the request, the same for all the calls during the request.
   */
  public static String getRequestId(HttpServletRequest request) {
    if (request == null) {
      return null;
    }
    Object id = request.getAttribute(REQUEST_ID_ATTRIBUTE);
    if (id == null) {
      id = Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(REQUEST_COUNTER.incrementAndGet(), 36);
      request.setAttribute(REQUEST_ID_ATTRIBUTE, id);
    }
    return id.toString();
  }

  private static long nextDomIndex(ServletRequest request) {
    synchronized (request) {
      Object counter = request.getAttribute(DOM_ID_ATTRIBUTE);
      long next = (counter instanceof Long ? (Long) counter : 0L) + 1;
      request.setAttribute(DOM_ID_ATTRIBUTE, next);
      return next;
    }
  }

  /**
   * An id for an element of the page, unique in the request: the prefix (its characters that
   * cannot stand in an id replaced by '_') followed by a number.
   */
  public static String generateUniqueDOMId(HttpServletRequest request, String prefix) {
    String base = Util.getString(prefix, "id").replaceAll("[^0-9a-zA-Z_\\-]", "_");
    if (!Character.isLetter(base.charAt(0))) {
      base = "id_" + base;
    }
    return base + "_" + nextDomIndex(request);
  }

  /**
   * count ids made by {@link #generateUniqueDOMId}, in the order they were made.
   */
  public static SortedSet<String> generateUniqueDOMIdCollection(HttpServletRequest request, String prefix, int count) {
    SortedSet<String> set = new TreeSet<String>(Comparator.comparingInt(String::length).thenComparing(Comparator.<String>naturalOrder()));
    for (int i = 0; i < count; i++) {
      set.add(generateUniqueDOMId(request, prefix));
    }
    return set;
  }

  /**
   * Keeps the value of the request attribute, for {@link #restoreAttribute} (calls nest).
   */
  public static void backupAttribute(PageContext pageContext, String name) {
    ServletRequest request = pageContext.getRequest();
    Deque<Object> stack = backupStack(request, name);
    stack.push(new Object[] { request.getAttribute(name) });
  }

  /**
   * Gives back to the request attribute the value kept by the matching {@link #backupAttribute}.
   */
  public static void restoreAttribute(PageContext pageContext, String name) {
    ServletRequest request = pageContext.getRequest();
    Deque<Object> stack = backupStack(request, name);
    if (stack.isEmpty()) {
      return;
    }
    Object value = ((Object[]) stack.pop())[0];
    if (value == null) {
      request.removeAttribute(name);
    } else {
      request.setAttribute(name, value);
    }
  }

  @SuppressWarnings("unchecked")
  private static Deque<Object> backupStack(ServletRequest request, String name) {
    String key = BACKUP_ATTRIBUTE_PREFIX + name;
    Object stack = request.getAttribute(key);
    if (!(stack instanceof Deque)) {
      stack = new ArrayDeque<Object>();
      request.setAttribute(key, stack);
    }
    return (Deque<Object>) stack;
  }
}
