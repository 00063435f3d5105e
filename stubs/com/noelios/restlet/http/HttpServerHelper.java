/*
 * Small replacement for the Noelios Restlet Engine 1.1, written for this project:
 * com.noelios.restlet.http.HttpServerHelper, which turns a servlet call into a Restlet request
 * and response, has its server handle them, and writes the response back.
 */
package com.noelios.restlet.http;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Server;
import org.restlet.data.Response;
import org.restlet.data.Status;

import com.noelios.restlet.ext.servlet.ServletCall;

public class HttpServerHelper {

  private static final Logger LOGGER = Logger.getLogger(HttpServerHelper.class.getName());

  private final Server server;

  public HttpServerHelper(Server server) {
    this.server = server;
  }

  public Server getServer() {
    return server;
  }

  /** Handles one call from start to end; failures become a 500 status and are logged. */
  public void handle(ServletCall call) {
    HttpRequest request = new HttpRequest(call);
    Response response = new Response(request);
    try {
      server.handle(request, response);
    } catch (RuntimeException e) {
      LOGGER.log(Level.WARNING, "Unable to handle the call " + request.getResourceRef(), e);
      response.setStatus(Status.SERVER_ERROR_INTERNAL);
      response.setEntity(null);
    }
    try {
      call.sendResponse(response);
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Unable to send the response of " + request.getResourceRef(), e);
    }
  }
}
