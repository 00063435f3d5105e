/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.data.Response,
 * the status, entity, redirection and server information that answer a request.
 */
package org.restlet.data;

import java.util.LinkedHashSet;
import java.util.Set;

import org.restlet.resource.Representation;

public class Response {

  private final Request request;
  private Status status = Status.SUCCESS_OK;
  private Representation entity;
  private Reference redirectRef;
  private final ServerInfo serverInfo = new ServerInfo();
  private final Set<Method> allowedMethods = new LinkedHashSet<Method>();

  public Response(Request request) {
    this.request = request;
  }

  public Request getRequest() {
    return request;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  /** Sets the status with a description of this call, such as an error message. */
  public void setStatus(Status status, String description) {
    this.status = new Status(status, description);
  }

  public Representation getEntity() {
    return entity;
  }

  public void setEntity(Representation entity) {
    this.entity = entity;
  }

  /** The target of a redirection or the location of a created resource (the "Location" header). */
  public Reference getRedirectRef() {
    return redirectRef;
  }

  public void setRedirectRef(Reference redirectRef) {
    this.redirectRef = redirectRef;
  }

  public ServerInfo getServerInfo() {
    return serverInfo;
  }

  /** The methods that the target allows, sent as the "Allow" header with a 405 status. */
  public Set<Method> getAllowedMethods() {
    return allowedMethods;
  }
}
