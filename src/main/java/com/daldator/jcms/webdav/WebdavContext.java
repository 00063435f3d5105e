package com.daldator.jcms.webdav;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.webdav.WebdavManager.PropFindType;
import com.daldator.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * The context of one WebDAV request, created by the WebdavServlet from the class named by its
 * "WebdavContext" init parameter (public no-argument constructor). It holds the request and the
 * response, reads the WebDAV headers (Depth, Destination, If, Lock-Token, Overwrite, Timeout),
 * collects the statuses of the operations, and writes the responses: plain statuses, multistatus
 * XML documents (RFC 4918), files and HTML listings of folders.
 * <p>
 * Subclasses give the file system served ({@link #getWebdavFileSystem()}) and may authenticate the
 * request ({@link #authenticate()}) and prepare it once authenticated
 * ({@link #initAfterAuthentication()}).
 */
public abstract class WebdavContext {

  private static final Logger logger = Logger.getLogger(WebdavContext.class);

  /** The DAV: namespace. */
  public static final Namespace NAMESPACE = Namespace.getNamespace("D", "DAV:");

  /** The Microsoft namespace of the Win32 properties. */
  public static final Namespace NAMESPACE_MS = Namespace.getNamespace("Z", "urn:schemas-microsoft-com:");

  /** Value of the depth for "infinity" (see {@link WebdavLock#getDepth()}). */
  public static final int DEPTH_INFINITY = 3;

  /** 207 Multi-Status (RFC 4918). */
  public static final int SC_MULTI_STATUS = 207;

  /** 423 Locked (RFC 4918). */
  public static final int SC_LOCKED = 423;

  /** Characters which cannot appear in a WebDAV resource name. */
  private static final String WEBDAV_FORBIDDEN_CHARS = "/\\:*?\"<>|";

  /**
   * A status of the operation: its code, an optional message, the URI it applies to (when it is
   * not the requested resource) and the XML content to send with it.
   */
  public static class Status {
    public final int code;
    public final String message;
    public final String uri;
    public final Element prop;

    public Status(int code, String message, String uri, Element prop) {
      this.code = code;
      this.message = message;
      this.uri = uri;
      this.prop = prop;
    }

    @Override
    public String toString() {
      return code + (message == null ? "" : " " + message) + (uri == null ? "" : " (" + uri + ")");
    }
  }

  public HttpServletRequest req;

  public HttpServletResponse res;

  protected ServletConfig conf;

  /** Language of the messages, set on authentication. */
  protected String lang;

  protected Locale locale;

  /** Statuses appended by the operations, sent by {@link #sendStatus()}. */
  public List<Status> statusCode = new ArrayList<>();

  private byte[] inputStreamContent;

  /** True once a response has been sent. */
  private boolean sent = false;

  // -------------------------------------------------------------------------------------------
  // Life cycle
  // -------------------------------------------------------------------------------------------

  /**
   * Binds this context to a request.
   */
  public void init(HttpServletRequest req, HttpServletResponse res, ServletConfig conf) {
    this.req = req;
    this.res = res;
    this.conf = conf;
    Channel channel = Channel.getChannel();
    this.lang = channel == null ? "en" : channel.getLanguage();
    this.locale = req.getLocale();
  }

  /**
   * Authenticates the request, then prepares it. A refused request is answered here: with the
   * authentication challenge set by {@link #authenticate()}, or with 403.
   *
   * @return true if the request must be handled by the WebdavManager
   */
  public boolean service() {
    if (!authenticate()) {
      if (!res.containsHeader("WWW-Authenticate")) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      }
      sent = true;
      return false;
    }
    return initAfterAuthentication();
  }

  /**
   * @return true if the request may be served; by default every request
   */
  public boolean authenticate() {
    return true;
  }

  /**
   * Prepares an authenticated request.
   *
   * @return false if the request has been answered already; true by default
   */
  public boolean initAfterAuthentication() {
    return true;
  }

  /**
   * @return the file system served through this context
   */
  public abstract WebdavFileSystem getWebdavFileSystem();

  /**
   * @return the value of an init parameter of the WebdavServlet
   */
  public String getInitParam(String name) {
    return conf.getInitParameter(name);
  }

  /**
   * @return the real path of a path of the web application
   */
  public String getRealPath(String path) {
    return conf.getServletContext().getRealPath(path);
  }

  // -------------------------------------------------------------------------------------------
  // Request
  // -------------------------------------------------------------------------------------------

  /**
   * @return the body of the request, read once; an empty array when there is none
   */
  public byte[] getInputStreamContent() {
    if (inputStreamContent == null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      try (InputStream in = req.getInputStream()) {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
          bos.write(buffer, 0, n);
        }
      } catch (IOException e) {
        logger.warn("Cannot read the WebDAV request body", e);
        throw new IllegalStateException("Cannot read the WebDAV request body", e);
      }
      inputStreamContent = bos.toByteArray();
    }
    return inputStreamContent;
  }

  /**
   * @return the normalized path of the requested resource in the file system, "/" for the root
   */
  public String getPathHeader() {
    String path = Util.getString(req.getPathInfo(), "/");
    String normalized = getWebdavFileSystem().normalize(path);
    return normalized == null ? "/" : normalized;
  }

  /**
   * @return the normalized path in the file system of the Destination header (COPY, MOVE), or
   *         null without such header
   */
  public String getDestinationHeader() {
    String destination = req.getHeader("Destination");
    if (Util.isEmpty(destination)) {
      return null;
    }
    String uri = getWebdavFileSystem().getRelativeUri(percentDecode(destination), this);
    return getWebdavFileSystem().normalize(uri);
  }

  /**
   * @return the value of the Depth header: 0, 1, or {@link #DEPTH_INFINITY} for "infinity" or when
   *         the header is missing
   */
  public int getDepthHeader() {
    String depth = req.getHeader("Depth");
    if (Util.isEmpty(depth)) {
      return DEPTH_INFINITY;
    }
    depth = depth.trim();
    if ("0".equals(depth)) {
      return 0;
    }
    if ("1".equals(depth)) {
      return 1;
    }
    return DEPTH_INFINITY;
  }

  /**
   * @return false when the Overwrite header is "F", true otherwise
   */
  public boolean getOverwriteHeader() {
    String overwrite = req.getHeader("Overwrite");
    return overwrite == null || !"F".equalsIgnoreCase(overwrite.trim());
  }

  /**
   * @return the timeout asked by the Timeout header, in seconds: the first "Second-n" value, or
   *         the maximum for "Infinite", at most {@link WebdavLock#MAX_TIMEOUT}; the default
   *         {@link WebdavLock#DEFAULT_TIMEOUT} without a valid value
   */
  public int getTimeoutHeader() {
    String header = req.getHeader("Timeout");
    if (Util.isEmpty(header)) {
      return WebdavLock.DEFAULT_TIMEOUT;
    }
    for (String value : header.split(",")) {
      value = value.trim();
      if ("Infinite".equalsIgnoreCase(value)) {
        return WebdavLock.MAX_TIMEOUT;
      }
      if (value.regionMatches(true, 0, "Second-", 0, 7)) {
        try {
          long seconds = Long.parseLong(value.substring(7).trim());
          return (int) Math.min(Math.max(seconds, 1), WebdavLock.MAX_TIMEOUT);
        } catch (NumberFormatException e) {
          // try the next value
        }
      }
    }
    return WebdavLock.DEFAULT_TIMEOUT;
  }

  /**
   * @return the If header, "" when missing
   */
  public String getIfHeader() {
    return Util.getString(req.getHeader("If"), "");
  }

  /**
   * @return the Lock-Token header, "" when missing
   */
  public String getLockTokenHeader() {
    return Util.getString(req.getHeader("Lock-Token"), "");
  }

  /**
   * @return the lock token of the Lock-Token header, without its angle brackets; null when
   *         missing
   */
  public String getLockTokenValue() {
    String header = getLockTokenHeader().trim();
    if (header.startsWith("<") && header.endsWith(">")) {
      header = header.substring(1, header.length() - 1).trim();
    }
    return header.length() == 0 ? null : header;
  }

  // -------------------------------------------------------------------------------------------
  // Statuses
  // -------------------------------------------------------------------------------------------

  public void appendStatus(int code) {
    appendStatus(code, null, null, null);
  }

  public void appendStatus(int code, String message) {
    appendStatus(code, message, null, null);
  }

  public void appendStatus(int code, String message, String uri) {
    appendStatus(code, message, uri, null);
  }

  /**
   * Records a status of the operation. The status of the response is set at once, so that an
   * operation which stops after an error answers with it.
   *
   * @param code the HTTP status code
   * @param message a message, may be null
   * @param uri the path the status applies to, null for the requested resource
   * @param prop the XML content to send with the status, may be null
   */
  public void appendStatus(int code, String message, String uri, Element prop) {
    if (logger.isDebugEnabled()) {
      logger.debug("[appendStatus()] " + code + " " + Util.getString(message, "") + (uri == null ? "" : " " + uri));
    }
    statusCode.add(new Status(code, message, uri, prop));
    if (!sent && !res.isCommitted()) {
      res.setStatus(code);
    }
  }

  /**
   * @return true if one of the statuses is an error (400 and above)
   */
  public boolean hasErrors() {
    for (Status status : statusCode) {
      if (status.code >= 400) {
        return true;
      }
    }
    return false;
  }

  public void setHeader(String name, String value) {
    res.setHeader(name, value);
  }

  public void addHeader(String name, String value) {
    res.addHeader(name, value);
  }

  // -------------------------------------------------------------------------------------------
  // Responses
  // -------------------------------------------------------------------------------------------

  /**
   * Answers with an error status.
   *
   * @param code the HTTP status code
   * @param message the message, may be null
   */
  public void sendError(int code, String message) {
    if (sent) {
      return;
    }
    sent = true;
    try {
      if (message == null) {
        res.sendError(code);
      } else {
        res.sendError(code, message);
      }
    } catch (IOException e) {
      logger.warn("Cannot send WebDAV error " + code, e);
    }
  }

  /**
   * Answers with the recorded statuses: 204 when there is none; the status, with its XML content
   * if any, when there is one for the requested resource; a multistatus otherwise.
   */
  public void sendStatus() {
    if (sent) {
      return;
    }
    if (statusCode.isEmpty()) {
      sent = true;
      res.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    boolean multi = statusCode.size() > 1;
    for (Status status : statusCode) {
      if (status.uri != null) {
        multi = true;
      }
    }
    if (!multi) {
      Status status = statusCode.get(0);
      if (status.prop != null) {
        sendXml(status.code, status.prop);
      } else if (status.code >= 400) {
        sendError(status.code, status.message);
      } else {
        sent = true;
        res.setStatus(status.code);
      }
      return;
    }
    List<Element> responses = new ArrayList<>();
    for (Status status : statusCode) {
      Element response = new Element("response", NAMESPACE);
      response.addContent(newHref(status.uri != null ? status.uri : getPathHeader()));
      response.addContent(newStatus(status.code));
      if (Util.notEmpty(status.message)) {
        response.addContent(new Element("responsedescription", NAMESPACE).setText(status.message));
      }
      responses.add(response);
    }
    sendMultiStatus(responses);
  }

  /**
   * Answers 207 with a multistatus holding the given response.
   */
  public void sendMultiStatus(Element response) {
    sendMultiStatus(response, SC_MULTI_STATUS);
  }

  /**
   * Answers with the given status and a multistatus holding the given response.
   */
  public void sendMultiStatus(Element response, int status) {
    List<Element> responses = new ArrayList<>();
    responses.add(response);
    sendMultiStatus(responses, status);
  }

  /**
   * Answers 207 with a multistatus holding the given responses.
   */
  public void sendMultiStatus(List<Element> responses) {
    sendMultiStatus(responses, SC_MULTI_STATUS);
  }

  private void sendMultiStatus(List<Element> responses, int status) {
    Element multistatus = new Element("multistatus", NAMESPACE);
    for (Element response : responses) {
      if (response != null) {
        multistatus.addContent(response);
      }
    }
    sendXml(status, multistatus);
  }

  private void sendXml(int status, Element root) {
    if (sent) {
      return;
    }
    sent = true;
    String xml = XMLWriter.getXML(root, "UTF-8");
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    res.setStatus(status);
    res.setContentType("text/xml; charset=UTF-8");
    res.setContentLength(bytes.length);
    try {
      OutputStream out = res.getOutputStream();
      out.write(bytes);
      out.flush();
    } catch (IOException e) {
      logger.warn("Cannot send WebDAV XML response", e);
    }
  }

  /**
   * Sends the content of a file resource, with its type, length, date and entity tag.
   *
   * @param status the HTTP status
   * @param resource the resource
   * @param body false for a HEAD request: the headers only
   */
  public void sendFile(int status, WebdavResource resource, boolean body) throws IOException {
    if (sent) {
      return;
    }
    sent = true;
    res.setStatus(status);
    res.setContentType(Util.getString(resource.getContentType(this), "application/octet-stream"));
    long length = resource.getContentLength(this);
    if (length >= 0 && length <= Integer.MAX_VALUE) {
      res.setContentLength((int) length);
    }
    long lastModified = resource.getLastModified(this);
    if (lastModified > 0) {
      res.setDateHeader("Last-Modified", lastModified);
    }
    res.setHeader("ETag", resource.getETag(true, this));
    if (!body) {
      return;
    }
    try (InputStream in = resource.getResourceStream(this)) {
      if (in == null) {
        return;
      }
      OutputStream out = res.getOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      out.flush();
    }
  }

  /**
   * Sends an HTML page, such as the listing of a folder.
   *
   * @param status the HTTP status
   * @param html the page
   * @param resource the resource displayed
   * @param body false for a HEAD request: the headers only
   */
  public void sendHtml(int status, String html, WebdavResource resource, boolean body) throws IOException {
    if (sent) {
      return;
    }
    sent = true;
    byte[] bytes = Util.getString(html, "").getBytes(StandardCharsets.UTF_8);
    res.setStatus(status);
    res.setContentType("text/html; charset=UTF-8");
    res.setContentLength(bytes.length);
    if (body) {
      OutputStream out = res.getOutputStream();
      out.write(bytes);
      out.flush();
    }
  }

  // -------------------------------------------------------------------------------------------
  // XML and HTML writing
  // -------------------------------------------------------------------------------------------

  /**
   * @return an HTML page listing the children of a folder, with links to them
   */
  public String writeHtmlFolder(WebdavResource folder) {
    String path = folder.getPath(this);
    StringBuilder sb = new StringBuilder();
    sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
      .append(HttpUtil.encodeForHTML(path))
      .append("</title></head><body><h1>")
      .append(HttpUtil.encodeForHTML(path))
      .append("</h1><ul>");
    WebdavResource parent = folder.getParent(this);
    if (parent != null) {
      sb.append("<li><a href=\"").append(HttpUtil.encodeForHTMLAttribute(getHref(parent.getPath(this)))).append("\">..</a></li>");
    }
    Collection<WebdavResource> children = folder.getChildren(this);
    if (children != null) {
      for (WebdavResource child : new TreeSet<>(children)) {
        if (child.isHidden(this)) {
          continue;
        }
        String name = child.getName(this) + (child.isFolder(this) ? "/" : "");
        sb.append("<li><a href=\"").append(HttpUtil.encodeForHTMLAttribute(getHref(child.getPath(this)))).append("\">")
          .append(HttpUtil.encodeForHTML(name)).append("</a></li>");
      }
    }
    sb.append("</ul></body></html>");
    return sb.toString();
  }

  /**
   * @return the "activelock" element describing the lock
   */
  public Element writeLock(WebdavLock lock) {
    Element activeLock = new Element("activelock", NAMESPACE);
    activeLock.addContent(new Element("locktype", NAMESPACE).addContent(new Element(Util.getString(lock.getType(), "write"), NAMESPACE)));
    activeLock.addContent(new Element("lockscope", NAMESPACE).addContent(new Element(Util.getString(lock.getScope(), "exclusive"), NAMESPACE)));
    activeLock.addContent(new Element("depth", NAMESPACE).setText(lock.getDepth() >= DEPTH_INFINITY ? "Infinity" : String.valueOf(lock.getDepth())));
    if (lock.getOwner() != null) {
      activeLock.addContent(new Element("owner", NAMESPACE).setText(lock.getOwner()));
    }
    // The lock holds its timeout in milliseconds.
    activeLock.addContent(new Element("timeout", NAMESPACE).setText("Second-" + (lock.getTimeout() / 1000)));
    if (lock.getId() != null) {
      Element lockToken = new Element("locktoken", NAMESPACE);
      lockToken.addContent(new Element("href", NAMESPACE).setText(lock.getId()));
      activeLock.addContent(lockToken);
    }
    return activeLock;
  }

  /**
   * Sets and removes the dead properties of a resource (PROPPATCH). The properties of the DAV:
   * namespace are computed from the resource and cannot be changed: they are answered 403, and then
   * no other property is changed, those being answered 424.
   *
   * @return the "propstat" elements of the result
   */
  public List<Element> writePropPatch(WebdavResource resource, List<WebdavProperty> properties) {
    String key = resource.getPath(this);
    Element okProp = new Element("prop", NAMESPACE);
    Element forbiddenProp = new Element("prop", NAMESPACE);
    Element failedProp = new Element("prop", NAMESPACE);
    boolean failed = false;
    for (WebdavProperty property : properties) {
      failed |= NAMESPACE.getURI().equals(property.getNamespace().getURI());
    }
    for (WebdavProperty property : properties) {
      if (NAMESPACE.getURI().equals(property.getNamespace().getURI())) {
        forbiddenProp.addContent(property.getElementEmpty());
        continue;
      }
      if (failed) {
        failedProp.addContent(property.getElementEmpty());
        continue;
      }
      if (property.getValue() == null) {
        WebdavPropertyManager.removeProperty(property, key);
      } else {
        WebdavPropertyManager.addProperty(property, key);
      }
      okProp.addContent(property.getElementEmpty());
    }
    List<Element> propstats = new ArrayList<>();
    if (!okProp.getChildren().isEmpty()) {
      propstats.add(newPropstat(okProp, HttpServletResponse.SC_OK));
    }
    if (!forbiddenProp.getChildren().isEmpty()) {
      propstats.add(newPropstat(forbiddenProp, HttpServletResponse.SC_FORBIDDEN));
    }
    if (!failedProp.getChildren().isEmpty()) {
      propstats.add(newPropstat(failedProp, 424));
    }
    return propstats;
  }

  /**
   * @return a "response" element for the given path holding the given elements (propstat...)
   */
  public Element writeResponse(String path, List<Element> elements) {
    Element response = new Element("response", NAMESPACE);
    response.addContent(newHref(path));
    if (elements != null) {
      for (Element element : elements) {
        response.addContent(element);
      }
    }
    return response;
  }

  /**
   * Writes the "response" of a resource which cannot be read because it is locked: the requested
   * properties with the status 423 and the given message.
   */
  public Element writeProperties(String path, String message, PropFindType propFindType, Collection<WebdavProperty> properties, WebdavContext context) {
    Element prop = new Element("prop", NAMESPACE);
    if (properties != null) {
      for (WebdavProperty property : properties) {
        prop.addContent(property.getElementEmpty());
      }
    }
    Element response = new Element("response", NAMESPACE);
    response.addContent(newHref(path));
    response.addContent(newPropstat(prop, SC_LOCKED));
    if (Util.notEmpty(message)) {
      response.addContent(new Element("responsedescription", NAMESPACE).setText(message));
    }
    return response;
  }

  /**
   * Writes the "response" of a PROPFIND on a resource: all its properties, their names only, or
   * the requested ones (a requested property the resource does not have is answered 404).
   *
   * @param path the path of the resource
   * @param propFindType the kind of PROPFIND
   * @param properties the requested properties, for FIND_BY_PROPERTY
   * @param context this context
   */
  public Element writeResponseProperties(String path, PropFindType propFindType, Collection<WebdavProperty> properties, WebdavContext context) {
    WebdavResource resource = getWebdavFileSystem().getResource(path, this);
    List<WebdavProperty> all = getResourceProperties(resource);

    Element found = new Element("prop", NAMESPACE);
    Element notFound = new Element("prop", NAMESPACE);
    if (propFindType == PropFindType.FIND_BY_PROPERTY && properties != null) {
      for (WebdavProperty requested : properties) {
        WebdavProperty property = find(all, requested);
        if (property != null) {
          found.addContent(toElement(property, resource));
        } else {
          notFound.addContent(requested.getElementEmpty());
        }
      }
    } else {
      boolean namesOnly = propFindType == PropFindType.FIND_PROPERTY_NAMES;
      for (WebdavProperty property : all) {
        found.addContent(namesOnly ? property.getElementEmpty() : toElement(property, resource));
      }
    }

    Element response = new Element("response", NAMESPACE);
    response.addContent(newHref(resource.getPath(this)));
    if (!found.getChildren().isEmpty() || notFound.getChildren().isEmpty()) {
      response.addContent(newPropstat(found, HttpServletResponse.SC_OK));
    }
    if (!notFound.getChildren().isEmpty()) {
      response.addContent(newPropstat(notFound, HttpServletResponse.SC_NOT_FOUND));
    }
    return response;
  }

  private static WebdavProperty find(List<WebdavProperty> properties, WebdavProperty requested) {
    for (WebdavProperty property : properties) {
      if (property.getQualifiedName().equals(requested.getQualifiedName())) {
        return property;
      }
    }
    return null;
  }

  /**
   * The element of a property; its text goes through the WebDAV policy filters.
   */
  private Element toElement(WebdavProperty property, WebdavResource resource) {
    if ("resourcetype".equals(property.getName()) && NAMESPACE.equals(property.getNamespace())) {
      Element element = property.getElementEmpty();
      if (resource.isFolder(this)) {
        element.addContent(new Element("collection", NAMESPACE));
      }
      return element;
    }
    if ("supportedlock".equals(property.getName()) && NAMESPACE.equals(property.getNamespace())) {
      Element element = property.getElementEmpty();
      for (String scope : new String[] { "exclusive", "shared" }) {
        Element entry = new Element("lockentry", NAMESPACE);
        entry.addContent(new Element("lockscope", NAMESPACE).addContent(new Element(scope, NAMESPACE)));
        entry.addContent(new Element("locktype", NAMESPACE).addContent(new Element("write", NAMESPACE)));
        element.addContent(entry);
      }
      return element;
    }
    if ("lockdiscovery".equals(property.getName()) && NAMESPACE.equals(property.getNamespace())) {
      Element element = property.getElementEmpty();
      Collection<WebdavLock> locks = resource.getLocks(this);
      if (locks != null) {
        for (WebdavLock lock : locks) {
          element.addContent(writeLock(lock));
        }
      }
      return element;
    }
    String text = WebdavPolicyManager.getInstance().handleWebdavProperty(property.getName(), property.getValue(), resource, this);
    return property.getElement(text);
  }

  /**
   * @return the live properties of the resource (those kept by the policy filters), then its
   *         dead properties
   */
  private List<WebdavProperty> getResourceProperties(WebdavResource resource) {
    Set<String> names = new LinkedHashSet<>();
    names.add("creationdate");
    names.add("displayname");
    names.add("getcontentlanguage");
    names.add("getcontentlength");
    names.add("getcontenttype");
    names.add("getetag");
    names.add("getlastmodified");
    names.add("resourcetype");
    names.add("supportedlock");
    names.add("lockdiscovery");
    names.add("Win32FileAttributes");
    names.add("Win32LastAccessTime");
    WebdavPolicyManager.getInstance().handleWebdavProperties(names);

    List<WebdavProperty> list = new ArrayList<>();
    boolean exists = resource.isExisting(this);
    boolean folder = exists && resource.isFolder(this);
    for (String name : names) {
      String value = null;
      Namespace ns = NAMESPACE;
      switch (name) {
        case "creationdate":
          if (!exists) continue;
          value = formatIsoDate(resource.getCreationDate(this));
          break;
        case "displayname":
          value = resource.getName(this);
          break;
        case "getcontentlanguage":
          value = resource.getContentLanguage(this);
          if (value == null) continue;
          break;
        case "getcontentlength":
          if (folder || !exists) continue;
          value = String.valueOf(resource.getContentLength(this));
          break;
        case "getcontenttype":
          if (folder || !exists) continue;
          value = resource.getContentType(this);
          if (value == null) continue;
          break;
        case "getetag":
          if (folder || !exists) continue;
          value = resource.getETag(true, this);
          break;
        case "getlastmodified":
          if (!exists) continue;
          value = formatHttpDate(resource.getLastModified(this));
          break;
        case "resourcetype":
        case "supportedlock":
        case "lockdiscovery":
          break;
        case "Win32FileAttributes":
          ns = NAMESPACE_MS;
          // 02: hidden, 10: directory, 20: archive (a file)
          int attributes = (resource.isHidden(this) ? 0x02 : 0) | (folder ? 0x10 : 0x20);
          value = String.format("%08x", attributes);
          break;
        case "Win32LastAccessTime":
          if (!exists) continue;
          ns = NAMESPACE_MS;
          value = formatHttpDate(resource.getLastAccessed(this));
          break;
        default:
          continue;
      }
      list.add(new WebdavProperty(ns, name, value));
    }
    list.addAll(WebdavPropertyManager.getProperties(resource.getPath(this)));
    return list;
  }

  private static String formatIsoDate(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(new Date(time));
  }

  private static String formatHttpDate(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    return sdf.format(new Date(time));
  }

  private Element newHref(String path) {
    return new Element("href", NAMESPACE).setText(getHref(path));
  }

  /**
   * @return the absolute URL of a path of the file system, its segments encoded
   */
  private String getHref(String path) {
    String p = Util.getString(path, "/");
    if (p.startsWith("http://") || p.startsWith("https://")) {
      return p;
    }
    return getWebdavFileSystem().getAbsoluteUri(encodePath(p), this);
  }

  private static Element newStatus(int code) {
    return new Element("status", NAMESPACE).setText("HTTP/1.1 " + code + " " + getReasonPhrase(code));
  }

  private static String getReasonPhrase(int code) {
    switch (code) {
      case 200: return "OK";
      case 201: return "Created";
      case 204: return "No Content";
      case 207: return "Multi-Status";
      case 400: return "Bad Request";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 409: return "Conflict";
      case 412: return "Precondition Failed";
      case 415: return "Unsupported Media Type";
      case 423: return "Locked";
      case 424: return "Failed Dependency";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      default: return "";
    }
  }

  private static Element newPropstat(Element prop, int code) {
    Element propstat = new Element("propstat", NAMESPACE);
    propstat.addContent(prop);
    propstat.addContent(newStatus(code));
    return propstat;
  }

  // -------------------------------------------------------------------------------------------
  // Names and paths
  // -------------------------------------------------------------------------------------------

  /**
   * Encodes each segment of a path for a URL, keeping the slashes: "/My docs/a&b.txt" gives
   * "/My%20docs/a%26b.txt".
   */
  public static String encodePath(String path) {
    if (path == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    int start = 0;
    while (start <= path.length()) {
      int slash = path.indexOf('/', start);
      int end = slash < 0 ? path.length() : slash;
      String segment = path.substring(start, end);
      try {
        sb.append(URLEncoder.encode(segment, StandardCharsets.UTF_8.name()).replace("+", "%20"));
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
      if (slash < 0) {
        break;
      }
      sb.append('/');
      start = slash + 1;
    }
    return sb.toString();
  }

  /**
   * Replaces by '_' the characters which cannot appear in a WebDAV resource name (a path segment
   * and a file name on the clients): / \ : * ? " &lt; &gt; |
   */
  public static String escapeWebdavChars(String name) {
    if (name == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      sb.append(c < 0x20 || WEBDAV_FORBIDDEN_CHARS.indexOf(c) >= 0 ? '_' : c);
    }
    return sb.toString();
  }

  /**
   * Decodes the %xx sequences (UTF-8) of a URI, leaving '+' as is.
   */
  private static String percentDecode(String uri) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (int i = 0; i < uri.length(); i++) {
      char c = uri.charAt(i);
      if (c == '%' && i + 2 < uri.length()) {
        try {
          bos.write(Integer.parseInt(uri.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        } catch (NumberFormatException e) {
          // not an escape: kept as is
        }
      }
      byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
      bos.write(bytes, 0, bytes.length);
    }
    return new String(bos.toByteArray(), StandardCharsets.UTF_8);
  }

}
