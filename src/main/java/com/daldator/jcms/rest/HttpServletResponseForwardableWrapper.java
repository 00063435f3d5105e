/*
 * Wraps a servlet response so that, while the current request carries the
 * FORWARDED_REST_REQUEST_FLAG attribute set to Boolean.TRUE, body output, status codes, errors,
 * redirects and flushes are all silently dropped. The flag is read from the channel's current
 * servlet request on every call, so setting or clearing it takes effect for later calls. Only the
 * methods overridden here are intercepted, and headers and other calls reach the wrapped response.
 * The forwarded field is only stored and returned, and none of the overrides consult it.
 */
package com.daldator.jcms.rest;

import com.daldator.jcms.Channel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpServletResponseForwardableWrapper extends HttpServletResponseWrapper {
	
	private boolean forwarded = false;
	/**
	 * The request attribute name checked by isForwardedRestRequest. Only Boolean.TRUE enables
	 * discarding, so a string "true" does not.
	 */
	public static String FORWARDED_REST_REQUEST_FLAG = "FORWARDED_REST_REQUEST_FLAG";

	public HttpServletResponseForwardableWrapper(HttpServletResponse response) {
		super(response);
	}

	public boolean isForwarded() {
		return forwarded;
	}

	public void setForwarded(boolean forwarded) {
		this.forwarded = forwarded;
	}

	// OVERRIDE METHODS (those which actually write or send)
	
	@Override
	public PrintWriter getWriter() throws IOException {
		if (! isForwardedRestRequest()) {
			return super.getWriter();
      }
      else return new PrintWriter(new Writer() {
          public void close() throws IOException {
          }
          public void flush() throws IOException {
          }
          public void write(char[] buffer, int offset, int length) throws IOException {
          }
      });
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (! isForwardedRestRequest()) {
			return super.getOutputStream();
		} else return new ServletOutputStream() {

      @Override
      public boolean isReady() {
        // Always reports ready, so non-blocking callers write at once, and each byte is discarded.
        return true;
      }

      @Override
      public void setWriteListener(WriteListener writeListener) {
        // nothing here
      }
      
      @Override
      public void write(int b) throws IOException {
      }
    };
  }

	@Override
	public void flushBuffer() throws IOException {
		if (! isForwardedRestRequest()) {
			super.flushBuffer();
		}
	}
	
	@Override
	public void sendError(int sc) throws IOException {
		if (! isForwardedRestRequest()) {
			super.sendError(sc);
		}
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		if (! isForwardedRestRequest()) {
			super.sendError(sc, msg);
		}
	}
	
	@Override
	public void sendRedirect(String location) throws IOException {
		if (! isForwardedRestRequest()) {
			super.sendRedirect(location);
		}
	}
	
	@Override
	public void setStatus(int sc) {
		if (! isForwardedRestRequest()) {
			super.setStatus(sc);
		}
	}
	
	@Override
	public void setStatus(int sc, String sm) {
		if (! isForwardedRestRequest()) {
			super.setStatus(sc, sm);
		}
	}
	
	private boolean isForwardedRestRequest() {
		HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
		// With no current request, for example outside a request thread, the response behaves
		// normally.
		if (request == null) return false;
		return Boolean.TRUE.equals(request.getAttribute(FORWARDED_REST_REQUEST_FLAG));
	}

}
