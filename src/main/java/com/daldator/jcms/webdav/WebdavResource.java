package com.daldator.jcms.webdav;

import com.daldator.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base class for WebDAV resources. equals, compareTo and toString all use uri, and lock handling
 * is delegated to the context's file system.
 */
public abstract class WebdavResource implements Comparable<WebdavResource> {

  public static final String REVISION = "$Revision: 107554 $";
  
  private static final Logger logger = Logger.getLogger(WebdavResource.class);
  
  protected String uri   = null;

  protected WebdavResource(String uri, WebdavContext context) {
    this.uri      = uri;

    if (logger.isTraceEnabled()) logger.trace("[Constructor()] uri: "+uri);
  }
  
  // -- Locks handling --//  
  
  /**
   * Gets the locks applied to this resource.
   * 
   * @return a set of resource locks.
   */
  public Collection<WebdavLock> getLocks(WebdavContext webdavContext) {
    return webdavContext.getWebdavFileSystem().getLocks(this, webdavContext);
  }
  
  /**
   * Gets the descendant locks applied to this directory.
   * 
   * @return a set of resource locks.
   */
  public Collection<WebdavLock> getDescendantLocks(WebdavContext webdavContext) {
    return webdavContext.getWebdavFileSystem().getDescendantLocks(this, webdavContext);
  }
  
  /**
   * Creates the specified WebDAV lock for this resource.
   * 
   * @param lock a WebDAV lock ready to be created.
   * @return a WebDAV lock instance properly created (with token).
   */
  public WebdavLock putLock(WebdavLock lock, WebdavContext webdavContext) {
    return webdavContext.getWebdavFileSystem().putLock(lock, this, webdavContext);
  }
  
  /**
   * Creates the specified WebDAV recursive lock for this directory.
   * 
   * @param lock a WebDAV lock ready to be created.
   * @return a WebDAV lock instance properly created (with token).
   */
  public WebdavLock putLocks(WebdavLock lock, WebdavContext webdavContext) {
    return webdavContext.getWebdavFileSystem().putLocks(lock, this, webdavContext);
  }

  /**
   * Checks that the currently authenticated user is allowed to modify the
   * resource.
   */
  public boolean hasExclusiveLockAccess(WebdavContext webdavContext) {
    return hasLockAccess(webdavContext, true /*exclusive*/);
  }
  public boolean hasLockAccess(WebdavContext webdavContext) {
    return hasLockAccess(webdavContext, false /*exclusive*/);
  }

  /**
   * Checks that the currently authenticated user is allowed resource lock
   * access.
   */
  private boolean hasLockAccess(WebdavContext webdavContext, boolean exclusiveAccess) {
    Collection<WebdavLock> locks = getLocks(webdavContext);
    // A resource without locks grants access to everyone.
    if (Util.isEmpty(locks)) return true;
    
    // build lock token list
    List<String> tokens = new ArrayList<String>();
    // Collects every state token from every condition in the If header. If parsing throws, the
    // list stays empty, so any exclusive lock will then deny access.
    try {
      List<IfHeaderParser.Condition> clist = IfHeaderParser.parse(webdavContext.getIfHeader());
      for (IfHeaderParser.Condition clist1 : clist) {
        List<IfHeaderParser.StateToken> stlist = clist1.getTokenList();
        for (IfHeaderParser.StateToken stlist1 : stlist) {
          tokens.add(stlist1.getValue());
        }
      }
    } catch (IfHeaderParser.IfParseException e) {
    }
    
    // looking for the token in our token list
    boolean matchingLockFound = false;
    // Every token of every exclusive lock must appear in the header. One missing token denies
    // access at once, even when only shared access was asked for.
    for (WebdavLock lock : locks) {
      if (lock.isExclusive()) {
        Collection<String> locktokens = lock.getTokens();
        for (String locktoken : locktokens) {
          // searching for locktoken in the tokens list:
          boolean match = false;
          for (String token : tokens) {
            if (token != null && token.equals(locktoken)) {
              match = true;
              break;
            }
          }
          if (!match) {
            // this exclusive lock have not been matched
            return false;
          }
        }
        // Reached only when all tokens of this exclusive lock were supplied.
        matchingLockFound = true;
      }
    }
    
    if (matchingLockFound) {
      return true;
    }

    // Exclusive access is granted only through exclusive locks; shared locks are consulted only
    // for ordinary access.
    if (exclusiveAccess) {
      // no matching exclusive lock found
      return false;
    }

    // check if there is a matching shared lock
    for (WebdavLock lock : locks) {
      // For shared locks, a single matching token from any lock is enough.
      if (!lock.isExclusive()) {
        Collection<String> locktokens = lock.getTokens();
        for (String locktoken : locktokens) {
          // searching for locktoken in the tokens list:
          for (String token : tokens) {
            if (token != null && token.equals(locktoken)) {
              return true;
            }
          }
        }
      }
    }      
    
    // Locks exist, but none of their tokens was supplied.
    return false;
  }
  
  /**
   * Checks that the currently authenticated user is allowed to unlock the resource.
   */
  public boolean checkUnlockAccess(WebdavContext webdavContext) {
    Collection<WebdavLock> locks = getLocks(webdavContext);
    if (Util.isEmpty(locks)) return true;

    // build lock token list
    String locktoken = webdavContext.getLockTokenValue();
    if (Util.isEmpty(locktoken)) {
      webdavContext.appendStatus(HttpServletResponse.SC_BAD_REQUEST, "No lock token provided.");
      return false;
    }
    
    // looking for the token in our token list
    for (WebdavLock lock : locks) {
      // Any lock, exclusive or shared, accepts the single token from the context.
      Collection<String> locktokens = lock.tokens;
      for (String token : locktokens) {
        if (locktoken != null && locktoken.equals(token)) {
          return true;
        }
      }
    }
    
    // Records 403 on the context before denying.
    webdavContext.appendStatus(HttpServletResponse.SC_FORBIDDEN, "The currently authenticated principal does not have permission to remove the lock.");
    // no lock to remove found
    return false;
  }

  
  /**
   * Returns the entity tag (see RFC 2616 §14.19) associated to this resource.
   * 
   * @param strong strong entity tag if set, weak otherwise.
   * @return an entity tag conform to RFC 2616, syntax without LWS and comma: "string" or W/"string".
   */
  public String getETag(boolean strong, WebdavContext webdavContext) {
    // The strong form quotes the base value, and the weak form adds the W/ prefix. For example,
    // base 1024-1700000000000 gives "1024-1700000000000" or W/"1024-1700000000000".
    String base = getETagValue(webdavContext);
    if (strong) {
      return '\"' + base + '\"';
    }
    return "W/\"" + base + '\"';
  }

  
  /**
   * Gets the resource etag.
   * 
   * By default, this method returns a concatenation of content length and last
   * modified date.
   * 
   * @return resource etag.
   */
  String getETagValue(WebdavContext context) {
    // The value changes only when the size or the modification time changes; an edit that keeps
    // both gives the same ETag.
    return getContentLength(context) + "-" + getLastModified(context);
  }
  
  
  
  // --------------------------------------------- //
  // ------------------- PATH -------------------- //
  // --------------------------------------------- //
  
  /**
   * Gets the name of this resource (identical to path end element). This name
   * does not include the path, so the names of <code>/demo/index.html</code>,
   * <code>/demo/folder/</code> or <code>/index.html</code> would be
   * <code>index.html</code>, <code>folder</code> and <code>index.html</code>
   * respectively.
   * 
   * <p>
   * This method is independent of the localized name
   * <code>DAV:displayname</code> that may be acquired through
   * <code>PROPFIND</code>.
   * 
   * @return last segment of the resource path.
   */
  public String getName(WebdavContext context) {
    String path = uri;
    // The trailing slash is excluded before searching. For "/demo/folder/": last is 12, the slash
    // found is at 5, and the name is "folder". For "/" the result is an empty string.
    int last = path.endsWith("/") ? path.length() -1 : path.length();
    int slash = path.lastIndexOf('/', last-1);
    String s = path.substring(slash + 1, last);
    
    if (logger.isTraceEnabled()) logger.trace("[getName()] "+s);
    return s;
  }
  
  
  /**
   * Gets the path of this resource.
   * 
   * @return the resource path.
   */
  public String getPath(WebdavContext context) {
    // For folders, the trailing slash is written back into uri, so after this call equals,
    // compareTo and toString see the slashed form.
    if (isFolder(context)) {
      if (!uri.endsWith("/")) {
        uri = uri + "/";
      }
    }
    
    if (logger.isTraceEnabled()) logger.trace("[getPath()] "+uri);
    return uri;
  }
  
  /**
   * Sets the resource path.
   * 
   * By default, this method also updates the URI. Overriding implementations
   * should keep these fields coherent.
   * 
   * @param path a resource path.
   */
  public void setPath(String path, WebdavContext context) {
    uri = path;
    if (isFolder(context)) {
      if (!path.endsWith("/")) {
        path = path + "/";
      }
    }
    uri = path;
  }

  
  /**
   * Gets a string representation of this resource.
   * 
   * @return a string.
   */
  @Override
  public String toString() {
    return uri;
  }
  
  
  
  public void setPossibleContent( boolean possibleFile ) {
    this.possibleFile = possibleFile;
  }
  
  public boolean isPossibleFile() {
    return possibleFile;
  }
  
  protected boolean possibleFile = false; 
  
  // --------------------------------------------- //
  // --------- FOLDER/FILE MANIPULATION ---------- //
  // --------------------------------------------- //
  
  /**
   * Returns true if this is a folder.
   * 
   * @return the folder indicator.
   */
  public boolean isFolder(WebdavContext context) {

    // Calls getChildren on every check. The result is simply the negation of isFile.
    boolean b = !isFile(context);
    
    if (logger.isTraceEnabled()) logger.trace("[isFolder()] "+b);
    return b;
  }
  
  /**
   * Returns true if this is a file.
   * 
   * @return the file indicator.
   */
  public boolean isFile(WebdavContext context) {
    // A resource counts as a file exactly when it has no children, so an empty folder reports as a
    // file.
    boolean b = Util.isEmpty(getChildren(context));

    if (logger.isTraceEnabled()) logger.trace("[isFile()] "+b);
    return b;
  }
  
  /**
   * Returns true if this resource is existing.
   * 
   * @return the resource status.
   */
  public abstract boolean isExisting(WebdavContext context);
  
  /**
   * Returns child resources for this folder.
   * 
   * @return a collection of child resources.
   */
  public abstract Collection<WebdavResource> getChildren(WebdavContext context);
  
  /**
   * Gets the parent resource.
   * 
   * @return the parent of this resource, or null if there is none.
   */
  public WebdavResource getParent(WebdavContext context) {
    String path = getPath(context);
    // Starting at length-2 skips a trailing slash. "/demo/folder/" gives parent "/demo/",
    // "/index.html" gives "/", and "/" gives null.
    int slash = path.lastIndexOf('/', path.length()-2);
    
    String parent = slash < 0 ? null : path.substring(0, slash + 1);
    if (Util.isEmpty(parent)) {
      return null;
    }
    
    WebdavResource res = context.getWebdavFileSystem().getResource(parent, context);
    
    if (logger.isTraceEnabled()) logger.trace("[getParent()] "+uri);
    return res;
  }
  
  
  
  // --------------------------------------------- //
  // ---------------- URM ACCESS ----------------- //
  // --------------------------------------------- //
  
  /**
   * Returns true if this resource may be read.
   * 
   * @return the read permission.
   */
  public boolean isReadable(boolean existing, WebdavContext context) {
    return true; 
  }
  

  
  /**
   * Returns true if this resource may be written.
   * 
   * @return the write permission.
   */
  public boolean isWritable(boolean existing, boolean locked, WebdavContext context) {
    if (isExisting(context)) {
      return locked;
    } else {
      return true;
    }
  }
  

  
  /**
   * Returns true if this resource is hidden.
   * 
   * @return the hidden property.
   */
  public boolean isHidden(WebdavContext context) {
    return false;
  }

  
  
  // --------------------------------------------- //
  // ---------------- PROPERTIES ------------------//
  // --------------------------------------------- //

  /**
   * Gets the content language (see RFC 2616 §14.12).
   * 
   * @return an ISO language tag.
   */
  public String getContentLanguage(WebdavContext context) {
    return null;
  }



  /**
   * Gets the last time this resource is accessed.
   * 
   * @return last access time in milliseconds.
   */
  public long getLastAccessed(WebdavContext context) {
    Collection<WebdavLock> locks = getLocks(context);
    if (Util.isEmpty(locks)) {
      return getLastModified(context);
    }
    long lastAccess = getLastModified(context);
    // Last access is the later of the modification time and the latest lock modification time. For
    // example, modified at 1000 with a lock at 1500 gives 1500.
    for (WebdavLock lock : locks) {
      lastAccess = lastAccess > lock.getLastModified() ? lastAccess : lock.getLastModified();
    }

    return lastAccess;
  }

  /**
   * Gets the size of resource content.
   * 
   * @return length of resource content.
   */  
  public abstract long getContentLength(WebdavContext context);
  
  /**
   * Gets the time of resource creation.
   * 
   * @return creation time or date in milliseconds.
   */
  public abstract long getCreationDate(WebdavContext context);
  
  /**
   * Gets the last time this resource is modified.
   * 
   * @return last modified time in milliseconds.
   */
  public abstract long getLastModified(WebdavContext context);
  
  
  
  // --------------------------------------------- //
  // ----------------- CONTENT -------------------//
  // -------------------------------------------- //
  
  /**
   * Gets the resource contents as a stream, with the current position at the
   * start index. Caller is responsible for closing the stream.
   * 
   * @return this resource contents stream.
   * @throws IOException if an I/O error occurred.
   */
  public abstract InputStream getResourceStream(WebdavContext context) throws IOException;
  
  /**
   * Changes the resource contents. Note that this operation should only update
   * file contents, and not move the file, or update any of its properties (such
   * as its name or size).
   * 
   * @param stream an input stream reading new resource contents.
   * @throws IOException if an I/O error occurred.
   */
  public abstract boolean setResourceStream(InputStream stream, WebdavContext context) throws IOException;
  
  /**
   * Gets resource content type (see RFC 2616 §3.7).
   * 
   * @return a MIME type string.
   */
  public abstract String getContentType(WebdavContext context);
  
  
  // --------------------------------------------- //
  // ------------ COMPARABLE INTERFACE ----------- //
  // --------------------------------------------- //
  
  @Override
  public int compareTo(WebdavResource r) {
    // Ordering uses uri only, which matches equals. Whether a folder's uri carries a trailing
    // slash depends on getPath having been called.
    return uri.compareTo(r.uri);
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof WebdavResource) {
      return this.uri.equals(((WebdavResource) obj).uri);
    } else {
      return super.equals(obj);
    }
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }
}
