/*
 * Presents JCMS content as a WebDAV tree. The root category lists workspaces, workspaces list
 * categories and uncategorized file documents, and categories list subcategories and their file
 * documents. A URI is resolved segment by segment from the root: getDataFromName reads a name
 * index that getDataChildrenSet fills as it lists each parent's children. All lookups share a
 * cache stored as an attribute of the current servlet request, so nothing outlives one request.
 * Copy, move, create and delete first handle existence and overwrite, then dispatch to helpers
 * that build update instances, run the checkCreate, checkUpdate or checkDelete call with a
 * "webdav" flag, and perform the change only when that check passes.
 */
package com.daldator.jcms.webdav.cat;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavFileSystem;
import com.daldator.jcms.webdav.WebdavLock;
import com.daldator.jcms.webdav.WebdavPolicyManager;
import com.daldator.jcms.webdav.WebdavResource;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Class enabling to browse Daldator JCMS content.
 */
public class CatWebdavFileSystem extends WebdavFileSystem {

  // ////////////////////////////////////////////////////////////////////////
  // //////
  // Attribute //
  // //////
  // ////////////////////////////////////////////////////////////////////////

  private static final Logger logger = Logger.getLogger(CatWebdavFileSystem.class);

  public static final String REVISION = "$Revision: 101955 $";

  /**
   * The root of WebDav Category
   */
  protected Data root = null;

  /**
   * Compiled once when the class loads. It stays null when no channel exists or the configured
   * expression is malformed, and a null pattern makes silentFilterResource skip pattern matching
   * entirely.
   */
  protected static final Pattern silentFilterPattern;

  static {
    Pattern tmpPattern = null;
    Channel channel = Channel.getChannel();
    if (channel != null) {
      // The property is compiled case-insensitively; a compile error is only logged, leaving
      // tmpPattern null.
      String pattern = channel.getProperty("channel.webdav.filter.silent", "");
      Perl5Compiler compiler = new Perl5Compiler();
      try {
        tmpPattern = compiler.compile(pattern, Perl5Compiler.CASE_INSENSITIVE_MASK);
      } catch (MalformedPatternException e) {
        logger.warn("Error while compiling " + pattern, e);
      }
    }
    silentFilterPattern = tmpPattern;
  }

  /**
   * Per-request memo of lookups, kept as a servlet request attribute so it is discarded with the
   * request. The static getters pass init=false and never create the cache, returning null
   * instead; the updaters pass init=true and create it on first write.
   */
  private static class CatWebdavCache {
    private static final String CAT_WEBDAV_CACHE_ATTRIBUTE_KEY = "com.daldator.jcms.webdav.cat.cache";

    /**
     * Keyed by the skip flag, an underscore and the parent id, e.g. "true_c1" and "false_c1", so
     * the listing without file documents and the full listing of one folder are cached separately.
     */
    protected Map<String, Set<Data>> dataChildrenMap = new HashMap<>();

    /**
     * Keyed by the Data object itself, so lookups depend on Data's equals and hashCode.
     */
    protected Map<Data, String> nameFromDataMap = new HashMap<>();

    /**
     * Keyed by parent id concatenated with the child name with no separator, e.g. parent id "c1"
     * and name "Docs" give "c1Docs". Both raw and WebDAV-escaped names are stored for each child.
     */
    protected Map<String, Data> dataFromNameMap = new HashMap<>();

    /**
     * May hold null for a URI that did not resolve; since the getter also returns null when no
     * entry exists, such URIs are resolved again on the next lookup.
     */
    protected Map<String, Data> dataFromURIMap = new HashMap<>();

    /**
     * Returns the existing request-scoped cache, or creates and stores one only when init is true;
     * with init false and no cache yet, it returns null.
     */
    public static CatWebdavCache getCatWebdavCache(WebdavContext webdavContext, boolean init) {
      CatWebdavCache catWebdavCache = (CatWebdavCache) webdavContext.req.getAttribute(CAT_WEBDAV_CACHE_ATTRIBUTE_KEY);
      if (catWebdavCache == null && init) {
        catWebdavCache = new CatWebdavCache();
        webdavContext.req.setAttribute(CAT_WEBDAV_CACHE_ATTRIBUTE_KEY, catWebdavCache);
      }
      return catWebdavCache;
    }

    /**
     * Null when no cache exists for this request or the key was never stored.
     */
    public static Set<Data> getDataChildrenSet(WebdavContext webdavContext, String dataId) {
      CatWebdavCache catWebdavCache = getCatWebdavCache(webdavContext, false);
      return catWebdavCache != null ? catWebdavCache.dataChildrenMap.get(dataId) : null;
    }

    public static void updateDataChildrenSet(WebdavContext webdavContext, String dataId, Set<Data> dataSet) {
      getCatWebdavCache(webdavContext, true).dataChildrenMap.put(dataId, dataSet);
    }

    /**
     * A null data short-circuits to null rather than querying the map.
     */
    public static String getNameFromData(WebdavContext webdavContext, Data data) {
      CatWebdavCache catWebdavCache = getCatWebdavCache(webdavContext, false);
      return catWebdavCache != null && data != null ? catWebdavCache.nameFromDataMap.get(data) : null;
    }

    public static void updateNameFromData(WebdavContext webdavContext, Data data, String name) {
      getCatWebdavCache(webdavContext, true).nameFromDataMap.put(data, name);
    }

    public static Data getDataFromName(WebdavContext webdavContext, String name) {
      CatWebdavCache catWebdavCache = getCatWebdavCache(webdavContext, false);
      return catWebdavCache != null ? catWebdavCache.dataFromNameMap.get(name) : null;
    }

    public static void updateDataFromName(WebdavContext webdavContext, String name, Data data) {
      getCatWebdavCache(webdavContext, true).dataFromNameMap.put(name, data);
    }

    public static Data getDataFromURI(WebdavContext webdavContext, String uri) {
      CatWebdavCache catWebdavCache = getCatWebdavCache(webdavContext, false);
      return catWebdavCache != null ? catWebdavCache.dataFromURIMap.get(uri) : null;
    }

    public static void updateDataFromURI(WebdavContext webdavContext, String uri, Data data) {
      getCatWebdavCache(webdavContext, true).dataFromURIMap.put(uri, data);
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // //////
  // Constructor //
  // //////
  // ////////////////////////////////////////////////////////////////////////

  /**
   * Builds the CatWebdavFileSystem
   * 
   * @param context
   *          the context of the current connection
   */
  public CatWebdavFileSystem(WebdavContext context) {
    // The base class receives the connection context before the root is looked up.
    super(context);

    // Root is later compared by identity (==) in several methods, so it must be the same instance
    // that the category lookups return.
    root = CatWebdavUtil.getRootCategory();

    if (logger.isTraceEnabled()) {
      logger.trace("[Constructor()] root=" + root);
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // //////
  // Access Methode(s)
  // //////
  // ////////////////////////////////////////////////////////////////////////

  @Override
  public void init() {
  }

  /**
   * Gets a resource in CatWebdavFS identified by its path.
   * 
   * @param path
   *          path
   * @param context
   *          webdav context
   * @return resource
   * @see #getResource(String, WebdavContext)
   */
  @Override
  public WebdavResource getResource(final String path, WebdavContext context) {
    // Each push is paired with a pop in finally so the logging context stays balanced even when an
    // exception escapes. The same pattern is used by most methods below.
    NDC.push("getResource(...)");

    try {
      // A new resource object is built for every call; resolving it to data goes through
      // getDataFromUri and its request cache.
      return new CatWebdavResource(path, context);
    } finally {
      NDC.pop();
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // //////
  // CRUD Methode(s)
  // //////
  // ////////////////////////////////////////////////////////////////////////

  @Override
  public boolean doCopy(WebdavResource res, WebdavResource destRes, boolean overwrite, boolean recursive,
      WebdavContext context) {
    // Copies one file, or a folder and optionally its subtree, and appends an HTTP status to the
    // context on every failure it detects.
    NDC.push("doCopy(" + res.getName(context) + "," + destRes.getName(context) + ")");

    try {
      // When the base class implementation returns false the copy stops here, before anything is
      // checked or changed in this method.
      if (!super.doCopy(res, destRes, overwrite, recursive, context)) {
        return false;
      }

      // For files an existing destination is replaced only when overwrite is true, using a
      // recursive delete. Otherwise the copy fails with 412.
      if (res.isFile(context)) {
        if (destRes.isExisting(context)) {
          if (overwrite) {
            if (!doDelete(destRes, true, context)) {
              context.appendStatus(500, "Resource exists can't be deleted: " + destRes.getPath(context));
              return false;
            }
          } else {
            context.appendStatus(412, "Resource exists can't be ovewrited: " + destRes.getPath(context));
            return false;
          }
        }

        // move=false makes copyMoveFile add the target category, or create a new document when the
        // destination name differs.
        if (!copyMoveFile(res, destRes, false, context)) {
          context.appendStatus(500, "Can't copy file " + res.getPath(context));
          logger.warn("Can't copy file " + res.getPath(context));
          return false;
        }
        return true;
      } else {
        // copyFolder creates the destination when needed and calls doCopy for each child, so
        // overwrite is decided again per child.
        if (copyFolder(res, destRes, overwrite, recursive, context)) {
          return true;
        } else {
          context.appendStatus(500, "Can't copy folder " + res.getPath(context));
          logger.warn("Can't copy folder " + res.getPath(context));
          return false;
        }
      }

    } finally {
      NDC.pop();
    }
  }

  /**
   * Moves or renames a resource. Renames and moves are told apart by comparing parent paths, and
   * afterDoMove runs only when the chosen operation succeeds.
   */
  @Override
  public boolean doMove(WebdavResource res, WebdavResource destRes, boolean overwrite, boolean recursive,
      WebdavContext context) {
    NDC.push("doMove(" + res.getName(context) + "," + destRes.getName(context) + ")");

    try {
      if (!super.doMove(res, destRes, overwrite, recursive, context)) {
        return false;
      }

      boolean ret = false;

      // Check if target already exists
      if (res.isFile(context) && destRes.isExisting(context)) {
        // Only file destinations are cleared here; an existing folder destination is merged and
        // deleted inside moveFolder.
        if (!overwrite) {
          context.appendStatus(412, "Resource exists can't be ovewrited: " + destRes.getPath(context));
          return false;
        } else if (!doDelete(destRes, true, context)) {
          context.appendStatus(500, "Resource exists can't be deleted: " + destRes.getPath(context));
          return false;
        }
      }

      // Folder rename request
      if (res.getParent(context).getPath(context).equals(destRes.getParent(context).getPath(context))) {
        // Equal parent paths mean a rename. For example, moving /ws/Cat/a.pdf to /ws/Cat/b.pdf
        // shares the parent /ws/Cat/, so renameFile changes the title instead of moving the
        // document between categories.
        if (res.isFolder(context)) {
          ret = renameFolder(res, destRes, context);
        } else {
          ret = renameFile(res, destRes, context);
        }
      } else {
        // Different parents: a folder is re-parented by moveFolder, while a file is moved by
        // copyMoveFile with move=true.
        if (res.isFolder(context)) {
          // Folder move request
          ret = moveFolder(res, destRes, overwrite, recursive, context);
        } else {
          // File move request
          ret = copyMoveFile(res, destRes, true, context);
        }
      }

      // Every failing branch above ends up here with a generic 500.
      if (!ret) {
        context.appendStatus(500, "Move File");
        return false;
      }

      // Called only after a successful move, so properties follow the resource only when the
      // content really moved.
      afterDoMove(res, destRes, overwrite, recursive, context);
      return true;
    } finally {
      NDC.pop();
    }
  }

  @Override
  public boolean doCreate(WebdavResource res, boolean overwrite, boolean folder, WebdavContext context) {
    // Creates a folder as a category or a file as a file document, replacing an existing resource
    // only when overwrite is set.
    NDC.push("doCreate(" + res.getName(context) + ")");

    try {
      // The cast requires resources produced by this file system's getResource.
      CatWebdavResource resource = (CatWebdavResource) res;

      if (resource.isExisting(context)) {
        if (!overwrite) {
          context.appendStatus(412, "Resource exists be can't be ovewrited");
          return false;
        }
        // A failed replacement returns false without appending a status of its own here.
        if (!doDelete(resource, true, context)) {
          return false;
        }
      }

      boolean ok = false;
      // The folder flag selects the helper, and a failure in either helper is reported as 500.
      if (folder) {
        ok = createFolder(resource, context);
      } else {
        ok = createFile(resource, context);
      }

      if (!ok) {
        context.appendStatus(500, "Create File");
        return false;
      }

      return true;
    } finally {
      NDC.pop();
    }
  }

  @Override
  public boolean doDelete(WebdavResource res, boolean recursive, WebdavContext context) {
    // Files are deleted directly, and so are folders with no children. A folder with children is
    // deleted only when recursive is true, children first, stopping at the first child that fails.
    // All other cases fall through to 403.
    NDC.push("doDelete(" + res.getName(context) + ")");

    try {
      // The base class implementation can veto the delete before any data changes.
      if (!super.doDelete(res, recursive, context)) {
        return false;
      }

      CatWebdavResource resource = (CatWebdavResource) res;

      if (resource.isFile(context)) {
        if (deleteFile(res, context)) {
          afterDoDelete(res, context);
          return true;
        }
      } else if (Util.isEmpty(resource.getChildren(context))) {
        if (deleteFolder(res, context)) {
          afterDoDelete(res, context);
          return true;
        }
      } else if (recursive) {
        // Each child goes back through doDelete, so a nested subfolder is emptied depth-first
        // before its own deleteFolder call.
        for (Object element : resource.getChildren(context)) {
          if (!doDelete((WebdavResource) element, recursive, context)) {
            return false;
          }
        }

        // Reached only after every child was deleted.
        if (deleteFolder(res, context)) {
          afterDoDelete(res, context);
          return true;
        }
      }

      // Covers a failed file or folder deletion as well as a non-recursive delete of a folder that
      // still has children.
      context.appendStatus(403, "Can't delete resource");
      return false;
    } finally {
      NDC.pop();
    }
  }

  @Override
  public boolean isReadOnly(WebdavContext context) {
    // A read-only answer from the base class wins, so the channel's data-write setting is
    // consulted only when the base class allows writes.
    if (super.isReadOnly(context)) {
      return true;
    }

    // If data write is disabled, this WebDAV module can only be used in read-only mode
    return !Channel.getChannel().isDataWriteEnabled();
  }

  // ////////////////////////////////////////////////////////////////////////
  // //////
  // WebdavUtil Methode(s)
  // //////
  // ////////////////////////////////////////////////////////////////////////

  /**
   * Get the data at the given URI.<br>
   * Following the current user rights.
   * 
   * @param uri
   *          the given uri
   * @param context
   *          the context of the current connection
   * @return The data if there is one else null if there is none
   */
  public Data getDataFromUri(String uri, WebdavContext context) {
    // Resolves a slash-separated URI to Data by walking from the root, applying read rights at
    // each step, and caches the final result, including null, for the request.
    NDC.push("getDataFromUri(" + uri + ")");

    try {
      if (uri == null) {
        return null;
      }

      // Check cache
      Data cacheData = CatWebdavCache.getDataFromURI(context, uri);
      if (cacheData != null) {
        return cacheData;
      }

      if (logger.isTraceEnabled()) {
        logger.trace("uri=" + uri);
      }

      // Each segment is looked up among the children of the previous one, starting from the root
      // category.
      String[] array = Util.split(uri, "/");
      Data currentData = root;

      for (int i = 0; i < array.length; i++) {
        String currentName = array[i];
        // File documents are skipped for every segment except the last, since only the last can
        // name a file. For a three-segment array such as ws, Cat, a.pdf, indexes 0 and 1 use true
        // and index 2 uses false.
        boolean skipFileDocuments = i < array.length - 1;

        currentData = getDataFromName(currentName, currentData, skipFileDocuments, context);

        // The walk stops at the first unresolved segment or at a file. A path such as
        // ws/Cat/a.pdf/x therefore resolves to the file a.pdf and ignores the trailing x.
        if (currentData == null || isFile(currentData, context)) {
          break;
        }
      }

      if (logger.isTraceEnabled() && currentData == null) {
        logger.trace("not found uri=" + uri);
      }

      // Unresolved URIs are stored as null too, but the cache getter cannot tell that from a miss,
      // so they are resolved again next time.
      CatWebdavCache.updateDataFromURI(context, uri, currentData);

      return currentData;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Get the child data with the given name in the given parent data.<br>
   * Following the current user rights.
   * 
   * @param name
   *          name of the child data to search
   * @param parent
   *          the parent Data
   * @param skipFileDocuments
   *          to indicate parent is before last data in uri and not return filedocuments
   * @param context
   *          the context of the current connection
   * @return The child data if there is one else null
   */
  public Data getDataFromName(String name, Data parent, boolean skipFileDocuments, WebdavContext context) {
    // A name that Channel.getCategory resolves is returned directly, whatever the parent;
    // otherwise the child is found through the parent's cached name index.
    NDC.push("getDataFromName(" + name + ")");

    try {
      Channel channel = Channel.getChannel();
      Category cat = channel.getCategory(name);
      if (cat != null) {
        // An unreadable category returns null at once instead of falling back to the parent's
        // children.
        return canReadData(cat, false, context) ? cat : null;
      }

      // Find a data in the children set
      getDataChildrenSet(parent, skipFileDocuments, context);
      // The children lookup just above runs only for its side effect: it indexes every child of
      // the parent under parent id + name, raw and escaped, which this read depends on. The index
      // is shared by both skip-flag variants of the listing.
      Data data = CatWebdavCache.getDataFromName(context, parent.getId() + name);

      // No child with that name was listed for the parent, possibly because its file has gone
      // missing or it was past the listing cap.
      if (data == null) {
        return null;
      }

      // Following the current user rights
      return canReadData(data, false, context) ? data : null;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Get the name of the given data.
   * 
   * @param data
   *          The given data
   * @return the name if there is one else null
   */
  public String getNameFromData(Data data, WebdavContext context) {
    // data must not be null, since its id is read for the logging context before anything else.
    NDC.push("getNameFromData(" + data.getId() + ")");

    try {
      String cacheName = CatWebdavCache.getNameFromData(context, data);
      if (cacheName != null) {
        return cacheName;
      }

      // The computed name is cached per Data for the rest of the request, so children listed twice
      // keep one name.
      String name = CatWebdavUtil.getDataName(data);
      CatWebdavCache.updateNameFromData(context, data, name);
      return name;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Return true if the current session user can read the Data,<br>
   * false otherwise..
   * 
   * @param data
   *          The tested data
   * @param recursive
   *          indicate that we test all data children
   * @param context
   *          the context of the current connection
   * @return true if the current session user can read the Data, <br>
   *         false otherwise.
   */
  public boolean canReadData(Data data, boolean recursive, WebdavContext context) {
    // Files are checked with FileDocument's own rule, without the admin shortcut. Folders use
    // canBeReadBy, and in recursive mode every descendant must also be readable. Any other Data
    // returns false.
    NDC.push("canReadData(" + data.getId() + ")");

    try {
      // The context must be a CatWebdavContext, which supplies the member; every method below that
      // reads the member casts the same way.
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();

      if (isFile(data, context)) {
        return ((FileDocument) data).canBeReadBy(loggedMember);
      } else if (isFolder(data, context)) {
        if (recursive) {
          if (canBeReadBy(data, loggedMember)) {
            // The first unreadable descendant makes the whole check false, and each child may
            // recurse again.
            for (Data d : getDataChildrenSet(data, context)) {
              if (!canReadData(d, recursive, context)) {
                return false;
              }
            }
            return true;
          } else {
            return false;
          }
        } else {
          return canBeReadBy(data, loggedMember);
        }
      }

      // Reached for Data that is neither a file document nor a category or workspace, such as
      // other publication types.
      return false;
    } finally {
      NDC.pop();
    }
  }

  /**
   * return true if logged Member can read it.
   */
  public boolean canBeReadBy(Data data, Member loggedMember) {
    // Admins pass every check; a null member is not an admin and goes on to the type checks.
    if (loggedMember != null && loggedMember.isAdmin()) {
      return true;
    }

    if (data instanceof Category) {
      return ((Category) data).canBeReadBy(loggedMember);
    } else if (data instanceof Publication) {
      return ((Publication) data).canBeReadBy(loggedMember);
    } else if (data instanceof Workspace) {
      // Workspaces have no member-independent rule: an anonymous member is refused and others must
      // belong to the workspace.
      if (loggedMember == null) {
        return false;
      }
      return loggedMember.belongsToWorkspace((Workspace) data);
    } else {
      return false;
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // //////
  // Basic Methode(s)
  // //////
  // ////////////////////////////////////////////////////////////////////////

  /**
   * Test if the resource containt in this webdav connection exists.
   * 
   * @param context
   *          the context of the current connection
   * @return true if it exists
   */
  public boolean isExisting(Data data, WebdavContext context) {
    if (logger.isTraceEnabled()) {
      logger.trace("isExisting=" + data);
    }

    boolean isExisting = false;

    // Null means the URI did not resolve; a FileDocument exists only when its backing file is
    // present on disk.
    if (data == null) {
      isExisting = false;
    } else if (data instanceof FileDocument) {
      FileDocument fileDocument = (FileDocument) data;
      isExisting = fileDocument.getFile() != null && fileDocument.getFile().exists();

      if (logger.isTraceEnabled()) {
        logger.trace("isExisting=" + isExisting);
      }
    } else {
      // Categories, workspaces and any other non-null Data always count as existing.
      isExisting = true;
      logger.trace("isExisting=" + isExisting);
    }

    return isExisting;
  }

  /**
   * Test if the resource containt in this webdav connection is a folder.
   * 
   * @param context
   *          the context of the current connection
   * @return true if it is a folder
   */
  public boolean isFolder(Data data, WebdavContext context) {
    // Only categories and workspaces are folders; file documents and every other Data type are
    // not.
    boolean exceptFolder = false;

    if (data instanceof Category) {
      exceptFolder = true;
    } else if (data instanceof Workspace) {
      exceptFolder = true;
    }

    if (exceptFolder) {
      logger.trace("isFolder=true");
      return true;
    }

    logger.trace("isFolder=false");
    return false;
  }

  /**
   * Test if the resource containt in this webdav connection is a file.
   * 
   * @param context
   *          the context of the current connection
   * @return true if it is a file
   */
  public boolean isFile(Data data, WebdavContext context) {
    logger.trace("isFile()");

    // Any FileDocument, including DBFileDocument, counts as a file.
    if (data instanceof FileDocument) {
      return true;
    }

    return false;
  }

  /**
   * Get the length of the file contained in this webdav connection.
   * 
   * @param context
   *          the context of the current connection
   * @return 0 if it is a folder else the length of the file
   */
  public long getContentLength(Data data, WebdavContext context) {
    // Folders report 0; files report the byte length of the backing file, or 0 when that file is
    // missing.
    if (isFolder(data, context)) {
      logger.trace("contentLength=0");
      return 0;
    } else if (isFile(data, context)) {
      FileDocument fileDocument = (FileDocument) data;
      if (fileDocument.getFile().exists()) {
        long contentLength = fileDocument.getFile().length();

        if (logger.isTraceEnabled()) {
          logger.trace("contentLength=" + contentLength);
        }

        return contentLength;
      }
    }

    logger.trace("contentLength=0");
    return 0;
  }

  /**
   * Get the mime-type of the file containt in this webdav connection.
   * 
   * @param context
   *          the context of the current connection
   * @return application/octet-stream if it is a folder else the mime-type of the file
   */
  public String getContentType(Data data, WebdavContext context) {
    logger.trace("getContentType()");

    if (isFile(data, context)) {
      FileDocument fileDocument = (FileDocument) data;
      if (fileDocument.getFile().exists()) {
        // The type comes from the servlet container's mapping of the stored file name, so it
        // follows the name's extension. The value returned by ServletContext.getMimeType, which is
        // null for an unknown extension, is passed on as is.
        String contentType = context.req.getSession().getServletContext().getMimeType(fileDocument.getFile().getName());

        if (logger.isTraceEnabled()) {
          logger.trace("contentType=" + contentType);
        }

        return contentType;
      }
    }

    // Folders, non-file Data and file documents whose file is missing all get the generic binary
    // type.
    logger.trace("contentType=application/octet-stream");
    return "application/octet-stream";
  }

  /**
   * Return Children Set for the given data.<br>
   * Following the current user rights.
   * 
   * @param data
   *          the parent Data
   * @param context
   *          the context of the current connection
   * @return The Data Children Set if there is one else null
   */
  public Collection<Data> getDataChildrenSet(Data data, WebdavContext context) {
    // Always includes file documents, unlike the URI walk, which skips them for intermediate
    // segments.
    return getDataChildrenSet(data, false, context);
  }

  private Collection<Data> getDataChildrenSet(Data data, boolean skipFileDocuments, WebdavContext context) {
    Member loggedMember = ((CatWebdavContext) context).getLoggedMember();
    // No listing is built for null data, non-folders, or a request without a logged member.
    if (data == null || !isFolder(data, context) || loggedMember == null) {
      return null;
    }

    if (data instanceof FileDocument) {
      return null;
    }

    // For example, a full listing of category c42 is cached under "false_c42".
    Set<Data> dataChildrenSet = CatWebdavCache.getDataChildrenSet(context, skipFileDocuments + "_" + data.getId());
    if (dataChildrenSet != null) {
      return dataChildrenSet;
    }

    dataChildrenSet = new HashSet<>();

    Channel channel = Channel.getChannel();

    // The root lists workspaces rather than its own subcategories: every workspace for an admin,
    // only the member's own workspaces otherwise.
    if (data instanceof Category && data == root) {
      if (loggedMember.isAdmin()) {
        dataChildrenSet.addAll(channel.getDataSet(Workspace.class));
      } else {
        dataChildrenSet.addAll(loggedMember.getWorkspaceSet());
      }
    } else if (data instanceof Workspace) {
      Workspace workspace = (Workspace) data;
      Set<Category> catSet = new HashSet<>(CatWebdavUtil.getWorkspaceRootCategorySet(workspace));
      // When a workspace's root categories include the channel root, the root is replaced by its
      // children, so the root never appears inside a workspace. For example, {root, X} becomes {X
      // plus root's children}.
      if (catSet.contains(root)) {
        catSet.remove(root);
        catSet.addAll(((Category) root).getChildrenSet());
      }
      dataChildrenSet.addAll(catSet);

      if (!skipFileDocuments) {
        // A null category asks addFileDocument for the workspace's file documents that belong to
        // none of its categories.
        addFileDocument(dataChildrenSet, loggedMember, workspace, null);
      }
    } else if (data instanceof Category) {
      // The workspace for category listings comes from the JcmsContext, not from the first segment
      // of the URI.
      Workspace workspace = ((CatWebdavContext) context).getJcmsContext().getWorkspace();
      Category currentCategory = (Category) data;
      dataChildrenSet.addAll(currentCategory.getChildrenSet());

      if (!skipFileDocuments) {
        addFileDocument(dataChildrenSet, loggedMember, workspace, currentCategory);
      }
    }

    // File documents whose file is null or missing are dropped, including database documents added
    // by addFileDocument, so every listed file also passes isExisting.
    if (!skipFileDocuments) {
      // clean up File Document that doesn't have a file
      for (Iterator<Data> it = dataChildrenSet.iterator(); it.hasNext();) {
        Data tmpData = it.next();
        if (tmpData instanceof FileDocument) {
          FileDocument tmpDocument = (FileDocument) tmpData;
          if (tmpDocument.getFile() == null || !tmpDocument.getFile().exists()) {
            it.remove();
          }
        }
      }
    }

    // update getDataFromName cache
    for (Data childData : dataChildrenSet) {
      // Each child is indexed under the raw and the escaped name, so getDataFromName finds it
      // whichever form the client sends back.
      String name = getNameFromData(childData, context);
      String escapedName = WebdavContext.escapeWebdavChars(name);

      CatWebdavCache.updateDataFromName(context, data.getId() + name, childData);
      CatWebdavCache.updateDataFromName(context, data.getId() + escapedName, childData);
    }

    if (logger.isTraceEnabled()) {
      logger.trace("getDataChildrenSet= " + data.getDataName("en") + " -> " + Util.join(dataChildrenSet, "|"));
    }

    // The same set object is cached and returned, so callers share it with later lookups in this
    // request.
    CatWebdavCache.updateDataChildrenSet(context, skipFileDocuments + "_" + data.getId(), dataChildrenSet);
    return dataChildrenSet;
  }

  /**
   * Adds the workspace's file documents to dataChildrenSet. With a null category these are the
   * documents in none of the workspace's categories; otherwise the category's documents, capped by
   * a property. Database documents of that exact category are added by query when enabled.
   */
  public void addFileDocument(Set<Data> dataChildrenSet, Member loggedMember, Workspace w, Category currentCategory) {
    Channel channel = Channel.getChannel();

    // The workspace's set is copied into a new HashSet, so the removeAll below changes only this
    // local set.
    Set<FileDocument> workspaceSet = w.getPublicationSet(FileDocument.class);
    Set<FileDocument> fileDocSet = new HashSet<>();
    if (Util.notEmpty(workspaceSet)) {
      fileDocSet.addAll(workspaceSet);
    }

    // With a category, Util.interSet combines the category's publications with the workspace's
    // file documents.
    Set<FileDocument> catSet = currentCategory == null ? fileDocSet
        : Util.interSet(currentCategory.getPublicationSet(), fileDocSet);

    // Without a category, catSet is fileDocSet itself, and every publication under any workspace
    // category is removed from it.
    if (currentCategory == null) {
      // all documents from workspace without category
      for (Category cat : w.getCatSet()) {
        Set<Publication> allPubSet = cat.getAllPublicationSet();
        if (Util.notEmpty(allPubSet)) {
          catSet.removeAll(allPubSet);
        }
      }
    }

    if (Util.notEmpty(catSet)) {
      // The counter drops before each check, and once it reaches zero a warning is logged and the
      // loop stops. Iteration order of the HashSet is unspecified, so which documents are kept is
      // not defined.
      int maxDocuments = channel.getIntegerProperty("channel.webdav.filedoc.max-results", 500);
      for (FileDocument fileDoc : catSet) {
        maxDocuments--;
        if (maxDocuments <= 0) {
          int maxResults = channel.getIntegerProperty("channel.webdav.filedoc.max-results", 500);
          logger.warn(catSet.size() + " documents were found in worskpace '" + w.getTitle() + "' (" + w.getId() + ")"
              + (currentCategory != null ? " for category '" + currentCategory.getName() + "' ("
                  + currentCategory.getId() + "), " : ", ") + "to prevent performance penalty when using Windows Explorer, "
              + "only " + maxResults + " documents were returned. "
              + "Increase limit through property 'channel.webdav.filedoc.max-results' (and use a good a nice WebDAV client).");
          break;
        }
        dataChildrenSet.add(fileDoc);
      }
    }

    // Database file documents are queried only for a concrete category; workspace-level listings
    // get none. The enabling property defaults to true.
    if (channel.getBooleanProperty("channel.webdav.dbfiledoc.enabled", true) && currentCategory != null) {
      int maxDocuments = channel.getIntegerProperty("channel.webdav.dbfiledoc.max-results", 500);

      // The query is restricted to the logged member's view, the exact category, publication
      // status checks, the workspace and the DBFileDocument type, sorted by title.
      QueryHandler qh =new QueryHandler();
      qh.setLoggedMember(loggedMember);
      qh.setCids(currentCategory.getId());
      qh.setExactCat(true);
      qh.setCheckPstatus(true);
      qh.setSearchInDB(true);
      qh.setWorkspace(w);
      qh.setTypes(DBFileDocument.class.getName());
      qh.setSort("title");

      @SuppressWarnings({"rawtypes", "unchecked" })
      PublicationCriteria pc = new PublicationCriteria(DBFileDocument.class, qh);
      // Only the first dbfiledoc.max-results rows are fetched.
      pc.setFirstResult(0).setMaxResults(maxDocuments);

      // These results still pass through the missing-file cleanup in getDataChildrenSet.
      dataChildrenSet.addAll(HibernateUtil.queryPublication(pc).getResultList());
    }
  }

  /**
   * The first path segment is looked up under the root, whose listed children are workspaces, with
   * file documents skipped.
   */
  public Workspace getWorkspaceFromURI(String uri, WebdavContext context) {
    if (Util.isEmpty(uri)) {
      return null;
    }

    String[] array = Util.split(uri, "/");
    if (Util.isEmpty(array)) {
      return null;
    }

    // A null result from the lookup gives a null workspace.
    Data data = getDataFromName(array[0], root, true, context);
    Workspace workspace = (Workspace) data;

    if (logger.isTraceEnabled()) {
      logger.trace("workspaceFromURI= " + uri + " -> " + workspace);
    }
    return workspace;
  }

  public InputStream getResourceStream(Data resourceData, WebdavContext context) throws IOException {
    // Only file documents have content; anything else, null included, raises
    // FileNotFoundException.
    if (resourceData == null || !(resourceData instanceof FileDocument)) {
      logger.warn("Not a FileDocument: " + resourceData);
      throw new FileNotFoundException("Data not found:" + resourceData);
    }

    if (!((FileDocument) resourceData).getFile().exists()) {
      logger.warn("No file for FileDocument: " + resourceData);
      throw new FileNotFoundException("Data not found:" + resourceData);
    }

    // The caller receives an open stream over the backing file and is responsible for closing it.
    return new FileInputStream(((FileDocument) resourceData).getFile());
  }

  /**
   * Replaces a file document's content with inputFile. A document that is not yet persisted only
   * gets its bytes; a persisted one is then updated through checkUpdate and performUpdate with the
   * webdav flag.
   */
  public boolean setResourceStream(Data resourceData, File inputFile, WebdavContext context)
      throws FileNotFoundException {
    // Allow to replace the content of FileDocument.
    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();
      // The cast requires resourceData to be a FileDocument.
      FileDocument fileDocument = (FileDocument) resourceData;

      File file = fileDocument.getFile();

      // Thumbnails are removed only for persisted documents, so they can be regenerated from the
      // new content.
      boolean isPersisted = fileDocument.isPersisted();
      if (isPersisted) {
        // Delete thumbnails in order to regenerate up-to-date ones
        fileDocument.deleteThumbnails();
      }

      // When DocUploadInfo refuses the upload, a not-yet-persisted document is deleted and 403 is
      // sent before returning false.
      if (!(new DocUploadInfo(fileDocument)).checkPermission()) {
        if (!isPersisted) {
          fileDocument.performDelete(loggedMember);
        }
        context.sendError(403, "Upload forbidden insuffisent quota");
        return false;
      }

      // The bytes are written before checkUpdate runs, so a failing check below leaves the new
      // content on disk.
      IOUtil.copyFile(inputFile, file);

      // A new document needs no update, so its upload ends here.
      if (!isPersisted) {
        // New file document
        return true;
      }

      // Udpate existing document
      FileDocument fileDocumentUpdated = (FileDocument) fileDocument.getUpdateInstance();

      // The content type combines the request header with the extension of the stored filename.
      String filename = fileDocument.getFilename();
      String extension = FileDocument.getExtension(filename);
      fileDocumentUpdated.setContentType(FileDocument.getRealContentType(context.req.getContentType(), extension));

      // A fresh upload date is recorded for the replaced content.
      fileDocumentUpdated.setUploadDate(fileDocumentUpdated.generateUploadDate());

      Map<String, Object> parameters = new HashMap<>();
      parameters.put("webdav", Boolean.TRUE);

      // A failed check is thrown as FileNotFoundException carrying the status text.
      ControllerStatus status = fileDocumentUpdated.checkUpdate(loggedMember, parameters);
      if (status.hasFailed()) {
        logger.warn("setResourceStream: " + resourceData + " " + status.getMessage(null));
        throw new FileNotFoundException(status.toString());
      }

      fileDocumentUpdated.performUpdate(loggedMember, parameters);

    } catch (IOException ex) {
      // Any IOException is rethrown as FileNotFoundException with the same message, so callers
      // handle one exception type.
      ex.printStackTrace();
      throw new FileNotFoundException(ex.getMessage());
    }

    return true;
  }

  /**
   * Hides a resource when the base class implementation does, when its display name matches the
   * configured pattern, or when WebdavPolicyManager says so.
   */
  @Override
  protected boolean silentFilterResource(WebdavResource resource, WebdavContext context) {
    if (super.silentFilterResource(resource, context)) {
      return true;
    }

    String displayName = resource.getName(context);

    // Ignore resources matching the configured silent filter
    Perl5Matcher matcher = new Perl5Matcher();
    // Perl5Matcher.matches requires the whole name to match, case-insensitively. A pattern such as
    // desktop\.ini would hide Desktop.ini but not Desktop.ini.bak.
    if (silentFilterPattern != null && matcher.matches(displayName, silentFilterPattern)) {
      logger.info("Silent filter webdav resource: " + displayName);
      return true;
    }

    // Use policy manager to check if resource can be accessed
    if (WebdavPolicyManager.getInstance().silentFilterResource(false, resource, context)) {
      // Hidden resources are logged at info level from either filter.
      logger.info("Silent filter webdav resource: " + displayName);
      return true;
    }

    return false;
  }

  // ////////////////////////////////////////////////////////////////////////
  // //////
  // Complexe Methode(s)
  // //////
  // ////////////////////////////////////////////////////////////////////////

  /**
   * Create a folder inside WebDav Category Fs following the given URI.
   */
  public boolean createFolder(WebdavResource res, WebdavContext context) {
    // Creates a category named after the resource. When the parent is a workspace, the category
    // goes under the workspace's parent folder and is also added to the workspace's categories.
    NDC.push("createFolder(" + res.getName(context) + ")");

    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();

      /* Get parent category. */
      CatWebdavResource resourceParent = (CatWebdavResource) res.getParent(context);
      Workspace workspace = null;
      // Creating directly inside a workspace needs workspace admin rights; the category's parent
      // then comes from the resource one level above the workspace.
      if (!(resourceParent.resourceData instanceof Category)) {
        workspace = (Workspace) resourceParent.resourceData;
        if (loggedMember.isAdmin(workspace)) {
          resourceParent = (CatWebdavResource) res.getParent(context).getParent(context);
        } else {
          return false;
        }
      }
      // The resolved parent resource must hold a Category, or the cast fails.
      Category parent = (Category) resourceParent.resourceData;

      Category newCategory = new Category();
      newCategory.setName(res.getName(context));
      newCategory.setAuthor(loggedMember);
      newCategory.setParent(parent);

      // Flag the operation as performed through WebDAV
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("webdav", Boolean.TRUE);

      // Validation runs before anything is persisted; a failed check creates nothing.
      ControllerStatus status = newCategory.checkCreate(loggedMember, parameters);
      if (status.hasFailed()) {
        logger.warn("Can't createFolder: " + status.getMessage(null));
        return false;
      }

      newCategory.performCreate(loggedMember, parameters);

      // Only workspace-level creations reach this branch, and the new category is added when the
      // parent category is not already in the workspace's set.
      if (workspace != null && !workspace.getCatSet().contains(parent)) {
        // The update goes through a copy of the workspace, so the current workspace is not
        // modified before checkUpdate passes.
        Workspace workspaceUpdated = new Workspace(workspace);
        HashSet<Category> catSet = new HashSet<>(workspaceUpdated.getCatSet());
        catSet.add(newCategory);
        workspaceUpdated.setCatSet(catSet);

        parameters = new HashMap<>();
        parameters.put("webdav", Boolean.TRUE);
        status = workspaceUpdated.checkUpdate(loggedMember, parameters);
        if (status.hasFailed()) {
          logger.warn("Can't update Workspace: " + status.getMessage(null));
          return false;
        }
        workspaceUpdated.performUpdate(loggedMember, parameters);
      }

      ((CatWebdavResource) res).resourceData = newCategory;

      // Success leaves res pointing at the new category, so later steps of the request see it
      // without a fresh lookup.
      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Creates an empty backing file and a file document for it under the parent category, or at
   * workspace level when the parent is the root. Every refusal after the file is made deletes that
   * file again.
   */
  public boolean createFile(WebdavResource res, WebdavContext context) {
    NDC.push("createFile(" + res.getName(context) + ")");

    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();
      Channel channel = Channel.getChannel();

      /* Get parent category. */
      CatWebdavResource resourceParent = (CatWebdavResource) res.getParent(context);
      // A workspace parent is replaced by the resource one level above it, as in createFolder, but
      // without a workspace admin check.
      if (!(resourceParent.resourceData instanceof Category)) {
        resourceParent = (CatWebdavResource) res.getParent(context).getParent(context);
      }
      Category parent = (Category) resourceParent.resourceData;

      // A new storage filename is derived from the client's name; the document's title is derived
      // separately below.
      String filename = FileDocument.getNewDocumentFilename(res.getName(context));

      java.io.File file = new java.io.File(channel.getRealPath(filename));
      try {
        // Missing directories are created and an empty file is created so the document has a
        // backing file from the start.
        file.getParentFile().mkdirs();
        file.createNewFile();
      } catch (java.io.IOException e) {
        logger.warn(e);
        return false;
      }

      // The property, false by default, picks DBFileDocument over FileDocument for new files.
      boolean dbFileEnabled = channel.getBooleanProperty("channel.webdav.create-dbfiledoc", false);
      Class<? extends FileDocument> clazz = dbFileEnabled ? DBFileDocument.class : FileDocument.class;
      // The document is attached to the workspace of the JcmsContext.
      FileDocument newFileDocument = FileDocument.getInstance(clazz, filename,
          FileDocument.getQualifiedName(res.getName(context)), null, null, loggedMember,
          ((CatWebdavContext) context).getJcmsContext().getWorkspace());

      // The content type is worked out from the request header and the extension of the new
      // filename.
      String contentType = context.req.getContentType();
      newFileDocument.setContentType(FileDocument.getRealContentType(contentType,
          FileDocument.getExtension(newFileDocument.getFilename())));

      // Outside the root, the member must be allowed to use the parent category, and the document
      // gets that category as its only one; at the root it gets none.
      if (parent != root) {
        if (!loggedMember.canUseCategory(parent)) {
          file.delete();
          logger.warn(
              "Insufficient rights to copy/move FileDocument to target Category: " + parent);
          return false;
        }

        newFileDocument.setCategories(new Category[] {parent});
      }

      // Prevent creation of DBFileDocument at root of workspace
      if ((parent == null || parent == root) && dbFileEnabled) {
        file.delete();
        logger.warn("Cannot create DBFileDocument at root of workspace, a Category is required (JCMS-5368).");
        return false;
      }

      // A document with publication status 0 gets the current time as its publication date.
      if (newFileDocument.getPstatus() == 0) {
        newFileDocument.setPdate(new java.util.Date());
      }

      // Flag the operation as performed through WebDAV
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("webdav", Boolean.TRUE);

      ControllerStatus status = newFileDocument.checkCreate(loggedMember, parameters);
      if (status.hasFailed()) {
        file.delete();
        logger.warn("Can't createResource: " + status.getMessage(null));
        return false;
      }

      newFileDocument.performCreate(loggedMember, parameters);

      ((CatWebdavResource) res).resourceData = newFileDocument;

      // For database documents the Hibernate transaction is committed and a new one begun, so the
      // record is committed at once while later work in the request still runs inside a
      // transaction.
      if (dbFileEnabled) {
        HibernateUtil.commitTransaction();
        HibernateUtil.beginTransaction();
      }

      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Deletes a category resource, first detaching it from the workspace when the category sits
   * directly inside one. Workspaces and other data are never deleted here.
   */
  public boolean deleteFolder(WebdavResource res, WebdavContext context) {
    NDC.push("deleteFolder(" + res.getName(context) + ")");

    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();
      Data data = ((CatWebdavResource) res).resourceData;

      if (!(data instanceof Category)) {
        return false;
      }

      Workspace workspace = null;
      CatWebdavResource resourceParent = (CatWebdavResource) res.getParent(context);
      // A category directly under a workspace needs workspace admin rights, and that workspace is
      // passed to checkDelete as skipWorkspace.
      if (!(resourceParent.resourceData instanceof Category)) {
        workspace = (Workspace) resourceParent.resourceData;
        if (!loggedMember.isAdmin(workspace)) {
          return false;
        }
      }

      Map<String, Object> parameters = new HashMap<>();
      parameters.put("webdav", Boolean.TRUE);

      // pass on the workspace parameter to checkDelete
      if (workspace != null) {
        parameters.put("skipWorkspace", workspace);
      }

      ControllerStatus status = data.checkDelete(loggedMember, parameters);
      if (status.hasFailed()) {
        logger.warn("Can't deleteFolder: " + status.getMessage(null));
        return false;
      }

      // The category is removed from a copy of the workspace, and that copy is checked and saved
      // before the category itself is deleted.
      if (workspace != null) {
        Workspace workspaceUpdated = new Workspace(workspace);
        HashSet<Category> catSet = new HashSet<>(workspaceUpdated.getCatSet());
        catSet.remove(data);
        workspaceUpdated.setCatSet(catSet);

        parameters = new HashMap<>();
        parameters.put("webdav", Boolean.TRUE);
        status = workspaceUpdated.checkUpdate(loggedMember, parameters);
        if (status.hasFailed()) {
          logger.warn("Can't update Workspace: " + status.getMessage(null));
          return false;
        }
        workspaceUpdated.performUpdate(loggedMember, parameters);
      }

      // When a workspace was updated, parameters now holds only the webdav flag, so performDelete
      // does not receive skipWorkspace.
      data.performDelete(loggedMember, parameters);

      ((CatWebdavResource) res).resourceData = null;

      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Removes a file document from the folder it is seen in. A document still linked to other
   * categories is only unlinked from this one; otherwise the document itself is deleted.
   */
  public boolean deleteFile(WebdavResource res, WebdavContext context) {
    NDC.push("deleteFile(" + res.getName(context) + ")");

    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();

      FileDocument toDeleteFileDocument = (FileDocument) ((CatWebdavResource) res).resourceData;
      Set<Category> catSet = toDeleteFileDocument.getCategorySet();

      CatWebdavResource resourceParent = (CatWebdavResource) res.getParent(context);

      // A workspace parent is replaced by the resource above it, so a file listed at workspace
      // level resolves to that parent's category.
      if (!(resourceParent.resourceData instanceof Category)) {
        resourceParent = (CatWebdavResource) res.getParent(context).getParent(context);
      }

      Category parent = (Category) resourceParent.resourceData;

      // For example, a document in {A, B} deleted from /ws/A/ keeps {B} and is updated, while a
      // document only in {A} is deleted outright.
      if (Util.notEmpty(catSet) && catSet.contains(parent)) {
        catSet.remove(parent);
      }

      Map<String, Object> parameters = new HashMap<>();
      parameters.put("webdav", Boolean.TRUE);
      ControllerStatus status;

      // After the deletion, if the file_document is still in some categories
      // we keep it
      if (catSet.size() > 0) {
        // The update instance receives the remaining categories, so the original document changes
        // only if the check passes.
        FileDocument fileDocumentUpdated = (FileDocument) toDeleteFileDocument.getUpdateInstance();
        fileDocumentUpdated.setCategories(catSet.toArray(new Category[0]));

        status = fileDocumentUpdated.checkUpdate(loggedMember, parameters);
        if (status.hasFailed()) {
          logger.warn("Can't deleteResource: " + status.getMessage(null));
          return false;
        }

        fileDocumentUpdated.performUpdate(loggedMember, parameters);
      } else {
        status = toDeleteFileDocument.checkDelete(loggedMember, parameters);
        if (status.hasFailed()) {
          logger.warn("Can't deleteResource: " + status.getMessage(null));
          return false;
        }

        toDeleteFileDocument.performDelete(loggedMember, parameters);
      }

      ((CatWebdavResource) res).resourceData = null;

      // res no longer refers to any data after a successful delete.
      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Rename a file resource.
   * 
   * @param res
   *          The resource
   * @param destRes
   *          The destination
   * @param context
   *          The context of this connection
   * @return true if the rename succeed
   */
  public boolean renameFile(WebdavResource res, WebdavResource destRes, WebdavContext context) {
    NDC.push("renameFile(" + res.getName(context) + "," + destRes.getName(context) + ")");

    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();

      // Only the title changes; the stored filename on disk stays the same.
      FileDocument toRenameFileDocument = (FileDocument) ((CatWebdavResource) res).resourceData;

      FileDocument fileDocumentUpdated = (FileDocument) toRenameFileDocument.getUpdateInstance();
      fileDocumentUpdated.setTitle(FileDocument.getQualifiedName(destRes.getName(context)));

      Map<String, Object> parameters = new HashMap<>();
      parameters.put("webdav", Boolean.TRUE);

      ControllerStatus status = fileDocumentUpdated.checkUpdate(loggedMember, parameters);
      if (status.hasFailed()) {
        logger.warn("Can't rename File: " + status.getMessage(null));
        return false;
      }

      fileDocumentUpdated.performUpdate(loggedMember, parameters);

      ((CatWebdavResource) res).resourceData = null;
      ((CatWebdavResource) destRes).resourceData = toRenameFileDocument;

      // The document now belongs to the destination resource, and the source resource is cleared.
      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Rename a folder resource.
   * 
   * @param res
   *          The resource
   * @param destRes
   *          The destination
   * @param context
   *          The context of this connection
   * @return true if the rename succeed
   */
  public boolean renameFolder(WebdavResource res, WebdavResource destRes, WebdavContext context) {
    // Workspaces are renamed through their title, categories through their name.
    NDC.push("renameFolder(" + res.getName(context) + "," + destRes.getName(context) + ")");

    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();

      Data data = ((CatWebdavResource) res).resourceData;
      Data dataUpdated = null;
      // A workspace is updated through its copy constructor and a category through its update
      // instance; the original objects change only after their checks pass.
      if (data instanceof Workspace) {
        Workspace workspaceUpdated = new Workspace((Workspace) data);
        workspaceUpdated.setTitle(destRes.getName(context));
        dataUpdated = workspaceUpdated;
      } else if (data instanceof Category) {
        Category categoryUpdated = (Category) ((Category) data).getUpdateInstance();
        categoryUpdated.setName(destRes.getName(context));
        dataUpdated = categoryUpdated;
      }

      // For any other data nothing is saved, yet the resources are still swapped and true is
      // returned.
      if (dataUpdated != null) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("webdav", Boolean.TRUE);

        ControllerStatus status = dataUpdated.checkUpdate(loggedMember, parameters);
        if (status.hasFailed()) {
          logger.warn("Can't rename Folder: " + status.getMessage(null));
          return false;
        }

        dataUpdated.performUpdate(loggedMember, parameters);
      }

      ((CatWebdavResource) res).resourceData = null;
      ((CatWebdavResource) destRes).resourceData = data;

      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Copy the content of a folder to another one.
   */
  public boolean copyFolder(WebdavResource res, WebdavResource destRes, boolean overwrite, boolean recursive,
      WebdavContext context) {
    // Copies a folder by creating the destination when it is missing and, in recursive mode,
    // copying each child into it through doCopy.
    NDC.push("copyFolder(" + res.getName(context) + "," + destRes.getName(context) + ")");

    try {
      if (!destRes.isExisting(context)) {
        // doCreate is called with overwrite=false and folder=true; its result is not checked here.
        doCreate(destRes, false, true, context);
      }

      // A non-recursive copy ends once the destination folder exists.
      if (recursive) {
        Collection webdavResources = res.getChildren(context);
        if (Util.isEmpty(webdavResources)) {
          return true;
        }

        for (Object element : webdavResources) {
          WebdavResource webdavResource = (WebdavResource) element;
          // The child name is appended directly to the destination path, e.g. "/ws/B/" and "a.pdf"
          // give "/ws/B/a.pdf".
          String subDestPath = destRes.getPath(context) + webdavResource.getName(context);
          WebdavResource subWebdavResource = getResource(subDestPath, context);

          // doCopy handles files and subfolders alike; the first failing child stops the copy.
          if (!doCopy(webdavResource, subWebdavResource, overwrite, recursive, context)) {
            return false;
          }
        }
      }

      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Moves the content of a folder to another one.
   */
  public boolean moveFolder(WebdavResource res, WebdavResource destRes, boolean overwrite, boolean recursive,
      WebdavContext context) {
    // Moves a category under the destination's parent category, after merging into any destination
    // folder that exists when overwrite is set.
    NDC.push("moveFolder(" + res.getName(context) + "," + destRes.getName(context) + ")");

    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();

      Category category = (Category) ((CatWebdavResource) res).resourceData;
      CatWebdavResource resourceParent = (CatWebdavResource) destRes.getParent(context);

      // A workspace parent is replaced by the resource above it, giving the category the new
      // parent.
      if (!(resourceParent.resourceData instanceof Category)) {
        resourceParent = (CatWebdavResource) destRes.getParent(context).getParent(context);
      }

      Category parent = (Category) resourceParent.resourceData;

      // Merge order: source children are moved into the destination, then all destination children
      // are moved back into the source, leaving the destination empty before its non-recursive
      // delete. The results of these doMove calls are not checked.
      if (destRes.isExisting(context) && overwrite) {
        if (destRes.isFolder(context)) {
          Collection<?> resourceSet = res.getChildren(context);

          for (Object temp : resourceSet) {
            WebdavResource resource = (WebdavResource) temp;
            doMove(resource, getResource(destRes.getPath(context) + resource.getName(context), context), overwrite,
                recursive, context);
          }
          Collection<?> destSet = destRes.getChildren(context);
          for (Object temp : destSet) {
            WebdavResource dest = (WebdavResource) temp;
            doMove(dest, getResource(res.getPath(context) + dest.getName(context), context), overwrite, recursive,
                context);
          }
        }
        // A non-recursive delete succeeds only for an empty destination, which the merge above is
        // meant to leave.
        if (!doDelete(destRes, false, context)) {
          logger.warn("[moveFolder()] can't doDelete");
          return false;
        }
      }

      // Only the parent changes; the category keeps its own name even when the destination name
      // differs.
      Category categoryUpdated = (Category) category.getUpdateInstance();
      categoryUpdated.setParent(parent);

      Map<String, Object> parameters = new HashMap<>();
      parameters.put("webdav", Boolean.TRUE);
      ControllerStatus status = categoryUpdated.checkUpdate(loggedMember, parameters);

      if (status.hasFailed()) {
        logger.warn("Can't moveFolder: " + status.getMessage(null));
        return false;
      }

      categoryUpdated.performUpdate(loggedMember, parameters);

      // The resource keeps its source path, from which afterDoMove moves the properties.
      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Copies or moves a file document by editing its category set. A copy under a new name instead
   * writes a new file and creates a new document.
   */
  public boolean copyMoveFile(WebdavResource res, WebdavResource destRes, boolean move, WebdavContext context) {
    NDC.push("copyMoveFile(" + res.getName(context) + "," + destRes.getName(context) + ")");

    try {
      Member loggedMember = ((CatWebdavContext) context).getLoggedMember();

      // Workspace parents are replaced by the resource above them on both sides, giving the source
      // and target categories.
      CatWebdavResource resourceSourceParent = (CatWebdavResource) res.getParent(context);
      CatWebdavResource resourceTargetParent = (CatWebdavResource) destRes.getParent(context);

      if (!(resourceSourceParent.resourceData instanceof Category)) {
        resourceSourceParent = (CatWebdavResource) res.getParent(context).getParent(context);
      }
      if (!(resourceTargetParent.resourceData instanceof Category)) {
        resourceTargetParent = (CatWebdavResource) destRes.getParent(context).getParent(context);
      }

      Category sourceCategory = (Category) resourceSourceParent.resourceData;
      Category targetCategory = (Category) resourceTargetParent.resourceData;
      FileDocument toCopyFileDocument = (FileDocument) ((CatWebdavResource) res).resourceData;
      // The update instance serves all cases; in a renamed copy it is turned into a new document
      // by clearing its id.
      FileDocument fileDocumentUpdated = (FileDocument) toCopyFileDocument.getUpdateInstance();

      // A TreeSet without a comparator relies on Category's natural ordering.
      Set<Category> catSet = new TreeSet<>((Set<Category>) toCopyFileDocument.getCategorySet());
      boolean newName = !destRes.getName(context).equals(res.getName(context));

      // Outside the root, the document must belong to the source category, and moving it out also
      // needs the right to use that category.
      if (sourceCategory != root) {
        if (!catSet.contains(sourceCategory)) {
          logger.warn("No categories for FileDocument");
          return false;
        }
        if (move && !loggedMember.canUseCategory(sourceCategory)) {
          logger.warn(
              "Insufficient rights to re/move FileDocument from Category: " + sourceCategory);
          return false;
        }
      }

      // Outside the root, the member needs the right to use the target category, which is then
      // added to the set.
      if (targetCategory != root) {
        if (!loggedMember.canUseCategory(targetCategory)) {
          logger.warn("Insufficient rights to copy/move FileDocument to target Category: "
              + targetCategory);
          return false;
        }

        catSet.add(targetCategory);
      }

      // Example: a document in {A} moved from A to B ends in {B}. A copy under the same name
      // leaves it in {A, B}, one document in two categories. A copy under a new name writes a new
      // file and creates a separate document.
      if (move) {
        catSet.remove(sourceCategory);
      } else if (newName) {
        String filename = destRes.getName(context);
        String destFilename = FileDocument.getNewDocumentFilename(filename);

        File destFile = new File(Channel.getChannel().getRealPath(destFilename));
        File srcFile = toCopyFileDocument.getFile();

        try {
          IOUtil.copyFile(srcFile, destFile);
        } catch (java.io.IOException e) {
          logger.warn(e);
          return false;
        }

        fileDocumentUpdated.clearId();
        fileDocumentUpdated.setOriginalFilename(filename);
        fileDocumentUpdated.setFilename(destFilename);
        fileDocumentUpdated.setTitle(FileDocument.getQualifiedName(filename));
        fileDocumentUpdated.setAuthor(loggedMember);
        fileDocumentUpdated.setMajorVersion(1);
        fileDocumentUpdated.setUdate(null);
      }

      // Copies with publication status 0 get the current time as publication date; moves keep
      // theirs.
      if (!move && fileDocumentUpdated.getPstatus() == 0) {
        fileDocumentUpdated.setPdate(new java.util.Date());
      }

      fileDocumentUpdated.setCategories(catSet.toArray(new Category[0]));
      // The destination workspace is taken from the destination path's first segment and is
      // applied only when checkSetNewWorkspace allows it.
      Workspace targetWorkspace = getWorkspaceFromURI(destRes.getPath(context), context);
      if (checkSetNewWorkspace(fileDocumentUpdated.getWorkspace(), targetWorkspace, catSet)) {
        fileDocumentUpdated.setWorkspace(targetWorkspace);
      }

      ControllerStatus status;
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("webdav", Boolean.TRUE);
      // Moves are checked as updates and copies as creations. A same-name copy is then saved with
      // performUpdate, while a renamed copy is saved with performCreate.
      if (move) {
        status = fileDocumentUpdated.checkUpdate(loggedMember, parameters);
      } else {
        status = fileDocumentUpdated.checkCreate(loggedMember, parameters);
      }
      if (status.hasFailed()) {
        logger.warn("Can't Copy/Move: " + status.getMessage(null));
        return false;
      }

      if (!move && newName) {
        fileDocumentUpdated.performCreate(loggedMember, parameters);
      } else {
        fileDocumentUpdated.performUpdate(loggedMember, parameters);
      }

      // After a move the source resource no longer refers to the document, which is now held by
      // the destination.
      if (move) {
        ((CatWebdavResource) res).resourceData = null;
      }

      ((CatWebdavResource) destRes).resourceData = toCopyFileDocument;

      return true;
    } finally {
      NDC.pop();
    }
  }

  /**
   * Decides whether a copied or moved document may switch to newWorkspace. It may when the
   * document has no categories, or when none of its categories descends from a category of the
   * current workspace.
   */
  protected boolean checkSetNewWorkspace(Workspace currentWorkspace, Workspace newWorkspace, Set<Category> catSet) {
    // no target workspace, nothing to do
    if (newWorkspace == null) {
      return false;
    }

    // same workspace, nothing to do
    if (currentWorkspace == newWorkspace) {
      // Workspaces are compared by identity.
      return false;
    }

    // no category, ok to set new workspace
    if (Util.isEmpty(catSet)) {
      return true;
    }

    // prevent new workspace if document is linked to a category from old workspace
    for (Category currentCategory : currentWorkspace.getCatSet()) {
      for (Category targetCategory : catSet) {
        if (targetCategory.hasAncestor(currentCategory)) {
          return false;
        }
      }
    }

    // ok to set new workspace, no conflictual category
    return true;
  }

  /**
   * Admins may read everything; categories, workspaces and publications use their own rules, and a
   * resource with no data or another type is readable.
   */
  public boolean isReadable(WebdavResource res, boolean nullResOK, WebdavContext context) {
    CatWebdavResource resource = (CatWebdavResource) res;

    Member loggedMember = ((CatWebdavContext) context).getLoggedMember();
    if (loggedMember != null && loggedMember.isAdmin()) {
      return true;
    }

    if (resource.resourceData != null) {
      if (resource.resourceData instanceof Category) {
        // Categories use their three-argument check, which receives nullResOK.
        return ((Category) resource.resourceData).canBeReadBy(loggedMember, true, nullResOK);
      } else if (resource.resourceData instanceof Workspace) {
        return canBeReadBy(resource.resourceData, loggedMember);
      } else if (resource.resourceData instanceof Publication) {
        return canBeReadBy(resource.resourceData, loggedMember);
      }
    }

    // Unresolved paths, such as the target of a new upload, are readable so that they can be
    // created.
    return true;
  }

  /**
   * Workspaces and the root are never writable, not even for admins; other existing data needs the
   * right to manage the category or to work on the publication.
   */
  public boolean isWritable(WebdavResource res, boolean nullOK, boolean roleRootOK, WebdavContext context) {
    CatWebdavResource resource = (CatWebdavResource) res;

    CatWebdavResource resourceParent = (CatWebdavResource) resource.getParent(context);

    Member loggedMember = ((CatWebdavContext) context).getLoggedMember();
    // An anonymous member can never write.
    if (loggedMember == null) {
      return false;
    }

    if (resource.resourceData instanceof Workspace) {
      return false;
    } else if (resource.resourceData == root) {
      return false;
    } else if (loggedMember.isAdmin()) {
      return true;
    }

    if (resource.resourceData != null) {
      if (resource.resourceData instanceof Category) {
        return loggedMember.canManageCategory((Category) resource.resourceData);
      } else if (resource.resourceData instanceof Publication) {
        return loggedMember.canWorkOn((Publication) resource.resourceData);
      } else {
        return false;
      }
    } else if (resourceParent == null) {
      // A new resource with no parent is allowed.
      return true;
    }

    // check right when creating a file
    if (resource.isPossibleFile()) {
      // A new file needs the right to publish the class chosen by the create-dbfiledoc property in
      // the context workspace, matching the class that createFile will instantiate.
      Channel channel = Channel.getChannel();
      boolean dbFileEnabled = channel.getBooleanProperty("channel.webdav.create-dbfiledoc", false);
      Class<? extends FileDocument> clazz = dbFileEnabled ? DBFileDocument.class : FileDocument.class;
      CatWebdavContext catContext = (CatWebdavContext) context;
      return loggedMember.canPublish(clazz, catContext.getJcmsContext().getWorkspace());
    } else if (resourceParent.resourceData instanceof Category) {
      // A new folder needs manage rights on the parent category; a new folder directly inside a
      // workspace falls to the final false.
      return loggedMember.canManageCategory((Category) resourceParent.resourceData);
    } else {
      return false;
    }
  }

  @Override
  public WebdavLock newLock(WebdavResource res, WebdavContext context) {
    // The lock is identified by the resource's path.
    return new CatWebdavLock(res.getPath(context), context);
  }

}
