/*
 * Lock type for the file-backed WebDAV tree, adding nothing to WebdavLock beyond its constructor.
 */
package com.daldator.jcms.webdav.file;

import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavLock;

public class FileWebdavLock extends WebdavLock {

  public static final String REVISION = "$Revision: 23893 $";
  
  public FileWebdavLock(String path, WebdavContext context) {
    super(path, context);
  }

}
