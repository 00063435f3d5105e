package com.daldator.jcms.rest.resources;

import com.daldator.jcms.rest.DataRestResource;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * "/WhoAmI": returns the logged member, as XML or JSON like any data. Without a logged member the
 * status is 401 (unauthorized).
 */
public class WhoAmIResource extends DataRestResource {

  public WhoAmIResource(Context context, Request request, Response response) {
    super(context, request, response);

    data = getLoggedMember();
    if (data == null) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
    }
  }

}
