/*
 * Replacement, written for this project, for the maker's servlet library: a response that keeps
 * what is written to it instead of sending it.
 */
package com.daldator.servlet.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps a response and captures its body (e.g. of an included page), to be read with
 * {@link #getCaptureAsString()}.
 */
public class CapturingResponseWrapper extends HttpServletResponseWrapper {

  private final ByteArrayOutputStream capture = new ByteArrayOutputStream();
  private ServletOutputStream outputStream;
  private PrintWriter writer;

  public CapturingResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  private String encoding() {
    String encoding = getCharacterEncoding();
    return encoding != null ? encoding : "ISO-8859-1";
  }

  @Override
  public ServletOutputStream getOutputStream() {
    if (writer != null) {
      throw new IllegalStateException("getWriter() has already been called");
    }
    if (outputStream == null) {
      outputStream = new ServletOutputStream() {
        @Override
        public void write(int b) {
          capture.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
          capture.write(b, off, len);
        }

        @Override
        public boolean isReady() {
          return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
      };
    }
    return outputStream;
  }

  @Override
  public PrintWriter getWriter() throws UnsupportedEncodingException {
    if (outputStream != null) {
      throw new IllegalStateException("getOutputStream() has already been called");
    }
    if (writer == null) {
      writer = new PrintWriter(new OutputStreamWriter(capture, encoding()));
    }
    return writer;
  }

  @Override
  public void flushBuffer() {
    if (writer != null) {
      writer.flush();
    }
  }

  @Override
  public void resetBuffer() {
    if (writer != null) {
      writer.flush();
    }
    capture.reset();
  }

  /** Only the capture is reset: the wrapped response is left alone. */
  @Override
  public void reset() {
    resetBuffer();
  }

  @Override
  public boolean isCommitted() {
    return false;
  }

  /**
   * @return what was written to the response, decoded with its character encoding
   */
  public String getCaptureAsString() throws IOException {
    if (writer != null) {
      writer.flush();
    }
    return capture.toString(encoding());
  }
}
