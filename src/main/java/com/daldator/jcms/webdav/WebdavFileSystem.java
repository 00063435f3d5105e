package com.daldator.jcms.webdav;

import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * <code>WebdavFileSystem</code> represents a WebDAV file system.
 */
public abstract class WebdavFileSystem {
  
  //
  //  Initialization and inspection.
  //
  
  /** Creates and initializes a new file system. */
  protected WebdavFileSystem(WebdavContext context) {
  }
  
  /** Initializes the file system. */
  public void init() {
  }
  
  
  //
  //  Resources.
  //
  
  /** Returns the resource with the specified path spec. */
  public abstract WebdavResource getResource(String pathSpec, WebdavContext context);
  
  
  //
  //  Functionality.
  //
  
  /** Returns the relative URI for the specified URI. */
  public String getRelativeUri(String uri, WebdavContext context) {
    // Strips the servlet's base URL so the rest is a path inside the file system. A URI that
    // matches neither prefix is returned unchanged.
    String relativeUri = uri;
    // The servlet path is appended without its first character. substring(1) throws when the
    // servlet path is empty.
    String baseUri = Util.getString(ServletUtil.getBaseUrl(context.req),"")+ServletUtil.getServletPath(context.req).substring(1);
    String contextServletPath = ServletUtil.getContextPath(context.req) + ServletUtil.getServletPath(context.req);
    
    if (relativeUri.startsWith(baseUri)) {
      relativeUri = relativeUri.substring(baseUri.length());
    }
    else if (relativeUri.startsWith(contextServletPath)) {
      relativeUri = relativeUri.substring(contextServletPath.length());
    }
    if (logger.isTraceEnabled()) {
      logger.trace("[getRelativeUri()] " + uri + " -> " + relativeUri);
    }
    return relativeUri;
  }
  
  /**
   * Returns an absolute URI for the specified URI.
   * 
   * @param uri an URI
   * 
   * @return String an absolute URI
   */
  public String getAbsoluteUri(String uri, WebdavContext context) {
    // Built like baseUri in getRelativeUri, so getRelativeUri turns the result back into uri.
    String baseUrl = Util.getString(ServletUtil.getBaseUrl(context.req), "");
    String servletPath = Util.getString(ServletUtil.getServletPath(context.req).substring(1),"");
    String result = baseUrl + servletPath + uri;
    
    if (logger.isTraceEnabled()) {
      logger.trace("[getAbsoluteUri()] baseUrl: " + baseUrl);
      logger.trace("[getAbsoluteUri()] servletPath: " + servletPath);
      logger.trace("[getAbsoluteUri()] uri: " + uri);
    }
    return result;
  }
  
  /**
   * Normalizes the given resource URI path.
   * 
   * @param path Resource URI path.
   * 
   * @return Normalized resource URI path.
   */
  public String normalize(String path) {
    // Null in gives null out. A null result also means the path climbs above the root, so callers
    // must treat null as no valid path.
    if (path == null) {
      return null;
    }
    // Only dot segments followed by a slash are resolved: "/a/.." and "/a/." come back unchanged,
    // except the exact input "/.".
    String retVal = path;
    
    // Normalize the slashes and add leading slash.
    if (retVal.equals("/.")) {
      return "/";
    }
    // Backslashes become slashes first, so the collapsing below covers both separators.
    if (retVal.indexOf('\\') >= 0) {
      retVal = retVal.replace('\\', '/');
    }
    if (!retVal.startsWith("/")) {
      retVal = "/" + retVal;
    }
    // Resolve occurrences of "//" in the normalized path
    int index = -1;
    // Collapsing runs before the "." and ".." passes, so "/a//../b" resolves over a single
    // separator to "/b".
    while ((index = retVal.indexOf("//")) >= 0) {
      retVal = retVal.substring(0, index) + retVal.substring(index + 1);
    }
    // Resolve occurrences of "/./" in the normalized path
    while ((index = retVal.indexOf("/./")) >= 0) {
      // Cutting two characters keeps the trailing slash: "/a/./b" becomes "/a" + "/b".
      retVal = retVal.substring(0, index) + retVal.substring(index + 2);
    }
    // Resolve occurrences of "/../" in the normalized path
    while ((index = retVal.indexOf("/../")) >= 0) {
      // A leading "/../" has no segment to drop, so "/../x" yields null.
      if (index == 0) {
        return null; // Trying to go outside our context
      }
      // Drops the segment before "..". For "/a/b/../c", index is 4 and index2 is 2, giving "/a" +
      // "/c" = "/a/c".
      int index2 = retVal.lastIndexOf('/', index - 1);
      retVal = retVal.substring(0, index2) + retVal.substring(index + 3);
    }
    
    // Return the normalized path that we have completed
    if (retVal.startsWith("/http:/")) {
      retVal = "http://" + retVal.substring(7);
    }
    else if (retVal.startsWith("/https:/")) {
      retVal = "https://" + retVal.substring(8);
    }
    return retVal;
  }
  
  /**
   * Performs the WebDAV COPY method.
   * 
   * @param source Source for the copy operation.
   * @param target Target for the copy operation.
   * @param overwrite <tt>true</tt> if the copy operation should overwrite existing data.
   * @param context Resource request context.
   */
  public boolean doCopy(WebdavResource source, WebdavResource target, boolean overwrite, boolean null_depth, WebdavContext context) {
    // Only validates; the caller copies only on true. Each failed check appends one status, in
    // this order: 404, 403, 409, 409, 412, 423, 403.
    WebdavResource parent = target.getParent(context);
    
    // Resource not found
    if (!source.isExisting(context)) {
      context.appendStatus(404, null);
      return false;
    }
    
    // Resource not readable
    if (!source.isReadable(null_depth, context)) {
      logger.warn("Source is not readable");
      context.appendStatus(403, "Source is not readable: " + source.getPath(context));
      return false;
    }
    
    // Parent doesn't exist
    if (!parent.isExisting(context)) {
      context.appendStatus(409, null);
      return false;
    }
    
    // Parent is not a folder
    if (!parent.isFolder(context)) {
      context.appendStatus(409, null);
      return false;
    }
    
    // If header condition did not match
    if (!matchesIfHeaderCondition(context)) {
      context.appendStatus(412, "IfHeader condition did not match for : " + parent);
      return false;
    }
    
    // Resource is locked
    if (!parent.hasLockAccess(context)) {
      logger.warn("Parent is not locked by me : " + parent);
      context.appendStatus(423, "Parent is not locked by me : " + parent);
      return false;
    }
    
    // Target is not writable
    if (!parent.isWritable(false, true, context)) {
      logger.warn("Target parent is not writable : " + parent.getPath(context));
      context.appendStatus(403, "Target parent is not writable : " + parent.getPath(context));
      return false;
    }
    
    // Copying onto the same path returns false without appending a status.
    if (source.getPath(context).equals(target.getPath(context))) {
      return false;
    }
    return true;
  }
  
  /**
   * Performs the WebDAV MOVE method.
   * 
   * @param source Source for the move operation.
   * @param target Target for the move operation.
   * @param overwrite <tt>true</tt> if the move operation should overwrite existing data.
   * @param context Resource request context.
   */
  public boolean doMove(WebdavResource source, WebdavResource target, boolean overwrite, boolean null_depth, WebdavContext context) {
    // Checking whether the source exists or not
    if (!source.isExisting(context)) {
      context.appendStatus(404, null);
      return false;
    }
    
    // If header condition did not match
    if (!matchesIfHeaderCondition(context)) {
      context.appendStatus(412, "IfHeader condition did not match for : " + source);
      return false;
    }
    
    // Resource is locked
    if (!source.hasLockAccess(context)) {
      logger.warn("Source is locked by an other resource : " + source);
      context.appendStatus(423, "Source is locked by an other resource : " + source);
      return false;
    }
    
    // Resource is not writable
    if (!source.isWritable(null_depth, true, context)) {
      logger.warn("Source is not writable : " + source);
      context.appendStatus(403, "Source is not writable : " + source);
      return false;
    }
    
    // Resource is locked
    if (!target.hasLockAccess(context)) {
      context.appendStatus(423, "Target is locked by an other resource : " + target);
      return false;
    }
    
    // Resource is not writable
    if (!target.isWritable(null_depth, overwrite, context)) {
      // An unwritable target yields 412, unlike the 403 for an unwritable source.
      logger.warn("Target is not writable : " + target);
      context.appendStatus(412, "Target is not writable : " + target);
      return false;
    }
    
    // All checks passed; the caller performs the move, then afterDoMove carries the properties
    // over.
    return true;
  }
  
  /** Perform additional work after the doMove operation succeeded. */
  public void afterDoMove(WebdavResource source, WebdavResource target, boolean overwrite, boolean null_depth, WebdavContext context) {
    WebdavPropertyManager.moveProperties(source.getPath(context), target.getPath(context));
  }
  
  /**
   * Create the specified resource within the file system.
   * 
   * @param res the resource.
   * @param isCollection true if the resource should be created as a collection.
   * @param context Resource request context.
   */
  public abstract boolean doCreate(WebdavResource res, boolean isCollection, boolean null_depth, WebdavContext context);
  
  /**
   * Performs the WebDAV DELETE method.
   * 
   * @param res Resource to delete.
   * @param context Resource request context.
   */
  public boolean doDelete(WebdavResource res, boolean null_depth, WebdavContext context) {
    // Checking whether the source exists or not
    if (!res.isExisting(context)) {
      // Resource not found
      context.appendStatus(404, null);
      return false;
    }
    
    // If header condition did not match
    if (!matchesIfHeaderCondition(context)) {
      context.appendStatus(412, "IfHeader condition did not match for : " + res);
      return false;
    }
    
    // Writability is checked before locks, so a resource that is both locked and unwritable
    // reports 403 rather than 423.
    if (!res.isWritable(true, true, context)) {
      logger.warn("Resource is not writable");
      context.appendStatus(403, "Resource is not writable");
      return false;
    }
    
    if (!res.hasLockAccess(context)) {
      logger.warn("Resource is locked by others");
      // Resource is locked
      context.appendStatus(423, "Resource is locked by others");
      return false;
    }
    return true;
  }
  
  /** Perform additional work after the doDelete operation succeeded. */
  public void afterDoDelete(WebdavResource res, WebdavContext context) {
    // Properties go first. removeLocks then drops locks on this path and on every path below
    // it.
    WebdavPropertyManager.removeProperties(res.getPath(context));
    removeLocks(res, context);
  }
  
  /**
   * Performs the WebDAV PUT method.
   * 
   * @param res Resource to write.
   * @param null_depth Depth header flag.
   * @param context Resource request context.
   */
  public boolean doPut(WebdavResource res, boolean null_depth, WebdavContext context) throws ServletException, IOException {
    // Pushed here and popped in the finally, so every return leaves the log diagnostic context
    // balanced.
    NDC.push("doPut(" + res.getName(context) + ")");
    try {
      boolean existed = false;
      
      WebdavResource parent = res.getParent(context);
      // Filter this resource
      if (silentFilterResource(res, context)) {
        // A filtered resource reports success with no status, and its body is never read.
        return true;
      }
      // The parent doesn't exist
      if (parent == null || !parent.isExisting(context)) {
        logger.warn("Parent folder doesn't exists : " + res);
        context.appendStatus(409, "Parent folder doesn't exists : " + res);
        return false;
      }
      res.setPossibleContent(true);
      if (!res.isWritable(true, null_depth, context)) {
        logger.warn("Resource is not writable : " + res);
        context.appendStatus(403, "Resource is not writable : " + res);
        return false;
      }
      
      // Checking whether the dest exists or not
      existed = res.isExisting(context);
      if (!matchesIfHeaderCondition(context)) {
        context.appendStatus(412, "IfHeader condition did not match for : " + res);
        return false;
      }
      if (!res.hasLockAccess(context)) {
        // Resource is locked
        context.appendStatus(423, null);
        return false;
      }
      logger.trace("Creating resource");
      // existed was read before this creation, so it later chooses 204 for a replaced resource or
      // 201 for a new one. A failed creation is reported as 409.
      if (!existed && !doCreate(res, false, false, context)) {
        context.appendStatus(409, "Can't create a new resource named " + res.getName(context));
        return false;
      }
      logger.trace(" Setting stream");
      BufferedInputStream stream = new BufferedInputStream(context.req.getInputStream());
      // When the stream is not accepted, no status or ETag is set, yet the method still returns
      // true.
      if (res.setResourceStream(stream, context)) {
        if (existed) {
          context.appendStatus(204);
        }
        else {
          context.appendStatus(201);
        }
        String eTag = res.getETag(true, context);
        context.setHeader("ETag", eTag);
      }
      stream.close();
      return true;
    }
    finally {
      NDC.pop();
    }
  }
  
  /**
   * Checks whether one of the conditions of the If header matches the locks and the ETag of its resource.
   */
  public boolean matchesIfHeaderCondition(WebdavContext context) {
    WebdavResource resource;
    // The header is matched against the resource named by the request path header, unless a
    // condition names its own resource.
    resource = getResource(context.getPathHeader(), context);
    
    // If no If header
    // TODO - Maybe if-None-Match ???
    // For instance when a PUT occurs with no if-Header but with an existing
    // resource
    try {
      // Conditions are alternatives, and the first one whose checks all pass returns true. A
      // missing header or an empty list returns true. A header that fails to parse returns false,
      // which makes every caller refuse the request.
      List conditions = IfHeaderParser.parse(context.getIfHeader());
      if (Util.isEmpty(conditions)) {
        return true;
      }
      for (Iterator iter = conditions.iterator(); iter.hasNext();) {
        IfHeaderParser.Condition condition = (IfHeaderParser.Condition) iter.next();
        WebdavResource subResource;
        Collection locks;
        String eTag;
        
        String uri = condition.getResource();
        if (Util.isEmpty(uri)) {
          subResource = resource;
        }
        else {
          // TODO : Optim Save resource uri attr
          subResource = getResource(getRelativeUri(uri, context), context);
        }
        locks = subResource.getLocks(context);
        eTag = subResource.getETagValue(context);
        // Have to test true or false
        boolean match = true;
        // All tokens in the list should match
        for (Iterator iterator = condition.getTokenList().iterator(); iterator.hasNext();) {
          String token = ((IfHeaderParser.StateToken) iterator.next()).getValue();
          // A token passes only when every lock on the resource holds it. A resource without locks
          // fails every token, so any tokened condition fails on an unlocked resource.
          boolean pass = !locks.isEmpty();
          for (Iterator iterator2 = locks.iterator(); iterator2.hasNext();) {
            WebdavLock lock = (WebdavLock) iterator2.next();
            pass = lock.tokens.contains(token);
            if (!pass) break;
          }
          match = pass;
          if (!match) break;
        }
        if (!match) {
          // Try the next condition
          continue;
        }
        // No token of the not condition
        for (Iterator iterator1 = condition.getNotTokenList().iterator(); iterator1.hasNext();) {
          String token = ((IfHeaderParser.StateToken) iterator1.next()).getValue();
          boolean pass = true;
          // A negated token passes only when no lock holds it. As with plain tokens, it fails when
          // the resource has no locks at all.
          if (locks.isEmpty()) {
            pass = false;
          }
          for (Iterator iterator2 = locks.iterator(); iterator2.hasNext();) {
            WebdavLock lock = (WebdavLock) iterator2.next();
            pass = !lock.tokens.contains(token);
            if (!pass) break;
          }
          match = pass;
          if (!match) break;
        }
        if (!match) {
          // A token of the not condition matched
          continue;
        }
        for (Iterator iterator1 = condition.getTagList().iterator(); iterator1.hasNext();) {
          IfHeaderParser.EntityTag etag = (IfHeaderParser.EntityTag) iterator1.next();
          // Weak entity tags are skipped in both tag lists. A strong tag must equal the resource
          // ETag, or differ from it for a negated tag.
          if (!etag.isWeak() && !eTag.equals(etag.getValue())) {
            match = false;
            break;
          }
        }
        if (!match) {
          // Wrong etag
          continue;
        }
        for (Iterator iterator1 = condition.getNotTagList().iterator(); iterator1.hasNext();) {
          IfHeaderParser.EntityTag etag = (IfHeaderParser.EntityTag) iterator1.next();
          if (!etag.isWeak() && eTag.equals(etag.getValue())) {
            match = false;
            break;
          }
        }
        if (!match) {
          // Wrong etag
          continue;
        }
        return true;
      }
      // No condition matched
      return false;
    }
    catch (IfHeaderParser.IfParseException e) {
      return false;
    }
  }
  
  /**
   * Checks whether the specified resource should be filtered or not.
   * 
   * @param resource Resource to check.
   * @private
   */
  protected boolean silentFilterResource(WebdavResource resource, WebdavContext context) {
    // Override me if necessary
    return false;
  }
  
  /**
   * Performs the WebDAV LOCK method.
   * 
   * @param res Resource to lock.
   * @param context Resource request context.
   */
  public WebdavLock doLock(WebdavResource res, WebdavContext context) {
    // Checks run in this order: filtered gives 423, unreadable gives 403, unwritable gives 405,
    // and a failed If header gives 412. Readability is only asked of a resource that already
    // exists.
    NDC.push("doLock(" + res.getName(context) + ")");
    try {
      if (silentFilterResource(res, context)) {
        logger.warn("Resource ignored : " + res);
        context.appendStatus(423, "Resource ignored : " + res);
        return null;
      }
      boolean existed = res.isExisting(context);
      if (existed && !res.isReadable(true, context)) {
        logger.warn("Resource is not readable : " + res);
        context.appendStatus(403, "Resource is not readable : " + res);
        return null;
      }
      if (!res.isWritable(true, true, context)) {
        logger.warn("Resource is not writable " + res);
        context.appendStatus(405, "Resource is not writable : " + res);
        return null;
      }
      if (!matchesIfHeaderCondition(context)) {
        // Resource is locked or the if condition didn't match
        context.appendStatus(412, "IfHeader condition did not match for : " + res);
        return null;
      }
      if (logger.isTraceEnabled()) {
        logger.trace(res.getPath(context));
      }
      
      // Create new resource if necessary
      if (!existed) {
        // The missing resource is created before the body is read, so it stays created even when
        // the request fails later.
        doCreate(res, false, false, context);
      }
      // Lock it
      String lockType = null;
      String lockScope = null;
      String owner = null;
      Element requestDocumentElement = null;
      try {
        SAXBuilder saxBuilder = new SAXBuilder(SAXParser.class.getName(), false);
        // Reject DOCTYPE declarations so that no external entity gets resolved
        saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        saxBuilder.setExpandEntities(true);
        byte[] ba = context.getInputStreamContent();
        
        // An empty request body asks for a lock refresh
        if (Util.isEmpty(ba)) {
          // A refresh bypasses all conflict checks below. It returns null when no lock of the
          // resource has a token in the If header.
          return refreshLock(res, context);
        }
        
        // Get the root element of the document
        requestDocumentElement = saxBuilder.build(new ByteArrayInputStream(ba)).getRootElement();
        
        // No root element: treat the request as a lock refresh
        if (requestDocumentElement == null) {
          return refreshLock(res, context);
        }
        
        Namespace ns = requestDocumentElement.getNamespace();
        
        // Parsing the lock access and type information
        lockType = internalParseLock(requestDocumentElement.getChild("locktype", ns), context);
        // internalParseLock has already appended a 400 when it returns null. lockscope is parsed
        // even after locktype failed, so both can add a status.
        lockScope = internalParseLock(requestDocumentElement.getChild("lockscope", ns), context);
        if (lockScope == null || lockType == null) {
          return null;
        }
        // This is null when the owner element is absent, and it holds only that element's text.
        owner = requestDocumentElement.getChildText("owner", ns);
      }
      catch (JDOMException e) {
        // Build failed
        logger.warn(e);
        logger.warn("Bad request content");
        // Malformed XML, including any body with a DOCTYPE, is answered with 500.
        context.appendStatus(500, "Bad request content");
        return null;
      }
      catch (IOException e) {
        // Build failed
        logger.warn(e);
        logger.warn("Bad request content");
        context.appendStatus(500, "Bad request content");
        return null;
      }
      
      int depth = context.getDepthHeader(); // Output variable
      int timeout = context.getTimeoutHeader(); // Output variable
      // Build the new lock
      WebdavLock newLock = newLock(res, context);
      newLock.setDepth(depth);
      // The Timeout header is in seconds and the lock holds milliseconds, so 180 becomes 180000.
      // Values above 2147483 seconds overflow the int.
      newLock.setTimeout(timeout * 1000);
      newLock.setType(lockType);
      newLock.setScope(lockScope);
      newLock.setOwner(owner);
      // Generate lock id
      newLock.generateId(context);
      boolean lockOperationAuthorized = false;
      String lockOperationAuthorizedMessage = null;
      
      // We have an existing lock (potential conflict)
      Collection locks = res.getLocks(context);
      // Only two cases are granted: no current lock, or a shared lock requested over shared locks.
      // An exclusive request must first pass hasExclusiveLockAccess, otherwise it gets 423, and is
      // then refused with 403 anyway.
      if (!Util.isEmpty(locks)) {
        boolean hasExclusiveLock = false;
        for (Iterator iter = locks.iterator(); iter.hasNext();) {
          WebdavLock lock = (WebdavLock) iter.next();
          if (lock.isExclusive()) {
            hasExclusiveLock = true;
            break;
          }
        }
        // Exclusive lock
        if (hasExclusiveLock) {
          // Request to acquire an exclusive lock
          if (newLock.isExclusive()) {
            // No without proper if header
            if (!res.hasExclusiveLockAccess(context)) {
              context.appendStatus(423, "Missing proper lock header for " + res);
              return null;
            }
            lockOperationAuthorized = false;
            lockOperationAuthorizedMessage = "Lock operation refused: Exclusive lock already exists on resource (exclusive lock requested).";
          }
          else {
            // Request to acquire a shared lock
            lockOperationAuthorized = false;
            lockOperationAuthorizedMessage = "Lock operation refused: Exclusive lock already exists on resource (shared lock requested).";
          }
        }
        else {
          // Request to acquire an exclusive lock
          if (newLock.isExclusive()) {
            // No without proper if header
            if (!res.hasExclusiveLockAccess(context)) {
              context.appendStatus(423, "Missing proper lock header for " + res);
              return null;
            }
            lockOperationAuthorized = false;
            lockOperationAuthorizedMessage = "Lock operation refused: Shared lock already exists on resource (exclusive lock requested).";
          }
          else {
            // Request to acquire a shared lock
            lockOperationAuthorized = true;
            lockOperationAuthorizedMessage = "Lock operation authorized: Shared lock already exists on resource (shared lock requested).";
          }
        }
        
      }
      else {
        // No locks on resource yet
        lockOperationAuthorized = true;
        lockOperationAuthorizedMessage = "Lock operation authorized: No lock on resource (yet).";
      }
      // Authorization
      if (!lockOperationAuthorized) {
        context.appendStatus(403, lockOperationAuthorizedMessage);
        return null;
      }
      else {
        return putLock(newLock, res, context);
      }
    }
    finally {
      NDC.pop();
    }
  }
  
  /** Performs the WebDAV UNLOCK method. */
  public boolean doUnlock(WebdavResource resource, WebdavContext context) {
    // Order: a filtered resource returns true silently, then missing gives 404, unreadable gives
    // 403, and a failed If header gives 412. A false checkUnlockAccess returns false with no
    // status appended here.
    NDC.push("doUnlock(" + resource.getName(context) + ")");
    try {
      // Webdav unlock filtering
      if (silentFilterResource(resource, context)) {
        // Resource ignored
        return true;
      }
      // Checking whether the source exists or not
      if (!resource.isExisting(context)) {
        // Resource not found
        logger.warn("Resource not found : " + resource);
        context.appendStatus(404, "Resource not found : " + resource);
        return false;
      }
      if (!resource.isReadable(true, context)) {
        logger.warn("Resource is not readable : " + resource);
        context.appendStatus(403, "Resource is not readable : " + resource);
        return false;
      }
      if (!matchesIfHeaderCondition(context)) {
        context.appendStatus(412, "IfHeader condition did not match for : " + resource);
        return false;
      }
      if (!resource.checkUnlockAccess(context)) {
        return false;
      }
      if (logger.isTraceEnabled()) {
        logger.trace(resource.getPath(context));
      }
      // Unlock header
      String uri = context.getLockTokenValue();
      // Get the locks
      Collection locks = getLocks(resource, context);
      // Every lock whose tokens contain the Lock-Token value goes to removeLock; locks without it
      // are left in place.
      for (Iterator iter = locks.iterator(); iter.hasNext();) {
        WebdavLock lock = (WebdavLock) iter.next();
        if (lock.tokens.contains(uri) && !removeLock(lock, resource, context)) {
          return false;
        }
      }
      return true;
    }
    finally {
      NDC.pop();
    }
  }
  
  /**
   * The base class reports no internal lock; subclasses override.
   */
  public boolean hasInternalLock(WebdavResource res, WebdavContext context) {
    // Override me if necessary
    return false;
  }
  
  /**
   * The base class never reports the resource as internally locked.
   */
  public boolean isInternallyLocked(WebdavResource res, WebdavContext context) {
    // Override me if necessary
    return false;
  }
  
  /**
   * Returns the name of the first child element, e.g. "exclusive" for
   * <lockscope><exclusive/></lockscope>. A missing or childless element appends 400 and returns
   * null.
   */
  private String internalParseLock(Element localElement, WebdavContext context) {
    if (localElement == null) {
      context.appendStatus(400, "No lock " + localElement);
      return null;
    }
    List children = localElement.getChildren();
    if (Util.isEmpty(children)) {
      context.appendStatus(400, "No lock " + localElement);
      return null;
    }
    Element child = (Element) children.iterator().next();
    return child.getName();
  }
  
  // -------------------------------------------  Locking
  
  public abstract WebdavLock newLock(WebdavResource res, WebdavContext context);
  
  /** A hashtable with the mapping from resource paths to a list of locks for that resource. */
  protected Map<String, Set<WebdavLock>> resourceLocks = new HashMap<String, Set<WebdavLock>>();
  
  /** Returns the locks of the resource and of its ancestors, releasing expired locks on the way. */
  public synchronized Collection<WebdavLock> getLocks(WebdavResource resource, WebdavContext context) {
    // The whole table is swept on every call: expired locks are released and removed, and empty
    // entries are dropped, not only those for this path. Only locks stored under exactly this path
    // are collected.
    logger.trace("[getLocks()]");
    String uri = resource.getPath(context);
    Collection locks = new ArrayList();
    for (Iterator i = resourceLocks.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      String uri_ = (String) entry.getKey();
      Set<WebdavLock> uriLocks = (Set<WebdavLock>) entry.getValue();
      
      if (Util.isEmpty(uriLocks)) {
        i.remove();
        continue;
      }
      for (Iterator j = uriLocks.iterator(); j.hasNext();) {
        WebdavLock lock = (WebdavLock) j.next();
        if (lock.hasExpired()) {
          lock.release(resource, context);
          j.remove();
        }
        else {
          // Lock
          if (uri_.equals(uri)) {
            locks.add(lock);
          }
        }
      }
      if (Util.isEmpty(uriLocks)) {
        i.remove();
      }
      
    }
    
    // Add the locks of the ancestors
    if (!resource.isFolder(context)) {
      // A non-folder also collects the locks of every ancestor. Each step calls getLocks again and
      // re-sweeps the table, so cost grows with depth times table size. The nested synchronized
      // call is legal because the monitor is re-entrant.
      WebdavResource parentRes = resource.getParent(context);
      while (parentRes != null) {
        locks.addAll(getLocks(parentRes, context));
        parentRes = parentRes.getParent(context);
      }
    }
    return locks;
  }
  
  /**
   * Retrieves all locked resources based on this directed URI
   * 
   * @param resource Directory directed URI
   * 
   * @return Descendant locks
   */
  public synchronized Collection<WebdavLock> getDescendantLocks(WebdavResource resource, WebdavContext context) {
    // Matching is by string prefix excluding the path itself, so for "/a" both "/a/b" and "/ab"
    // count. The table is swept exactly as in getLocks.
    logger.trace("[getDescendantLocks()]");
    String uri = resource.getPath(context);
    Collection locks = new ArrayList();
    for (Iterator i = resourceLocks.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      String uri_ = (String) entry.getKey();
      Set<WebdavLock> uriLocks = (Set<WebdavLock>) entry.getValue();
      
      if (Util.isEmpty(uriLocks)) {
        i.remove();
        continue;
      }
      for (Iterator j = uriLocks.iterator(); j.hasNext();) {
        WebdavLock lock = (WebdavLock) j.next();
        if (lock.hasExpired()) {
          lock.release(resource, context);
          j.remove();
        }
        else {
          // Lock
          if (uri_.startsWith(uri) && !uri_.equals(uri)) {
            locks.add(lock);
          }
        }
      }
      if (Util.isEmpty(uriLocks)) {
        i.remove();
      }
      
    }
    return locks;
  }
  
  /**
   * Add a lock on the specified resource if possible.
   * 
   * @param lock Lock to acquire.
   * @param resource Lock path resource.
   * @private
   */
  public synchronized WebdavLock putLock(WebdavLock lock, WebdavResource resource, WebdavContext context) {
    // It's a folder, we try to lock the entire folder
    if (resource.isExisting(context) && resource.isFolder(context) && lock.getDepth() == 3) {
      // An existing folder with a depth value of 3 is handled by putLocks.
      return putLocks(lock, resource, context);
    }
    if (logger.isTraceEnabled()) {
      logger.trace("[putLock()] " + resource.getPath(context));
    }
    // The lock's own id joins its tokens so doUnlock and refreshLock can find it by token.
    lock.getTokens().add(lock.getId());
    // The table is keyed by lock.uri, but removeLock looks entries up by the resource path. The
    // two must agree for a lock ever to leave the table.
    Set<WebdavLock> uriLocks = resourceLocks.get(lock.uri);
    if (uriLocks == null) {
      uriLocks = new HashSet<WebdavLock>();
      resourceLocks.put(lock.uri, uriLocks);
    }
    uriLocks.add(lock);
    lock.acquire(resource, context);
    // The id is sent back in angle brackets.
    context.addHeader("Lock-Token", "<" + lock.getId() + ">");
    return lock;
  }
  
  /**
   * Try to lock all the descendants in a folder.
   * 
   * @param lock Lock to acquire.
   * @param resource Resource to lock.
   * @return the acquired lock, or <tt>null</tt> on conflict.
   */
  public synchronized WebdavLock putLocks(WebdavLock lock, WebdavResource resource, WebdavContext context) {
    if (logger.isTraceEnabled()) {
      logger.trace("[putLocks()] " + resource.getPath(context));
    }
    // Check that any of the existing locks doesn't conflict
    Collection descendantLocks = getDescendantLocks(resource, context);
    // Every exclusive-over-exclusive descendant adds its own 423 naming that descendant, so all
    // conflicts are listed before giving up.
    for (Iterator i = descendantLocks.iterator(); i.hasNext();) {
      WebdavLock webdavLock = (WebdavLock) i.next();
      if (lock.isExclusive() && webdavLock.isExclusive()) {
        // Conflict !
        context.appendStatus(423, "", webdavLock.uri);
      }
    }
    // TODO : Handle lock creation
    // If any conflict, return null
    if (context.statusCode.size() > 0) {
      // Any status already in the context aborts here, including one appended before this method
      // was called.
      return null;
    }
    String id = lock.getId();
    
    // Maybe there is a lock at the current level
    Collection folderLocks = getLocks(resource, context);
    // Only the first lock found at this level decides. A shared request over a shared lock joins
    // that lock, and anything else gets 423.
    for (Iterator iterator = folderLocks.iterator(); iterator.hasNext();) {
      WebdavLock parentLock = (WebdavLock) iterator.next();
      if (!lock.isExclusive() && !parentLock.isExclusive()) {
        // Extend the parent lock
        lock = parentLock;
        break;
      }
      else {
        // Error
        context.appendStatus(423);
        return null;
      }
    }
    lock.getTokens().add(id);
    Set<WebdavLock> uriLocks = resourceLocks.get(lock.uri);
    if (uriLocks == null) {
      uriLocks = new HashSet<WebdavLock>();
      resourceLocks.put(lock.uri, uriLocks);
    }
    uriLocks.add(lock);
    lock.acquire(resource, context);
    // The header carries the new id even when an existing lock was extended.
    context.addHeader("Lock-Token", "<" + id + ">");
    // TODO If infinity recursively add all locks
    return lock;
  }
  
  /**
   * Removes the lock and removing the table entries if necessary
   * 
   * @param lock Lock to remove
   * 
   * @return True if the lock has been removed successfully, false otherwise
   */
  public synchronized boolean removeLock(WebdavLock lock, WebdavResource resource, WebdavContext context) {
    if (logger.isTraceEnabled()) {
      logger.trace("[removeLock()] " + resource.getPath(context));
    }
    // Tokens are matched as substrings of the Lock-Token header, so brackets around the token do
    // not matter.
    String token = context.getLockTokenHeader();
    // Remove the token from the lock token ids
    for (Iterator i = lock.getTokens().iterator(); i.hasNext();) {
      String lockToken = (String) i.next();
      if (token.indexOf(lockToken) != -1) {
        i.remove();
      }
    }
    // If there are no more tokens the lock doesn't exist anymore
    // Remove it from its specified resource
    if (Util.isEmpty(lock.getTokens())) {
      // The lock leaves the table, and is released, only once its last token is gone. Other
      // holders of a shared lock keep it alive.
      String uri = resource.getPath(context);
      Set<WebdavLock> uriLocks = resourceLocks.get(uri);
      if (uriLocks != null) {
        uriLocks.remove(lock);
      }
      if (Util.isEmpty(uriLocks)) {
        resourceLocks.remove(uri);
      }
      lock.release(resource, context);
    }
    return true;
  }
  
  /**
   * Removes all the locks of the specified resource and of its descendants
   * 
   * @param resource Folder resource to unlock
   * 
   * @return True if the lock has been removed successfully, false otherwise.
   */
  public synchronized boolean removeLocks(WebdavResource resource, WebdavContext context) {
    if (logger.isTraceEnabled()) {
      logger.trace("[removeLocks()] " + resource.getPath(context));
    }
    // The match includes the path itself and any path below it. Matching live
    // locks are dropped from the table without release(); only expired ones are released. The
    // result is always true.
    String uri = resource.getPath(context);
    for (Iterator i = resourceLocks.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      String uri_ = (String) entry.getKey();
      Set<WebdavLock> uriLocks = (Set<WebdavLock>) entry.getValue();
      
      if (Util.isEmpty(uriLocks)) {
        i.remove();
        continue;
      }
      for (Iterator j = uriLocks.iterator(); j.hasNext();) {
        WebdavLock lock = (WebdavLock) j.next();
        if (lock.hasExpired()) {
          lock.release(resource, context);
          j.remove();
        }
        else {
          // Remove the lock; the emptied entry is removed below
          if (uri_.equals(uri) || uri_.startsWith(uri.endsWith("/") ? uri : uri + "/")) {
            j.remove();
          }
        }
      }
      if (Util.isEmpty(uriLocks)) {
        i.remove();
      }
      
    }
    return true;
  }
  
  /** Perform the work of refreshing the lock. */
  public synchronized WebdavLock refreshLock(WebdavResource res, WebdavContext context) {
    // Get lock timeout
    int timeout = context.getTimeoutHeader() * 1000;
    // Get the if header
    String ifHeader = context.getIfHeader();
    if (logger.isTraceEnabled()) {
      logger.trace("[refreshLock()] " + res.getPath(context) + " timeout=" + timeout + " ifHeader=" + ifHeader);
    }
    // Returns null when the resource has no locks, or when none of their tokens appear in the If
    // header. The timeout converts seconds to milliseconds as in doLock.
    Collection locks = getLocks(res, context);
    if (Util.isEmpty(locks)) {
      return null;
    }
    WebdavLock webdavLock = null;
    // Take the first lock having one of its tokens in the if header
    for (Iterator iter = locks.iterator(); iter.hasNext();) {
      WebdavLock lock = (WebdavLock) iter.next();
      // Once a lock is picked, later locks are skipped. Tokens are found as substrings of the raw
      // If header.
      if (lock != null && webdavLock == null) {
        for (Iterator iterator = lock.getTokens().iterator(); iterator.hasNext();) {
          String token = (String) iterator.next();
          // The lock token should be in the if header
          if (ifHeader.indexOf(token) != -1) {
            webdavLock = lock;
          }
        }
      }
    }
    if (webdavLock != null) {
      webdavLock.refresh(res, context);
      webdavLock.setTimeout(timeout);
    }
    return webdavLock;
  }
  
  //
  //  Variables.
  //
  
  /** Logger. */
  private static final Logger logger = Logger.getLogger(WebdavFileSystem.class);
  
  /** Revision number of the last committed file. */
  public static final String REVISION = "$Revision: 107554 $";
  
  /** Read-only mode. */
  public boolean isReadOnly(WebdavContext context) {
    // The base class is never read-only; subclasses override.
    return false;
  }
  
  /** Allow listing. */
  public boolean isListing(WebdavContext context) {
    // The base class always allows listing.
    return true;
  }
}
