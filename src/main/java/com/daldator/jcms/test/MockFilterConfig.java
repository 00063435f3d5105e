/*
 * Answers a filter's name, servlet context and init parameters from fields, so a filter can be
 * initialised outside a container.
 */
package com.daldator.jcms.test;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * Mock {@link FilterConfig} used during servlet filter tests.
 */
public class MockFilterConfig implements FilterConfig {
  final ServletContext context;
  final String         name;
  final HashMap        initParamMap;

  /**
   * Rejects a null context or name. A null parameter map becomes an empty one, while a given map
   * is used directly, so addInitParam writes into the caller's map.
   */
  public MockFilterConfig(ServletContext context, String filterName, HashMap initParamMap) {
    if (context == null || filterName == null) {
      throw new IllegalArgumentException("context and filter name must be specified");
    }

    this.context = context;
    this.name = filterName;
    this.initParamMap = (initParamMap == null) ? new HashMap() : initParamMap;
  }

  public void addInitParam(String key, String value) {
    initParamMap.put(key, value);
  }

  public ServletContext getServletContext() {
    return context;
  }

  public String getFilterName() {
    return name;
  }

  public String getInitParameter(String key) {
    return (String) initParamMap.get(key);
  }

  public Enumeration getInitParameterNames() {
    // Copies the keys into a Vector, so later additions don't change the enumeration.
    return new Vector(initParamMap.keySet()).elements();
  }

}
