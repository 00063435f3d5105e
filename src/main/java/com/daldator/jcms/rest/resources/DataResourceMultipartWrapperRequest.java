/*
 * Wraps a servlet request so that parameter lookups answer from a map of multipart form fields
 * instead of the wrapped request's own parameters. The constructor copies each field's list of
 * values into an array under the field name, and the four parameter accessors all read that one
 * map, while getOriginalParameterMap still reaches the wrapped request's parameters.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.util.Util;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.collections.iterators.IteratorEnumeration;

/**
 * Internal Wrapper class for having correct parameter values with request.getParameter() methods
 */
public class DataResourceMultipartWrapperRequest extends HttpServletRequestWrapper {

  protected LinkedHashMap<String, String[]> map;

  public DataResourceMultipartWrapperRequest(HttpServletRequest request, LinkedHashMap<String, List<String>> parameter) {
    super(request);
    init(parameter);
  }

  /**
   * A null parameter list leaves the map empty, so getParameterValues returns null for every name
   * and the name enumeration is empty.
   */
  protected void init(LinkedHashMap<String, List<String>> parameter) {
    map = new LinkedHashMap<String, String[]>();
    if (parameter == null) {
      return;
    }

    for (Map.Entry<String, List<String>> entry : parameter.entrySet()) {
      String key = entry.getKey();
      List<String> value = entry.getValue();
      String[] listAsArray = value.toArray(new String[0]);
      map.put(key, listAsArray);
    }
  }

  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------
  // ParameterProvider
  // --------------------------------------------------------------------------
  // --------------------------------------------------------------------------

  @Override
  public String getParameter(String name) {
    return Util.getFirst(map.get(name));
  }

  @Override
  public Enumeration getParameterNames() {
    // Names come out in the order the fields were put into the map, because a LinkedHashMap keeps
    // insertion order.
    return new IteratorEnumeration(map.keySet().iterator());
  }

  @Override
  public String[] getParameterValues(String name) {
    return map.get(name);
  }

  @Override
  public java.util.Map getParameterMap() {
    return map;
  }

  /**
   * Returns the original parameter map to be able to retrieve info about uploaded files
   */
  public Map<String, String[]> getOriginalParameterMap() {
    // Calling super bypasses the overridden getParameterMap, so this returns the wrapped request's
    // map rather than the multipart fields.
    return super.getParameterMap();
  }
}
