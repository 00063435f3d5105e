/*
 * Maps WebDAV URIs onto a directory tree on local disk and carries out copy, move, create and
 * delete there with java.io.File. The root is fixed once in the constructor, from the RootPath
 * init parameter or else the web application's real path. Every resource built through getResource
 * resolves its file through getAbsolutePath, which refuses paths that climb above that root. Copy,
 * move and delete ask the base class first, recurse over getChildren for folders, and report
 * failures through context.appendStatus before returning false.
 */
package com.daldator.jcms.webdav.file;

import com.daldator.io.IOUtil;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavFileSystem;
import com.daldator.jcms.webdav.WebdavLock;
import com.daldator.jcms.webdav.WebdavResource;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class FileWebdavFileSystem extends WebdavFileSystem {

  static final private Logger logger = Logger.getLogger(FileWebdavFileSystem.class);
  public static final String  REVISION = "$Revision: 27753 $"; 
  
  /**
   * Root directory without a trailing slash; set once in the constructor and prefixed to URIs by
   * getAbsolutePath.
   */
  protected String basePath = null;
  
  public FileWebdavFileSystem(WebdavContext context){
    super(context);
   
    basePath = context.getInitParam("RootPath");
    
    if (Util.notEmpty(basePath)){
      // Configured root path is kept only if it exists
      basePath = normalize(basePath);
      if (!new File(basePath).exists()){
        basePath = null;
      }
    }
    // Falls back to the web application's real root directory when RootPath is unset or does not
    // exist.
    if (Util.isEmpty(basePath)){
      basePath = normalize(context.getRealPath(""));
    }
    // The trailing slash is stripped so that basePath plus a URI starting with '/' gives one
    // separator, e.g. "/srv/site/" and "/a.txt" give "/srv/site/a.txt".
    basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length()-1) : basePath;
    if (logger.isTraceEnabled()) {
      logger.trace("[Constructor()] basePath: " + basePath);
    }
  }

  // Used by resources
  public String getAbsolutePath(String path, WebdavContext context){
    if (logger.isTraceEnabled()) {
      logger.trace("[getAbsolutePath()] path: " + path);
    }
    String absolutePath;
    // A path already under the root is kept as is; the separator check stops a sibling such as
    // "/srv/siteold" from passing for one under "/srv/site", so it becomes
    // "/srv/site/srv/siteold".
    if (path.startsWith(basePath) && (path.length() == basePath.length() || isSeparator(path.charAt(basePath.length())))){
      absolutePath = path;
    } else {
      absolutePath = basePath + path;
    }
    // Only the part below the root is checked, and the method throws rather than returning, so a
    // FileWebdavResource is never built for such a path.
    if (!staysInsideBase(absolutePath.substring(basePath.length()))) {
      throw new IllegalArgumentException("Path outside of root path: " + path);
    }
    return absolutePath;
  }

  private static boolean isSeparator(char c) {
    return c == '/' || c == '\\';
  }

  /**
   * Counts depth over segments split on '/' or '\', skipping empty and "." segments; "/a/../../b"
   * goes 1, 0, -1 and is refused, while "/a/./b/.." ends at depth 1 and passes.
   */
  private static boolean staysInsideBase(String relativePath) {
    int depth = 0;
    for (String segment : relativePath.split("[/\\\\]")) {
      if (segment.length() == 0 || ".".equals(segment)) {
        continue;
      }
      if ("..".equals(segment)) {
        if (--depth < 0) {
          return false;
        }
      } else {
        depth++;
      }
    }
    return true;
  }

  public String getRelativePath(String path, WebdavContext context){
    if (logger.isTraceEnabled()) {
      logger.trace("[getRelativePath()] path: " + path);
    }
    // Paths not under the root come back unchanged; otherwise the root prefix is cut and the
    // leading separator kept.
    if (!path.startsWith(basePath)){
      return path;
    } else {
      return path.substring(basePath.length());
    }
  }
  
  public WebdavResource getResource(String uri, WebdavContext context){
    if (logger.isTraceEnabled()) {
      logger.trace("[getResource()] uri: " + uri);
    }
    return new FileWebdavResource(uri, context);
  }

  public boolean doCopy(WebdavResource source, WebdavResource target, boolean overwrite, boolean recursive, WebdavContext context) {
    if (logger.isTraceEnabled()) {
      logger.trace("[doCopy()] source=" + source.getPath(context) + " target=" + target.getPath(context));
    }
    // When the base class refuses, nothing on disk is touched.
    if (!super.doCopy(source, target, overwrite, recursive, context)) {
      return false;
    }
    
    if (source.isFile(context)){
      // An existing file target needs overwrite, else 412, and is deleted before the copy.
      if (target.isExisting(context)){
        if (!overwrite){
          context.appendStatus(412, "Resource exists can't be ovewrited: " + target.getPath(context));
          return false;
        }
        if (!doDelete(target, true, context)){
          context.appendStatus(500, "Resource exists can't be deleted: " + target.getPath(context));
          return false;
        }
      }
      try {
        IOUtil.copyFile(((FileWebdavResource)source).resourceFile, ((FileWebdavResource)target).resourceFile);
      } catch (IOException e) {
        logger.warn(e);
        context.appendStatus(500, "Exception during copy: " + e.getMessage());
        return false;
      }
    } else {
      // The target folder is created if missing; with recursive each child goes to the target path
      // plus the child's name, and the first failure ends the copy, leaving children already
      // copied in place.
      if (!target.isExisting(context)){
        ((FileWebdavResource)target).resourceFile.mkdir();
      }
      if (recursive){
        Collection<WebdavResource> children = source.getChildren(context);
        if (Util.notEmpty(children)){
          for (WebdavResource child : children){
            if(!doCopy(child, getResource(target.getPath(context) + child.getName(context), context), overwrite, recursive, context)){
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  public boolean doMove(WebdavResource source, WebdavResource target, boolean overwrite, boolean recursive, WebdavContext context) {
    if (logger.isTraceEnabled()) {
      logger.trace("[doMove()] source=" + source.getPath(context) + " target=" + target.getPath(context));
    }
    if (!super.doMove(source, target, overwrite, recursive, context)) {
      return false;
    }
        
    // A missing target takes a single move; an existing file target is deleted first when
    // overwrite allows; an existing folder target with recursive is merged child by child.
    if (!target.isExisting(context)){
      if (!IOUtil.moveFile(((FileWebdavResource)source).resourceFile, ((FileWebdavResource)target).resourceFile)) {
        return false;
      }
    } else if (target.isFile(context)){
      if (!overwrite){
        context.appendStatus(412, "Resource exists can't be ovewrited: " + target.getPath(context));
        return false;
      }
      if (!doDelete(target, true, context)){
        context.appendStatus(500, "Resource exists can't be deleted: " + target.getPath(context));
        return false;
      }
      if (!IOUtil.moveFile(((FileWebdavResource)source).resourceFile, ((FileWebdavResource)target).resourceFile)) {
        return false;
      }
    } else if (recursive){
      Collection<WebdavResource> children = source.getChildren(context);
      if (Util.notEmpty(children)){
        for (WebdavResource child : children){
          if(!doMove(child, getResource(target.getPath(context) + child.getName(context), context), overwrite, recursive, context)){
            return false;
          }
        }
      }
      // After the children are moved, the source folder is removed only when overwrite is set.
      if (overwrite) {
        if (!((FileWebdavResource)source).resourceFile.delete()) {
          context.appendStatus(500, "Resource can't be deleted: " + source.getPath(context));
          return false;
        }
      }
    }
    // Reached only when every step succeeded.
    afterDoMove(source, target, overwrite, recursive, context);
    return true;
  } 

  public boolean doCreate(WebdavResource resource, boolean overwrite, boolean folder, WebdavContext context){
    if (logger.isTraceEnabled()) {
      logger.trace("[doCreate()] resource=" + resource.getPath(context));
    }
    FileWebdavResource fileResource = (FileWebdavResource)resource;
    // An existing resource is replaced only with overwrite, through a recursive doDelete;
    // otherwise 412.
    if (fileResource.isExisting(context)){
      if (!overwrite){
        context.appendStatus(412, "Resource exists be can't be ovewrited");
        return false;
      } else if (!doDelete(fileResource, true, context)) {
        return false;
      }
    }
    try {
      // Returns the File result, which is false when the file or folder cannot be created.
      if (!folder){
        return fileResource.resourceFile.createNewFile();
      } else {
        return fileResource.resourceFile.mkdir();
      }
    } catch (IOException e) {
      logger.warn(e);
      context.appendStatus(500, "Create File: " + e.getMessage());
      return false;
    } 
  }
  
  public boolean doDelete(WebdavResource resource, boolean recursive, WebdavContext context){
    if (logger.isTraceEnabled()) {
      logger.trace("[doDelete()] resource=" + resource.getPath(context));
    }
    if (!super.doDelete(resource, recursive, context)) {
      return false;
    }
    FileWebdavResource fileResource = (FileWebdavResource)resource;
    // Files and empty folders are removed at once; a non-empty folder only with recursive,
    // children first, since File.delete does not remove a non-empty directory. afterDoDelete runs
    // only after a successful delete, and a failed child leaves earlier siblings deleted.
    if (fileResource.isFile(context)){
      if (fileResource.resourceFile.delete()){
        afterDoDelete(resource, context);
        return true;
      }
    } else {
      // Empty Folder
      if (Util.isEmpty(fileResource.getChildren(context))){
        if (fileResource.resourceFile.delete()){
          afterDoDelete(resource, context);
          return true;
        }
      } else {
        if (recursive){
          for (WebdavResource child : fileResource.getChildren(context)){
            if (!doDelete(child, recursive, context)){
              return false;
            }
          }
          if (fileResource.resourceFile.delete()){
            afterDoDelete(resource, context);
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public WebdavLock newLock(WebdavResource resource, WebdavContext context) {
    // Locks are keyed by the resource path.
    return new FileWebdavLock(resource.getPath(context), context);
  }
}
