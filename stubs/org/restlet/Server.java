/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Server, the
 * server connector that hands the calls it receives to its target (the component).
 */
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;

public class Server extends Restlet {

  private final Restlet target;

  public Server(Context context, Restlet target) {
    super(context);
    this.target = target;
  }

  @Override
  public void handle(Request request, Response response) {
    target.handle(request, response);
  }
}
