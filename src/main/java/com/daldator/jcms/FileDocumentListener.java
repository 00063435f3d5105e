package com.daldator.jcms;

import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class <code>FileDocumentListener</code>: removes files when a file document
 * is deleted, according to the properties file-document.remove-file
 * and file-document.remove-all-files-on-delete
 * <p>
 * 
 */
public class FileDocumentListener extends BasicStoreListener {

  public static final String  REVISION = "$Revision: 132181 $";

  private static final Logger logger   = Logger.getLogger(FileDocumentListener.class);

  private Channel             channel  = Channel.getChannel();

  @Override
  public void handlePrepareUpdate(Storable data, Map updMap, boolean loading) {
    if (channel.isJSyncEnabled() && channel.getJSyncReplica().getSyncFiles()) {
      /*
       * Any normal, non-webdav update (including the first put) will lead to a
       * sync of the new JcmsFile. But there is some kinds of updates (creation
       * and webdav update) that don't set the filename (they manipulate the
       * file directly) before the commit is done, so we need to add 'filename'
       * in that case.
       */
      Object filenameInUpdate = updMap.get("filename");
      if (Util.notEmpty(filenameInUpdate)) {
        /*
         * The update map already contains the filename, so the next check is
         * useless
         */
        return;
      }
      String uploadDateInUpdate = (String) updMap.get("uploadDate");
      String extraDataInUpdate = (String) updMap.get("extraDataMap");
      if (Util.isEmpty(uploadDateInUpdate) && Util.isEmpty(extraDataInUpdate)) {
        // This isn't a creation = filename must be set already
      } else if (Util.notEmpty(uploadDateInUpdate) || extraDataInUpdate.indexOf("webdav.unlock-update-counter") >= 0) {
        /*
         * This is either a creation that didn't set the filename before
         * commitUpdate, or a WebDAV unlock/put
         */
        FileDocument fileDocument = (FileDocument) data;
        updMap.put("filename", fileDocument.getFilename());
      }
    }
  }

  @Override
  public void handleCommitUpdate(Storable data, Storable oldData, boolean loading) {
    FileDocument fd = (FileDocument) data;
    FileDocument old = (FileDocument) oldData;
    // This doesn't make sense on replicas
    if (!channel.isMainLeader()) {
      return;
    }

    // File has been at least moved during edition
    boolean filenameChanged = fd.getFilename() == null ? true : !fd.getFilename().equals(old.getFilename());
    boolean uploadDataChanged = fd.getUploadDate() == null ? true : !fd.getUploadDate().equals(old.getUploadDate());
    // If filename or uploadDate changed -> delete old file
    if (filenameChanged || uploadDataChanged) old.deleteAssociatedFiles();
  }
  
  @Override
  public void handleDelete(Storable data, boolean loading) {
    Channel channel = Channel.getChannel();
    FileDocument file = (FileDocument) data;

    boolean closeFileRemoveFile = channel.getBooleanProperty("file-document.remove-file", true);
    boolean closeVersionsRemoval = channel.getBooleanProperty("file-document.remove-all-files-on-delete", true);
    boolean removeFile = closeFileRemoveFile | closeVersionsRemoval;

    removeFile = removeFile & !Util.toBoolean(file.getExtraInfo("do-not-remove-file"), false);

    if (file.getFile() == null) return;
    if (!file.getFile().exists()) return; // Do not send alert if file is
                                          // missing

    // Check existence of other FileDocument referencing this file
    if (channel.getFileIndexedDataSet(file.getFilename()).size() > 0) return;
    
    if (closeVersionsRemoval) {
      List list = QuotaManager.getInstance().getCachedVersionList(file);
      if (Util.notEmpty(list)) {
        for (Iterator iter = list.iterator(); iter.hasNext();) {
          String previousPath = (String) iter.next();
          String previousRealPath = channel.getRealPath("/upload/", previousPath);
          if (Util.isEmpty(previousRealPath)) continue;
          File previousFile = new File(previousRealPath);
          if (!previousFile.exists()) continue;
          try {
            if (logger.isDebugEnabled()) logger.debug(MessageFormat.format("Deletion of all associated files of a previous version File ''{0}'' for {1}", previousPath, JcmsUtil.dataToString(file)));
            AssociatedFilesManager.getInstance().deleteAllAssociatedFile(previousFile);
            if (removeFile) {
              if (logger.isDebugEnabled()) logger.debug(MessageFormat.format("Deletion of a previous version File ''{0}'' for {1}", previousPath, JcmsUtil.dataToString(file)));
              previousFile.delete();
            }
          } catch (IOException ex) {
            logger.warn(ex.getMessage(), ex);
          }
        }
      }
      if (logger.isDebugEnabled()) logger.debug(MessageFormat.format("Deletion of current version associated files for {0}", JcmsUtil.dataToString(file)));
      file.deleteAssociatedFiles();
    }

    if (removeFile) { 
      if (logger.isDebugEnabled()) logger.debug(MessageFormat.format("Deletion of current version File ''{0}'' for {1}", channel.getRelativePath(file.getFile()), JcmsUtil.dataToString(file)));
      file.getFile().delete(); 
    }
  }

}
