/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.util.RouteList, the routes of a Router. A copy-on-write list, so that routes can be
 * attached or detached (also while iterating over them) as calls are being routed.
 */
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Route;

public class RouteList extends CopyOnWriteArrayList<Route> {

  private static final long serialVersionUID = 1L;
}
