/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.data.Request,
 * a call's method, target reference, entity, client information and attributes (routing puts the
 * URI template variables among the attributes).
 */
package org.restlet.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.resource.Representation;

public class Request {

  private final Method method;
  private final Reference resourceRef;
  private Representation entity;
  private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
  private final ClientInfo clientInfo = new ClientInfo();

  public Request(Method method, Reference resourceRef) {
    this.method = method;
    this.resourceRef = resourceRef;
  }

  public Method getMethod() {
    return method;
  }

  public Reference getResourceRef() {
    return resourceRef;
  }

  /** The body of the call, or null when it has none. */
  public Representation getEntity() {
    return entity;
  }

  public void setEntity(Representation entity) {
    this.entity = entity;
  }

  /** Attributes of the call, such as the URI template variables of the route taken. */
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }
}
