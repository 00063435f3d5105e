/*
 * Represents one file or folder of the local WebDAV tree by a java.io.File resolved from its URI
 * through the shared FileWebdavFileSystem. Most queries read the File directly and add only trace
 * logging. getChildren builds child resources through the file system, and setResourceStream
 * writes new content to a temporary file that is then moved over the target.
 */
package com.daldator.jcms.webdav.file;

import com.daldator.io.IOUtil;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavFileSystem;
import com.daldator.jcms.webdav.WebdavResource;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class FileWebdavResource extends WebdavResource {

  static final private Logger logger = Logger.getLogger(FileWebdavResource.class);
  public static final String REVISION = "$Revision: 27753 $";
  
  /**
   * Absolute file behind this resource; FileWebdavFileSystem reads it directly for copy, move,
   * create and delete.
   */
  public File resourceFile = null;
  
  public FileWebdavResource(String uri, WebdavContext context){
    super(uri, context);
    FileWebdavFileSystem wfs = (FileWebdavFileSystem)context.getWebdavFileSystem();
    // getAbsolutePath throws IllegalArgumentException for a URI that climbs above the root, so
    // such a resource is never built.
    resourceFile = new File(wfs.getAbsolutePath(uri, context));
    // Resolve the resource path
    getPath(context);
    if (logger.isTraceEnabled()) {
      logger.trace("[Constructor()] " + resourceFile);
    }
  }
  
  @Override
  public Collection<WebdavResource> getChildren(WebdavContext context) {
    WebdavFileSystem wfs = context.getWebdavFileSystem();
    String[] childrenNames = resourceFile.list();
    // An empty listing gives null rather than an empty collection; callers test the result with
    // Util.isEmpty or Util.notEmpty.
    if (Util.isEmpty(childrenNames)){
      return null;
    }
    String path = getPath(context);
    
    List<WebdavResource> children = new ArrayList();
    for(int i = 0; i < childrenNames.length; i++){
      // Each child URI is this resource's path followed by the entry name.
      children.add(wfs.getResource(path + childrenNames[i], context));
    }
    if (logger.isTraceEnabled()) {
      logger.trace("[getChildren()] " + uri + " -> " + Util.join(children, "|"));
    }
    return children;
  }

  @Override
  public boolean isExisting(WebdavContext context) {
    boolean result = resourceFile.exists();
    if (logger.isTraceEnabled()) {
      logger.trace("[isExisting()] " + uri + " -> " + result);
    }
    return result;
  }
  
  @Override
  public boolean isFile(WebdavContext context) {
    boolean result = resourceFile.isFile();
    if (logger.isTraceEnabled()) {
      logger.trace("[isFile()] " + uri + " -> " + result);
    }
    return result;
  }

  @Override
  public boolean isFolder(WebdavContext context) {
    boolean result = resourceFile.isDirectory();
    if (logger.isTraceEnabled()) {
      logger.trace("[isFolder()] " + uri + " -> " + result);
    }
    return result;
  }
  
  @Override
  public boolean isHidden(WebdavContext context) {
    boolean result = resourceFile.isHidden();
    if (logger.isTraceEnabled()) {
      logger.trace("[isHidden()] " + uri + " -> " + result);
    }
    return result;
  }

  @Override
  public long getContentLength(WebdavContext context) {
    long result = resourceFile.length();
    if (logger.isTraceEnabled()) {
      logger.trace("[getSize()] " + uri + " -> " + result);
    }
    return result;
  }

  @Override
  public long getCreationDate(WebdavContext context) {
    // java.io.File exposes no creation time, so the last modification time is reported as the
    // creation date.
    long result = getLastModified(context);
    if (logger.isTraceEnabled()) {
      logger.trace("[getCreationDate()] " + uri + " -> " + result);
    }
    return result;
  }

  @Override
  public long getLastModified(WebdavContext context) {
    long result = resourceFile.lastModified();
    if (logger.isTraceEnabled()) {
      logger.trace("[getLastModified()] " + uri + " -> " + result);
    }
    return result;
  }

  @Override
  public String getContentType(WebdavContext context) {
    // MIME type is looked up by file name in the servlet context; an unknown type goes through
    // Util.getString with "" as fallback.
    String result = context.req.getSession().getServletContext().getMimeType(resourceFile.getName());
    if (logger.isTraceEnabled()) {
      logger.trace("[getContentType()] " + uri + " -> " + result);
    }
    return Util.getString(result, "");
  }

  @Override
  public InputStream getResourceStream(WebdavContext context) throws IOException {
    if (logger.isTraceEnabled()) {
      logger.trace("[getResourceStream()] " + uri);
    }
    return new FileInputStream(resourceFile);
  }

  @Override
  public boolean setResourceStream(InputStream input, WebdavContext context) throws IOException {
    // First CreateTmp File
    File tmp = File.createTempFile(getName(context) + Math.random(), ".tmp");
    FileOutputStream fos = null;
    boolean copied = false;
    // The target is replaced only after the whole stream has been read into the temporary file;
    // the finally block closes the input in every case and removes the temporary file when the
    // copy failed.
    try {
      fos = new FileOutputStream(tmp);
      IOUtil.copy(input, fos);
      copied = true;
    } finally {
      if (fos != null) {
        fos.flush();
        fos.close();
      }
      input.close();
      if (!copied) {
        tmp.delete();
      }
    }
    // On a failed move the temporary file is removed and 500 recorded; on success the modification
    // time is set to now.
    if (!IOUtil.moveFile(tmp, this.resourceFile)) {
      tmp.delete();
      context.appendStatus(500, "Resource can't be written: " + getPath(context));
      return false;
    }
    this.resourceFile.setLastModified(System.currentTimeMillis());
    return true;
  }
}
