/*
 * Maps WebDAV lock, refresh and unlock onto the strong lock of the resource's data, always owned
 * by the logged member. For file documents, acquire records the file's last-modified time, stored
 * as DB extra data for DBFileDocument and as extra info otherwise. release compares the current
 * time with that recorded value. If they differ, release increments an update counter, sets a new
 * upload date and performs an update, so edits made through WebDAV while the lock was held are
 * saved as a document update. Resources without data are ignored by all three calls.
 */
package com.daldator.jcms.webdav.cat;

import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.WebdavLock;
import com.daldator.jcms.webdav.WebdavResource;
import com.daldator.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CatWebdavLock extends WebdavLock {

  public static final String REVISION                           = "$Revision: 101955 $";
  private static final Logger  logger                            = Logger.getLogger(CatWebdavLock.class);
  private static final String FILE_LAST_MODIFIED_DATE_EXTRA     = "webdav.lock.file-lastmodified-at-lock-time";
  public static final String  FILEDOC_UPDATE_COUNTER_EXTRA_DATA = "webdav.unlock-update-counter";

  public CatWebdavLock(String id, WebdavContext context) {
     super(id, context);
     CatWebdavContext catContext = (CatWebdavContext) context;
     // Requires an authenticated context, since the owner is taken from the logged member's id at
     // construction.
     owner = catContext.getLoggedMember().getId();
  }

  @Override
  public void setOwner(String owner) {
    // Owner is fixed to the logged member: updates are ignored.
  }

  @Override
  public void acquire(WebdavResource resource, WebdavContext context) {
    CatWebdavResource catResource = (CatWebdavResource) resource;
    CatWebdavContext catContext = (CatWebdavContext) context;

    if(catResource.resourceData == null) {
      return;
    }

    // The strong lock is taken for any data type; only file documents go on to record a timestamp.
    catResource.resourceData.putStrongLock(catContext.getLoggedMember());
    if (catResource.resourceData instanceof FileDocument) {
      FileDocument fileDoc = (FileDocument) catResource.resourceData;
      File file = fileDoc.getFile();
      // With no file on disk the lock is kept, but no timestamp is stored, so release will later
      // see no change.
      if (!file.exists()) {
        return;
      }

      long checkLastModified = file.lastModified();
      if (catResource.resourceData instanceof DBFileDocument) {
        fileDoc.setExtraDBData(FILE_LAST_MODIFIED_DATE_EXTRA, String.valueOf(checkLastModified));
      } else {
        fileDoc.setExtraInfo(FILE_LAST_MODIFIED_DATE_EXTRA, checkLastModified);
      }
      if (logger.isTraceEnabled()) {
        logger.trace(FILE_LAST_MODIFIED_DATE_EXTRA + ": " + checkLastModified);
      }
    }
  }

  @Override
  public void release(WebdavResource resource, WebdavContext context) {
    CatWebdavResource catResource = (CatWebdavResource) resource;
    CatWebdavContext catContext = (CatWebdavContext) context;

    if(catResource.resourceData == null) {
      return;
    }

    // The strong lock is released before change detection, so it is gone even if the update below
    // fails.
    catResource.resourceData.releaseStrongLock(catContext.getLoggedMember());

    if (catResource.resourceData instanceof FileDocument) {
      FileDocument fileDoc = (FileDocument) catResource.resourceData;
      boolean isDbFileDoc = fileDoc instanceof DBFileDocument;
      File file = fileDoc.getFile();
      if (!file.exists()) {
        return;
      }

      long checkLastModified = file.lastModified();
      long lastModified;
      if (isDbFileDoc) {
        // A missing stored value falls back to the current time, so nothing is triggered. With a
        // stored value of 1000 and a current value of 2500, the update runs.
        lastModified = Util.toLong(fileDoc.getExtraDBData(FILE_LAST_MODIFIED_DATE_EXTRA), checkLastModified);
      } else {
        lastModified = Util.toLong(fileDoc.getExtraInfo(FILE_LAST_MODIFIED_DATE_EXTRA), checkLastModified);
      }

      if (checkLastModified != lastModified) {
        logger.trace("FileDocument detected has modified since lock => trigger an update");

        FileDocument updateInstance = (FileDocument) fileDoc.getUpdateInstance();
        //Update counter to trigger an update
        if(isDbFileDoc) {
          // The counter starts from 0 when absent, so the first detected change stores "1" and
          // each later one adds 1.
          updateInstance.setExtraDBData(FILEDOC_UPDATE_COUNTER_EXTRA_DATA, String.valueOf(Util.toInt(updateInstance.getExtraDBData(FILEDOC_UPDATE_COUNTER_EXTRA_DATA), 0) + 1));
        } else {
          updateInstance.setExtraDataMap(Util.getHashMap(updateInstance.getExtraDataMap()));
          updateInstance.setExtraData(FILEDOC_UPDATE_COUNTER_EXTRA_DATA, String.valueOf(Util.toInt(updateInstance.getExtraData(FILEDOC_UPDATE_COUNTER_EXTRA_DATA), 0) + 1));
        }
        
        // These flags go with performUpdate to mark the change as coming from WebDAV.
        Map<String, Object> params = new HashMap<>();
        params.put("webdav", Boolean.TRUE);
        params.put("DBData.noModificationCheck", Boolean.TRUE); 
        updateInstance.setUploadDate(updateInstance.generateUploadDate());
        // The file's modification time is set to the new upload date, so the file and the document
        // agree on when it changed.
        file.setLastModified(updateInstance.getUploadDate().getTime());
        updateInstance.performUpdate(catContext.getLoggedMember(), params);
      }
    }
  }

  @Override
  public void refresh(WebdavResource resource, WebdavContext context) {
    CatWebdavResource catResource = (CatWebdavResource) resource;
    CatWebdavContext catContext = (CatWebdavContext) context;

    if(catResource.resourceData == null) {
      return;
    }

    // Refresh renews only the strong lock and leaves the recorded timestamp unchanged, so release
    // still compares against the time of the first acquire.
    catResource.resourceData.putStrongLock(catContext.getLoggedMember());
  }
}
