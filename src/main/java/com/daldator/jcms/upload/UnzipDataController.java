package com.daldator.jcms.upload;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * {@link DataController} used to extract the zip file into several
 * FileDocuments if requested.
 * </p>
 * 
 * @see UnzipRightPolicyFilter
 */
public class UnzipDataController extends BasicDataController {

  public static final String REVISION = "$Revision: 119905 $";
  
  private static final Channel channel = Channel.getChannel();
  
  /**
   * Default Empty constructor
   */
  public UnzipDataController() {
    super();
  }
  
  /**
   * Check if the document to store must be unzipped.
   * If that's the case, the extracted files are turned into
   * FileDocuments and the zip document itself is not stored.
   */
  @Override
  public void beforeWrite(Data aData, int mode, Member loggedMember, Map ctxt) {
    HttpServletRequest request = channel.getCurrentServletRequest();
    
    
    // Acts only inside an HTTP request, when unzipping is enabled, and on FileDocuments; any other
    // write goes on unchanged.
    if (request == null || !UnzipUploadManager.canUnzipToFileDocuments() || !(aData instanceof FileDocument)) {
      return;
    }
    
    FileDocument fdoc = (FileDocument) aData;
    
    // UnzipRightPolicyFilter registers this directory under the filename after upload. When it is
    // absent, no unzip was asked for or it failed, and the document is stored normally.
    File unzipDir =  UnzipUploadManager.getZipDirectoryAttribute(request, fdoc.getFilename());
    
    if (unzipDir == null || !unzipDir.exists()) {
      // Normal flow
      return;
    }

    // Flag the fact we are extracting the zip file to fileDocument
    UnzipUploadManager.setUnzippingState(request);
    
    HashMap param = Util.getHashMap("FileDocument.Unzipping", fdoc);
    
    // The in-progress flag set above makes UnzipRightPolicyFilter accept the extracted files as
    // they are, so nested archives are not unzipped again.
    long result = FileDocument.directoryToFileDocuments(unzipDir, null, fdoc, loggedMember, param);

    // Clean the states/attributes
    UnzipUploadManager.clearUnzippingState(request);
    
    // Only when at least one document was created are the zip file deleted and the write cancelled
    // through DoNotStore. Otherwise the zip itself is stored.
    if (result > 0) {
      fdoc.getFile().delete();
      ctxt.put("FileDocument.DocumentsCollection", param.get("FileDocument.DocumentsCollection"));
      ctxt.put("DoNotStore", Boolean.TRUE);
    }
    
    // Removed on both paths so a later write of the same filename in this request is not unzipped
    // again.
    UnzipUploadManager.removeZipDirectoryAttribute(request, fdoc.getFilename());
  }
  

}
