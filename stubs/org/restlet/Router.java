/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Router, which
 * sends each call to the route whose URI template best matches the request path.
 */
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;
import org.restlet.util.RouteList;

/**
 * Routes may be attached and detached while calls are served. A call goes to the route whose
 * template matches the longest start of the path not yet routed; on a tie the route attached
 * first wins. No match answers 404.
 */
public class Router extends Restlet {

  private final RouteList routes = new RouteList();

  public Router(Context context) {
    super(context);
  }

  /** Attaches a restlet (such as a nested application) under a URI template. */
  public Route attach(String uriPattern, Restlet target) {
    Route route = new Route(this, uriPattern, target);
    routes.add(route);
    return route;
  }

  /**
   * Attaches a resource class under a URI template: each matching call builds a new instance of
   * it with (Context, Request, Response).
   */
  public Route attach(String uriPattern, Class<? extends Resource> targetClass) {
    return attach(uriPattern, new Finder(getContext(), targetClass));
  }

  /** Removes every route whose next restlet is the given one. */
  public void detach(Restlet target) {
    for (Route route : routes) {
      if (route.getNext() == target) {
        routes.remove(route);
      }
    }
  }

  public RouteList getRoutes() {
    return routes;
  }

  @Override
  public void handle(Request request, Response response) {
    Route best = null;
    int bestLength = -1;
    for (Route route : routes) {
      int length = route.match(request);
      if (length > bestLength) {
        best = route;
        bestLength = length;
      }
    }
    if (best == null) {
      response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
    } else {
      best.handle(request, response);
    }
  }
}
