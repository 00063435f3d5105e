package com.daldator.jcms;

import java.util.Map;

/** Checks before write and performs after write */
public interface DataController extends Comparable {

  public static final String REVISION = "$Revision: 134921 $";
  
    // Use to tell the controller that the Data must not be stored.
    String DO_NOT_STORE = "DoNotStore";

    // use to tell that you do not care about data integrity
    String CTXT_IGNORE_INTEGRITY_CHECK = "noIntegrityCheck";
  
    // Use it if you want to bypass CSRF checking
    String CTXT_SKIP_CSRF_CHECK = "security.skip-CSRF-check";

    // Use to tell the controller that the Data has to be deleted.
    String CTXT_FORCE_DELETE = "isDeleteForced";

    // Use to tell the controller that the write operation is a WebDAV one
    String CTXT_WEBDAV = "webdav";

    // Use to tell the controller that the write operation has been performed through REST
    String CTXT_REST = "media.rest";

    // Use to tell the controller that the write operation is linked to an
    // FileDocument doUpload operation (new file/attachment ...)
    String CTXT_DOC_UPLOAD = "docUpload";
    
    // Use to tell the controller that the upload operation is linked to a create file
    String CTXT_DOC_UPLOAD_NEW_FILE = "docUploadNewFile";
    
    // Use to tell the controller that the upload operation is linked to the modify file
    String CTXT_DOC_UPLOAD_PREVIOUS_FILE = "docUploadPreviousFile";

    // Use to tell the controller that the upload operation is linked to an attachment
    String CTXT_DOC_UPLOAD_ATTACHMENT = "docUploadAttachment";
    
    /**
     * Further upload-origin context key, in the same family as the CTXT_DOC_UPLOAD_* keys above.
     */
    String CTXT_DOC_UPLOAD_WYSIWYG_IMAGE_UPLOAD = "docUploadWysiwygImage";
    
    /**
     * Further upload-origin context key, in the same family as the CTXT_DOC_UPLOAD_* keys above.
     */
    String CTXT_DOC_UPLOAD_UNIFIED_INSERT_UPLOAD = "docUploadUnifiedInsert";

    // Use to tell the controller that the upload operation is an unzipping operation
    String CTXT_DOC_UNZIP = "FileDocument.Unzipping";

    // Context key for the directory of a file document
    String CTXT_DOC_DIRECTORY = "FileDocument.Directory";
    
    // Context key for the documents collection of a file document
    String CTXT_DOC_DOCUMENTS_COLLECTION = "FileDocument.DocumentsCollection";

    // Context key for the file document pstatus control
    String CTXT_DOC_PSTATUS_CONTROL = "fdPstatusControl";

    // Use to gather previous Data
    String CTXT_PREVIOUS_DATA = "Data.previous";

    // Use to gather original Data
    String CTXT_ORIGINAL_DATA = "Data.original";

    // Use to tell the controller that the write operation is a batch operation so
    // that the controller can adapt its behavior
    String CTXT_IS_BATCH_OPERATION = "isBatchOperation";
    
    // Use it to tell the controller that the write operation is a silent one
    String CTXT_IS_SILENT_WRITE = "isSilentWrite";

    // Context key of the workspace wizard
    String CTXT_WIZARD = "com.daldator.jcms.workspace.WizardContext.CONTEXT_WIZARD";

    // Tells that the data is fetched by the mail fetcher.
    String CTXT_MAIL_FETCHER = "CONTEXT_MAILFETCHER";

    // Internal key used during DBMember Conversion
    String CTXT_DBMEMBER_CONVERT_TO_MEMBER = "dbmember.convertToMember";

    /*
     * Tells to the controller to avoid modification checking at DBData update.
     */
    String CTXT_IGNORE_DBDATA_MODIFICATION_CHECK = "DBData.noModificationCheck";

    // Use it to tell the controller that the write operation is a copy operation
	Object CTXT_CREATE_COPY = "isCopyOperation";

	// Use it to tell the controller that the write operation is a work copy merge
	Object CTXT_WORK_COPY_MERGE = "isWorkCopyMerge";
	
	// Use it to specify that the current action has to be saved to analytics
	Object CTXT_SAVE_ACTION_TO_ANALYTICS = "analytics.save_action";
	
	// Used to know if an importation is done with LDAP synchronisation
	public String CTXT_SYNC_LDAP = "isSyncLdap"; 

    /**
     * Context key; its presence in ctxt is what callers test, like the other CTXT_* keys.
     */
    String CTXT_BYPASS_GIVE_UP_RIGHTS_CHECKING = "bypassGiveUpRightsChecking";

	
    /**
     * Checks a Data's integrity on its own, without member or write context.
     * CTXT_IGNORE_INTEGRITY_CHECK exists to let callers ask for this to be skipped.
     */
    public ControllerStatus checkIntegrity(Data d);

    /**
     * ctxt carries the CTXT_* keys above. Some are declared as Object, hence the raw Map, so keys
     * must be compared by value.
     */
    public ControllerStatus checkWrite(Data d, int action, Member u, boolean checkIntegrity, Map ctxt);

    /**
     * Receives the per-field status map keyed by field name for the given data and member.
     */
    public void processFieldStatusMap(Data d, Member u, Map<String, FieldStatus> fieldStatusMap);
    
    /**
     * Runs before the write is performed, with the same action and ctxt as checkWrite.
     */
    public void beforeWrite(Data d, int action, Member u, Map ctxt);

    /**
     * Runs after the write. Implementations read keys such as CTXT_PREVIOUS_DATA,
     * CTXT_WORK_COPY_MERGE or CTXT_DOC_UPLOAD from ctxt to decide what to clean up.
     */
    public void afterWrite(Data d, int action, Member u, Map ctxt);

}
