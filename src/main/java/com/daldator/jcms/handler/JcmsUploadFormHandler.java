package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.upload.FileUploadOptions;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Base form handler managing uploaded file documents.
 */
public abstract class JcmsUploadFormHandler extends JcmsFormHandler {

  /** Logger */
  private static final Logger LOG = Logger.getLogger(JcmsUploadFormHandler.class);

  /**
   * Fake id prefix for uploaded datas
   */
  public static final String FAKE_ID_ADDITION = "FAKEID";

  // Form parameters
  private static final String FORM_UNIQUE_ID = "formUniqueId"; //$NON-NLS-1$
  /**
   * Maximum number of form unique ids held at once in FILE_CACHE. Entries are keyed form unique
   * id, then field name, then language, mapping to the documents. Only the outer map is
   * synchronized; the per-form maps are plain HashMaps.
   */
  private static final int CACHE_MAX_ENTRIES = 1000;

  /** File cache, bound to the form unique id */
  private static final Map<String, Map<String, Map<String, List<? extends FileDocument>>>> FILE_CACHE = Collections.synchronizedMap(
      new LinkedHashMap<String, Map<String, Map<String, List<? extends FileDocument>>>>(CACHE_MAX_ENTRIES, 0.75f, true) {
       private static final long serialVersionUID = 1L;

      // Eviction runs after each insertion once the size passes CACHE_MAX_ENTRIES. Because the map
      // is access-ordered (third constructor argument true), reads and writes both refresh an
      // entry. The evicted form is therefore the least recently used one, and its registered
      // uploads go with it.
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Map<String, Map<String, List<? extends FileDocument>>>> eldest) {
        return size() > CACHE_MAX_ENTRIES;
      }
    });

  private String formUniqueId;
  
  /**
   * Set a new {@link #formUniqueId} for the form.
   * <br>The form unique id is used in the {@link #FILE_CACHE} in order to re-display uploaded files.
   * <br>It is recommended that each form instance has a unique id, but sharing the same id between several forms using the upload system is also possible if necessary.
   *  
   * @param formUniqueId The new form unique id to set.
   */
  public void setFormUniqueId(String formUniqueId) {
    this.formUniqueId = formUniqueId;
  }

  /**
   * Get the {@link #formUniqueId} for the form.
   * <br>The form unique id is used in the {@link #FILE_CACHE} in order to re-display uploaded files.
   * <br>It is recommended that each form instance has a unique id, but sharing the same id between several forms using the upload system is also possible if necessary.
   *  
   * @return The form unique id. Can't be <code>null</code>.
   */
  public String getFormUniqueId() {
    // The id is generated on first access, so the hidden field and the cache lookups of one
    // handler instance use the same id. A value given to setFormUniqueId beforehand is kept.
    if(formUniqueId == null) {
      this.formUniqueId = UUID.randomUUID().toString();
    }
    return formUniqueId;
  }

  /**
   * Use the preferred class if any, otherwise a FileDocument subtype, or
   * FileDocument
   * 
   * @param preferredClass preferred class.
   * @param member Member.
   * @param workspace Workspace.
   * @return The FileDocument class to be use in the current context.
   */
  @Deprecated
  protected Class<? extends FileDocument> getFileDocumentClass(
      Class<? extends FileDocument> preferredClass, Member member, Workspace workspace) {

    return getFileDocumentClass(preferredClass, member, workspace, null);
  }

  /**
   * Use the preferred class if any, otherwise a FileDocument subtype, or
   * FileDocument
   * 
   * @param preferredClass preferred class.
   * @param member Member.
   * @param workspace Workspace.
   * @param contentType Content type of the uploaded file.
   * @return The FileDocument class to be use in the current context.
   */
  protected Class<? extends FileDocument> getFileDocumentClass(
      Class<? extends FileDocument> preferredClass, Member member, Workspace workspace,
      String contentType) {
    // Resolution order is as follows. With no preferred class, use the first authorized class for
    // the content type. Otherwise use the preferred class if the member can publish it. Next, use
    // the first workspace subtype of the preferred class that the member can publish. Then use the
    // first authorized class for the content type, then the first authorized class of any type.
    // The last resort is FileDocument itself, so this never returns null.
    Class documentClass = null;

    if (preferredClass == null) {
      documentClass = FileDocument.getFirstDocumentClassAuthorized(member, workspace,
          contentType);
    }

    // A null member never receives the preferred class directly.
    if (documentClass == null && preferredClass != null && member != null) {

      if (member.canPublish(preferredClass, workspace)) {
        documentClass = preferredClass;
      }
    }


    if (documentClass == null) {

      // Subtypes are listed for the logged member, while publication rights are checked against
      // the member argument. workspace must be non-null once this step is reached.
      Class first = Util.getFirst(workspace.getSubTypeSet(preferredClass, getLoggedMember()));

      if (member != null && member.canPublish(first, workspace)) {
        documentClass = first;
      }
    }

    if (documentClass == null) {
      // May be preferredClass cannot be published by user, we fall back with first type
      // corresponding to the contentType
      documentClass = FileDocument.getFirstDocumentClassAuthorized(member, workspace,
          contentType);
    }

    if (documentClass == null) {
      // may be upload content type NOT related to any corresponding document
      // type, we try the first issue
      documentClass = FileDocument.getFirstDocumentClassAuthorized(member, workspace);
    }

    return documentClass != null ? documentClass : FileDocument.class;
  }

  /**
   * Convenient method allowing to get the {@link #FILE_CACHE} instance bound with the
   * {@link #formUniqueId}.
   * 
   * @return The cache to use.
   */
  private Map<String, Map<String, List<? extends FileDocument>>> getFileListMapML() {

    // The per-form map lives inside FILE_CACHE, so changes made by callers go straight into the
    // cache.
    String formUniqueId = getFormUniqueId();
    Map<String, Map<String, List<? extends FileDocument>>> fileListMap = FILE_CACHE.get(formUniqueId);
    if(fileListMap == null) {
      fileListMap = new HashMap<>();
      FILE_CACHE.put(formUniqueId, fileListMap);
    }
    
    return fileListMap;
  }

  /**
   * Clears every language of the field but keeps the field's entry, so getFileDocumentsML then
   * returns an empty map rather than null.
   */
  protected void removeFileDocuments(String name) {

    Map<String, List<? extends FileDocument>> mlFileDocuments = getFileDocumentsML(name);
    if (mlFileDocuments != null) {
      mlFileDocuments.clear();
    }
  }

  /**
   * Returns the uploaded document(s) associated to the form with a name for the main language
   * 
   * @param name name of the the uploaded document(s).
   * @return The default documents, or null if none.
   */
  protected List<? extends FileDocument> getFileDocuments(String name) {
    return getFileDocuments(name, getAvailableMainLanguage());
  }


  /**
   * Returns the uploaded document(s) associated to the form with a name and a language
   * 
   * @param name name of the the uploaded document(s).
   * @param language Language of the the uploaded document(s).
   * @return The default documents, or null if none.
   */
  protected List<? extends FileDocument> getFileDocuments(String name, String language) {
    Map<String, List<? extends FileDocument>> mlFileDocuments = getFileDocumentsML(name);
    // Null either when the field was never registered or when it has nothing for this language.
    return mlFileDocuments != null ? mlFileDocuments.get(language) : null;
  }

  /**
   * Returns the uploaded document(s) associated to the form with a name, by language
   * 
   * @param name name of the the uploaded document(s).
   * @return The documents, or null if none.
   */
  protected Map<String, List<? extends FileDocument>> getFileDocumentsML(String name) {
    return getFileListMapML().get(name);
  }


  /**
   * @deprecated use
   *             {@link #setFileDocuments(String, String, String[], FileUploadOptions)}
   */
  @Deprecated
  protected void setFileDocuments(String name, String currentLanguage, String[] ids,
      Class<? extends FileDocument> preferredClass) {

    setFileDocuments(name, currentLanguage, ids, FileUploadOptions
        .getFileDocumentUploadOptions().setPreferredClass(preferredClass));
  }

  /**
   * Allow to associate a list of file document uploaded with the Multipart File Uploader Allows to
   * change or translate the file values. Create the file document as well
   * 
   * @param name name of the the uploaded document(s).
   * @param currentLanguage if not specified the default main language is used
   * @param ids a list of document id, as we can upload several files
   * @param options {@link FileUploadOptions} options to be used when uploading file.
   */
  protected void setFileDocuments(String name, String currentLanguage, String[] ids,
      FileUploadOptions options) {

    List<? extends FileDocument> docs = processFileDocumentIds(name, ids, options);
    setFileDocuments(name, currentLanguage, docs);
  }

  /**
   * Allow to associate a list of file document uploaded with the Multipart File Uploader Create the file document as well
   * @param name name of the the uploaded document(s).
   * @param currentLanguage if not specified the default main language is used
   * @param ids a list of document id, as we can upload several files
   */
  protected void setFileDocuments(String name, String currentLanguage, String[] ids) {
    setFileDocuments(name, currentLanguage, ids, (FileUploadOptions) null);
  }

  /**
   * Allow to associate a list of file document uploaded with the Multipart File Uploader for the main language Create the file document as well
   * @param name name of the the uploaded document(s).
   * @param ids a list of document id, as we can upload several files
   */
  protected void setFileDocuments(String name, String[] ids) {
    setFileDocuments(name, ids, (FileUploadOptions) null);
  }

  /**
   * Allow to associate a list of file document uploaded with the Multipart File Uploader for the main language Create the file document as well
   * @param name name of the the uploaded document(s).
   * @param ids a list of document id, as we can upload several files
   * @param options {@link FileUploadOptions} options to be used when uploading file.
   */
  protected void setFileDocuments(String name, String[] ids, FileUploadOptions options) {

    setFileDocuments(name, getAvailableMainLanguage(), ids, options);
  }

  /**
   * @deprecated use
   *             {@link #setFileDocuments(String, String[], FileUploadOptions)} Allow to associate a
   *             list of file document uploaded with the Multipart File Uploader for the main
   *             language Create the file document as well
   * @param ids a list of document id, as we can upload several files
   */
  @Deprecated
  protected void setFileDocuments(String fileFormName, String[] ids,
      Class<? extends FileDocument> preferredClass) {

    setFileDocuments(fileFormName, getAvailableMainLanguage(), ids, preferredClass);
  }

  /**
   * Allow to associate a list of file document uploaded with the Multipart File Uploader Create the
   * file document as well.
   * If Multiple name are used for the upload parameter, the set of ids is
   * dispatched by main and others language.
   * 
   * @param name name of the the uploaded document(s).
   * @param ids a list of document id, as we can upload several files
   * @param options {@link FileUploadOptions} options to be used when uploading file.
   */

  protected void setFileDocumentsML(String name, String[] ids, FileUploadOptions options) {

    Map<String, List<? extends FileDocument>> mlFileListMap = processFileDocumentIdsML(name, ids, options);
    if (mlFileListMap != null) {
      for (Map.Entry<String, List<? extends FileDocument>> entry : mlFileListMap.entrySet()) {
        setFileDocuments(name, entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * @deprecated use
   *             {@link #setFileDocumentsML(String, String[], FileUploadOptions)}
   */
  @Deprecated
  protected void setFileDocumentsML(String name, String[] ids,
      Class<? extends FileDocument> preferredClass) {

    setFileDocumentsML(name, ids,
        FileUploadOptions.getFileDocumentUploadOptions().setPreferredClass(preferredClass));
  }

  /**
   * Allow to associate a list of file document uploaded with the Multipart File Uploader Create the
   * file document as well.
   * If Multiple name are used for the upload parameter, the set of ids is
   * dispatched by main and others language.
   * 
   * @param name fileFormName of the the uploaded document(s).
   * @param ids a list of document id, as we can upload several files
   */
  protected void setFileDocumentsML(String name, String[] ids) {
    setFileDocumentsML(name, ids, (FileUploadOptions) null);
  }


  /**
   * Allows to perform some initialization on the document prior to set it as update or default file
   * documents.
   * <p>
   * Default behavior is to set the workspace and the author on the doc.
   * 
   * @param fileDoc
   * @param docPrefix
   * @param currentLanguage
   */
  protected void doPrepareFileDocuments(FileDocument fileDoc, String docPrefix,
      String currentLanguage) {
    fileDoc.setWorkspace(getWorkspace());
    fileDoc.setAuthor(getLoggedMember());
    // Documents whose workflow id is "filedocument" get pstatus -100. Since that is not 0, the
    // next step never gives them a publication date.
    if ("filedocument".equals(fileDoc.getWorkflow().getId())) {
      fileDoc.setPstatus(-100);
    }

    if (fileDoc.getPstatus() == 0) {
      // Published: set the publication date
      fileDoc.setPdate(new Date());
    }
  }



  private <E extends FileDocument> void setFileDocuments(String name, String currentLanguage,
      List<E> docUploadList) {

    String language = currentLanguage;
    if (language == null) {
      language = this.getAvailableMainLanguage();
    }

    // Only nulls are dropped here. DocUploadInfo.INVALID_DOCUMENT stays in the list; only its
    // preparation is skipped.
    List<FileDocument> nonInvalidDocs = new ArrayList<>();
    if (docUploadList != null && !docUploadList.isEmpty()) {
      for (int i = 0; i < docUploadList.size(); i++) {
        FileDocument doc = docUploadList.get(i);
        if (doc != null) {
          // Only fake-id documents get workspace, author and status set. Stored documents pass
          // through unchanged.
          if (isFakeUniqueId(doc.getId()) && doc != DocUploadInfo.INVALID_DOCUMENT) {// only newly uploaded docs
            // currentLanguage is passed as given and may be null; the resolved fallback is held in
            // language.
            doPrepareFileDocuments(doc, name, currentLanguage);
          }
          nonInvalidDocs.add(doc);
        }
      }
    }

    // Register the processed doc
    Map<String, List<? extends FileDocument>> mlFileList = getFileDocumentsML(name);
    if (mlFileList == null) {
      mlFileList = new HashMap<>();
      getFileListMapML().put(name, mlFileList);
    }
    // This replaces only this language's documents, keeping any other language registered earlier
    // for this field.
    mlFileList.put(language, nonInvalidDocs);
  }

  /**
   * Resolves the given document ids into file documents: uploaded files for the "MultipartUpload"
   * ids, existing or previously registered documents otherwise.
   * 
   * @param name name of the the uploaded document(s)
   * @param ids an array of the uploaded docs Ids.
   * @param options {@link FileUploadOptions} to be used in the upload process
   * @return a list of file Documents for the MultipartUpload request
   */
  private List<? extends FileDocument> processFileDocumentIds(String name, String[] ids,
      FileUploadOptions options) {
    List<FileDocument> docList = new ArrayList<>();
    // An empty id array returns an empty list before any uploaded file is read.
    if (Util.isEmpty(ids, true)) {
      return docList;
    }

    // A null options is replaced by a fresh instance. A caller's options object is modified in
    // place by setFileDocument(true).
    FileUploadOptions fuOptions = Optional.ofNullable(options).orElseGet(FileUploadOptions::new);
    // ensure that only FileDocument are used
    fuOptions.setFileDocument(true);

    // Retrieve uploaded files
    List<DocUploadInfo> uploadedFileList = getUploadedFiles(name, fuOptions);

    // Documents already registered for the main language
    List<? extends FileDocument> defaultDocList = getFileDocuments(name,
        this.getAvailableMainLanguage());

    // uploadId counts only the "MultipartUpload" entries. The n-th such entry takes the n-th
    // uploaded file, whatever its position in ids, so ids {"x", "MultipartUpload",
    // "MultipartUpload"} takes uploaded files 0 and 1. There must be at least as many uploaded
    // files as such entries, or get throws IndexOutOfBoundsException.
    int uploadId = 0;
    for (int i = 0; i < ids.length; i++) {
      // Entries must be non-null. Trimming lets a padded "MultipartUpload" still match.
      String docId = ids[i].trim();
      Class clazz = fuOptions.getPreferredClass();
      FileDocument fileDoc = null;

      if (uploadedFileList != null && "MultipartUpload".equals(docId)) {
        DocUploadInfo uploadedFile = uploadedFileList.get(uploadId++);
        // Only status 0 produces a document. Any other status leaves fileDoc null, and the null is
        // still added to the result.
        if (uploadedFile != null && uploadedFile.getStatus() == 0) {
          clazz = getFileDocumentClass(fuOptions.getPreferredClass(), getLoggedMember(),
              this.getWorkspace(), uploadedFile.getContentType());
          fileDoc = uploadedFile.getFileDocument(clazz);
          if (fileDoc != null) {
            // The FAKEID_ prefix marks a document as uploaded but not yet created. Preparation,
            // validation, creation and getFileDocument all select documents by this prefix.
            fileDoc.setId(getFakeUniqueId(clazz));
            File uploadTmpDir = getTemporaryDir();
            if (uploadTmpDir != null && uploadTmpDir.exists()) {
              String[] docDirAndName = FileDocument.getNewDocumentDirectoryAndName(
                  fileDoc.getFilename(), fileDoc.getContentType(),
                  fuOptions.getAuthorizedExtensions());
              // The file is moved into upload.tmp under the second name returned by
              // getNewDocumentDirectoryAndName. The stored filename then becomes relative to the
              // channel temp dir. If the move fails, the document keeps its original file and
              // filename.
              File file = new File(uploadTmpDir, FilenameUtils.normalize(docDirAndName[1]));
              if (IOUtil.moveFile(fileDoc.getFile(), file)) {
                fileDoc.setFilename(IOUtil.getRelativePath(channel.getTempDir(), file));
              }
            } else {
              LOG.warn("JCMS temp directory does not exist. Cannot move uploaded file.");
            }
          }
        }
      } else {
        // For any other id, the first choice is a stored FileDocument. Failing that, a document
        // already registered for this field in the main language is used. This is how an upload
        // that is not yet created survives a form step, because its fake id comes back in ids.
        fileDoc = channel.getData(FileDocument.class, docId);
        if (fileDoc == null
            && defaultDocList != null
            && Util.notEmpty(docId)) {
          findfile: for (FileDocument docs : defaultDocList) {
            if (docs != null && docId.equals(docs.getId())) {
              // Using the document's own class makes the type filter below always accept a
              // document found in the registered list.
              clazz = docs.getClass();
              fileDoc = docs;
              break findfile;
            }
          }
        }
      }

      // Add document if it can be uploaded based on given options
      if (fileDoc == null
          || (clazz != null && clazz.isInstance(fileDoc))) {
        // Null results from failed uploads or unknown ids are kept as placeholders. A non-null
        // document is kept only if it is an instance of clazz, so a stored document found through
        // channel.getData is dropped when no preferred class is set.
        docList.add(fileDoc);
      }
    }
    return docList;
  }


  /**
   * Allows to implement a multilingual upload
   * 
   * @param name name of the the uploaded document(s)
   * @param ids an array of the uploaded docs Ids.
   * @param options {@link FileUploadOptions} to be used in the upload process
   * @return A multilingual Map with language key and the corresponding {@link List} of
   *         {@link FileDocument}.
   */
  private Map<String, List<? extends FileDocument>> processFileDocumentIdsML(String name,
      String[] ids, FileUploadOptions options) {

    Map<String, List<? extends FileDocument>> fileListMapML = new HashMap<>();
    FileUploadOptions fuOptions = Optional.ofNullable(options).orElseGet(FileUploadOptions::new);

    List<? extends FileDocument> uploadedList = processFileDocumentIds(name, ids, fuOptions);
    if (uploadedList != null) {

      // Slice 0 always goes to the main channel language, and slice j goes to the (j-1)-th entry
      // of the other-language list.
      processFileListMap(name, channel.getLanguage(), 0, uploadedList, fileListMapML);
      List<String> otherLgList = channel.getOtherLanguageList();

      // The loop is bounded by ids.length, not by the number of languages. Indexes beyond the
      // other-language list are skipped, which keeps every slice start within the list.
      for (int j = 1; j < ids.length; j++) {
        if ((j - 1) < otherLgList.size()) {
          processFileListMap(name, otherLgList.get(j - 1), j, uploadedList, fileListMapML);
        }
      }
    }
    return fileListMapML;
  }

  private void processFileListMap(String name, String language, int index,
      List<? extends FileDocument> uploadedList,
      Map<String, List<? extends FileDocument>> fileListMapML) {
    List<FileDocument> tempList = new ArrayList<>();
    // Each language gets an equal slice of the resolved list, using integer division by the total
    // number of channel languages. For example, 6 documents with 3 languages gives slices of 2:
    // the main language gets items 0-1, the first other language 2-3, and the second 4-5. With 7
    // documents, the seventh is never assigned.
    int subListSize = (uploadedList.size()) / channel.getLanguageList().size();
    for (int i = 0; i < subListSize; i++) {
      tempList.add(uploadedList.get(index * subListSize + i));
    }

    // trims new file list we created from fileList
    fileListMapML.put(language, Util.trimList(tempList));
  }



  /**
   * Ensures that any uploaded file documents are valid, i.e. :
   * <ul>
   * <li>file documents are types considered as compliant with the application workspace/id</li>
   * <li>all upload steps have passed</li>
   * </ul>
   * <p>
   * Should be called after creation of the handler (for instance in {@link #doValidate()}).
   * 
   * @param docList initial list of control information gathered during the upload process.
   *        Generally obtained from the {@link #getFileDocuments(String, String)} method.
   * @param member the user whose permissions will be check against. If NULL, the document author
   *        will be used.
   * @return true is the validation has passed, false otherwise.
   */
  protected boolean validateUploadedFileDocument(List<? extends FileDocument> docList,
      Member member) {
    Iterator<? extends FileDocument> fileUploadInfoIter = null;
    if (docList != null) {
      fileUploadInfoIter = docList.iterator();
    } else {
      return true; // nothing in the list means nothing to validate so return
      // true
    }

    // Only fake-id documents are checked; nulls and stored documents pass. Checking stops at the
    // first failure.
    while (fileUploadInfoIter.hasNext()) {
      FileDocument fileDoc = fileUploadInfoIter.next();
      if (fileDoc != null && isFakeUniqueId(fileDoc.getId())) {
        if (fileDoc == DocUploadInfo.INVALID_DOCUMENT) { // invalid document class
          setWarningMsg(glp("ui.filedocument.msg.invalid"));
          // When an invalid document is detected, we exit the whole process
          return false;
        } else {
          try {
            // Rights are checked against member, or against the document's author when member is
            // null.
            boolean isOK = processStatus(fileDoc.checkCreate(member != null ? member
                : fileDoc.getAuthor()));
            if (!isOK) {
              return false;
            }
          } catch (IOException e) {
            // An IOException from checkCreate is only logged. The document counts as valid and the
            // loop goes on.
            LOG.warn("validateUploadedFileDocument(): " + e.getMessage(), e); //$NON-NLS-1$
          }
        }
      }
    }
    return true;
  }

  /**
   * Ensures that any uploaded file documents are valid, i.e. :
   * <ul>
   * <li>file documents are types considered as compliant with the application workspace/id</li>
   * <li>all upload steps have passed</li>
   * </ul>
   * <p>
   * Should be called after the creation of the handler (for instance in {@link #doValidate()}).
   * 
   * @param mlFileDocuments initial list of control information gathered during the upload process.
   *        Generally obtained from the {@link #getFileDocumentsML(String)} method.
   * @param member the user whose permissions will be check against. If NULL, the document author
   *        will be used.
   * @return true is the validation has passed, false otherwise.
   */
  protected boolean validateUploadedFileDocument(
      Map<String, List<FileDocument>> mlFileDocuments, Member member) {
    Iterator<List<FileDocument>> fileUploadListIter = null;
    if (mlFileDocuments != null) {
      fileUploadListIter = mlFileDocuments.values().iterator();
    } else {
      // nothing to validate
      return true;
    }
    while (fileUploadListIter.hasNext()) {
      List<FileDocument> tmpFileDocList = fileUploadListIter.next();
      if (tmpFileDocList != null) {
        // Null lists are skipped, and validation stops at the first language whose list fails.
        boolean validateDocTmp = validateUploadedFileDocument(tmpFileDocList, member);
        if (!validateDocTmp) {
          return false;
        }
      }
    }
    return true;
  }


  /**
   * Creates the list of associated document(s)
   * 
   * @param docList list of document to be created
   * @param member user who is the author of the created document.
   */
  protected boolean createUploadedFileDocument(List<? extends FileDocument> docList,
      Member member) {
    return createUploadedFileDocument(docList, member, null);
  }

  /**
   * Creates the list of associated document(s)
   * 
   * @param docList list of document to be created
   * @param member user who is the author of the created document.
   * @param optionsMap
   */
  protected boolean createUploadedFileDocument(List<? extends FileDocument> docList,
      Member member, Map<?, ?> optionsMap) {

    if (docList == null || docList.isEmpty()) {
      return true;
    }

    Iterator<? extends FileDocument> fileUploadInfoIter = docList.iterator();

    while (fileUploadInfoIter.hasNext()) {
      FileDocument fileDoc = fileUploadInfoIter.next();

      if (fileDoc != null && isFakeUniqueId(fileDoc.getId())) { // create only the uploaded doc
        try {
          Member member2 = (member != null ? member : fileDoc.getAuthor());
          fileDoc.getFile();
          // Clearing the fake id means a later call over the same list skips this document,
          // whether or not creation succeeds.
          fileDoc.setId(null);
          fileDoc.initCopy(member2);
          fileDoc.performCreate(member2, optionsMap != null ? optionsMap : new HashMap());
        } catch (Exception e) {
          LOG.warn("createUploadedFileDocument(): " + e.getMessage(), e);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Creates the list of associated document(s)
   * 
   * @param mlFileDocuments multi lingual list of document to be created
   * @param member user who is the author of the created document.
   */
  protected boolean createUploadedFileDocument(Map<String, List<FileDocument>> mlFileDocuments,
      Member member) {
    return createUploadedFileDocument(mlFileDocuments, member, null);
  }

  /**
   * Creates the list of associated document(s)
   * 
   * @param mlFileDocuments multi lingual list of document to be created
   * @param member user who is the author of the created document.
   * @param optionsMap
   */
  protected boolean createUploadedFileDocument(Map<String, List<FileDocument>> mlFileDocuments,
      Member member, Map<?, ?> optionsMap) {

    Iterator<List<FileDocument>> fileUploadListIter = null;
    if (mlFileDocuments != null) {
      fileUploadListIter = mlFileDocuments.values().iterator();
    } else {
      return true; // nothing to process if the map is null
    }
    while (fileUploadListIter.hasNext()) {
      List<FileDocument> tmpFileDocList = fileUploadListIter.next();
      if (tmpFileDocList != null) {
        boolean createDocTmp = createUploadedFileDocument(tmpFileDocList, member, optionsMap);
        if (!createDocTmp) {
          return false;
        }
      }
    }
    return true;
  }

  /** Returns the temporary directory for upload handling */
  public static File getTemporaryDir() {
    File uploadTmpDir = new File(channel.getTempDir(), "upload.tmp");
    // Creation failure is only logged and the directory is returned anyway, so callers still test
    // exists().
    if (!uploadTmpDir.exists() && !uploadTmpDir.mkdirs()) {
      LOG.warn("JCMS upload temp directory could not be created: " + uploadTmpDir); //$NON-NLS-1$
    }
    return uploadTmpDir;
  }

  /**
   * Special getter to access uploaded document with its fakeId Standard getData method is used if
   * given id does not match the pattern
   * 
   * @param fakeId
   * @param member
   * @return the {@link FileDocument} with the corresponding Fake Id, null if the id does not match
   *         any of the uploaded document.
   */
  public FileDocument getFileDocument(String fakeId, Member member) {
    // Fake ids are searched only in this form's cache entry, across all fields and languages, in a
    // linear scan. Other ids go straight to channel.getData.
    if (isFakeUniqueId(fakeId)) {
      // data has not been created yet:
      // must be retrieved in the multi lingual cache
      Map<String, Map<String, List<? extends FileDocument>>> cache = getFileListMapML();
      if (cache != null) {
        Collection<Map<String, List<? extends FileDocument>>> mlFileListColl = cache.values();
        for (Map<String, List<? extends FileDocument>> tempFilelistmap : mlFileListColl) {
          if (tempFilelistmap != null) {
            Collection<List<? extends FileDocument>> fileList = tempFilelistmap.values();
            for (List<? extends FileDocument> filelists : fileList) {
              if (filelists != null) {
                Iterator<? extends FileDocument> iter = filelists.iterator();
                while (iter.hasNext()) {
                  FileDocument docTmp = iter.next();
                  if (docTmp != null && fakeId.equals(docTmp.getId())) {
                    return docTmp;
                  }
                }// between lists
              }
            }// between L10N
          }
        }// between case mapping
      }// cache not empty
    } else {
      return channel.getData(FileDocument.class, fakeId);
    }
    return null;
  }

  /** Generate a fake uuid */
  public static String getFakeUniqueId(Class<? extends Data> clazz) {
    // The result is FAKEID_ followed by a random long, which may be negative, for example
    // FAKEID_-42.
    return FAKE_ID_ADDITION + "_" + new Random().nextLong();
  }

  /** Indicate if an uuid is a fake uuid or not */
  public static boolean isFakeUniqueId(String uuid) {
    // The underscore is part of the prefix check, so "FAKEID" alone or "FAKEIDX" is not fake.
    return uuid != null && uuid.startsWith(FAKE_ID_ADDITION + "_");
  }

  /**
   * Return the HTML hidden fields required to keep the form field unique id between steps. <br>
   * {@inheritDoc}
   */
  @Override
  public String getFormStepHiddenFields() {
    // Every step re-posts the form unique id, so the next request reaches the same FILE_CACHE
    // entry.
    return super.getFormStepHiddenFields() + getFormHiddenFields();
  }
  
  /**
   * Return the HTML hidden fields required.<br>
   * Should be included into the forms which uses the multiple upload module.
   * 
   * @return a string containing html hidden fields.
   */
  public String getFormHiddenFields() {
    StringBuilder builder = new StringBuilder();
    // The field is named after the formUniqueId property, so the posted value comes back to the
    // same cache entry.
    builder.append(getHiddenField(FORM_UNIQUE_ID, getFormUniqueId()));
    return builder.toString();
  }

}
