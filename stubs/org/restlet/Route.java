/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Route, one
 * entry of a Router: a URI template and the restlet that receives the calls it matches.
 */
package org.restlet;

import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.util.Template;

/**
 * Matches the template against the start of the part of the request path not yet routed. When
 * the route is taken, the template variables become request attributes and the matched text is
 * added to the base reference of the resource reference.
 */
public class Route extends Restlet {

  private final Template template;
  private final Restlet next;

  public Route(Router router, String uriPattern, Restlet next) {
    super(router == null ? null : router.getContext());
    this.template = new Template(uriPattern);
    this.next = next;
  }

  public Template getTemplate() {
    return template;
  }

  /** The restlet that receives the calls of this route. */
  public Restlet getNext() {
    return next;
  }

  /** The length of the path that the template matches, or -1 when it does not match. */
  public int match(Request request) {
    return template.match(remainingPath(request));
  }

  @Override
  public void handle(Request request, Response response) {
    Reference ref = request.getResourceRef();
    String path = remainingPath(request);
    int matched = template.parse(path, request.getAttributes());
    if (matched >= 0) {
      String base = ref.getBaseRef() == null ? "" : ref.getBaseRef().toString();
      ref.setBaseRef(new Reference(base + path.substring(0, matched)));
    }
    next.handle(request, response);
  }

  /** The part of the resource reference after its base, without query or fragment. */
  private static String remainingPath(Request request) {
    String remaining = request.getResourceRef().getRemainingPart();
    int end = remaining.length();
    int q = remaining.indexOf('?');
    int hash = remaining.indexOf('#');
    if (q >= 0) {
      end = q;
    }
    if (hash >= 0 && hash < end) {
      end = hash;
    }
    return remaining.substring(0, end);
  }
}
