/*
 * Rebuilds the request's parameters from the raw query string alone, so any form body is ignored.
 * The map is built once, on the first parameter call, under synchronization. Every value is
 * URL-decoded, names are kept as written, and a pair with no "=" maps its whole text to an empty
 * value. The four parameter getters all read from that map. getMethod lets a REST POST carry its
 * real verb in the X-HTTP-Method-Override header.
 */
package com.daldator.jcms.rest;

import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestRestWrapper extends HttpServletRequestWrapper {

	public HttpServletRequestRestWrapper(HttpServletRequest request) {
		super(request);
	}

  /**
   * Stays null until the first parameter access. Keys are names, and values are String arrays in
   * query order.
   */
  private HashMap parameterMap = null;
  private synchronized void initParameterMap() {
    if (parameterMap == null) {
      parameterMap = new HashMap();
      String query = super.getQueryString();
      // With a null or empty query string the map stays empty, and getParameter returns null for
      // every name.
      if (Util.notEmpty(query)) {
        List list = Util.splitToList(query, "&");
        Map valuesByName = new HashMap();
        for (String pair : (List<String>) list) {
          String name, value;
          // Splits at the first "=", so "a=b=c" gives the name "a" and the value "b=c".
          int index = pair.indexOf("=");
          if (index == -1) {
            name = pair;
            value = "";
          }
          else {
            name = pair.substring(0, index);
            value = pair.substring(index+1);
          }
          // Only the value passes through ServletUtil.decodeURL. An encoded name is stored
          // undecoded.
          String valueRaw = ServletUtil.decodeURL(value);
          if (valuesByName.get(name) == null) {
            // A list keeps values in query order, duplicates included: "a=2&a=1&a=2" yields
            // {"2","1","2"}, and getParameter returns "2".
            valuesByName.put(name, new ArrayList());
          }
          ((List)valuesByName.get(name)).add(valueRaw);
        }
        for (Map.Entry entry : (Set<Map.Entry>)valuesByName.entrySet()) {
          String name = (String) entry.getKey();
          String[] values = (String[]) ((List)entry.getValue()).toArray(new String[0]);
          parameterMap.put(name, values);
        }
      }
    }
  }

	public String getParameter(String name) {
		this.initParameterMap();
		String[] values = (String[]) this.parameterMap.get(name);
		// A name seen only as "flag" yields {""}, so this returns the empty string rather than
		// null.
		return Util.notEmpty(values) ? values[0] : null;
	}

	public Map getParameterMap() {
		this.initParameterMap();
		// Returns the wrapper's own map, not the container's.
		return this.parameterMap;
	}

	public Enumeration getParameterNames() {
		this.initParameterMap();
		return Collections.enumeration(this.parameterMap.keySet());
	}

	public String[] getParameterValues(String name) {
		this.initParameterMap();
		return (String[]) this.parameterMap.get(name);
	}

	/**
	 * Perform method override for REST request (using X-HTTP-Method-Override header)
	 */
	@Override
	public String getMethod() {
		String realMethod = super.getMethod();
		// The header is honoured only on a real POST that RestUtil treats as REST. A GET with the
		// header keeps GET.
		if ("POST".equals(realMethod) && RestUtil.isRest(this)) {
			String overrideMethod = getHeader("X-HTTP-Method-Override");
			if (Util.notEmpty(overrideMethod)) {
				return overrideMethod;
			}
		}
		return realMethod;
	}
	
}
