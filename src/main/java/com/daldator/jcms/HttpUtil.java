package com.daldator.jcms;

import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.owasp.encoder.Encode;

/**
 * HTTP helpers of the JSPs, servlets and form handlers:
 * <ul>
 * <li>encoding of untrusted values for HTML, attributes, JavaScript, URLs and XML;</li>
 * <li>reading of request parameters validated against a pattern, a list of values, or as data
 * ids;</li>
 * <li>validation of the URLs the users may be redirected to;</li>
 * <li>Cross-Site Request Forgery (CSRF) prevention: each session gets a random token, kept in the
 * "csrftoken" session attribute, which every request performing an operation must send back in
 * the "csrftoken" parameter. On login the token is also bound to the member, so that it stays
 * valid for the requests of that member.</li>
 * </ul>
 */
public final class HttpUtil {

  private static final Logger logger = Logger.getLogger(HttpUtil.class);

  /**
   * Name of the request parameter and of the session attribute holding the CSRF token.
   */
  public static final String CSRF_TOKEN_PARAM = "csrftoken";

  /**
   * Property enabling the CSRF checks of the form handlers, true by default.
   */
  public static final String CSRF_ENABLED_PROP = "channel.security.csrf.enabled";

  /**
   * Property listing, separated by commas or spaces, the prefixes of the absolute URLs (other than
   * the site's own) that users may be redirected to.
   */
  public static final String AUTHORIZED_REDIRECT_URLS_PROP = "channel.security.redirect.authorized-urls";

  /** Ids of data: "c_1234", "$id.foo.bar"... */
  private static final Pattern DATA_ID_PATTERN = Pattern.compile("^\\$?[0-9a-zA-Z_\\-\\.]+$");

  private static final Pattern ALPHANUM_PATTERN = Pattern.compile("^[0-9a-zA-Z_\\-]+$");

  private static final Pattern URL_SCHEME_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*", Pattern.DOTALL);

  private static final SecureRandom RANDOM = new SecureRandom();

  /** CSRF tokens of the logged members, by member id. */
  private static final Map<String, String> memberCSRFTokens = new ConcurrentHashMap<>();

  private HttpUtil() {
  }

  // ---------------------------------------------------------------------------------------------
  // Encoding
  // ---------------------------------------------------------------------------------------------

  /**
   * @param str an untrusted text, may be null
   * @return the text encoded to be written in HTML content, "" for null
   */
  public static String encodeForHTML(String str) {
    return str == null ? "" : Encode.forHtml(str);
  }

  /**
   * @param str an untrusted text, may be null
   * @return the text encoded to be written in an HTML attribute value, "" for null
   */
  public static String encodeForHTMLAttribute(String str) {
    return str == null ? "" : Encode.forHtmlAttribute(str);
  }

  /**
   * Encodes for an HTML attribute a text which may already hold HTML entities, such as the titles
   * of the data, which are stored escaped: with <code>unescapeFirst</code> the entities are
   * decoded before the encoding, so they are not encoded twice.
   *
   * @param str a text, may be null
   * @param unescapeFirst true if the text holds HTML entities
   * @return the encoded text, "" for null
   */
  public static String encodeForHTMLAttribute(String str, boolean unescapeFirst) {
    if (str == null) {
      return "";
    }
    return encodeForHTMLAttribute(unescapeFirst ? JcmsUtil.unescapeHtml(str) : str);
  }

  /**
   * @param str an untrusted text, may be null
   * @return the text encoded to be written in a JavaScript string literal, "" for null
   */
  public static String encodeForJavaScript(String str) {
    return str == null ? "" : Encode.forJavaScript(str);
  }

  /**
   * @param str an untrusted text, may be null
   * @return the text encoded (UTF-8) to be used as a component of a URL, "" for null
   */
  public static String encodeForURL(String str) {
    if (str == null) {
      return "";
    }
    try {
      return URLEncoder.encode(str, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param str an untrusted text, may be null
   * @return the text encoded to be written in XML content, "" for null
   */
  public static String encodeForXML(String str) {
    return str == null ? "" : Encode.forXml(str);
  }

  /**
   * @param str an untrusted text, may be null
   * @return the text encoded to be written in an XML attribute value, "" for null
   */
  public static String encodeForXMLAttribute(String str) {
    return str == null ? "" : Encode.forXmlAttribute(str);
  }

  // ---------------------------------------------------------------------------------------------
  // Validation
  // ---------------------------------------------------------------------------------------------

  /**
   * @param value a value, may be null
   * @param regex a regular expression the whole value must match
   * @return the value when it matches, null otherwise
   */
  public static String validateString(String value, String regex) {
    if (value == null || regex == null) {
      return null;
    }
    return Pattern.matches(regex, value) ? value : null;
  }

  /**
   * @param values values, may be null
   * @param regex a regular expression each whole value must match
   * @return the values which match, in their order; null for null values
   */
  public static String[] validateStringValues(String[] values, String regex) {
    if (values == null) {
      return null;
    }
    List<String> list = new ArrayList<>(values.length);
    for (String value : values) {
      if (validateString(value, regex) != null) {
        list.add(value);
      } else if (value != null && logger.isDebugEnabled()) {
        logger.debug("Invalid value '" + value + "' does not match " + regex);
      }
    }
    return list.toArray(new String[list.size()]);
  }

  // ---------------------------------------------------------------------------------------------
  // Request parameters
  // ---------------------------------------------------------------------------------------------

  /**
   * @return true if the request has the parameter, whatever its value
   */
  public static boolean hasParameter(HttpServletRequest request, String name) {
    return request != null && name != null && request.getParameter(name) != null;
  }

  /**
   * @return the value of the parameter as a boolean, or the default value when it is missing or is
   *         not a boolean
   */
  public static boolean getBooleanParameter(HttpServletRequest request, String name, boolean defaultValue) {
    return Util.toBoolean(request.getParameter(name), defaultValue);
  }

  /**
   * @return the value of the parameter as an int, or the default value when it is missing or is
   *         not a number
   */
  public static int getIntParameter(HttpServletRequest request, String name, int defaultValue) {
    return Util.toInt(request.getParameter(name), defaultValue);
  }

  /**
   * Returns the value of a parameter as sent: the caller must encode it wherever it writes it.
   *
   * @return the value of the parameter, or the default value when it is missing
   */
  public static String getUntrustedStringParameter(HttpServletRequest request, String name, String defaultValue) {
    String value = request.getParameter(name);
    return value == null ? defaultValue : value;
  }

  /**
   * @return the value of the parameter when it is made of letters, digits, '_' and '-' only, the
   *         default value otherwise
   */
  public static String getAlphaNumParameter(HttpServletRequest request, String name, String defaultValue) {
    String value = request.getParameter(name);
    return value != null && ALPHANUM_PATTERN.matcher(value).matches() ? value : defaultValue;
  }

  /**
   * @param regex a regular expression the whole value must match
   * @return the value of the parameter when it matches, the default value otherwise
   */
  public static String getStringParameter(HttpServletRequest request, String name, String defaultValue, String regex) {
    String value = validateString(request.getParameter(name), regex);
    return value == null ? defaultValue : value;
  }

  /**
   * @param allowedValues the values the parameter may have
   * @return the value of the parameter when it is one of the allowed values, the default value
   *         otherwise
   */
  public static String getStringEnumParameter(HttpServletRequest request, String name, String defaultValue, String... allowedValues) {
    String value = request.getParameter(name);
    if (value != null && allowedValues != null) {
      for (String allowed : allowedValues) {
        if (value.equals(allowed)) {
          return value;
        }
      }
    }
    return defaultValue;
  }

  /**
   * @param regex a regular expression each whole value must match
   * @return the values of the parameter which match, or null when the parameter is missing
   */
  public static String[] getStringParameterValues(HttpServletRequest request, String name, String regex) {
    return validateStringValues(request.getParameterValues(name), regex);
  }

  /**
   * @return the value of the parameter when it has the form of a data id, null otherwise
   */
  public static String getDataIdParameter(HttpServletRequest request, String name) {
    String value = request.getParameter(name);
    return value != null && DATA_ID_PATTERN.matcher(value).matches() ? value : null;
  }

  /**
   * @return the data whose id is the value of the parameter, or null
   */
  @SuppressWarnings("unchecked")
  public static <T extends Data> T getDataParameter(HttpServletRequest request, String name) {
    String id = getDataIdParameter(request, name);
    return id == null ? null : (T) Channel.getChannel().getData(id);
  }

  /**
   * @param clazz the class the data must be an instance of
   * @return the data of the given class whose id is the value of the parameter, or null
   */
  public static <T extends Data> T getDataParameter(HttpServletRequest request, String name, Class<T> clazz) {
    Data data = getDataParameter(request, name);
    return clazz != null && clazz.isInstance(data) ? clazz.cast(data) : null;
  }

  /**
   * @return the workspace whose id is the value of the parameter, or null
   */
  public static Workspace getWorkspaceParameter(HttpServletRequest request, String name) {
    return getDataParameter(request, name, Workspace.class);
  }

  // ---------------------------------------------------------------------------------------------
  // Request and response
  // ---------------------------------------------------------------------------------------------

  /**
   * Tells whether the client accepts the given content type: the Accept header is missing (any
   * type is accepted), or it lists the type or all the types of its family (e.g. "text/*").
   *
   * @param request the request
   * @param contentType a content type, e.g. "text/html"
   */
  public static boolean accept(HttpServletRequest request, String contentType) {
    String accept = request.getHeader("Accept");
    if (Util.isEmpty(accept)) {
      return true;
    }
    String lowerAccept = accept.toLowerCase(Locale.ROOT);
    String type = contentType.toLowerCase(Locale.ROOT);
    int slash = type.indexOf('/');
    return lowerAccept.contains(type) || lowerAccept.contains("*/*") || (slash > 0 && lowerAccept.contains(type.substring(0, slash) + "/*"));
  }

  /**
   * @return the value of the X-Forwarded-For header (client addresses added by the proxies), or
   *         null
   */
  public static String getXForwardedFor(HttpServletRequest request) {
    return request.getHeader("X-Forwarded-For");
  }

  /**
   * @return the address of the client: the first address of the X-Forwarded-For header when the
   *         request went through a proxy, the remote address of the request otherwise
   */
  public static String getRemoteIpAddr(HttpServletRequest request) {
    String forwardedFor = getXForwardedFor(request);
    if (Util.notEmpty(forwardedFor)) {
      String first = forwardedFor.split(",")[0].trim();
      if (Util.notEmpty(first)) {
        return first;
      }
    }
    return request.getRemoteAddr();
  }

  /**
   * Adds the Content-Disposition header making the browser download the response as a file of the
   * given name.
   */
  public static void addAttachmentHeader(HttpServletResponse response, String filename) {
    String name = Util.getString(filename, "download");
    String asciiName = name.replaceAll("[^\\x20-\\x7E]", "_").replace("\\", "_").replace("\"", "_");
    String encodedName = encodeForURL(name).replace("+", "%20");
    response.setHeader("Content-Disposition", "attachment; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encodedName);
  }

  /**
   * Adds a cookie to the response. The cookie rules of the channel (SameSite...) are applied by
   * the CookieManagementFilter.
   */
  public static void addCookie(HttpServletResponse response, Cookie cookie) {
    if (response == null || cookie == null) {
      return;
    }
    response.addCookie(cookie);
  }

  // ---------------------------------------------------------------------------------------------
  // URLs
  // ---------------------------------------------------------------------------------------------

  /**
   * Tells whether users may be redirected to the given URL:
   * <ul>
   * <li>a relative URL or a path of this server ("display.jsp?id=c_1", "/jcms/index.jsp") is
   * valid;</li>
   * <li>an absolute http or https URL is valid when it starts with the URL of the site, or with
   * one of the prefixes of the property "channel.security.redirect.authorized-urls";</li>
   * <li>any other URL (other schemes such as "javascript:", URLs starting with "//", URLs holding
   * backslashes or control characters) is invalid.</li>
   * </ul>
   *
   * @param url a URL, may be null
   * @return true if the URL is valid
   */
  public static boolean isValidHttpUrl(String url) {
    if (Util.isEmpty(url)) {
      return false;
    }
    for (int i = 0; i < url.length(); i++) {
      char c = url.charAt(i);
      if (c < 0x20 || c == 0x7F || c == '\\') {
        return false;
      }
    }
    String trimmed = url.trim();
    if (trimmed.startsWith("//")) {
      return false;
    }
    if (!URL_SCHEME_PATTERN.matcher(trimmed).matches()) {
      // Relative URL or path of this server
      return true;
    }
    String lower = trimmed.toLowerCase(Locale.ROOT);
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
      return false;
    }
    Channel channel = Channel.getChannel();
    if (channel == null) {
      return false;
    }
    if (startsWithPrefix(lower, channel.getUrl())) {
      return true;
    }
    String authorized = channel.getProperty(AUTHORIZED_REDIRECT_URLS_PROP, "");
    for (String prefix : authorized.split("[,\\s]+")) {
      if (Util.notEmpty(prefix) && startsWithPrefix(lower, prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the URL starts with the prefix, the prefix ending the host or followed by a path.
   */
  private static boolean startsWithPrefix(String lowerUrl, String prefix) {
    if (Util.isEmpty(prefix)) {
      return false;
    }
    String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
    if (!lowerUrl.startsWith(lowerPrefix)) {
      return false;
    }
    // "http://site" must not accept "http://site.evil.com"
    if (lowerPrefix.endsWith("/") || lowerUrl.length() == lowerPrefix.length()) {
      return true;
    }
    char next = lowerUrl.charAt(lowerPrefix.length());
    return next == '/' || next == '?' || next == '#'
        || (next == ':' && lowerUrl.substring(lowerPrefix.length()).matches(":[0-9]*([/?#].*)?"));
  }

  /**
   * @param url a URL, may be null
   * @return the URL when it is valid (see {@link #isValidHttpUrl(String)}), null otherwise
   */
  public static String validateHttpUrl(String url) {
    return isValidHttpUrl(url) ? url : null;
  }

  /**
   * @return the value of the parameter when it is a valid URL (see
   *         {@link #isValidHttpUrl(String)}), null otherwise
   */
  public static String getValidHttpUrl(HttpServletRequest request, String name) {
    return validateHttpUrl(request.getParameter(name));
  }

  /**
   * Tells whether a path may be served by the DisplayServlet: a path with no parent segment, no
   * backslash, no control character and none of the characters &lt; &gt; " '.
   *
   * @param path the servlet path and the path info of the request
   */
  public static boolean isValidDisplayServletPath(String path) {
    if (path == null) {
      return false;
    }
    if (path.contains("..")) {
      return false;
    }
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      if (c < 0x20 || c == 0x7F || c == '\\' || c == '<' || c == '>' || c == '"' || c == '\'') {
        return false;
      }
    }
    return true;
  }

  // ---------------------------------------------------------------------------------------------
  // CSRF
  // ---------------------------------------------------------------------------------------------

  /**
   * @return true unless the property "channel.security.csrf.enabled" is false
   */
  public static boolean isCSRFEnabled() {
    Channel channel = Channel.getChannel();
    return channel == null || channel.getBooleanProperty(CSRF_ENABLED_PROP, true);
  }

  private static String newToken() {
    byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    StringBuilder sb = new StringBuilder(32);
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xFF));
    }
    return sb.toString();
  }

  /**
   * Gives a CSRF token to a new session.
   *
   * @param session the new session
   */
  public static void initializeCSRFToken(HttpSession session) {
    if (session == null || session.getAttribute(CSRF_TOKEN_PARAM) != null) {
      return;
    }
    session.setAttribute(CSRF_TOKEN_PARAM, newToken());
  }

  /**
   * Binds the CSRF token of the session to the member who just logged in, so that it stays valid
   * for his requests. A session without token gets a new one.
   *
   * @param member the logged member
   * @param request the login request
   */
  public static void initializeMemberCSRFToken(Member member, HttpServletRequest request) {
    if (member == null || request == null) {
      return;
    }
    HttpSession session = request.getSession(false);
    String token = session == null ? null : (String) session.getAttribute(CSRF_TOKEN_PARAM);
    if (token == null) {
      token = memberCSRFTokens.get(member.getId());
    }
    if (token == null) {
      token = newToken();
    }
    if (session != null) {
      session.setAttribute(CSRF_TOKEN_PARAM, token);
    }
    memberCSRFTokens.put(member.getId(), token);
  }

  /**
   * Removes the CSRF token of a member, on logout.
   */
  public static void clearMemberCSRFToken(Member member) {
    if (member == null || member.getId() == null) {
      return;
    }
    memberCSRFTokens.remove(member.getId());
  }

  /**
   * @return the CSRF token expected from the request: the token of its session, else the token of
   *         its logged member; null when there is none
   */
  private static String getCSRFToken(HttpServletRequest request) {
    if (request == null) {
      return null;
    }
    HttpSession session = request.getSession(false);
    if (session != null) {
      String token = (String) session.getAttribute(CSRF_TOKEN_PARAM);
      if (token != null) {
        return token;
      }
    }
    Member member = getLoggedMember(request);
    return member == null || member.getId() == null ? null : memberCSRFTokens.get(member.getId());
  }

  private static Member getLoggedMember(HttpServletRequest request) {
    Object member = request.getAttribute("loggedMember");
    if (member instanceof Member) {
      return (Member) member;
    }
    Channel channel = Channel.getChannel();
    return channel == null ? null : channel.getCurrentLoggedMember();
  }

  /**
   * Checks that the request sends back, in its "csrftoken" parameter, the CSRF token of its
   * session or of its logged member.
   *
   * @param request the request performing an operation
   * @return true if the token is valid, or if the CSRF checks are disabled
   */
  public static boolean checkCSRF(HttpServletRequest request) {
    if (!isCSRFEnabled()) {
      return true;
    }
    if (request == null) {
      return false;
    }
    String sent = request.getParameter(CSRF_TOKEN_PARAM);
    if (Util.isEmpty(sent)) {
      return false;
    }
    HttpSession session = request.getSession(false);
    if (session != null && sent.equals(session.getAttribute(CSRF_TOKEN_PARAM))) {
      return true;
    }
    Member member = getLoggedMember(request);
    return member != null && member.getId() != null && sent.equals(memberCSRFTokens.get(member.getId()));
  }

  /**
   * Adds the CSRF token of the request to a URL.
   *
   * @param url the URL
   * @param request the current request
   * @param escapeAmp true to join the parameter with "&amp;amp;", for a URL written in HTML
   * @return the URL with its "csrftoken" parameter, the URL unchanged when there is no token
   */
  public static String getUrlWithCSRFToken(String url, HttpServletRequest request, boolean escapeAmp) {
    if (url == null) {
      return null;
    }
    String token = getCSRFToken(request);
    if (token == null) {
      return url;
    }
    int hash = url.indexOf('#');
    String base = hash < 0 ? url : url.substring(0, hash);
    String fragment = hash < 0 ? "" : url.substring(hash);
    String separator = base.indexOf('?') < 0 ? "?" : (escapeAmp ? "&amp;" : "&");
    return base + separator + CSRF_TOKEN_PARAM + "=" + encodeForURL(token) + fragment;
  }

}
