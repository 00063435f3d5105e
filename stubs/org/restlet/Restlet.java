/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Restlet, the
 * base of everything that handles a call (applications, routers, routes, finders, redirectors).
 */
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;

public class Restlet {

  private final Context context;

  public Restlet(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /** Handles a call; a plain Restlet leaves the response as it is. */
  public void handle(Request request, Response response) {
  }
}
