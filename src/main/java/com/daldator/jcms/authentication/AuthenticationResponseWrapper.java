package com.daldator.jcms.authentication;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Internal {@link HttpServletResponse} wrapper class to keep under control redirections and errors
 * sent by the authentication chain.
 *
 */
class AuthenticationResponseWrapper extends HttpServletResponseWrapper {

  /** Specify whether or not authentication has redirected the user */
  boolean hasRedirected = false;

  /**
   * Constructor.
   *
   * @param res
   *          The response to wrap
   */
  public AuthenticationResponseWrapper(HttpServletResponse res) {
    super(res);
  }

  /**
   * {@inheritDoc}
   *
   * @see javax.servlet.http.HttpServletResponseWrapper#setStatus(int)
   */
  @Override
  public void setStatus(int sc) {
    super.setStatus(sc);
    // Only 301, 302 and 303 count as redirects; other statuses, such as 307 or 308, leave the flag
    // unchanged.
    if (sc == SC_MOVED_PERMANENTLY || sc == SC_MOVED_TEMPORARILY || sc == SC_SEE_OTHER) {
      hasRedirected = true;
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see javax.servlet.http.HttpServletResponseWrapper#setStatus(int, java.lang.String)
   */
  @Override
  public void setStatus(int sc, String sm) {
    super.setStatus(sc, sm);
    if (sc == SC_MOVED_PERMANENTLY || sc == SC_MOVED_TEMPORARILY || sc == SC_SEE_OTHER) {
      this.hasRedirected = true;
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see javax.servlet.http.HttpServletResponseWrapper#sendRedirect(java.lang.String)
   */
  @Override
  public void sendRedirect(String location) throws IOException {
    // The flag is set only after the delegate returns, so a failing redirect leaves it false.
    super.sendRedirect(location);
    this.hasRedirected = true;
  }

  /**
   * {@inheritDoc}
   *
   * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int)
   */
  @Override
  public void sendError(int sc) throws IOException {
    super.sendError(sc);
    // An error also counts: after sendError the handler has taken over the response, just as with
    // a redirect.
    this.hasRedirected = true;
  }

  /**
   * {@inheritDoc}
   *
   * @see javax.servlet.http.HttpServletResponseWrapper#sendError(int, java.lang.String)
   */
  @Override
  public void sendError(int sc, String msg) throws IOException {
    super.sendError(sc, msg);
    this.hasRedirected = true;
  }

  /**
   * @return true if the authentication chain has redirected the response, false otherwise
   */
  public boolean hasRedirected() {
    return this.hasRedirected;
  }

}
