/*
 * Imports categories under a chosen parent from an uploaded text file. setPid resolves the parent
 * and setPerformImport arms the import. doUpload takes the first file uploaded as "file" and
 * checks its type, charset, parent and the member's rights in validateFile. It then hands the file
 * to the parent category's import. The uploaded file is deleted after an import attempt or a
 * failed check, and isPerformed reports success.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.util.CharsetDetector;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Handler importing a list of categories from an uploaded text file.
 */
public class ImportCatListHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 132862 $";

  private static final Logger logger    = Logger.getLogger(ImportCatListHandler.class);

  /**
   * Set only when an import succeeds; nothing in this class resets it.
   */
  protected boolean           isPerformed = false;

  /**
   * Imports the uploaded file if an import was requested.
   */
  public void doUpload(HttpServletRequest req) throws IOException {
    if (!performImport) {
      return;
    }
    // Cleared before any work, so a later call on the same handler does nothing unless the import
    // is requested again.
    performImport = false; // reset for subsequent calls

    List<DocUploadInfo> docUploadInfoList = getUploadedFiles("file");
    DocUploadInfo docUploadInfo = (DocUploadInfo) Util.getFirst(docUploadInfoList);

    // Upload statuses up to 1 are accepted; a higher status or no file at all gives the
    // select-file warning.
    if ((docUploadInfo != null) &&
        (docUploadInfo.getStatus() <= 1)) {
      File uploadFile = docUploadInfo.getFile();
      if (validateFile(uploadFile, req)) {
        if (performImport(uploadFile, parentCat, req)) {
          isPerformed = true;
        } else {
          logger.debug("An error occured when parsing the list");
          uploadFile.delete();
        }
      } else {
        uploadFile.delete();
      }
    } else {
      if (docUploadInfo != null) {
        logger.debug("doUpload()" + docUploadInfo.getStatusMessage(getUserLang()));
      }
      setWarningMsg(glp("ui.work.cat-imp.msg.select-file"));
    }
  }

  public boolean validateFile(File uploadFile, HttpServletRequest req) {
    String mimeType = IOUtil.getMimeTypeFromMagicNumber(uploadFile);
    // A null MIME type passes this check; only a detected type other than text/plain is rejected.
    if (!"text/plain".equals(mimeType) && (mimeType != null)) {
      setWarningMsg(glp("msg.cat-import.bad-format"));
      logger.warn("Bad file format (" + mimeType + ")");
      return false;
    }

    CharsetDetector chardet = new CharsetDetector();
    String fileCharset = chardet.detect(uploadFile);

    String[] acceptedCharset = channel
        .getProperty("category-import.authorized-encoding-charset").split("\\s");
    if (!Util.arrayContains(acceptedCharset, fileCharset)) {
      String acceptedCharsetStr = channel.getProperty("category-import.authorized-encoding-charset");
      setWarningMsg(glp("msg.cat-import.bad-charset"));
      logger.warn("Bad charset (" + fileCharset + "), authorized : " + acceptedCharsetStr);
      return false;
    }
    // This check and the rights check below fail with only a debug log and no warning message.
    if (parentCat == null) {
      logger.debug("No parent cat");
      return false;
    }
    if (!getLoggedMember().canManageCategory(parentCat)) {
      logger.debug(getLoggedMember() + " cannot manage " + parentCat);
      return false;
    }

    return true;
  }

  /**
   * @return true if the process finished without any problem
   */
  public boolean isPerformed() {
    return isPerformed;
  }

  protected boolean performImport(File f, Category parent, HttpServletRequest req) {
    ControllerStatus status = parent.performImport(getLoggedMember(), f, null, null);
    // Deleted whether or not the import succeeded.
    f.delete();
    if (status.hasFailed()) {
      setWarningMsg(status.getMessage(userLang));
      return false;
    } else {
      return true;
    }
  }

  protected boolean performImport = false;

  public void setPerformImport(boolean performImport) {
    this.performImport = performImport;
  }

  protected Category parentCat = null;
  protected String   pid       = null;

  public void setPid(String pid) {
    this.pid = pid;
    // An unknown id leaves parentCat null, so validateFile rejects the upload.
    this.parentCat = channel.getCategory(pid);
  }

  public String getPid() {
    return pid;
  }

} // class
