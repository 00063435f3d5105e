/*
 * Runs one request in-process as a container would, with no server. A call is built with its
 * method and paths, given optional headers and a body, and then run through the caller's filters,
 * a new InitFilter and a servlet created by servlet(name) from web.xml. The overrides supply what
 * the mock request lacks: case-insensitive headers, a single body stream, form bodies parsed into
 * parameters on first lookup, and fixed UTF-8 and English. The static CONTEXT is shared by the
 * requests, their sessions and the servlets' configs, so all of them see the same web app
 * directory.
 */
package com.daldator.jcms.test;

import com.daldator.jcms.servlet.InitFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A request served as the container serves it: through the program's InitFilter (which stores the
 * request in the Channel and authenticates it), then through a servlet of WEB-INF/web.xml, created
 * and initialised with the init-params that web.xml declares for it.
 */
public class WebAppCall extends MockHttpServletRequest {

  /** The web application of the calls: the Channel's, with the MIME types that a container knows. */
  private static final MockServletContext CONTEXT = new MockServletContext(
      ((MockServletContext) JcmsTestCaseUtil.getMockServletContext()).parentDir.getPath()) {
    @Override
    public String getMimeType(String file) {
      // The JDK guesses the type from the file name's extension, giving null for an unknown one.
      return URLConnection.guessContentTypeFromName(file);
    }
  };

  /**
   * With no body given, the content length is 0 and the input stream is empty.
   */
  private byte[] body = new byte[0];
  private String contentType;
  /**
   * Set on the first getInputStream, and then also the sign that the body was taken, which stops
   * any later form parsing.
   */
  private ServletInputStream stream;

  public WebAppCall(String method, String servletPath, String pathInfo) {
    // Each call gets its own session, so calls do not share session attributes.
    super(new Session(), "http", "localhost", 80, "", servletPath, pathInfo, "", null, null, null, method, "127.0.0.1");
  }

  public WebAppCall header(String name, String value) {
    // Returns this so that headers and a body can be chained onto the constructor.
    setHeader(name, value);
    return this;
  }

  public WebAppCall body(String type, byte[] bytes) {
    // A type of application/x-www-form-urlencoded makes the body be read as parameters.
    contentType = type;
    body = bytes;
    return this;
  }

  /**
   * Runs this request through the given filters (those that web.xml maps before it), the
   * InitFilter and the servlet; returns the response.
   */
  public MockHttpServletResponse run(HttpServlet servlet, Filter... filters) throws Exception {
    MockHttpServletResponse res = new MockHttpServletResponse(getSession());
    // The caller's filters run first in their given order, then a new InitFilter directly before
    // the servlet.
    List<Filter> chain = new ArrayList<>(Arrays.asList(filters));
    chain.add(new InitFilter());
    for (Filter filter : chain) {
      // Each filter is initialised on every run, with a config named after its simple class name.
      filter.init(new MockFilterConfig(CONTEXT, filter.getClass().getSimpleName(), null));
    }
    doFilter(chain, 0, this, res, servlet);
    return res;
  }

  private static void doFilter(List<Filter> chain, int i, ServletRequest rq, ServletResponse rs, HttpServlet servlet) throws IOException, ServletException {
    // With two caller filters plus InitFilter, indexes 0 to 2 are filters and index 3 reaches the
    // servlet. Each filter gets a chain that continues with the request and response it passes on,
    // so wrappers reach the next step, and a filter that never calls its chain stops the servlet
    // from running.
    if (i == chain.size()) {
      servlet.service(rq, rs);
    } else {
      chain.get(i).doFilter(rq, rs, (q, s) -> doFilter(chain, i + 1, q, s, servlet));
    }
  }

  public static String content(MockHttpServletResponse res) {
    // The bytes are decoded as UTF-8 whatever charset the response declared.
    return new String(res.content.toByteArray(), StandardCharsets.UTF_8);
  }

  /** Creates and initialises the servlet of this name as WEB-INF/web.xml declares it. */
  public static HttpServlet servlet(String name) throws Exception {
    ServletContext context = CONTEXT;
    // web.xml is parsed again on each call, from the real path of CONTEXT.
    NodeList servlets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(context.getRealPath("WEB-INF/web.xml")).getElementsByTagName("servlet");
    for (int i = 0; i < servlets.getLength(); i++) {
      Element servlet = (Element) servlets.item(i);
      if (!name.equals(text(servlet, "servlet-name"))) {
        continue;
      }
      // The class named by servlet-class must be loadable and have a no-argument constructor.
      HttpServlet instance = (HttpServlet) Class.forName(text(servlet, "servlet-class")).getDeclaredConstructor().newInstance();
      NodeList params = servlet.getElementsByTagName("init-param");
      // Init params are looked up among the init-param elements inside this servlet's element
      // only.
      instance.init(new ServletConfig() {
        public String getServletName() {
          return name;
        }

        public ServletContext getServletContext() {
          return context;
        }

        public String getInitParameter(String key) {
          for (int j = 0; j < params.getLength(); j++) {
            if (key.equals(text((Element) params.item(j), "param-name"))) {
              return text((Element) params.item(j), "param-value");
            }
          }
          return null;
        }

        public Enumeration<String> getInitParameterNames() {
          return Collections.emptyEnumeration();
        }
      });
      return instance;
    }
    // Reached only when no servlet-name in web.xml equals the name.
    throw new IllegalArgumentException("No servlet " + name + " in web.xml");
  }

  private static String text(Element parent, String tag) {
    // Uses the first element of that tag below the parent, with its text trimmed.
    return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  // The members that the mock request and session leave out and that a container gives

  private static class Session extends MockHttpSession {
    Session() {
      super(CONTEXT);
    }

    @Override
    public void invalidate() {
      // Only the attributes are dropped, so the same session object stays usable after a logout.
      attributeMap.clear();
    }
  }

  @Override
  public String getQueryString() {
    String query = super.getQueryString();
    // An empty query string is reported as null, as a container reports a request without a query.
    return query == null || query.isEmpty() ? null : query;
  }

  @Override
  public StringBuffer getRequestURL() {
    // Scheme, host and request URI, with no port in the URL.
    return new StringBuffer(getScheme() + "://" + getServerName() + getRequestURI());
  }

  @Override
  public Enumeration getHeaders(String name) {
    // Gives at most one value, since the header map holds one value per name.
    String value = getHeader(name);
    return value == null ? Collections.emptyEnumeration() : Collections.enumeration(Collections.singleton(value));
  }

  @Override
  public String getHeader(String name) {
    // Header names are compared ignoring case, as HTTP does; if two keys differ only in case,
    // whichever the map iterates first wins.
    for (Object key : headerMap.keySet()) {
      if (((String) key).equalsIgnoreCase(name)) {
        return (String) headerMap.get(key);
      }
    }
    return null;
  }

  /**
   * Ignored, so the encoding stays UTF-8 whatever a filter sets.
   */
  @Override
  public void setCharacterEncoding(String encoding) {
  }

  @Override
  public String getCharacterEncoding() {
    return "UTF-8";
  }

  @Override
  public int getContentLength() {
    // The length of the body given through body(), 0 without one.
    return body.length;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  /**
   * As a container does: the first parameter lookup reads a form body into the parameters, unless
   * the body stream was taken before.
   */
  private void readFormBody() {
    // Reading the form through getInputStream sets stream, so the form is parsed at most once, and
    // never after the servlet has taken the stream itself.
    if (stream == null && "application/x-www-form-urlencoded".equals(contentType)) {
      byte[] form;
      try {
        form = getInputStream().readAllBytes();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      // Pieces are split on & and URL-decoded; for example "a=1&a=2&b" gives a as [1, 2] and b as
      // [""], added after any values the request already held.
      for (String pair : new String(form, StandardCharsets.UTF_8).split("&")) {
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String[] old = parameterMap.get(name);
        // A repeated name grows its array by one so the new value goes last.
        String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
        values[values.length - 1] = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        parameterMap.put(name, values);
      }
    }
  }

  @Override
  public String[] getParameterValues(String key) {
    readFormBody();
    return super.getParameterValues(key);
  }

  @Override
  public Map getParameterMap() {
    readFormBody();
    return super.getParameterMap();
  }

  @Override
  public Enumeration getParameterNames() {
    readFormBody();
    return super.getParameterNames();
  }

  /** The body, one stream per request as a container gives: it is read once. */
  @Override
  public ServletInputStream getInputStream() {
    // Every call returns the same stream, so bytes read through one reference are gone for the
    // others.
    if (stream != null) {
      return stream;
    }
    InputStream in = new ByteArrayInputStream(body);
    return stream = new ServletInputStream() {
      public int read() throws IOException {
        return in.read();
      }

      public boolean isFinished() {
        return false;
      }

      public boolean isReady() {
        return true;
      }

      public void setReadListener(ReadListener listener) {
      }
    };
  }

  @Override
  public Locale getLocale() {
    // Every call reports English, whatever Accept-Language header is set.
    return Locale.ENGLISH;
  }

  @Override
  public ServletContext getServletContext() {
    // The same context as the session and the servlets created by servlet(name).
    return CONTEXT;
  }
}
