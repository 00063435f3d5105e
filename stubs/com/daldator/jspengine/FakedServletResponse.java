/*
 * Replacement, written for this project, for the maker's JSP engine library: an HTTP response held
 * in memory, whose body goes to a given stream, to render pages outside a request.
 */
package com.daldator.jspengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response whose body is written to a stream (or kept in memory), and whose status, headers and
 * cookies are held in memory.
 */
public class FakedServletResponse implements HttpServletResponse {

  private final OutputStream out;
  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final List<Cookie> cookies = new ArrayList<>();
  private int status = SC_OK;
  private String characterEncoding = "ISO-8859-1";
  private String contentType;
  private Locale locale = Locale.getDefault();
  private int bufferSize = 8192;
  private boolean committed;
  private ServletOutputStream outputStream;
  private PrintWriter writer;

  /**
   * A response whose body is kept in memory.
   */
  public FakedServletResponse() {
    this(new ByteArrayOutputStream());
  }

  /**
   * @param out receives the body of the response; it is flushed but not closed
   */
  public FakedServletResponse(OutputStream out) {
    this.out = out;
  }

  // -- HttpServletResponse --------------------------------------------------

  @Override
  public void addCookie(Cookie cookie) {
    cookies.add(cookie);
  }

  @Override
  public boolean containsHeader(String name) {
    return headers.containsKey(name);
  }

  @Override
  public String encodeURL(String url) {
    return url;
  }

  @Override
  public String encodeRedirectURL(String url) {
    return url;
  }

  @Override
  @Deprecated
  public String encodeUrl(String url) {
    return url;
  }

  @Override
  @Deprecated
  public String encodeRedirectUrl(String url) {
    return url;
  }

  @Override
  public void sendError(int sc, String msg) {
    // Only the status is kept and the response is marked committed. Unlike the Servlet API, the
    // message is dropped and no error page is written.
    status = sc;
    committed = true;
  }

  @Override
  public void sendError(int sc) {
    sendError(sc, null);
  }

  @Override
  public void sendRedirect(String location) {
    // The location is stored as given, not made absolute as in the Servlet API.
    status = SC_FOUND;
    setHeader("Location", location);
    committed = true;
  }

  private static String formatDate(long date) {
    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date(date));
  }

  @Override
  public void setDateHeader(String name, long date) {
    setHeader(name, formatDate(date));
  }

  @Override
  public void addDateHeader(String name, long date) {
    addHeader(name, formatDate(date));
  }

  @Override
  public void setHeader(String name, String value) {
    headers.remove(name);
    addHeader(name, value);
  }

  @Override
  public void addHeader(String name, String value) {
    if (value != null) {
      headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
  }

  @Override
  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
  }

  @Override
  public void addIntHeader(String name, int value) {
    addHeader(name, String.valueOf(value));
  }

  @Override
  public void setStatus(int sc) {
    status = sc;
  }

  @Override
  @Deprecated
  public void setStatus(int sc, String sm) {
    status = sc;
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public String getHeader(String name) {
    List<String> values = headers.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public Collection<String> getHeaders(String name) {
    List<String> values = headers.get(name);
    return values == null ? Collections.<String>emptyList() : new ArrayList<>(values);
  }

  @Override
  public Collection<String> getHeaderNames() {
    return new ArrayList<>(headers.keySet());
  }

  // -- ServletResponse ------------------------------------------------------

  @Override
  public String getCharacterEncoding() {
    return characterEncoding;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public ServletOutputStream getOutputStream() {
    if (writer != null) {
      throw new IllegalStateException("getWriter() has already been called");
    }
    if (outputStream == null) {
      outputStream = new ServletOutputStream() {
        @Override
        public void write(int b) throws IOException {
          committed = true;
          out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          committed = true;
          out.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
          out.flush();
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
  public PrintWriter getWriter() throws IOException {
    if (outputStream != null) {
      throw new IllegalStateException("getOutputStream() has already been called");
    }
    if (writer == null) {
      // The response counts as committed as soon as the writer is taken, before anything is
      // written. The Servlet API commits only on flush.
      committed = true;
      writer = new PrintWriter(new OutputStreamWriter(out, characterEncoding));
    }
    return writer;
  }

  @Override
  public void setCharacterEncoding(String charset) {
    if (writer == null && charset != null) {
      characterEncoding = charset;
      if (contentType != null) {
        contentType = contentType.replaceAll(";\\s*charset=[^;]*", "") + ";charset=" + charset;
      }
    }
  }

  @Override
  public void setContentLength(int len) {
    setIntHeader("Content-Length", len);
  }

  @Override
  public void setContentLengthLong(long len) {
    setHeader("Content-Length", String.valueOf(len));
  }

  @Override
  public void setContentType(String type) {
    if (type == null) {
      contentType = null;
      return;
    }
    int i = type.toLowerCase().indexOf("charset=");
    if (i >= 0) {
      String charset = type.substring(i + "charset=".length()).trim();
      int end = charset.indexOf(';');
      setCharacterEncoding(end >= 0 ? charset.substring(0, end) : charset);
    }
    contentType = type;
  }

  @Override
  public void setBufferSize(int size) {
    bufferSize = size;
  }

  @Override
  public int getBufferSize() {
    return bufferSize;
  }

  @Override
  public void flushBuffer() throws IOException {
    if (writer != null) {
      writer.flush();
    }
    out.flush();
  }

  @Override
  public void resetBuffer() {
    // Nothing is discarded, because bytes go straight to the stream and bufferSize has no effect.
    // On an uncommitted response this does nothing.
    if (committed) {
      throw new IllegalStateException("Response already committed");
    }
  }

  @Override
  public boolean isCommitted() {
    return committed;
  }

  @Override
  public void reset() {
    resetBuffer();
    headers.clear();
    cookies.clear();
    status = SC_OK;
  }

  @Override
  public void setLocale(Locale loc) {
    // Only the locale is stored. Content-Language and the charset are not set from it, as the
    // Servlet API does.
    if (loc != null) {
      locale = loc;
    }
  }

  @Override
  public Locale getLocale() {
    return locale;
  }
}
