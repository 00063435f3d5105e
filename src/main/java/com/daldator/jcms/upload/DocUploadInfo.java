package com.daldator.jcms.upload;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;

/**
 * <p>DocUploadInfo class.</p>
 */
public class DocUploadInfo implements JcmsConstants {

  private static final String UPLOAD_PERMISSION_SIZE_DEFAULT_PROP = "upload.permission.size.default";

  public static final String REVISION = "$Revision: 135868 $";

  private static final Logger logger = Logger.getLogger(DocUploadInfo.class);
  
  /**
   * Status codes are ordered. Anything above STATUS_FILENAME_CONFLICT stops an upload before the
   * file is written or moved, checkPermission succeeds only below STATUS_CUSTOM_REJECTED, and
   * getFileDocument returns INVALID_DOCUMENT from STATUS_FILENAME_CONFLICT up. New codes must fit
   * this order.
   */
  public static final int STATUS_NONE                 = 0;
  public static final int STATUS_FILENAME_CONFLICT    = 1;
  public static final int STATUS_CUSTOM_REJECTED      = 2;
  public static final int STATUS_INTERNAL_ERROR       = 3;
  public static final int STATUS_TOO_LARGE            = 4;
  public static final int STATUS_TOO_SMALL            = 5;

  protected String fieldName          = null; // field name when uploading via multipart
  protected String originalFileName   = null; // original file name before upload
  protected String contentType        = null; // content type of the element file content
  protected String targetFileName     = null; // target final file name (without path)
  protected String targetFileDir      = null; // target final path relative to the Channel
  protected File   file               = null; // file to be giving to FileDocument
  protected long   fileLength         = 0;    // current uploaded file size (when file is moved, provide the size)
  protected File   fileTmp            = null; // intermediate file used to check limit size

  protected FileUploadOptions uploadOptions = new FileUploadOptions();

  protected int    status             = STATUS_NONE;
  protected String statusMsgProp      = null; // JProperty of the status message (customized)

  protected Document xmlImportDocument = null;  // Import element using Schema information

  protected Workspace workspace = null;
  
  // Used to return an invalid FileDocument. 
  public static final FileDocument INVALID_DOCUMENT = new FileDocument();
  
  /**
   * <p>Constructor for DocUploadInfo.</p>
   */
  public DocUploadInfo() {
  }
  
  /**
   * <p>Constructor for DocUploadInfo.</p>
   *
   * @param doc a {@link com.daldator.jcms.FileDocument} object.
   */
  public DocUploadInfo(FileDocument doc) {
    originalFileName = FilenameUtils.getName(doc.getOriginalFilename());
    contentType = doc.getContentType();
    file = doc.getFile();
    fileTmp = null;
    targetFileName = file != null ? file.getName() : null;
    String docFileName = doc.getFilename();
    // The directory is what remains of the document filename once the file name is cut off, e.g.
    // "upload/docs/a.pdf" with file name "a.pdf" gives "upload/docs/" (17 - 5 = 12 characters).
    targetFileDir = Util.isEmpty(docFileName) ? null : docFileName.substring(0, docFileName.length() - targetFileName.length());
    // A document without a file has length 0.
    fileLength = file != null ? file.length() : 0l;
  }
  
  /** 
   * @deprecated Use {@link #doUpload(File, FileUploadOptions)}
   * @param fileTmp       the file that originate the FileDocument
   * @param contentType a {@link java.lang.String} object.
   * @param isFileDocument a boolean.
   * @param canOverride a boolean.
   */
  @Deprecated
  public void doUpload(final File fileTmp, final String contentType, final boolean isFileDocument, boolean canOverride) {
    doUpload(fileTmp, new FileUploadOptions().setContentType(contentType).setFileDocument(isFileDocument));
  }
  
  /**
   * <p>doUpload.</p>
   *
   * @param fileTmp       the file that originate the FileDocument
   * @param options JCMS FileUpload options
   */
  public void doUpload(final File fileTmp, final FileUploadOptions options) {
    // Null options fall back to a default instance: not a file document, no content type and no
    // authorized extensions set.
    this.uploadOptions = Optional.ofNullable(options).orElseGet(FileUploadOptions::new);
    fieldName = null;
    // For a local file no content type is passed, so it is derived from the file name only.
    setOriginalFileNameAndContentType(fileTmp.getName(), null);
    fileLength = fileTmp.length();
    this.fileTmp = fileTmp;
    
    computePath();
    // Only STATUS_NONE or a filename conflict lets the upload go on; otherwise fileTmp stays where
    // it is.
    if (status > STATUS_FILENAME_CONFLICT) {
      return; // On error, do not move fileTMP
    }
    checkPermissionAndMoveFile();
  }

  /** 
   * @deprecated Use {@link #doUpload(FileItem, FileUploadOptions)}
   *        Creates a temporary file including the Item content and 
   *        ensures that target POLICY is valid.
   * @param item   FileItem to upload.
   * @param isFileDocument a boolean.
   * @param canOverride a boolean.
   */
  @Deprecated
  public void doUpload(final FileItem item, final boolean isFileDocument, boolean canOverride) {
    doUpload(item, new FileUploadOptions().setFileDocument(isFileDocument));
  }
  
  /**
   * Creates a temporary file including the Item content and 
   * ensures that target POLICY is valid.
   *
   * @param item   FileItem to upload.
   * @param options Record containing options
   */
  public void doUpload(final FileItem item, final FileUploadOptions options) {
    this.uploadOptions = Optional.ofNullable(options).orElseGet(FileUploadOptions::new);
    fieldName = item.getFieldName();
    // A content type set in the options takes precedence over the one declared by the item.
    setOriginalFileNameAndContentType(item.getName(), Util.getString(uploadOptions.getContentType(), item.getContentType()));
    computePath();
    if (status > STATUS_FILENAME_CONFLICT) {
      return; // On error, do not performUpload(item)
    }
    // The item goes to a temporary file first; the target file is only filled by the move once the
    // size and policy checks pass.
    performUpload(item);
    if (status > STATUS_FILENAME_CONFLICT) {
      return;
    }
    checkPermissionAndMoveFile();
  }
  
  private void setOriginalFileNameAndContentType(String originalFileNameTmp, String contentTypeTmp) {
    originalFileName = FilenameUtils.getName(originalFileNameTmp);
    // The name's own extension is lower-cased before the comparison. When it differs from the
    // extension FileDocument derives using the authorized extensions, the supplied content type is
    // dropped and the type comes from the extension alone. For example, "report.PDF" gives "pdf",
    // and if ext is also "pdf" the supplied type is kept.
    final String oriExt = IOUtil.getExtension(originalFileNameTmp).toLowerCase();
    final String ext = FileDocument.getExtension(originalFileNameTmp, uploadOptions.getAuthorizedExtensions());
    final boolean differentExt = Util.notEmpty(oriExt) && Util.notEmpty(ext) && !oriExt.equals(ext);
    contentType = FileDocument.getRealContentType(differentExt ? null : contentTypeTmp, ext);
  }
  
  private void checkPermissionAndMoveFile() {
    // On rejection checkPermission has already deleted getFile(), which at this point is fileTmp.
    // For doUpload(File, FileUploadOptions) that is the caller's source file.
    if (!checkPermission()) {
      this.fileTmp = null;
      return;
    }
    // If there is no issue then move the file and remove the tmp file
    logger.debug("doUpload(): move tmp file '" + this.fileTmp + "' to '" + this.file + "'");
    IOUtil.moveFile(this.fileTmp, this.file);
    // Cleared so that getFile() now returns the final file.
    this.fileTmp = null;
  }
  
  protected void computePath() {
    Channel channel = Channel.getChannel();

    if (logger.isDebugEnabled()) {
      logger.debug("computePath(isFileDocument=" + uploadOptions.isFileDocument() + ")");
    }

    if (uploadOptions.isFileDocument()) {
      String[] newDocDirNameAndName = FileDocument.getNewDocumentDirectoryAndName(originalFileName, contentType, uploadOptions.getAuthorizedExtensions());
      targetFileDir  = newDocDirNameAndName[0];
      targetFileName = newDocDirNameAndName[1];
      // The directory and name are concatenated directly, so targetFileDir is expected to end with
      // a separator.
      file = new File(channel.getRealPath(targetFileDir + targetFileName));
    } else {
      try {
        // Not a file document: the target directory and name stay null, so getFilename() returns
        // null. The temp file name ends with the original file name.
        targetFileDir  = null;
        targetFileName = null;
        file           = File.createTempFile("daldator-dui-", FilenameUtils.getName(originalFileName));
      } catch (IOException ioex) {
        logger.warn("Upload temporary file could not be created", ioex);
        status = STATUS_INTERNAL_ERROR;
        file = null;
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("computePath(file=" + file + ""
          + ",targetFileDir=" + targetFileDir + ""
          + ",targetFileName=" + targetFileName + ""
          + ")");
    }

    // A null file from either branch is reported as an internal error, which stops doUpload before
    // anything is written.
    if(file == null) {
      logger.warn("Perform upload : invalid file path");
      status = STATUS_INTERNAL_ERROR;
    }
  }

  protected void performUpload(FileItem item) {
    // computePath has set file, since doUpload returns before this call on any error status.
    file.getParentFile().mkdirs(); // Create the containing directory if it doesn't exist

    try {
      // Generate temporary filename/fileItem to check BEFORE saving the actual file
      fileTmp = File.createTempFile("daldator-upload", null);
      // Only the unique name is kept. The empty file is removed before the item is written to that
      // path.
      FileUtils.deleteQuietly(fileTmp);
      logger.debug("Temp upload : fileTmp=" + fileTmp.getAbsolutePath());
      item.write(fileTmp);
      fileLength = fileTmp.length();
    } catch(Exception ex) {
      logger.warn("performUpload(): " + ex.getMessage(), ex);
      status   = STATUS_INTERNAL_ERROR;
      file     = null;
      fileTmp  = null;
    }
  }

  /**
   * <p>checkPermission.</p>
   *
   * @return a boolean.
   */
  public boolean checkPermission() {
    // A length equal to the limit is accepted, and the upload policy runs only within the limit. A
    // limit of 0 means the type is not accepted and is reported as too small rather than too
    // large.
    long maxSize = getMaxFileSize(contentType);
    if (logger.isDebugEnabled()) {
      logger.debug("maxSize: "+ maxSize);
      logger.debug("file length: "+getFile().length());
    }
    if (fileLength <= maxSize) { // below size limit
      // Apply the checkAfterUpload upload policy
      if (RightPolicyManager.getInstance().checkAfterUpload(this)) {
        return true;
      }
      status = STATUS_CUSTOM_REJECTED;
    }
    // Over size limit
    else {
      if (maxSize == 0L) {
        status = STATUS_TOO_SMALL;
      }
      else {
        status = STATUS_TOO_LARGE;
      }
    }

    // In case of rejection, delete temporary file and delete fileTmp ref
    if (status > STATUS_FILENAME_CONFLICT) {
      // Rejected uploads are logged as a security issue, and the file returned by getFile() is
      // deleted: the temporary file while one is held, otherwise the final file.
      JcmsUtil.logSecurityIssue(logger, getStatusMessage("en") + " Delete file " + getFile());
      IOUtil.deepDelete(getFile());
    }

    return status < STATUS_CUSTOM_REJECTED;
  }
  
  /**
   * Returns the upload limit for the given content type, or <code>Long.MAX_VALUE</code> if none.
   * Uses the following resolution order :
   * <ol>
   *   <li>upload.permission.size.[content-type]</li>
   *   <li>upload.permission.size.[content-type-supertype]</li>
   *   <li>upload.permission.size.default</li>
   *   <li>Long.MAX_VALUE</li>
   * </ol>
   *
   * @param contentType a content-type
   * @return            maximum size allowed for the given content type, or <code>Long.MAX_VALUE</code> if none.
   */
  public static long getMaxFileSize(String contentType) {
    // The lookup for "image/png" is upload.permission.size.image/png, then
    // upload.permission.size.image, then the default, then Long.MAX_VALUE. A configured -1 counts
    // as unset, and a null content type looks up the key ending in "null".
    Channel channel         = Channel.getChannel();
    String typePropName     = "upload.permission.size." + contentType;
    long   returnPropMaxVal = channel.getLongProperty(typePropName, -1);
    if (returnPropMaxVal == -1) {
      int slashIndex       = Util.isEmpty(contentType) ? -1 : contentType.indexOf("/");
      // Without a slash after the first character, the generic key is "upload.permission.size."
      // with nothing after it.
      String genericType   = "upload.permission.size." + (slashIndex > 0 ? contentType.substring(0,slashIndex) : "");
      returnPropMaxVal     = channel.getLongProperty(genericType, -1);
      if (returnPropMaxVal == -1) {
        returnPropMaxVal   = channel.getLongProperty(UPLOAD_PERMISSION_SIZE_DEFAULT_PROP, -1);
        if (returnPropMaxVal == -1) {
          returnPropMaxVal = Long.MAX_VALUE;
        }
      }
    }
    return returnPropMaxVal;
  }
  
  /**
   * <p>getStatusMessage.</p>
   *
   * @param lang a {@link java.lang.String} object.
   * @return a {@link java.lang.String} object.
   */
  public String getStatusMessage(String lang) {
    switch (status) {
      case STATUS_FILENAME_CONFLICT   : return JcmsUtil.glp(lang, "ui.work.docupload.status.nameconflict");
      // A message property set through setCustomStatusMessage replaces the generic rejection
      // message.
      case STATUS_CUSTOM_REJECTED     : return JcmsUtil.glp(lang, statusMsgProp != null ? statusMsgProp : "ui.work.docupload.status.rejected");
      case STATUS_INTERNAL_ERROR      : return JcmsUtil.glp(lang, "ui.work.docupload.status.error");
      // Shows both the uploaded size and the limit, formatted for the locale of lang.
      case STATUS_TOO_LARGE           : return JcmsUtil.glp(lang, "ui.work.docupload.status.large", Util.formatFileSize(fileLength, I18nUtil.getLocale(lang)), Util.formatFileSize(getMaxFileSize(contentType), I18nUtil.getLocale(lang)));
      case STATUS_TOO_SMALL           : return JcmsUtil.glp(lang, "ui.work.docupload.status.small", contentType);
      default         : return "";
    }
  }

  /**
   * <p>Setter for the field <code>customStatusMessage</code>.</p>
   *
   * @param customStatusMessage a {@link java.lang.String} object.
   */
  public void setCustomStatusMessage(String customStatusMessage) {
    this.statusMsgProp = customStatusMessage;
  }

  /**
   * <p>getFileDocument.</p>
   *
   * @return a {@link com.daldator.jcms.FileDocument} object.
   */
  public FileDocument getFileDocument() {
    return getFileDocument(FileDocument.class);
  }
  
  /**
   * <p>getFileDocument.</p>
   *
   * @param fdm a {@link java.lang.Class} object.
   * @return a {@link com.daldator.jcms.FileDocument} object.
   */
  public FileDocument getFileDocument(Class fdm) {
    // Any status other than STATUS_NONE, a filename conflict included, gives the shared
    // INVALID_DOCUMENT instance.
    if (status >= STATUS_FILENAME_CONFLICT) {
      return INVALID_DOCUMENT;
    }

    String title = getTitle();
    Channel currentChannel = Channel.getChannel();
    
    JcmsContext jcmsContext = currentChannel.getCurrentJcmsContext();
    // The workspace set on this object wins, then the workspace of the current context, otherwise
    // null.
    Workspace ws = this.workspace != null
        ? this.workspace
        : (jcmsContext != null 
            ? jcmsContext.getWorkspace() 
            : null) ;

    // A null class or one that is not a FileDocument type is replaced by the first document class
    // authorized for the logged member and content type, or by FileDocument when there is none.
    if ((fdm == null) || !FileDocument.class.isAssignableFrom(fdm)) {
      Member myLoggedMember = jcmsContext != null
          ? jcmsContext.getLoggedMember()
          : null;
      
      Class preferredClass = FileDocument.getFirstDocumentClassAuthorized(myLoggedMember, workspace,  contentType);
      fdm = preferredClass != null ? preferredClass : FileDocument.class;
    }
    
    FileDocument res = FileDocument.getInstance(fdm, getFilename(), title, null, null, null, ws);
    // getInstance may return null; the original name and the XML import are applied only to a
    // created document.
    if (res != null) {
      res.setOriginalFilename(originalFileName);
    }
    
    // Import properties from the given XML import file if any
    if (res != null && xmlImportDocument != null) {
      ImportOptions options = new ImportOptions();
      // Only properties are imported from the XML, not files. The extra info marks the document as
      // created from XML.
      options.setImportFiles(false);
      options.setSelfImport(true);
      options.addOption("uploadImport", Boolean.TRUE);
      res.importXml(xmlImportDocument.getRootElement(), options);
      res.setExtraInfo("DocumentCreatedFromXML", Boolean.TRUE);
    }
    
    return res;
  }

  /**
   * <p>getTitle.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getTitle() {
    // Assemble a file name from name and extension
    return FileDocument.getQualifiedName(originalFileName).replace('_', ' ');
  }

  /**
   * Filename of the content of the uploaded element<br>
   *
   * @return Path relative to the Channel for {@link com.daldator.jcms.Channel#getRealPath(String)}
   */
  public String getFilename() {
    // "" when there is no file, and null for a temp file, which has no target directory or name.
    if(file == null) return "";
    return targetFileDir != null && targetFileName != null ? targetFileDir + targetFileName : null;
  }

  @Override
  public String toString() {
    return "fieldName: "         + fieldName +
    " | originalFileName: "  + originalFileName +
    " | contentType: "      + contentType +
    " | targetFileName: "   + targetFileName +
    " | targetFileDir: "    + targetFileDir +
    " | status: "           + status +
    " | file "              + file;
  }

  /**
   * <p>Getter for the field <code>file</code>.</p>
   *
   * @return a {@link java.io.File} object.
   */
  public File getFile() {
    // The temporary file while an upload is pending, otherwise the final file.
    return fileTmp != null ? fileTmp : file;
  }
  
  /**
   * <p>Getter for the field <code>fileTmp</code>.</p>
   *
   * @return a {@link java.io.File} object.
   */
  public File getFileTmp() {
    return fileTmp;
  }
  
  /**
   * <p>Getter for the field <code>originalFileName</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getOriginalFileName() {
    return this.originalFileName;
  }

  /**
   * <p>Getter for the field <code>contentType</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getContentType() {
    return this.contentType;
  }
  
  /**
   * <p>Getter for the field <code>targetFileName</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getTargetFileName() {
    return targetFileName;
  }
  
  /**
   * <p>Getter for the field <code>targetFileDir</code>.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public String getTargetFileDir() {
    return targetFileDir;
  }
  
  /**
   * Downloaded file status.
   * STATUS_XXX
   *
   * @return a int.
   */
  public int getStatus() {
    return this.status;
  }
  
  /**
   * Return true when the uploaded file should be created as a FileDocument
   *
   * @return a boolean.
   * @Deprecated 
   */
  @Deprecated
  public boolean isFileDocument() {
    return this.uploadOptions.isFileDocument();
  }

  /**
   * Overriding the uploaded file is not supported: always returns false.
   *
   * @return a boolean.
   * @Deprecated 
   */
  @Deprecated
  public boolean canOverride() {
    return false;
  }

  /**
   * Return the length of the file
   *
   * @return a long.
   */
  public long getFileLength() {
    return fileLength;
  }
  
  /**
   * <p>Setter for the field <code>xmlImportDocument</code>.</p>
   *
   * @param xmlImportDocument a {@link org.jdom.Document} object.
   */
  public void setXmlImportDocument(Document xmlImportDocument) {
    this.xmlImportDocument = xmlImportDocument;
  }
  
  /**
   * <p>Setter for the field <code>workspace</code>.</p>
   *
   * @param workspace a {@link com.daldator.jcms.workspace.Workspace} object.
   */
  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }
}
