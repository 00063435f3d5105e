/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Context, the
 * context shared by an application and the restlets and resources it creates.
 */
package org.restlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Context {

  private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

  /** Attributes shared by the application's restlets. */
  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
