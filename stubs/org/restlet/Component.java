/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Component,
 * which holds the application that a server connector serves and logs each call through its
 * LogService.
 */
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.service.LogService;

public class Component extends Restlet {

  private final Restlet target;
  private final LogService logService = new LogService();

  public Component(Context context, Restlet target) {
    super(context);
    this.target = target;
  }

  public LogService getLogService() {
    return logService;
  }

  @Override
  public void handle(Request request, Response response) {
    long start = System.currentTimeMillis();
    if (target != null) {
      target.handle(request, response);
    }
    if (logService.isEnabled()) {
      logService.log(request, response, System.currentTimeMillis() - start);
    }
  }
}
