/*
 * Replacement, written for this project, for the maker's com.daldator.util library: query strings
 * read into maps and maps written as query strings.
 */
package com.daldator.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class URLUtils {

  private static final Pattern ABSOLUTE_URL = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*:|//).*", Pattern.DOTALL);

  private URLUtils() {
  }

  /** True for "http://...", "mailto:...", "//host/..." and the like. */
  public static boolean isAbsoluteUrl(String url) {
    return url != null && ABSOLUTE_URL.matcher(url).matches();
  }

  /**
   * The parameters of a query string ("a=1&b=2&a=3") or of a URL holding one, decoded, in their
   * order; "&amp;" separators are accepted.
   */
  public static Map<String, String[]> parseUrlQueryString(String str) {
    Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
    if (str != null) {
      String query = str;
      int hash = query.indexOf('#');
      if (hash >= 0) {
        query = query.substring(0, hash);
      }
      int mark = query.indexOf('?');
      if (mark >= 0) {
        query = query.substring(mark + 1);
      } else if (isAbsoluteUrl(query) || (query.indexOf('=') < 0 && query.indexOf('/') >= 0)) {
        query = "";
      }
      for (String pair : ServletUtil.unescapeAmpersand(query).split("&")) {
        if (pair.isEmpty()) {
          continue;
        }
        int eq = pair.indexOf('=');
        String name = ServletUtil.decodeURL(eq < 0 ? pair : pair.substring(0, eq));
        String value = eq < 0 ? "" : ServletUtil.decodeURL(pair.substring(eq + 1));
        lists.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
      }
    }
    Map<String, String[]> map = new LinkedHashMap<String, String[]>();
    for (Map.Entry<String, List<String>> entry : lists.entrySet()) {
      map.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
    }
    return map;
  }

  /**
   * The JSON text of what wrapper makes of the parameters of the URL.
   */
  public static String parseUrlQueryStringAsJson(String url, Function<Map<String, String[]>, ?> wrapper) {
    try {
      return new ObjectMapper().writeValueAsString(wrapper.apply(parseUrlQueryString(url)));
    } catch (IOException ex) {
      throw new IllegalArgumentException(ex);
    }
  }

  /**
   * "a=1&b=2" from a map whose values are strings, arrays or collections of values.
   */
  public static String getQueryString(Map<?, ?> params) {
    StringBuilder sb = new StringBuilder();
    if (params == null) {
      return "";
    }
    for (Map.Entry<?, ?> entry : params.entrySet()) {
      Object value = entry.getValue();
      Iterable<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : value instanceof Iterable ? (Iterable<?>) value : Arrays.asList(value);
      for (Object v : values) {
        if (v == null) {
          continue;
        }
        sb.append(sb.length() > 0 ? "&" : "").append(ServletUtil.encodeURL(String.valueOf(entry.getKey()))).append('=')
            .append(ServletUtil.encodeURL(String.valueOf(v)));
      }
    }
    return sb.toString();
  }

  /**
   * The path followed by the parameters.
   */
  public static String buildUrl(String path, Map<?, ?> params) {
    String query = getQueryString(params);
    String base = path == null ? "" : path;
    if (query.isEmpty()) {
      return base;
    }
    return base + (base.indexOf('?') < 0 ? '?' : '&') + query;
  }
}
