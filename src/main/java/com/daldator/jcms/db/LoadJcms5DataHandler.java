/*
 * Admin form handler that loads an uploaded export file through the shared Jcms5DataLoader and
 * reports what was loaded. processAction rejects non-admins and does nothing unless
 * setPerformLoad(true) was called. performUpload checks the upload, runs the load, builds an HTML
 * list of per-type counts into a session message, deletes the file and redirects to the admin
 * page.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.util.DateUtil;
import com.daldator.util.ObjectIntTreeMap;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;

public class LoadJcms5DataHandler extends JcmsFormHandler {
  
  public static final String REVISION = "$Revision: 28404 $";
  
  /**
   * The <code>logger</code> associated to the <code>LoadJcms5DataHandler</code> class.
   *
   */
  private static final Logger logger = Logger.getLogger(LoadJcms5DataHandler.class);
  /**
   * Cleared at the start of performUpload, so a load runs only when the request sets it again.
   */
  protected boolean performLoad = false;
  protected boolean isPerformed = false;
  
  @Override
  public boolean processAction() throws IOException {
    // Returning true after the forbidden response means the request counts as handled.
    if (!isAdmin) {
      sendForbidden();
      return true;
    }
    
    if (validateUpload()) {
      return performUpload();
    }
    
    return false;
  }
  
  public boolean validateUpload() {
    if (!performLoad) {
      return false;
    }
    
    return true;
  }

  public boolean performUpload() throws IOException {
    performLoad = false;

    DocUploadInfo dui = (DocUploadInfo) getUploadedFile("file", false, false);

    // An upload status above 1 is treated like no file: the user is warned and nothing is loaded.
    if (dui == null || dui.getStatus() > 1) {
      if(dui != null) {
        logger.debug("doUpload()" + dui.getStatusMessage(getUserLang()));
      }
      setWarningMsg(glp("ui.adm.jcms5-loader.msg.select-file"));
      return false;
    }
    
    File file = dui.getFile();
    Jcms5DataLoadReport report = Jcms5DataLoader.getInstance().load(file);
    
    ObjectIntTreeMap map = report.getMap();
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("<ul>");
    // The raw cast turns the map's untyped key set into Set<String> for the loop.
    Set<String> keySet = (Set<String>) (Set) map.keySet();
    for (String key : keySet) {
      sbuf.append("<li>" + key + " : " + map.getInt(key, 0) + "</li>");
    }
    sbuf.append("</ul>");

    String duration = DateUtil.formatDuration(report.getDuration(), userLocale);
    // Stored in the session so the message survives the redirect below.
    setInfoMsgSession(glp("ui.adm.jcms5-loader.msg.load", report.getCount(), duration, sbuf));
    isPerformed = true;
    // The uploaded file is removed once its data has been loaded.
    file.delete();
    sendRedirect("admin/loadJcms5Data.jsp");
    return true;
  }
  
  public void setPerformLoad(boolean val) {
    performLoad = val;
  }

}
