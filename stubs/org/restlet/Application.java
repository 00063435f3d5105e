/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Application.
 * An application builds its root restlet (usually a Router) once, hands each call to it, turns
 * an uncaught failure into a 500 status and lets its StatusService give error statuses a body.
 */
package org.restlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.service.StatusService;

public class Application extends Restlet {

  private static final Logger LOGGER = Logger.getLogger(Application.class.getName());

  private volatile Restlet root;
  private StatusService statusService = new StatusService();

  public Application(Context context) {
    super(context);
  }

  /** Creates the restlet that receives the calls; null unless overridden. */
  public Restlet createRoot() {
    return null;
  }

  public String getName() {
    return getClass().getSimpleName();
  }

  public StatusService getStatusService() {
    return statusService;
  }

  public void setStatusService(StatusService statusService) {
    this.statusService = statusService;
  }

  /** Creates the root restlet, once. */
  public synchronized void start() {
    if (root == null) {
      root = createRoot();
    }
  }

  @Override
  public void handle(Request request, Response response) {
    if (root == null) {
      start();
    }
    try {
      if (root == null) {
        response.setStatus(Status.SERVER_ERROR_INTERNAL, "The application " + getName() + " has no root");
      } else {
        root.handle(request, response);
      }
    } catch (RuntimeException e) {
      LOGGER.log(Level.WARNING, "Unhandled exception in the application " + getName(), e);
      response.setStatus(Status.SERVER_ERROR_INTERNAL);
      response.setEntity(null);
    }
    StatusService service = statusService;
    if (service != null && service.isEnabled() && response.getStatus().isError() && response.getEntity() == null) {
      Representation body = service.getRepresentation(response.getStatus(), request, response);
      if (body != null) {
        response.setEntity(body);
      }
    }
  }
}
