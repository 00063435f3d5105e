/*
 * Small replacement for the Noelios Restlet Engine 1.1, written for this project:
 * com.noelios.restlet.http.HttpRequest, the Restlet request built from a servlet call: method,
 * URIs (with the servlet mapping as base reference), client address, "Accept" header and body.
 */
package com.noelios.restlet.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.resource.Representation;

import com.noelios.restlet.ext.servlet.ServletCall;

public class HttpRequest extends Request {

  public HttpRequest(ServletCall call) {
    super(Method.valueOf(call.getRequest().getMethod()), new Reference(call.getRequestUri()));
    HttpServletRequest servletRequest = call.getRequest();
    getResourceRef().setBaseRef(new Reference(call.getBaseUri()));
    getClientInfo().setAddress(servletRequest.getRemoteAddr());
    StringBuilder accept = null;
    for (Enumeration<String> e = servletRequest.getHeaders("Accept"); e != null && e.hasMoreElements();) {
      String value = e.nextElement();
      accept = accept == null ? new StringBuilder(value) : accept.append(',').append(value);
    }
    getClientInfo().setAccept(accept == null ? null : accept.toString());
    long length = servletRequest.getContentLengthLong();
    if (length > 0 || (length < 0 && servletRequest.getHeader("Transfer-Encoding") != null)) {
      try {
        setEntity(new ServletEntity(servletRequest, length));
      } catch (IOException e) {
        // The body cannot be read: the request has no entity
      }
    }
  }

  /**
   * The body of a servlet request, read from its input stream. The stream is taken at once: the
   * container then leaves a form body out of the request parameters, so that a parameter lookup
   * made before the resource reads the entity does not consume it.
   */
  private static class ServletEntity extends Representation {

    private final InputStream stream;
    private final long size;

    ServletEntity(HttpServletRequest servletRequest, long size) throws IOException {
      super(MediaType.valueOf(servletRequest.getContentType()));
      this.stream = servletRequest.getInputStream();
      this.size = size;
      if (getMediaType() != null) {
        setCharacterSet(CharacterSet.valueOf(getMediaType().getParameter("charset")));
      }
    }

    @Override
    public InputStream getStream() throws IOException {
      return stream;
    }

    @Override
    public long getSize() {
      return size;
    }
  }
}
