/*
 * Holds per-request upload state that links the unzip policy filter to the unzip data controller.
 * The filter stores the temporary directory a zip was extracted into, keyed by file name. The
 * controller reads that directory and sets an in-progress flag while it creates documents, then
 * clears the flag and removes the directory attribute. All state lives in servlet request
 * attributes, so it ends with the request.
 */
package com.daldator.jcms.upload;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

public class UnzipUploadManager {

  public static final String REVISION = "$Revision: 20707 $";
  
  private static final Channel channel = Channel.getChannel();

  /** Context attribute used to indicate we must unzip the uploaded file */
  public static String CTXT_DOC_UNZIP_REQUESTED = "UnzipUploadManager.unzip";
  
    
  private static boolean canUnzipComputed = false;
  private static boolean canUnzip = false;
  private static final String UNZIP_DIRECTORY = "UnzipUploadManager.UnzipTempDirectory.";
  private static final String UNZIPPING_IN_PROGRESS = "UnzipUploadManager.UnzippingInProgress";
  
  /**
   * Indicates if uploaded zip files may be unzipped into FileDocuments
   * (property <code>file-document.allow-unzip</code>).
   * 
   * @return <b>true</b> if property is enabled
   */
  public static boolean canUnzipToFileDocuments() {
    if (!canUnzipComputed) {
      // Reads the channel property whenever the computed flag is false, and treats the property as
      // enabled when it is absent.
      canUnzip = channel.getBooleanProperty("file-document.allow-unzip", true);
    }
    return canUnzip;
  }
  

  public static void setZipDirectoryAttribute(HttpServletRequest request, String fileName, File zipDir) {
    // The key is the prefix plus the file name, so 'a.zip' gives
    // 'UnzipUploadManager.UnzipTempDirectory.a.zip', and two same-named uploads in one request
    // share one slot.
    request.setAttribute(UNZIP_DIRECTORY + fileName, zipDir);
  }

  public static File getZipDirectoryAttribute(HttpServletRequest request, String fileName) {
    if (request == null) {
      return null;
    }
    Object o = request.getAttribute(UNZIP_DIRECTORY + fileName);
    if (o instanceof File) {
      return (File) o;
    }
    return null;
  }

  public static void removeZipDirectoryAttribute(HttpServletRequest request, String fileName) {
    request.removeAttribute(UNZIP_DIRECTORY + fileName);
  }
  
  public static boolean isUnzippingInProgress(HttpServletRequest request) {
    // A missing attribute counts as false.
    return Util.toBoolean(request.getAttribute(UNZIPPING_IN_PROGRESS), false);
  }
  
  public static void setUnzippingState(HttpServletRequest request) {
    request.setAttribute(UNZIPPING_IN_PROGRESS, Boolean.TRUE);
  }

  public static void clearUnzippingState(HttpServletRequest request) {
    request.removeAttribute(UNZIPPING_IN_PROGRESS);
  }
}
