/*
 * Records what servlet and filter code does to a response so that tests can read it back: status,
 * headers, cookies, redirection and the bytes of the body. Headers are kept by lower-cased name,
 * so lookups ignore case and getHeaderNames returns lower-cased names. The body goes to one
 * in-memory buffer through either the output stream or the writer, never both. sendError,
 * sendRedirect and flushBuffer mark the response committed, after which sendError, sendRedirect,
 * resetBuffer and reset throw IllegalStateException. The writer takes the character encoding once,
 * on the first getWriter call, so setContentType or setCharacterEncoding must come before it to
 * change the bytes written.
 */
package com.daldator.jcms.test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Mock HttpServletResponse used during servlet and filter tests: it keeps the status, the headers,
 * the cookies, the redirection and the content written.
 */
@SuppressWarnings("deprecation")
public class MockHttpServletResponse implements HttpServletResponse {

  final HttpSession session;

  int status = SC_OK;
  String statusMessage;
  String redirectedUrl;
  String contentType;
  String characterEncoding = StandardCharsets.UTF_8.name();
  Locale locale = Locale.getDefault();
  int bufferSize = 8192;
  /**
   * Set by sendError, sendRedirect and flushBuffer, and cleared by no method here.
   */
  boolean committed = false;

  /** Header values by lower case name. */
  final Map<String, List<String>> headerMap = new LinkedHashMap<>();
  final List<Cookie> cookies = new ArrayList<>();
  /**
   * Shared target of both the output stream and the writer, emptied by resetBuffer.
   */
  final ByteArrayOutputStream content = new ByteArrayOutputStream();

  /**
   * At most one of these two is created; each getter throws IllegalStateException once the other
   * exists.
   */
  private ServletOutputStream outputStream;
  private PrintWriter writer;

  public MockHttpServletResponse(HttpSession session) {
    this.session = session;
  }

  // ------------------------------------------------------------------------------------------
  // HttpServletResponse
  // ------------------------------------------------------------------------------------------

  public void addCookie(Cookie cookie) {
    cookies.add(cookie);
  }

  public boolean containsHeader(String name) {
    // Lower-casing with Locale.ROOT matches the keys written by setHeader and addHeader, so
    // "Content-Type" and "content-type" hit the same entry.
    return headerMap.containsKey(name.toLowerCase(Locale.ROOT));
  }

  public String encodeURL(String url) {
    return url;
  }

  public String encodeRedirectURL(String url) {
    return url;
  }

  public String encodeUrl(String url) {
    return url;
  }

  public String encodeRedirectUrl(String url) {
    return url;
  }

  /**
   * A second sendError, or one after a redirect or a flush, throws because the response is already
   * committed; sendError(int) passes a null message.
   */
  public void sendError(int sc, String msg) throws IOException {
    checkNotCommitted();
    this.status = sc;
    this.statusMessage = msg;
    this.committed = true;
  }

  public void sendError(int sc) throws IOException {
    sendError(sc, null);
  }

  /**
   * Status 302 and the Location header are both recorded, so a test can check either redirectedUrl
   * or getHeader("location").
   */
  public void sendRedirect(String location) throws IOException {
    checkNotCommitted();
    this.status = SC_MOVED_TEMPORARILY;
    this.redirectedUrl = location;
    setHeader("Location", location);
    this.committed = true;
  }

  private static String formatDate(long date) {
    // A new formatter per call, since SimpleDateFormat is not thread-safe; for example, 0 gives
    // "Thu, 01 Jan 1970 00:00:00 GMT".
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.format(new Date(date));
  }

  public void setDateHeader(String name, long date) {
    setHeader(name, formatDate(date));
  }

  public void addDateHeader(String name, long date) {
    addHeader(name, formatDate(date));
  }

  /**
   * Replaces every earlier value of the name with a one-element list, whereas addHeader appends
   * and creates the list on first use.
   */
  public void setHeader(String name, String value) {
    List<String> values = new ArrayList<>();
    values.add(value);
    headerMap.put(name.toLowerCase(Locale.ROOT), values);
  }

  public void addHeader(String name, String value) {
    headerMap.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(value);
  }

  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
  }

  public void addIntHeader(String name, int value) {
    addHeader(name, String.valueOf(value));
  }

  public void setStatus(int sc) {
    this.status = sc;
  }

  public void setStatus(int sc, String sm) {
    this.status = sc;
    this.statusMessage = sm;
  }

  public int getStatus() {
    return status;
  }

  public String getHeader(String name) {
    List<String> values = headerMap.get(name.toLowerCase(Locale.ROOT));
    // Only the first value of a multi-valued header is returned, and null when the name was never
    // set.
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  public Collection<String> getHeaders(String name) {
    List<String> values = headerMap.get(name.toLowerCase(Locale.ROOT));
    // Copies are returned, so a caller changing the collection does not change the recorded
    // headers.
    return values == null ? new ArrayList<String>() : new ArrayList<>(values);
  }

  public Collection<String> getHeaderNames() {
    return new ArrayList<>(headerMap.keySet());
  }

  // ------------------------------------------------------------------------------------------
  // ServletResponse
  // ------------------------------------------------------------------------------------------

  public String getCharacterEncoding() {
    return characterEncoding;
  }

  public String getContentType() {
    return contentType;
  }

  public ServletOutputStream getOutputStream() throws IOException {
    if (writer != null) {
      throw new IllegalStateException("getWriter() has already been called");
    }
    if (outputStream == null) {
      // Created once on first call; each byte goes straight to content, and isReady is always true
      // because memory writes do not block.
      outputStream = new ServletOutputStream() {
        @Override
        public void write(int b) throws IOException {
          content.write(b);
        }

        @Override
        public boolean isReady() {
          return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
          NotImplementedException.throwNewException("setWriteListener");
        }
      };
    }
    return outputStream;
  }

  public PrintWriter getWriter() throws IOException {
    if (outputStream != null) {
      throw new IllegalStateException("getOutputStream() has already been called");
    }
    if (writer == null) {
      // Autoflush applies only to println, printf and format, so text from print stays in the
      // writer until flushBuffer or a flush.
      writer = new PrintWriter(new OutputStreamWriter(content, characterEncoding), true);
    }
    return writer;
  }

  public void setCharacterEncoding(String charset) {
    this.characterEncoding = charset;
  }

  public void setContentLength(int len) {
    setIntHeader("Content-Length", len);
  }

  public void setContentLengthLong(long len) {
    setHeader("Content-Length", String.valueOf(len));
  }

  public void setContentType(String type) {
    this.contentType = type;
    if (type != null) {
      // For "text/html; charset=ISO-8859-1" the encoding becomes "ISO-8859-1"; a type without
      // "charset=" keeps the current encoding, and a null type records no header.
      int index = type.toLowerCase(Locale.ROOT).indexOf("charset=");
      if (index >= 0) {
        this.characterEncoding = type.substring(index + "charset=".length()).trim();
      }
      setHeader("Content-Type", type);
    }
  }

  public void setBufferSize(int size) {
    this.bufferSize = size;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public void flushBuffer() throws IOException {
    if (writer != null) {
      writer.flush();
    }
    // Commits even when nothing was written or only the output stream was used.
    committed = true;
  }

  public void resetBuffer() {
    checkNotCommitted();
    content.reset();
  }

  public boolean isCommitted() {
    return committed;
  }

  public void reset() {
    // resetBuffer runs first, so a committed response throws before status, headers and cookies
    // are cleared; redirectedUrl, contentType and characterEncoding are left as they are.
    resetBuffer();
    status = SC_OK;
    statusMessage = null;
    headerMap.clear();
    cookies.clear();
  }

  public void setLocale(Locale loc) {
    this.locale = loc;
  }

  public Locale getLocale() {
    return locale;
  }

  private void checkNotCommitted() {
    if (committed) {
      throw new IllegalStateException("Response already committed");
    }
  }

}
