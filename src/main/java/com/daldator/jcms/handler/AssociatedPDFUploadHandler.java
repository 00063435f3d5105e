/*
 * Lets a member attach an uploaded PDF to an existing file document that is not itself a PDF.
 * processAction first runs validateUpload, which checks the request flag, the target document, the
 * member's rights, the uploaded file, its detected content type and the update checks on a working
 * copy. Only when all of these pass does performUpload copy the file to the document's associated
 * PDF location and commit the working copy. When validation fails, a working copy loaded from the
 * database is evicted from the Hibernate session before the regular form handling continues.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.fileprocessor.repository.RepositoryManager;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class AssociatedPDFUploadHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 132862 $";
  private static final Logger logger = Logger.getLogger(AssociatedPDFUploadHandler.class);

  public static final String MIMETYPE_PDF = "application/pdf";
  
  /**
   * Set by setOpUpload when the request carries that parameter; without it validateUpload returns
   * false at once and no upload happens.
   */
  protected boolean       opUpload      = false;

  protected FileDocument  fileDoc       = null;
  /**
   * Update instance of fileDoc created near the end of validateUpload; it carries the new PDF
   * upload date and is either committed by performUpload or evicted by releaseDBWorkingPub.
   */
  protected FileDocument  workingFileDoc = null;  // DB Working Publication
  /**
   * First file posted under the pdffile parameter; set in validateUpload and read again in
   * performUpload for the copy and delete.
   */
  protected DocUploadInfo docUploadInfo ;
  
  @Override
  public boolean processAction() throws IOException {
    
    // A successful upload returns its own result and skips the superclass handling entirely.
    if(validateUpload()) {
      return performUpload();
    }
    
    // Reached whenever validation fails, including when no upload was requested; workingFileDoc is
    // only non-null if validation got as far as creating the update instance.
    releaseDBWorkingPub();
    
    return super.processAction();
  }   // - processAction

  /**
   * Every check except the opUpload flag adds a session warning before returning false; the
   * working copy is only created once the uploaded file itself has been accepted.
   */
  public boolean validateUpload() throws IOException {
    
    if(!opUpload) {
      return false;
    } 

    if(fileDoc == null) {
      addMsgSession(new JcmsMessage("filedocument.pdfupload.missing-filedoc", 
          JcmsMessage.Level.WARN, 
          "Missing file document id."));
      return false;
    }
    
    String errMsg;
    
    // The document title is HTML-encoded before being inserted into the localized forbidden
    // message.
    if(!isLogged || !loggedMember.canWorkOn(fileDoc)) {
      errMsg = glp("filedocument.pdfupload.forbidden", 
                    HttpUtil.encodeForHTML(fileDoc.getTitle(getUserLang())));
      addMsgSession(new JcmsMessage("filedocument.pdfupload.forbidden", 
          JcmsMessage.Level.WARN, 
          errMsg));
      
      return false;
    }
    
    docUploadInfo = Util.getFirst(getUploadedFiles("pdffile"));
    
    // A status above 1 counts as a failed upload; its detailed status message is only logged at
    // debug level while the user sees the generic missing-file warning.
    if (docUploadInfo == null || docUploadInfo.getStatus() > 1) {
      
      if(docUploadInfo != null) {
        logger.debug("validateUpload()" + docUploadInfo.getStatusMessage(getUserLang()));
      }
      
      errMsg = glp("filedocument.pdfupload.missing-file");
      addMsgSession(new JcmsMessage("filedocument.pdfupload.missing-file", 
          JcmsMessage.Level.WARN, 
          errMsg));
      return false;
    }

    if (!isPDFUploadAuthorized(fileDoc)) {
      addMsgSession(new JcmsMessage("filedocument.pdfupload.internal-error", 
          JcmsMessage.Level.WARN, 
          "PDF upload for such document is not authorized."));
      return false;
    }
    
    File uploadedFile = docUploadInfo.getFile();
    if(uploadedFile == null || !uploadedFile.exists()) {
      addMsgSession(new JcmsMessage("filedocument.pdfupload.internal-error", 
          JcmsMessage.Level.WARN, 
          "An internal error occured, the upload file could not be found, please retry upload."));
      return false;
    }
    
    // The type is detected from the file's content rather than its name or declared type; only a
    // detected type other than PDF is rejected, and when no type is detected (null) the file is
    // accepted.
    String mimeType = IOUtil.getMimeTypeFromMagicNumber(uploadedFile);
    // Reject the file if its content is detected as something other than a PDF
    if(!MIMETYPE_PDF.equals(mimeType) && mimeType != null) {
      errMsg = glp("filedocument.pdfupload.invalid-file");
      addMsgSession(new JcmsMessage("filedocument.pdfupload.invalid-file", 
                                    JcmsMessage.Level.WARN, 
                                    errMsg));
      // The rejected upload is deleted so it is not left on disk.
      uploadedFile.delete();
      return false;
    }
      
    HashMap<String,Object> props = getControllerContext();
    
    // Changes go to an update instance so fileDoc is untouched until performUpdate; the upload
    // date is set before checkUpdate so the check sees the final state.
    workingFileDoc = (FileDocument)fileDoc.getUpdateInstance();
    workingFileDoc.prepareUpdateContext(props);
    
    workingFileDoc.setPdfUploadDate(new Date());
    
    ControllerStatus cs = workingFileDoc.checkUpdate(loggedMember, props);
    // When processStatus returns false the uploaded file is deleted, since performUpload will not
    // run to consume it.
    if(!processStatus(cs)) {
      uploadedFile.delete();
      return false;
    }
    
    return true;
  }

  /**
   * Must only run after validateUpload returned true, as it relies on workingFileDoc and
   * docUploadInfo set there. Old associated files and cached thumbnails are cleared before the new
   * PDF is copied, and the temporary upload is deleted only after the copy.
   */
  public boolean performUpload() throws IOException {
    workingFileDoc.deleteAssociatedFiles();
    
    // Invalidate thumbnails cache
    ThumbnailTag.invalidateCacheAttemptThumbnail(fileDoc, null, null);
    
    File associatedPDF = fileDoc.getAssociatedPDF();
    IOUtil.copyFile(docUploadInfo.getFile(), associatedPDF);
    docUploadInfo.getFile().delete();
    
    // Delete the file processing log of the uploaded file
    if (FileProcessorManager.isEnabled()) {
      // The log key is the document filename with its leading upload/ prefix cut off, e.g.
      // upload/report.odt gives report.odt.
      RepositoryManager.getInstance().getRepository("JCMSUpload").deleteFileProcessingLog(workingFileDoc.getFilename().substring("upload/".length()), (String) null);
    }
    
    // Commits the working copy, including the PDF upload date set during validation.
    workingFileDoc.performUpdate(loggedMember, getControllerContext());
    return true;
  }

  @Override
  protected HashMap<String, Object> getControllerContext() {
    return super.getControllerContext();
  }   // - getControllerContext

  /**
   * Only database-backed data is evicted, so the unsaved working copy does not stay attached to
   * the Hibernate session.
   */
  protected void releaseDBWorkingPub() {
    if (workingFileDoc == null) {
      return;
    }
    if(workingFileDoc.isDBData()) {
      HibernateUtil.evict(workingFileDoc);
    }
  }
  
  /**
   * The parameter value is ignored; its presence alone switches on the upload path.
   */
  public void   setOpUpload(String val)    { opUpload = true; }
  
  /**
   * If the lookup yields null, validateUpload later reports a missing file document.
   */
  public void   setId(String id)      { fileDoc = channel.getData(FileDocument.class, id); }
  public String getId()               { return fileDoc != null ? fileDoc.getId() : ""; }
  
  public FileDocument getFileDocument() { return fileDoc; }
  
  // Check if such fileDocument can have a PDF file uploaded
  public static boolean isPDFUploadAuthorized(final FileDocument fileDoc) {
    if (fileDoc == null) {
      return false;
    }
    
    String uploadFilePath = fileDoc.getFilename();
    
    String contentType = fileDoc.getContentType();

    String genericContentType = fileDoc.getGenericContentType();
    
    // A document is refused when it has no stored file path, already is a PDF by content type or
    // .pdf extension, has neither content type, or has either type null or blacklisted.
    if(Util.isEmpty(uploadFilePath)) {
      return false;
    }
    
    // No upload if the file document is already a PDF (by content type or file name)
    if(MIMETYPE_PDF.equals(contentType) || (uploadFilePath != null && uploadFilePath.endsWith(".pdf"))) {
      return false;
    }
    
    // A content type (generic or not) is needed for the upload to be available
    if(Util.isEmpty(contentType) && Util.isEmpty(genericContentType)) {
      return false;
    }
    
    // The blacklist is built on first call from the channel property, split on CR, LF, tab, space
    // and comma, and reused on later calls.
    if (associatedPdfBlacklistedContentTypeSet == null) {
      String prop = Channel.getChannel().getProperty("file-document.associated-pdf-upload-blacklist");
      ArrayList<String> splitToList = Util.splitToList(prop, "\r\n\t ,");
      associatedPdfBlacklistedContentTypeSet = new HashSet<String>(splitToList); 
    }
    
    // Although the earlier check accepts either type alone, both must be non-null here, so a
    // document lacking one of them is refused.
    if(contentType == null || associatedPdfBlacklistedContentTypeSet.contains(contentType)) {
      return false;
    }
    
    if(genericContentType == null || associatedPdfBlacklistedContentTypeSet.contains(genericContentType)) {
      return false;
    }
    
    return true;
  }

  /**
   * Static and package visible, so the cached blacklist is shared by all handler instances.
   */
  static Set<String> associatedPdfBlacklistedContentTypeSet;
  
}   // - class AssociatedPDFUploadHandler
