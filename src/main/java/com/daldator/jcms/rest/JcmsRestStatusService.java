/*
 * Replaces Restlet's default error bodies. For an HTTP request whose client prefers
 * application/json over application/xml, it returns {"status":"<description>"} with the
 * description JSON-escaped. Otherwise it returns a UTF-8 XML document with the description in a
 * status element, sent as TEXT_XML.
 */
package com.daldator.jcms.rest;

import com.fasterxml.jackson.core.util.BufferRecyclers;
import com.daldator.util.Util;
import com.noelios.restlet.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.restlet.service.StatusService;

public class JcmsRestStatusService extends StatusService {

  public JcmsRestStatusService(boolean overwrite) {
    super(overwrite);
  }

  @Override
  public Representation getRepresentation(Status status, Request request, Response response) {
    Representation rep = null;
    if (request instanceof HttpRequest) {
      // Use JSON if the client prefers application/json over application/xml
      final HttpRequest httpRequest = (HttpRequest) request;
      List<Variant> variants = new ArrayList<>();
      variants.add(new Variant(MediaType.APPLICATION_XML));
      variants.add(new Variant(MediaType.APPLICATION_JSON));

      // Only these two variants are compared. When none is chosen, or XML wins, control falls
      // through to the XML body below.
      Variant var = httpRequest.getClientInfo().getPreferredVariant(variants, null);
      if (var != null && MediaType.APPLICATION_JSON.equals(var.getMediaType())) {
        StringBuilder sb = new StringBuilder();
        // quoteAsString escapes quotes, backslashes and control characters, so the description
        // stays inside the JSON string.
        sb.append("{ \"status\":\"")
          .append(BufferRecyclers.getJsonStringEncoder().quoteAsString(status.getDescription()))
          .append("\"}");
        return new StringRepresentation(sb.toString(), MediaType.APPLICATION_JSON);
      }
    }
    rep = new StringRepresentation("<?xml version='1.0' encoding='UTF-8' ?>\n" + Util.surroundWithTag(status.getDescription(), "status"), MediaType.TEXT_XML);
    return rep;
  }

}
