/*
 * Dispatches incoming WebDAV requests by HTTP method to handler methods that mostly check
 * read-only mode, resource existence, permissions, If-header conditions and locks before handing
 * the work to the context's file system, then report the outcome through the context.
 * handleWebdavRequest is the entry point: it writes common response headers, tags any trace map,
 * and picks a handler. Request bodies for PROPFIND, PROPPATCH and MKCOL are parsed with a
 * Xerces-backed JDOM builder set to refuse external entities and DTDs. Handlers collect statuses
 * on the WebdavContext and flush them with sendStatus, sendError or sendMultiStatus. A class-wide
 * prefix map, guarded by the class lock, gives unprefixed foreign namespaces stable generated
 * prefixes across requests.
 */
package com.daldator.jcms.webdav;

import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Parses and handles standard WebDAV methods.
 */
public class WebdavManager {

  /**
   * The current revision of this class: $Revision: 107554 $
   */
  public static final String REVISION = "$Revision: 107554 $";

  // Logger
  private static final Logger logger = Logger.getLogger(WebdavManager.class);

  /* ********************* Declaration ************************** */

  private static final String METHOD_HEAD      = "HEAD";
  /**
   * Method names are compared case-sensitively with equals against the request method, so a
   * lowercase method name matches no handler.
   */
  private static final String METHOD_PROPFIND  = "PROPFIND";
  private static final String METHOD_PROPPATCH = "PROPPATCH";
  private static final String METHOD_MKCOL     = "MKCOL";
  private static final String METHOD_DELETE    = "DELETE";
  private static final String METHOD_COPY      = "COPY";
  private static final String METHOD_MOVE      = "MOVE";
  private static final String METHOD_LOCK      = "LOCK";
  private static final String METHOD_UNLOCK    = "UNLOCK";
  private static final String METHOD_GET       = "GET";
  private static final String METHOD_POST      = "POST";
  private static final String METHOD_OPTIONS   = "OPTIONS";
  private static final String METHOD_PUT       = "PUT";
  private static final String METHOD_SEARCH    = "SEARCH";

  /**
   * Local names of the action elements inside a PROPPATCH body; their namespace is not compared.
   */
  private static final String ELEMENT_SET      = "set";
  private static final String ELEMENT_REMOVE   = "remove";
  
  /* ******************* Public methods ************************* */
  
  /**
   * Handle any supported WebDAV method.
   * 
   * @return <code>true</code> if the method is supported, false otherwise
   */
  public boolean handleWebdavRequest(WebdavContext context) throws IOException {
    // Set before dispatch, so the flag is present even when no handler matches and false is
    // returned.
    context.req.setAttribute("Webdav", Boolean.TRUE);
    String method = context.req.getMethod();

    // System default header

    Map<String, String> headerMap = new HashMap<String, String>();
    // Headers are gathered in a map first so the policy manager can add, change or drop them
    // before any reach the response.
    headerMap.put("Pragma", "no-cache");
    headerMap.put("Cache-Control", "no-store, no-cache, must-revalidate");
    // Appends to the value stored on the previous line, giving the single value "no-store,
    // no-cache, must-revalidate, post-check=0, pre-check=0"; a plain second put would have
    // replaced it.
    headerMap.put("Cache-Control", headerMap.get("Cache-Control") + ", post-check=0, pre-check=0");
    headerMap.put("MicrosoftOfficeWebServer", "5.0_Pub");
    headerMap.put("MS-Author-Via", "DAV, MS-FP/4.0");
    headerMap.put("DAV", "1, 2, 3, DAVJCMS, access-control");

    WebdavPolicyManager.getInstance().handleWebdavHeaders(headerMap, context);

    // setHeader replaces any earlier value of the same name, and HashMap iteration means the
    // headers are written in no fixed order.
    for (Map.Entry<String, String> entry : headerMap.entrySet()) {
      context.res.setHeader(entry.getKey(), entry.getValue());
    }

    // Only a HashMap attribute gets the zone and title entries, e.g. a title of "PROPFIND /docs/";
    // any other attribute type is left untouched.
    Object traceMapAttr = context.req.getAttribute("trace");
    if (traceMapAttr != null && traceMapAttr instanceof HashMap) {
      HashMap<String, String> traceMap = (HashMap<String, String>) traceMapAttr;
      traceMap.put("zone", "webdav");
      traceMap.put("title", method + " " + ServletUtil.getPathInfo(context.req));
    }
    
    // Returns true if the method is handled, false otherwise
    try {
      // The method name is pushed on the log4j nested diagnostic context for every log line of the
      // handler and popped in finally, on return and on exception alike.
      NDC.push(method);
      if (method.equals(METHOD_PROPFIND)) {
        doPropfind(context);
        return true;
      } else if (method.equals(METHOD_PROPPATCH)) {
        doProppatch(context);
        return true;
      } else if (method.equals(METHOD_MKCOL)) {
        doMkcol(context);
        return true;
      } else if (method.equals(METHOD_DELETE)) {
        doDelete(context);
        return true;
      } else if (method.equals(METHOD_COPY)) {
        doCopy(context);
        return true;
      } else if (method.equals(METHOD_MOVE)) {
        doMove(context);
        return true;
      } else if (method.equals(METHOD_LOCK)) {
        doLock(context);
        return true;
      } else if (method.equals(METHOD_UNLOCK)) {
        doUnlock(context);
        return true;
      } else if (method.equals(METHOD_OPTIONS)) {
        doOption(context);
        return true;
      } else if (method.equals(METHOD_GET) || method.equals(METHOD_POST)) {
        doGet(context, true);
        return true;
      } else if (method.equals(METHOD_PUT)) {
        doPut(context);
        return true;
      } else if (method.equals(METHOD_HEAD)) {
        doHead(context);
        return true;
      }
      // SEARCH and TRACE are listed by getMethodsAllowed but have no branch here, so they, like
      // any unknown method, return false without touching the response status.
      return false;
    } catch (Throwable th) {
      // Any failure, runtime errors included, is logged with its stack trace and rethrown as an
      // IOException carrying only the message, so callers see one checked exception type.
      logger.warn("An exception occured in handleWebdavRequest: " + th.getMessage(), th);
      throw new IOException(th.getMessage());
    } finally {
      NDC.pop();
    }
  }

  /**
   * Prevents the parser from resolving external entities and DTDs,
   * and bounds the number of entity expansions performed by the parser.
   */
  private static void disableExternalEntities(SAXBuilder sax) {
    // Both external entity kinds are switched off so entity references to files or URLs are not
    // fetched.
    sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
    sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Xerces-specific feature that stops loading the external DTD even though validation is off.
    sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // A Xerces SecurityManager caps the number of entity expansions, bounding documents that nest
    // internal entities.
    sax.setProperty("http://apache.org/xml/properties/security-manager", new org.apache.xerces.util.SecurityManager());
  }

  /* ******************* Propfind methods ************************* */
  
  /** Three types of propertyfind requests */
  enum PropFindType {
    /**
     * FIND_ALL_PROP is the fallback whenever no prop or propname element is found.
     */
    FIND_BY_PROPERTY, FIND_ALL_PROP, FIND_PROPERTY_NAMES
  }

  /**
   * Parses the request body and returns its prop or propname element, or null if there is none
   */
  protected Element getPropNode(WebdavContext context) {

    // Null is returned for an empty body, a body without a matching child, or an unparseable body;
    // only the last also records a 400 on the context, which doPropfind detects with hasErrors.
    Element propNode = null;
    try {
      byte[] content = context.getInputStreamContent();
      if (Util.isEmpty(content)) {
        return propNode;
      }
      // Non-validating builder; entity expansion is on, but after disableExternalEntities only
      // internally declared entities can expand.
      SAXBuilder sax = new SAXBuilder(SAXParser.class.getName(), false);
      sax.setExpandEntities(true);
      disableExternalEntities(sax);
      Document document = sax.build(new ByteArrayInputStream(content));
      Element propfindNode = document.getRootElement();
      // Only a prop or propname child in the same namespace as the root element is picked up.
      propNode = propfindNode.getChild("prop", propfindNode.getNamespace());
      if (propNode == null) {
        // propname is tried only when no prop child exists, so a body holding both yields the prop
        // element.
        propNode = propfindNode.getChild("propname", propfindNode.getNamespace());
      }
      if (propNode == null) {
        logger.debug("propNode is null");
      }
    } catch (Exception e) {
      logger.warn("Invalid XML Stream", e);
      context.appendStatus(HttpServletResponse.SC_BAD_REQUEST, "Invalid XML Stream");
    }
    return propNode;
  }

  /**
   * Determines the type of the propfind method is requested
   */
  protected PropFindType getPropNodeType(Element xRootPropNode) {
    // The initial value already covers null and unrecognised names, so only the matching branches
    // below change the result.
    PropFindType propFindType = PropFindType.FIND_ALL_PROP;
    if (xRootPropNode == null) {
      propFindType = PropFindType.FIND_ALL_PROP;
    } else if (xRootPropNode.getQualifiedName().endsWith("prop")) {
      propFindType = PropFindType.FIND_BY_PROPERTY;
    } else if (xRootPropNode.getQualifiedName().endsWith("propname")) {
      propFindType = PropFindType.FIND_PROPERTY_NAMES;
    } else if (xRootPropNode.getQualifiedName().endsWith("allprop")) {
      propFindType = PropFindType.FIND_ALL_PROP;
    }
    if (logger.isTraceEnabled()) {
      logger.trace("[getPropNodeType()] " + propFindType);
    }
    return propFindType;
  }

  /**
   * Returns a collection of all WebdavProperty objects by PROPFIND_BY_PROPERTY request
   * 
   */
  protected Collection<WebdavProperty> doPropfindByProperty(PropFindType propFindType, Element xRootPropNode) {
    logger.trace("doPropfindByProperty()");
    // Stays null for any type other than FIND_BY_PROPERTY, and that null is what doPropfind passes
    // on as the property list.
    List<WebdavProperty> list = null;
    if (propFindType == PropFindType.FIND_BY_PROPERTY) {
      list = new ArrayList<WebdavProperty>();
      // Each direct child of the prop element is one requested property; its namespace is
      // normalised and its text kept as the value.
      for (Element xProperty : (List<Element>) xRootPropNode.getChildren()) {
        Namespace xNamespace = getCorrectNamespace(xProperty.getNamespace());
        String name = xProperty.getName();
        String value = xProperty.getText();
        list.add(new WebdavProperty(xNamespace, name, value));
      }
    }
    return list;
  }

  /**
   * Returns the correct namespace depending on the namespace URI:
   * <ul>
   * <li>the DAV namespace URI gives WebdavContext.NAMESPACE</li>
   * <li>the Microsoft namespace URI gives WebdavContext.NAMESPACE_MS</li>
   * <li>any other namespace URI without prefix is given a generated prefix ext<i>n</i>,
   * <i>n</i> being an integer, the same prefix being reused for the same URI.</li>
   * </ul>
   * @param inNS namespace (containing both an URI and a prefix)
   * @return the correct Namespace if the NS is known. The same namespace otherwise.
   */
  static Namespace getCorrectNamespace(Namespace inNS) {

    String nsuri = inNS.getURI();
    String prefix = inNS.getPrefix();

    // An element with neither prefix nor URI maps to NO_NAMESPACE.
    if (Util.isEmpty(prefix) && Util.isEmpty(nsuri)) {
      return Namespace.NO_NAMESPACE;
    }
    // The DAV and Microsoft URIs map to the shared constants whatever prefix the client used, so
    // responses use the context's own prefixes for them.
    if (nsuri.equals(WebdavContext.NAMESPACE.getURI())) {
      return WebdavContext.NAMESPACE;
    }
    if (nsuri.equals(WebdavContext.NAMESPACE_MS.getURI())) {
      return WebdavContext.NAMESPACE_MS;
    }
    
    // Only an unprefixed foreign URI gets a generated prefix; a foreign URI that carries its own
    // prefix is returned unchanged.
    if (Util.isEmpty(prefix)) {
      // The static map and counter are shared by all requests, so lookup and increment happen
      // under the class lock. Example: the first new URI gets ext1, a second distinct URI ext2,
      // and the first URI seen again gets ext1 back.
      synchronized (WebdavManager.class) {
        prefix = prefixMap.get(nsuri);
        if (prefix == null) {
          prefix = "ext" + prefixCounter++;
          prefixMap.put(nsuri, prefix);
        }
      }
      inNS = Namespace.getNamespace(prefix, nsuri);
    }
    return inNS;
  }

  /**
   * Number for the next generated prefix, starting at 1; in this class it is read and incremented
   * only inside the synchronized block of getCorrectNamespace.
   */
  static int                   prefixCounter = 1;
  /**
   * Maps a namespace URI to its generated prefix, gaining one entry per distinct unprefixed
   * foreign URI.
   */
  static Map<String, String> prefixMap     = new HashMap<String, String>();

  /**
   * Writes propfind XML specified properties for all resource sub files
   * with the depth of param depth.
   */
  private List<Element> doPropfindRecursive(WebdavResource file,
                                            PropFindType propFindType,
                                    Collection<WebdavProperty> list,
                                            int depth,
                                            WebdavContext context) {
    // One response element per visited resource is collected into this single list, which the
    // recursive overload appends to.
    List<Element> vector = new ArrayList<Element>();
    doPropfindRecursive(file, propFindType, list, depth, context, vector);
    return vector;
  }

  private void doPropfindRecursive(WebdavResource file,
                                   PropFindType propFindType,
                           Collection<WebdavProperty> list,
                                   int depth,
                                   WebdavContext context, 
                                   List<Element> vector) {

    // Each level pushes its depth on the NDC and pops it on both exit paths, keeping pushes and
    // pops balanced.
    NDC.push("[doPropfindRecursive(" + depth + ")]");
    if (logger.isTraceEnabled()) {
      logger.trace("Resource :"+file.getName(context));
    }
    // The resource itself is written before its children, so the list is in depth-first pre-order.
    vector.add(context.writeResponseProperties(file.getPath(context), propFindType, list, context));
    // Depth counts remaining levels: 0 writes only the resource, 1 adds its direct children, 2
    // their children too. Example: a folder with two files at depth 1 yields three elements.
    if (depth <= 0) {
      NDC.pop();
      return;
    }
    Collection<WebdavResource> children = file.getChildren(context);
    if (Util.notEmpty(children)) {
      for (WebdavResource f : children) {
        doPropfindRecursive(f, propFindType, list, depth - 1, context, vector);
      }
    }
    NDC.pop();
  }

  private boolean parsePropPatchRequest(List<WebdavProperty> propertyList, WebdavContext context){
    // An empty PROPPATCH body is rejected with 400 before any parsing.
    byte[] content = context.getInputStreamContent();
    if (Util.isEmpty(content)) {
      context.sendError(HttpServletResponse.SC_BAD_REQUEST, null);
      return false;
    }
    // Same builder configuration as getPropNode.
    SAXBuilder sax = new SAXBuilder(SAXParser.class.getName(), false);
    sax.setExpandEntities(true);
    disableExternalEntities(sax);
    
    try {
      Document document = sax.build(new ByteArrayInputStream(content));
      Element propertyUpdateNode = document.getRootElement();
      // The expected shape is a root holding set or remove actions, each holding prop elements
      // whose children are the properties; the root's own name is not checked.
      List<Element> actions =  propertyUpdateNode.getChildren();
      // A root without children is accepted and leaves the list empty.
      if (Util.isEmpty(actions)) return true;

      for (Element xAction  :  actions) {
        List<Element> prop = xAction.getChildren();
        if (Util.isEmpty(prop)) {
          continue;
        }
        
        for (Element xProp : prop){
          List<Element> xProperties = xProp.getChildren();
          if (Util.isEmpty(xProperties)) {
            continue;
          }
          
          // Actions are matched by local name only; set keeps the element text, remove yields a
          // property with a null value to mark deletion.
          boolean set = xAction.getName().equals(ELEMENT_SET);
          boolean remove = !set && xAction.getName().equals(ELEMENT_REMOVE);
          for (Element xProperty : xProperties) {
            Namespace xNamespace = getCorrectNamespace(xProperty.getNamespace());
            String name = xProperty.getName();
            String value = xProperty.getText();
            WebdavProperty wprop;
            if (set) {
              wprop = new WebdavProperty( xNamespace, name, value );
            } else if(remove){
              wprop = new WebdavProperty( xNamespace, name, null);
            } else {
              context.sendError(HttpServletResponse.SC_BAD_REQUEST, null);
              return false;
            }
            propertyList.add(wprop);
          }
        }
      }
    } catch (JDOMException e) {
      // Malformed XML and read errors while building both answer 400.
      context.sendError(HttpServletResponse.SC_BAD_REQUEST, null);
      return false;
    } catch (IOException e) {
      context.sendError(HttpServletResponse.SC_BAD_REQUEST, null);
      return false;
    }
    return true;
  }

  /**
   * Returns a string containing the name of the methods allowed Needed to response
   * OPTIONS and 405 HTTP Method Not Allowed
   */
  protected String getMethodsAllowed(WebdavResource file, WebdavContext context) {
    NDC.push("[getMethodsAllowed]");
    try {
      WebdavFileSystem fs = context.getWebdavFileSystem();
      if (logger.isTraceEnabled()) {
        logger.trace(file.getName(context));
      }
      StringBuffer allowed = new StringBuffer();
      // A missing resource only allows creating or locking it: OPTIONS, MKCOL, PUT, LOCK.
      if (!file.isExisting(context)) {
        allowed.append(METHOD_OPTIONS + ", " + METHOD_MKCOL + ", " + METHOD_PUT + ", " + METHOD_LOCK);
        if (logger.isTraceEnabled()) {
          logger.trace(allowed.toString());
        }
        return allowed.toString();
      }
      // An existing resource gets this fixed list; PROPFIND, PUT and MKCOL are appended when
      // listing is on, the resource is writable, or it is a folder. Example: an existing
      // non-writable file with listing on gives the fixed list followed by ", PROPFIND".
      allowed.append(METHOD_OPTIONS + ", " + METHOD_GET + ", " + METHOD_HEAD + ", " + METHOD_POST + ", " + METHOD_DELETE
          + ", TRACE" + ", " + METHOD_PROPPATCH + ", " + METHOD_COPY + ", " + METHOD_MOVE + ", " + METHOD_LOCK
          + ", "
          + METHOD_UNLOCK + ", " + METHOD_SEARCH);

      if ( fs.isListing( context ) ) {
        allowed.append( ", " + METHOD_PROPFIND );
      }

      if (file.isWritable(false, true, context)) {
        allowed.append(", " + METHOD_PUT);
      }
      if (file.isFolder(context)) {
        allowed.append(", " + METHOD_MKCOL);
      }
      if (logger.isTraceEnabled()) {
        logger.trace(allowed.toString());
      }
      return allowed.toString();
    } finally {
      NDC.pop();
    }
  }

  /* ****************************************************** */
  /* ************* Webdav main methodes ******************* */
  /* ****************************************************** */

  /**
   * Handle the propfind method
   */
  protected void doPropfind(WebdavContext context) throws ServletException, IOException {

    WebdavFileSystem fs = context.getWebdavFileSystem();
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);
    
    // Listing is checked before the body is read, so a disabled listing answers 405 with an Allow
    // header whatever the request contains.
    if (!fs.isListing(context)) {
      context.setHeader( "Allow", getMethodsAllowed( fromFile, context ) );
      context.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Listing not allowed");
      return;
    }
    
    logger.trace("Parsing headers...");
    int depth = context.getDepthHeader();
    // getPropNode may record a 400 for a bad body; the null it then returns would otherwise be
    // read as allprop, which is why hasErrors is checked right after.
    Element rootPropNode = getPropNode(context);
    PropFindType propFindType = getPropNodeType(rootPropNode);

    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("Headers: depth= " + depth + " resource=" + fromFile.getPath(context));
    }
    Collection<WebdavProperty> list = doPropfindByProperty(propFindType, rootPropNode);

    logger.trace("Check for Errors...");
    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }

    // test if resource exits
    if (!fromFile.isExisting(context)) {
      logger.debug("Resource not found : "+ fromFile);
      context.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
      return;
    }

    // test if resource is readable
    if (!fromFile.isReadable(true, context)) {
      logger.warn("Resource is not readable");
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Resource is not readable");
      return;
    }

    // test the If header condition
    if (!fs.matchesIfHeaderCondition(context)) {
      context.appendStatus(HttpServletResponse.SC_PRECONDITION_FAILED, 
                           "IfHeader condition did not match for : " + fromFile);
      return;
    }

    // test if lock exists on this resource
    if (!fromFile.hasLockAccess(context)) {
      // A resource without lock access still answers with a single multistatus 200 response
      // carrying the "Resource is Locked" message instead of walking its children.
      Element response = context.writeProperties(fromFile.getPath(context), "Resource is Locked",
                                                 propFindType, list, context);
      context.sendMultiStatus(response, HttpServletResponse.SC_OK);
      return;
    }

    logger.trace("Writing properties...");
    // The Depth header value is used unchanged as the recursion limit.
    List<Element> vector = doPropfindRecursive(fromFile, propFindType, list, depth, context);
    
    // Writing properties may record errors on the context; then those statuses are sent instead of
    // the collected responses.
    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }

    // send all responses
    context.sendMultiStatus(vector);

  }

  /**
   * Set properties to resource
   */
  protected void doProppatch(WebdavContext context) throws ServletException, IOException {

    WebdavFileSystem fs = context.getWebdavFileSystem();
    // Read-only mode is rejected before the path is even resolved.
    if (fs.isReadOnly(context)) {
      logger.warn("Read Only Mode");
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Read Only Mode");
      return;
    }
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);

    logger.trace("check for Errors");

    // hasErrors catches problems recorded while resolving the path header.
    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }
    
    // test if the resource is writable
    if (!fromFile.isWritable(false, true, context)) {
      logger.warn("Resource is not writable");
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Resource is not writable");
      return;
    }

    // test the If header condition
    if (!fs.matchesIfHeaderCondition(context)) {
      context.appendStatus(HttpServletResponse.SC_PRECONDITION_FAILED, 
                           "IfHeader condition did not match for : " + fromFile);
      return;
    }

    // test if lock exists on this resource
    if (!fromFile.hasLockAccess(context)) {
      context.sendError(WebdavContext.SC_LOCKED, null);
      return;
    }

    // Filled in document order by parsePropPatchRequest; on false that method has already sent the
    // error, so nothing more is written here.
    List<WebdavProperty> propertyList = new LinkedList<WebdavProperty>();
    if(!parsePropPatchRequest(propertyList, context)) {
      return;
    }
    
    // The per-property results from writePropPatch are wrapped into one multistatus response for
    // the resource path.
    List<Element> responses = context.writePropPatch(fromFile, propertyList);
    Element multiStatus = context.writeResponse(fromFile.getPath(context), responses);
    context.sendMultiStatus(multiStatus);
  }

  /**
   * Create of collection
   */
  protected void doMkcol(WebdavContext context) throws ServletException, IOException {
    WebdavFileSystem fs = context.getWebdavFileSystem();
    if (fs.isReadOnly(context)) {
      logger.warn("Read Only Mode");
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Read Only Mode");
      return;
    }
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);

    // The body is read here only to learn whether one exists; an MKCOL with a body is handled
    // further down.
    byte[] content = context.getInputStreamContent();
    
    boolean hasContent = content != null && content.length > 0;
    logger.trace("check for Errors");

    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }
    
    // An existing target answers 405 with the Allow list for that resource.
    if (fromFile.isExisting(context)) {
      context.addHeader("Allow", getMethodsAllowed(fromFile, context));
      context.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, null);
      return;
    }

    // The parent collection must exist, otherwise the answer is 409 Conflict.
    if (!fromFile.getParent(context).isExisting(context)) {
      logger.warn("Parent resource does not exists " + fromFile);
      context.sendError(HttpServletResponse.SC_CONFLICT, "Parent resource does not exists");
      return;
    }

    // Recorded on the resource before the write check that follows.
    fromFile.setPossibleContent(hasContent);
    
    if (!fromFile.isWritable(true, true, context)) {
      logger.warn("Resource is not writable " + fromFile);
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Resource is not writable");
      return;
    }

    // test the If header condition
    if (!fs.matchesIfHeaderCondition(context)) {
      context.appendStatus(HttpServletResponse.SC_PRECONDITION_FAILED, 
                           "IfHeader condition did not match for : " + fromFile);
      return;
    }

    // test if lock exists on this resource
    if (!fromFile.hasLockAccess(context)) {
      context.sendError(WebdavContext.SC_LOCKED, null);
      return;
    }

    logger.trace("Handle InputStream");
    // A body is never used to create the collection: well-formed XML gives 501 Not Implemented,
    // anything that fails to parse gives 415, and in both cases nothing is created.
    if (hasContent) {
      byte[] requestBody = context.getInputStreamContent();
      if (Util.isEmpty(requestBody)) {
          context.sendError(HttpServletResponse.SC_BAD_REQUEST, null);
        return;
      }
      try {
        // Parsed only to classify the body; the built document is discarded.
        SAXBuilder sax = new SAXBuilder(SAXParser.class.getName(), false);
        sax.setExpandEntities(true);
        disableExternalEntities(sax);
        sax.build(new ByteArrayInputStream(requestBody));
        // A well-formed request body is not supported
        context.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, null);
        return;
      } catch (Exception e) {
        logger.warn(e);
        context.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, null);
        return;
      }
    }
    logger.trace("Calling doCreate from WebdavFileSystem");
    // Only a successful doCreate appends 201; sendStatus then flushes whatever statuses the
    // context holds.
    if (fs.doCreate(fromFile, false, true, context)) {
      context.appendStatus(HttpServletResponse.SC_CREATED);
    }

    logger.trace("Sending MKCOL status");
    context.sendStatus();
  }

  /**
   * Delete a resource
   */
  protected void doDelete(WebdavContext context) throws ServletException, IOException {
    WebdavFileSystem fs = context.getWebdavFileSystem();
    if (fs.isReadOnly(context)) {
      logger.warn("Read Only Mode");
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Read Only Mode");
      return;
    }
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);
    logger.trace("check for Errors");

    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }
    // Unlike PROPPATCH and MKCOL, this handler makes no existence, lock or If header checks of its
    // own before calling doDelete.
    logger.trace("Calling doDelete from WebdavFileSystem");
    fs.doDelete(fromFile, true, context);
    logger.trace("Sending DELETE status");
    context.sendStatus();
  }

  /**
   * Copy a resource to another
   */
  protected void doCopy(WebdavContext context) throws ServletException, IOException {

    WebdavFileSystem fs = context.getWebdavFileSystem();
    if (fs.isReadOnly(context)) {
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Read Only Mode");
      return;
    }

    logger.trace("Parsing headers");
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);
    WebdavResource toFile = fs.getResource(context.getDestinationHeader(), context);
    boolean overwrite = context.getOverwriteHeader();
    logger.trace("Checking errors");

    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }
    logger.trace("Calling doCopy from WebdavFileSystem");
    // Existence is sampled before the copy, since the copy itself changes it: an overwritten
    // target answers 204, a new one 201.
    boolean existed = toFile.isExisting(context);
    if (fs.doCopy(fromFile, toFile, overwrite, true, context)) {
      if (overwrite && existed) {
        context.appendStatus(HttpServletResponse.SC_NO_CONTENT);
      } else {
        context.appendStatus(HttpServletResponse.SC_CREATED);
      }
      // Properties follow the copy only when the file system copy succeeded, keyed by source and
      // destination paths.
      WebdavPropertyManager.copyProperties(fromFile.getPath(context), toFile.getPath(context));
    }
    logger.trace("Sending COPY status");
    context.sendStatus();
  }

  /**
   * Move a resource to another
   */
  protected void doMove(WebdavContext context) throws ServletException, IOException {

    WebdavFileSystem fs = context.getWebdavFileSystem();
    if (fs.isReadOnly(context)) {
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Read Only Mode");
      return;
    }

    logger.trace("Parsing headers");
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);
    WebdavResource toFile = fs.getResource(context.getDestinationHeader(), context);
    boolean overwrite = context.getOverwriteHeader();
    logger.trace("Checking errors");

    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }
    logger.trace("Calling doMove from WebdavFileSystem");
    // As in doCopy, existence before the move decides between 204 and 201; unlike doCopy, no
    // properties are copied here.
    boolean existed = toFile.isExisting(context);
    if (fs.doMove(fromFile, toFile, overwrite, true, context)) {
      if (overwrite && existed) {
        context.appendStatus(HttpServletResponse.SC_NO_CONTENT);
      } else {
        context.appendStatus(HttpServletResponse.SC_CREATED);
      }
    }
    logger.trace("Sending MOVE status");
    context.sendStatus();
  }

  /**
   * Handle the get method
   */
  protected void doGet(WebdavContext context, boolean body) throws ServletException, IOException {
    // body is true for GET and POST and false for HEAD; it is handed on to sendHtml or sendFile.
    WebdavFileSystem fs = context.getWebdavFileSystem();
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);

    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }

    if (!fromFile.isExisting(context)) {
      context.sendError(HttpServletResponse.SC_NOT_FOUND, "File doesn't exists");
      return;
    }

    // isReadable is called with false here, while doPropfind passes true.
    if (!fromFile.isReadable(false, context)) {
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Access is forbidden");
      return;
    }

    // A folder gets a generated HTML listing rather than a file body.
    if (fromFile.isFolder(context)) {
      logger.trace("Sending html folder");
      context.sendHtml(HttpServletResponse.SC_OK, context.writeHtmlFolder(fromFile), fromFile, body);
    } else {
      logger.trace("Sending file");
      context.sendFile(HttpServletResponse.SC_OK, fromFile, body);
    }
  }

  /**
   * Handle the head method
   */
  protected void doHead(WebdavContext context) throws ServletException, IOException {
    doGet(context, false);
  }

  /**
   * Upload a file to the resource named in path
   */
  protected void doPut(WebdavContext context) throws ServletException, IOException {
    WebdavFileSystem fs = context.getWebdavFileSystem();
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);

    // The Overwrite header is passed on with the resource; this method makes no read-only or lock
    // check of its own.
    boolean overwrite = context.getOverwriteHeader();

    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace(fromFile.getPath(context));
    }

    fs.doPut(fromFile, overwrite, context);
    logger.trace("Sending PUT status");
    context.sendStatus();
  }

  /**
   * Lock a resource.
   */
  protected void doLock(WebdavContext context) throws ServletException, IOException {
    WebdavFileSystem fs = context.getWebdavFileSystem();

    if (fs.isReadOnly(context)) {
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Read Only Mode");
      return;
    }

    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);
    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }
    // Sampled before doLock so a lock that creates an unmapped resource can be told apart:
    // existing before gives 200, created by the lock gives 201.
    boolean preexisting = fromFile.isExisting(context);
    WebdavLock lock = fs.doLock(fromFile, context);
    // A null lock appends nothing here, so sendStatus flushes only what the file system recorded.
    if (lock != null) {
      // Builds prop, lockdiscovery, activelock nested in that order, attached to the appended
      // status as its body.
      Element prop = new Element("prop", WebdavContext.NAMESPACE);
      Element lockDiscovery = new Element("lockdiscovery", WebdavContext.NAMESPACE);
      Element activeLock = context.writeLock(lock);
      prop.addContent(lockDiscovery);
      lockDiscovery.addContent(activeLock);

      // Create on unmapped lock
      if (!preexisting && fromFile.isExisting(context)) {
        context.appendStatus(HttpServletResponse.SC_CREATED, "Resource created (LOCK on unmapped URL)", null, prop);
      } else context.appendStatus(HttpServletResponse.SC_OK, null, null, prop);
    }
    logger.trace("Sending LOCK status");
    context.sendStatus();
  }

  /**
   * Unlock a resource.
   */
  protected void doUnlock(WebdavContext context) throws ServletException, IOException {
    WebdavFileSystem fs = context.getWebdavFileSystem();
    if (fs.isReadOnly(context)) {
      logger.warn("Read Only Mode");
      context.sendError(HttpServletResponse.SC_FORBIDDEN, "Read Only Mode");
      return;
    }

    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);
    if (context.hasErrors()) {
      context.sendStatus();
      return;
    }

    if (logger.isTraceEnabled()) {
      logger.trace(fromFile.getPath(context));
    }
    fs.doUnlock(fromFile, context);
    if (logger.isTraceEnabled()) {
      logger.trace(fromFile.getPath(context));
    }
    context.sendStatus();
  }

  /**
   * Handle the options method for a resource
   */
  protected void doOption(WebdavContext context) throws ServletException, IOException {

    WebdavFileSystem fs = context.getWebdavFileSystem();
    WebdavResource fromFile = fs.getResource(context.getPathHeader(), context);

    if (logger.isTraceEnabled()) {
      logger.trace(fromFile.getPath(context));
    }

    // Sets DAV to the same fixed value as the common headers, replacing any change the policy
    // manager made to it.
    context.setHeader("DAV", "1, 2, 3, DAVJCMS, access-control");

    // Allow is computed for the target resource, so it differs between existing and missing paths.
    context.setHeader("Allow", getMethodsAllowed(fromFile, context));

    context.appendStatus(HttpServletResponse.SC_OK);
    context.sendStatus();
  }
}
