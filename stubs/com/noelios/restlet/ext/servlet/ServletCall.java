/*
 * Small replacement for the Noelios Restlet Engine 1.1, written for this project:
 * com.noelios.restlet.ext.servlet.ServletCall, one servlet request and response seen as a
 * Restlet call: it gives the URIs of the request and writes a Restlet Response back.
 */
package com.noelios.restlet.ext.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.Server;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

public class ServletCall {

  private final Server server;
  private final HttpServletRequest request;
  private final HttpServletResponse response;

  public ServletCall(Server server, HttpServletRequest request, HttpServletResponse response) {
    this.server = server;
    this.request = request;
    this.response = response;
  }

  public Server getServer() {
    return server;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  /** "scheme://host:port", taken from the request URL. */
  private String getHostPart() {
    String url = request.getRequestURL().toString();
    String uri = request.getRequestURI();
    return url.endsWith(uri) ? url.substring(0, url.length() - uri.length()) : url;
  }

  /** The full URI of the request as the client sent it (not decoded), query included. */
  public String getRequestUri() {
    String query = request.getQueryString();
    return getHostPart() + request.getRequestURI() + (query == null ? "" : "?" + query);
  }

  /**
   * The URI of the servlet mapping (context path and servlet path): the base below which the
   * routes are matched.
   */
  public String getBaseUri() {
    String uri = request.getRequestURI();
    String prefix = request.getContextPath() + request.getServletPath();
    if (!uri.startsWith(prefix)) {
      String pathInfo = request.getPathInfo();
      prefix = pathInfo != null && uri.endsWith(pathInfo) ? uri.substring(0, uri.length() - pathInfo.length()) : uri;
    }
    return getHostPart() + prefix;
  }

  /**
   * Writes the status, the headers and the entity (except for HEAD) of the Restlet response. Does
   * nothing once the servlet response is committed, for instance after a forward.
   */
  public void sendResponse(Response restletResponse) throws IOException {
    if (response.isCommitted()) {
      return;
    }
    Status status = restletResponse.getStatus();
    response.setStatus(status.getCode());
    if (restletResponse.getServerInfo().getAgent() != null) {
      response.setHeader("Server", restletResponse.getServerInfo().getAgent());
    }
    if (restletResponse.getRedirectRef() != null) {
      response.setHeader("Location", restletResponse.getRedirectRef().toString());
    }
    if (!restletResponse.getAllowedMethods().isEmpty()) {
      StringBuilder allow = new StringBuilder();
      for (Iterator<Method> it = restletResponse.getAllowedMethods().iterator(); it.hasNext();) {
        allow.append(it.next().getName()).append(it.hasNext() ? ", " : "");
      }
      response.setHeader("Allow", allow.toString());
    }
    Representation entity = restletResponse.getEntity();
    if (entity == null) {
      if (status.getCode() != 204 && status.getCode() != 304) {
        response.setContentLength(0);
      }
      return;
    }
    MediaType mediaType = entity.getMediaType();
    if (mediaType != null) {
      CharacterSet charset = entity.getCharacterSet();
      boolean hasCharset = mediaType.getParameter("charset") != null;
      response.setHeader("Content-Type", mediaType + (charset != null && !hasCharset ? "; charset=" + charset.getName() : ""));
    }
    if (entity.getLanguage() != null) {
      response.setHeader("Content-Language", entity.getLanguage());
    }
    long size = entity.getSize();
    if (size >= 0) {
      response.setContentLengthLong(size);
    }
    if (!"HEAD".equalsIgnoreCase(request.getMethod())) {
      OutputStream out = response.getOutputStream();
      entity.write(out);
      out.flush();
    }
  }
}
