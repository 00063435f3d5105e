/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.service.StatusService. When enabled, the Application asks it for the body of each
 * error response that has none.
 */
package org.restlet.service;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

public class StatusService {

  private final boolean enabled;

  public StatusService() {
    this(true);
  }

  public StatusService(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /** The body of an error response; none (null) unless overridden. */
  public Representation getRepresentation(Status status, Request request, Response response) {
    return null;
  }
}
