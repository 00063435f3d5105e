/*
 * Replacement, written for this project, for the maker's servlet library: a request whose body is
 * read once and kept, so that it can be read again.
 */
package com.daldator.servlet.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Wraps a request: its body is read whole on first use and kept in memory, and each call to
 * {@link #getInputStream()} or {@link #getReader()} reads it from the start.
 */
public class CachedServletRequest extends HttpServletRequestWrapper {

  private byte[] body;

  public CachedServletRequest(HttpServletRequest request) {
    super(request);
  }

  private synchronized byte[] getBody() throws IOException {
    if (body == null) {
      body = IOUtils.toByteArray(super.getInputStream());
    }
    return body;
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    final ByteArrayInputStream in = new ByteArrayInputStream(getBody());
    return new ServletInputStream() {
      @Override
      public int read() {
        return in.read();
      }

      @Override
      public int read(byte[] b, int off, int len) {
        return in.read(b, off, len);
      }

      @Override
      public boolean isFinished() {
        return in.available() == 0;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(ReadListener readListener) {
        throw new IllegalStateException("The body is already read");
      }
    };
  }

  @Override
  public BufferedReader getReader() throws IOException {
    String encoding = getCharacterEncoding();
    return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "ISO-8859-1"));
  }

  @Override
  public int getContentLength() {
    return body != null ? body.length : super.getContentLength();
  }

  @Override
  public long getContentLengthLong() {
    return body != null ? body.length : super.getContentLengthLong();
  }
}
