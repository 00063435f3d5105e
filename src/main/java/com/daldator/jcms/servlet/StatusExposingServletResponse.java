package com.daldator.jcms.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A {@link HttpServletResponseWrapper} for use in a Servlet Filter. Instances
 * of this class can get the server error code in a servlet filter after the
 * execution of a set of chained filters.
 */
public class StatusExposingServletResponse extends HttpServletResponseWrapper {
  
  /**
   * Starts at 200 so a response whose status is never set is reported as OK.
   */
  private int httpStatus = HttpServletResponse.SC_OK;
  
  public StatusExposingServletResponse(HttpServletResponse response) {
    super(response);
  }
  
  @Override
  public void sendError(int httpStatus) throws IOException {
    this.httpStatus = httpStatus;
    super.sendError(httpStatus);
  }
  
  @Override
  public void sendError(int httpStatus, String theString) throws IOException {
    this.httpStatus = httpStatus;
    super.sendError(httpStatus, theString);
  }
  
  @Override
  public void sendRedirect(String theString) throws IOException {
    // A redirect sets 302 in the container without going through setStatus, so the status is
    // recorded here as well.
    httpStatus = HttpServletResponse.SC_MOVED_TEMPORARILY;
    super.sendRedirect(theString);
  }
  
  @Override
  public void setStatus(int httpStatus) {
    this.httpStatus = httpStatus;
    super.setStatus(httpStatus);
  }

  /**
   * Only reflects calls made through this wrapper after it was created.
   */
  public int getStatus() {
    return httpStatus;
  }

}
