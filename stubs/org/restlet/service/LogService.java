/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.service.LogService, the access log of a Component: one line per call, through
 * java.util.logging (logger "org.restlet.LogService"), while enabled.
 */
package org.restlet.service;

import java.util.logging.Logger;

import org.restlet.data.Request;
import org.restlet.data.Response;

public class LogService {

  private static final Logger LOGGER = Logger.getLogger("org.restlet.LogService");

  private boolean enabled = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** Logs one call: client address, method, URI, status and duration. */
  public void log(Request request, Response response, long durationMillis) {
    LOGGER.info(request.getClientInfo().getAddress() + " " + request.getMethod() + " " + request.getResourceRef()
        + " " + response.getStatus().getCode() + " " + durationMillis + "ms");
  }
}
