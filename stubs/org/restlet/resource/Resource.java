/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.resource.Resource, the target of a routed call. The router's Finder builds one per
 * call with (Context, Request, Response) and then calls the handler of the call's method.
 */
package org.restlet.resource;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * A resource lists the variants (media types) it can be represented in. GET is allowed unless
 * {@link #allowGet()} says otherwise; POST, PUT and DELETE are refused unless the matching
 * allowXxx method is overridden to return true. A GET answers the representation of the variant
 * that the client prefers; POST, PUT and DELETE call {@link #post}, {@link #put} and
 * {@link #delete}.
 */
public class Resource {

  private final Context context;
  private final Request request;
  private final Response response;
  private final List<Variant> variants = new ArrayList<Variant>();

  public Resource(Context context, Request request, Response response) {
    this.context = context;
    this.request = request;
    this.response = response;
  }

  public Context getContext() {
    return context;
  }

  public Request getRequest() {
    return request;
  }

  public Response getResponse() {
    return response;
  }

  /** The variants this resource can be represented in, in order of preference. */
  public List<Variant> getVariants() {
    return variants;
  }

  /**
   * The variant the client prefers among {@link #getVariants()}, or null when there is none it
   * accepts.
   */
  public Variant getPreferredVariant() {
    return request.getClientInfo().getPreferredVariant(variants, null);
  }

  /** The representation of the preferred variant, or null. */
  public Representation getPreferredRepresentation() {
    Variant variant = getPreferredVariant();
    return variant == null ? null : getRepresentation(variant);
  }

  /** The representation of this resource in the given variant; null unless overridden. */
  public Representation getRepresentation(Variant variant) {
    return null;
  }

  public boolean allowGet() {
    return true;
  }

  public boolean allowPost() {
    return false;
  }

  public boolean allowPut() {
    return false;
  }

  public boolean allowDelete() {
    return false;
  }

  /** Handles a POST; answers 405 unless overridden. */
  public void post(Representation entity) {
    response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
  }

  /** Handles a PUT; answers 405 unless overridden. */
  public void put(Representation entity) {
    response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
  }

  /** Handles a DELETE; answers 405 unless overridden. */
  public void delete() {
    response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
  }

  /**
   * Answers a GET: 404 when the resource lists no variant, 406 when the client accepts none of
   * them, else the representation of the preferred one.
   */
  public void handleGet() {
    if (variants.isEmpty()) {
      response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      return;
    }
    Variant variant = getPreferredVariant();
    if (variant == null) {
      response.setStatus(Status.CLIENT_ERROR_NOT_ACCEPTABLE);
      return;
    }
    response.setEntity(getRepresentation(variant));
  }

  public void handlePost() {
    post(request.getEntity());
  }

  public void handlePut() {
    put(request.getEntity());
  }

  public void handleDelete() {
    delete();
  }
}
