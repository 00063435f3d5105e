package com.daldator.jcms.upload;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.policy.BasicRightPolicyFilter;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Policy filter that unzip the uploaded file into a temporary directory
 */
public class UnzipRightPolicyFilter extends BasicRightPolicyFilter {

  public static final String REVISION = "$Revision: 33681 $";
  
  private static final Channel channel = Channel.getChannel();
  private static final Logger logger = Logger.getLogger(UnzipRightPolicyFilter.class);

  /**
   * Default empty constructor
   */
  public UnzipRightPolicyFilter() {
    super();
  }
  
  @Override
  public boolean checkAfterUpload(DocUploadInfo dui) {
    /**
     * Various check to see if we should take care of the uploaded file or not.
     */
    if (!UnzipUploadManager.canUnzipToFileDocuments()) {
      return true;
    }
    
    HttpServletRequest request = channel.getCurrentServletRequest();
    
    // Unzipping is opt-in per request through the unzipUploadedFiles parameter. With no current
    // request nothing is unzipped.
    boolean doUnzip = request != null && HttpUtil.getBooleanParameter(request, "unzipUploadedFiles", false);
    
    if (!doUnzip) {
      return true;
    }
    
    // Files created while extracting an archive pass through this filter too. Accepting them here
    // keeps nested zips as plain documents.
    if (UnzipUploadManager.isUnzippingInProgress(request)) {
      // We are already unzipping, so it does not matter.
      return true;
    }
    
    String contentType = dui.getContentType();
    File file = dui.getFile();
    
    // Only the application/zip content type is extracted; other types and missing files are
    // accepted unchanged.
    if ("application/zip".equals(contentType) && file != null && file.exists()) {
      // Unzip the zip file in a temporary directory
      File parentDir = null;
      try {
        parentDir = IOUtil.createTempDir();
        IOUtil.unzip(file, parentDir, null);
        
        
        // So we have the parent directory with everything inside.
        // Check if file is not empty.
        File[] files = parentDir.listFiles(JcmsUtil.getIgnoredResourcesFileFiler());

        // An archive holding only ignored resources counts as empty. It is rejected with its own
        // message and the temp directory is removed.
        if (files == null || files.length == 0) {
          dui.setCustomStatusMessage("ui.work.form.msg.unzip-empty");
          IOUtil.deepDelete(parentDir);
          return false;
        }

        // Hands the directory to UnzipDataController, keyed by upload filename, which picks it up
        // at write time.
        UnzipUploadManager.setZipDirectoryAttribute(request, dui.getFilename(), parentDir);

        return true;
      } catch (Exception e) {
        // On any extraction failure the partial directory is deleted and the upload is rejected
        // with the unzip error message.
        logger.debug("Could not extract zip file '" + file + "' to temporary directory '" + parentDir + "'", e);
        if (parentDir != null) {
          IOUtil.deepDelete(parentDir);
        }
      }
      dui.setCustomStatusMessage("ui.work.form.msg.unzip-error");
      return false;
    }
    return true;
  }



}
