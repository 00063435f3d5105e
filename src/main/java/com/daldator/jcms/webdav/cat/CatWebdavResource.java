/*
 * A WebDAV resource backed by a JCMS Data object, which is looked up from its URI through the
 * shared CatWebdavFileSystem. The lookup happens at construction and again whenever setPath
 * changes the URI. Most queries pass resourceData to the file system, which must cope with null
 * for URIs that resolve to nothing. The date getters return 0 in that case. Children are built
 * from the file system's data children, minus unreadable ones, as resources addressed by this path
 * plus each child's name. Uploaded content is spooled to a temporary file and then handed to the
 * file system.
 */
package com.daldator.jcms.webdav.cat;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Data;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavResource;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class CatWebdavResource extends WebdavResource {

  private static final Logger logger        = Logger.getLogger(CatWebdavResource.class);

  public static final String  REVISION      = "$Revision: 72474 $";

  /**
   * Null when the URI resolves to no data. setPath replaces it, so it always matches the current
   * URI.
   */
  public Data           resourceData = null;

  public CatWebdavResource(String uri, WebdavContext context) {
    super(uri, context);

    resourceData = ((CatWebdavFileSystem) context.getWebdavFileSystem()).getDataFromUri(uri, context);

    getPath(context);

    if (logger.isTraceEnabled()) {
      logger.trace("[Constructor()] "+resourceData);
    }
  }

  @Override
  public Collection<WebdavResource> getChildren(WebdavContext context) {

    if (logger.isTraceEnabled()) {
      logger.trace("[getChildren()] " + uri);
    }

    CatWebdavFileSystem catFileSystem = (CatWebdavFileSystem) context.getWebdavFileSystem();
    Collection<Data> dataChildren = catFileSystem.getDataChildrenSet(resourceData, context);
    // No children gives null rather than an empty collection, so callers must check for null.
    if (Util.isEmpty(dataChildren)) {
      return null;
    }

    // A TreeSet keeps the children in natural order and collapses any that compare equal.
    Collection<WebdavResource> webdavChildren = new TreeSet<>();
    for (Data data : dataChildren) {
      // Children the current user can't read are left out of the listing.
      if (!catFileSystem.canReadData(data, false, context)) {
        continue;
      }

      String childrenName = catFileSystem.getNameFromData(data, context);
      // Each child's URI is this resource's path with the child's name appended, and the file
      // system creates the resource for it.
      WebdavResource child = catFileSystem.getResource(getPath(context) + childrenName, context);
      webdavChildren.add(child);
    }

    if (logger.isTraceEnabled()) {
      logger.trace("[getChildren()] " + uri + " -> " + Util.join(webdavChildren, "|"));
    }
    return webdavChildren;
  }

  @Override
  public boolean isExisting(WebdavContext context) {
    CatWebdavFileSystem cfs = (CatWebdavFileSystem) context.getWebdavFileSystem();
    boolean isExisting = cfs.isExisting(resourceData, context);

    if (logger.isTraceEnabled()) {
      logger.trace("[isExisting()] " + uri + " -> " + isExisting);
    }
    return isExisting;
  }

  @Override
  public void setPath(String url, WebdavContext context) {
    super.setPath(url, context);
    // The data is looked up again, so resourceData stays tied to the new URI after a move or
    // rename.
    resourceData = ((CatWebdavFileSystem) context.getWebdavFileSystem()).getDataFromUri(url, context);
  }

  @Override
  public boolean isFile(WebdavContext context) {
    boolean isFile = ((CatWebdavFileSystem) context.getWebdavFileSystem()).isFile(resourceData, context);

    if (logger.isTraceEnabled()) {
      logger.trace("[isFile()] " + uri + " -> " + isFile);
    }
    return isFile;
  }

  @Override
  public boolean isFolder(WebdavContext context) {
    boolean isFolder = ((CatWebdavFileSystem) context.getWebdavFileSystem()).isFolder(resourceData, context);

    if (logger.isTraceEnabled()) {
      logger.trace("[isFolder()] " + uri + " -> " + isFolder);
    }
    return isFolder;
  }

  @Override
  public long getContentLength(WebdavContext context) {
    long length = ((CatWebdavFileSystem) context.getWebdavFileSystem()).getContentLength(resourceData, context);

    if (logger.isTraceEnabled()) {
      logger.trace("[getSize()] " + uri + " -> " + length);
    }
    return length;
  }

  @Override
  public long getCreationDate(WebdavContext context) {
    long cDate = 0;
    if (resourceData != null) {
      // Taken from the data's creation date; it is 0 when no data is attached.
      cDate = resourceData.getCdate().getTime();
    }

    if (logger.isTraceEnabled()) {
      logger.trace("[getCreationDate()] " + uri + " -> " + cDate);
    }
    return cDate;
  }

  @Override
  public long getLastModified(WebdavContext context) {
    long mDate = 0;
    if (resourceData != null) {
      // Taken from the data's "mdate" date value.
      mDate = resourceData.getDate("mdate").getTime();
    }

    if (logger.isTraceEnabled()) {
      logger.trace("[getLastModified()] " + uri + " -> " + mDate);
    }
    return mDate;
  }

  @Override
  public String getContentType(WebdavContext context) {
    String contentType = ((CatWebdavFileSystem) context.getWebdavFileSystem()).getContentType(resourceData, context);

    if (logger.isTraceEnabled()) {
      logger.trace("[getContentType()] " + uri + " -> " + contentType);
    }
    // A null content type is reported as an empty string.
    return Util.getString(contentType, "");
  }

  @Override
  public InputStream getResourceStream(WebdavContext context) throws IOException {
    if (logger.isTraceEnabled()) {
      logger.trace("[getResourceStream()] " + uri);
    }
    return ((CatWebdavFileSystem) context.getWebdavFileSystem()).getResourceStream(resourceData, context);
  }

  @Override
  public boolean setResourceStream(InputStream is, WebdavContext context) throws IOException {
    // A random number in the prefix keeps the temporary names of concurrent uploads of the same
    // resource apart.
    File f = File.createTempFile(getName(context) + Math.random(), ".tmp");
    try {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(f);
        IOUtil.copy(is, fos);
      } finally {
        // The output stream is flushed and closed, and the caller's input stream is closed too,
        // even when the copy fails.
        if (fos != null) {
          fos.flush();
          fos.close();
        }
        is.close();
      }

      ((CatWebdavFileSystem) context.getWebdavFileSystem()).setResourceStream(resourceData, f, context);
    } finally {
      // The temporary file is deleted whether or not the file system accepted it. The method
      // returns true unless an exception is thrown.
      f.delete();
    }

    return true;
  }

  @Override
  public boolean isReadable(boolean includeDataState, WebdavContext context) {
    // The superclass check runs first, and the file system is asked only when it passes.
    if (!super.isReadable(includeDataState, context)) {
      return false;
    }

    CatWebdavFileSystem catWebdavFS = (CatWebdavFileSystem) context.getWebdavFileSystem();
    return catWebdavFS.isReadable(this, includeDataState, context);
  }

  @Override
  public boolean isWritable(boolean createIfNotExisting,
                            boolean createIfParentNotExisting,
                            WebdavContext context) {
    if (!super.isWritable(createIfNotExisting, createIfParentNotExisting, context)) {
      return false;
    }

    CatWebdavFileSystem catWebdavFS = (CatWebdavFileSystem) context.getWebdavFileSystem();
    return catWebdavFS.isWritable(this,
                                  createIfNotExisting,
                                  createIfParentNotExisting,
                                  context);
  }
}
