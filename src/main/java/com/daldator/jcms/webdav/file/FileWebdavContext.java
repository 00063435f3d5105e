package com.daldator.jcms.webdav.file;

import com.daldator.jcms.Member;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavFileSystem;
import com.daldator.jcms.webdav.cat.CatWebdavContext;

public class FileWebdavContext extends WebdavContext {

  public static final String REVISION = "$Revision: 27753 $";
 
  // Local WebdavFileSystem is the same for all requests
  public synchronized WebdavFileSystem getWebdavFileSystem(){
    synchronized (FileWebdavContext.class) {
      WebdavFileSystem wfs = (WebdavFileSystem)conf.getServletContext().getAttribute("WFS_File");
      if (wfs == null) {
        wfs = new FileWebdavFileSystem(this);
        conf.getServletContext().setAttribute("WFS_File",wfs);
      }
      return wfs;
    }
  }
  
  // As the CatWebdavContext: a challenge without a logged member, refused without WebDAV access
  public boolean authenticate() {
    Member loggedMember = (Member) req.getAttribute("loggedMember");
    return !CatWebdavContext.requestAuthentication(req, res) && loggedMember.hasWebdavAccess();
  }
}
