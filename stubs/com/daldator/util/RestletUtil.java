/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import org.restlet.data.Form;
import org.restlet.data.Parameter;

public final class RestletUtil {

  private RestletUtil() {
  }

  /**
   * "a=1&b=2": the parameters of the form, URL encoded, in their order.
   */
  public static String getFormAsQueryString(Form form) {
    StringBuilder sb = new StringBuilder();
    if (form == null) {
      return "";
    }
    for (Parameter param : form) {
      if (param == null || param.getName() == null) {
        continue;
      }
      sb.append(sb.length() > 0 ? "&" : "").append(ServletUtil.encodeURL(param.getName()));
      if (param.getValue() != null) {
        sb.append('=').append(ServletUtil.encodeURL(param.getValue()));
      }
    }
    return sb.toString();
  }
}
