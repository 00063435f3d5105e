package com.daldator.jcms.upload;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FieldStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.EditFileDocumentHandler;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.publicationfollower.PublicationFollowerManager;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jcms.search.LuceneDataSearchEngine;
import com.daldator.jcms.search.LuceneDataSearchEngine.IndexingLatch;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class DocUploadHandler extends EditPublicationHandler {

  public static final String REVISION = "$Revision: 136235 $";
  
  private static final Logger logger = Logger.getLogger(DocUploadHandler.class);

  protected Class             originalType   = FileDocument.class;
    
  protected EditFileDocumentHandler docFormHandler;
  protected boolean           showOptions    = false;
  protected boolean           isTypeAutoSelect = true;
  protected Set<Class>        typeSet;
  
  public boolean isTypeAutoSelect() {
    return isTypeAutoSelect;
  }
  
  @Override
  public Class<? extends Publication> getPublicationClass() {
    // the resolved document class
    return docClass;
  }

  // Resolves the document type before the standard initialization
  public void internalInit() {
    // The type must be resolved first, so init works with the chosen class and workspace type
    // entry.
    resolveType(null);
    super.init();
  }

  // cache type set
  public Set<Class> getTypeSet() {
    // Computed once per handler with the current category set. Later workspace or category changes
    // do not refresh it.
    if (typeSet == null) {
      HashMap params = Util.getHashMap("rpf.categories", getCategorySet(null));
      typeSet = workspace.getSubTypeSet(getAvailableOriginalType(), loggedMember, params);
    }
    return typeSet;
  }
  
  public void setDocumentFormHandler(EditFileDocumentHandler docFormHandler) {
    this.docFormHandler = docFormHandler;
  }
  
  public String handleUploadError(Map<String, String> statusMap) {
    if (Util.isEmpty(statusMap)) {
      return null;
    }
    String ret = "<ul class='list-unstyled'>";
    for (Map.Entry<String, String> entry : statusMap.entrySet()) {
      // An empty key shows only the value, and an empty value shows only the key.
      if (Util.isEmpty(entry.getKey())) {
        ret += "<li>" + entry.getValue() + "</li>";
      } else {
        ret += "<li>" + entry.getKey() + (Util.notEmpty(entry.getValue()) ? ": " + entry.getValue() : "") + "</li>";
      }
    }
    ret += "</ul>";
    return ret;
  }
  
  /**
   * Performs the upload of the files sent in the "filename" field.
   * @return the status messages, or null if no upload operation was requested
   */
  public Map<String, String> handleUpload() {
    
    Map<String, String> mapStatus = new HashMap<>();
    // The checks run in this order: DB document limit, then upload quota, then op. So limit and
    // quota failures are reported even when no upload operation was requested.
    if (DBFileDocument.class.isAssignableFrom(getAvailableType())) {
      if (channel.getLimitController().checkDBFileDocumentLimit(true).hasFailed()) {
        mapStatus.put("", JcmsUtil.glp(userLang, "alert.msg.admin.add-pack-threshold.short-description", Util.getHashMap("type", channel.getTypeLabel(DBFileDocument.class, userLang))));
        return mapStatus;
      }
    }
    
    ControllerStatus cs = QuotaManager.getInstance().isUploadEnabled(getAvailableWorkspace());
    this.uploadEnabled = cs.isOK();
    if (!uploadEnabled) {
      // The quota message is added to the request and then every pending request message is moved
      // into the map as a key with an empty value. handleUploadError renders an empty value as the
      // bare message, and those messages are removed from the request.
      HttpServletRequest req = Channel.getChannel().getCurrentServletRequest();
      JcmsContext.addMsg(req, new JcmsMessage(JcmsMessage.Level.WARN, cs.getMessage(Channel.getChannel().getCurrentUserLang())));
      List<JcmsMessage> msgList = JcmsContext.getMsgList(Channel.getChannel().getCurrentServletRequest());
      if (Util.notEmpty(msgList)) {
        List<JcmsMessage> removeMsg = new ArrayList<>();
        for (JcmsMessage jcmsMessage : msgList) {
          mapStatus.put(jcmsMessage.getMessage(), "");
          removeMsg.add(jcmsMessage);
        }
        JcmsContext.removeMessage(Channel.getChannel().getCurrentServletRequest(), removeMsg);
      }
      return mapStatus;
    }
    
    if (!op) {
      return null;
    }
    
    FileUploadOptions opts = FileUploadOptions.getFileDocumentUploadOptions();
    // update uploaded files as DocUploadInfo instances
    updateUploadedFields("filename", filename, opts);

    List<DocUploadInfo> docUploadInfoList = getUploadedFiles("filename", opts);

    if (Util.isEmpty(docUploadInfoList)) {
      // no files were uploaded or input was unsupported
      mapStatus.put(glp("ui.work.docupload.status.empty"), "");
    } else {
      // documentList is reset on each call. getAvailableFileDocuments only reflects the latest
      // upload.
      documentList = new ArrayList<>();

      // check if ensure indexing
      boolean ensureIndexing = HttpUtil.getBooleanParameter(request, "ensureLuceneIndexing", false);
      LinkedList<IndexingLatch> lockList = ensureIndexing ? new LinkedList<IndexingLatch>() : null;

      // An update replaces one document, so only the first uploaded file is used.
      if (isUpdate()) {
        performUpdate(docUploadInfoList.iterator().next(), mapStatus, lockList);
      } else {
        for (DocUploadInfo docUploadInfo : docUploadInfoList) {
          // Null entries in the upload list are skipped without a status entry.
          if (docUploadInfo == null) {
            continue;
          }
          performCreate(docUploadInfo, mapStatus, lockList);
        }
      }

      // process ensure indexing
      if (lockList != null) {
        processIndexingLatch(lockList, docClass);
      }
    }

    return mapStatus;
  }

  /**
   * Performs the upload of the given file.
   * @param docUploadInfo DocUploadInfo to use
   * @return the status messages, or null if no upload operation was requested
   */
  public Map<String, String> handleUpload(DocUploadInfo docUploadInfo) {

    Map<String, String> statusMap = new HashMap<>();

    // A null upload is reported as empty before op is checked. No indexing latches are collected
    // on this path.
    if (docUploadInfo == null) {
      // no files were uploaded or input was unsupported
      statusMap.put(glp("ui.work.docupload.status.empty"), "");
      return statusMap;
    }


    if (!op) {
      return null;
    }

    documentList = new ArrayList<>();

    if (isUpdate()) {
      performUpdate(docUploadInfo, statusMap, null);
    } else {
      performCreate(docUploadInfo, statusMap, null);
    }

    return statusMap;
  }

  /**
   * Update
   * @param docUploadInfo
   * @param statusMap Contains errors
   */
  protected void performUpdate(DocUploadInfo docUploadInfo, Map<String, String> statusMap, List<IndexingLatch> lockList) {

    if (logger.isDebugEnabled()) {
      logger.debug("performUpdate(): " + docUploadInfo);
    }

    if (docUploadInfo == null) {
      logger.warn("performUpdate: info == null");
      return;
    }

    if (!docUploadInfo.getFile().exists()) {
      logger.warn("performUpdate: file does not exist");
      statusMap.put(docUploadInfo.getOriginalFileName(), docUploadInfo.getStatusMessage(getUserLang()));
      return;
    }

    // A status above 1 counts as failure and the document is left untouched.
    if (docUploadInfo.getStatus() > 1) {
      statusMap.put(docUploadInfo.getOriginalFileName(), docUploadInfo.getStatusMessage(getUserLang()));
      return;
    }

    // update
    Consumer<FileDocument> updateFileConsumer = fd -> {
      setFields(fd, docUploadInfo.getFileDocument().getTitle());
      // The workspace is changed only when it is forced. Otherwise the document keeps its own
      // workspace.
      if (isWorkspaceForced()) {
        fd.setWorkspace(getWorkspace());
      }
    };
    BiConsumer<FileDocument, FileDocument> updateWorkflowConsumer = (originalFd, newFd) -> doWorkflowUpdate(originalFd, newFd, this);
    HashMap<String, Object> ctx = getControllerContext();
    FileDocument fd = doUploadDocument(docUploadInfo, document, updateFileConsumer, updateWorkflowConsumer, getAvailableRemoveFile(), unlock, loggedMember, getUserLang(), ctx, statusMap, lockList);
    if (fd != null) {
      documentList.add(fd);
    }
  }

  /**
   * Create
   * @param docUploadInfo
   * @param statusMap Contains errors
   */
  protected void performCreate(DocUploadInfo docUploadInfo, Map<String, String> statusMap, List<IndexingLatch> lockList) {

    if (logger.isDebugEnabled()) {
      logger.debug("performCreate(): " + docUploadInfo.toString());
    }

    // The type is resolved again for each file, because auto-selection depends on that file's
    // content type.
    resolveType(docUploadInfo);

    // A status above 1 counts as failure for this file. The other files are still processed.
    if (docUploadInfo.getStatus() > 1) {
      statusMap.put(docUploadInfo.getOriginalFileName(), "" + docUploadInfo.getStatusMessage(getUserLang()));
      return;
    }

    FileDocument doc = docUploadInfo.getFileDocument(docClass);
    // A document built from XML already carries its field values. The marker is consumed here and
    // form values are not applied over them.
    if (Util.toBoolean(doc.getExtraInfo("DocumentCreatedFromXML"), false)) {
      doc.removeExtraInfo("DocumentCreatedFromXML");
    } else {
      setFields(doc, doc.getTitle());
    }

    HashMap<String, Object> params = getControllerContext();
    params.put("docUpload", Boolean.TRUE);
    params.put("docUploadNewFile", Boolean.TRUE);

    // Uploads made from these two unified-insert pages are flagged so the controllers can tell
    // them apart.
    boolean unifiedInsert = "work/unifiedinsert/items/media.jsp".equals(ServletUtil.getResourcePath(request)) || "work/unifiedinsert/items/file.jsp".equals(ServletUtil.getResourcePath(request));

    if(unifiedInsert) {
      params.put("docUploadUnifiedInsert", true);
    }

    // Rotation happens before checkCreate, so the controllers see the document already rotated.
    doc = JcmsUtil.rotateImageExif(doc);

    ControllerStatus cs = doc.checkCreate(loggedMember, params);

    // On a failed check the stored upload is deleted, so no orphan file is left for a document
    // that was never created.
    if (cs.hasFailed()) {
      statusMap.put(doc.getOriginalFilename(), cs.getMessage(getUserLang()));
      logger.warn("ControllerStatus failed: " + doc.getOriginalFilename() + " : " + cs.getMessage(getUserLang()));
      // delete the stored file
      File file = doc.getFile();
      if (file != null) {
        file.delete();
      }
      return;
    }

    addIndexingLatch(lockList, doc);

    if (logger.isDebugEnabled()) {
      logger.debug("Create FileDocument " + doc);
    }
    doc.performCreate(loggedMember, params);

    // Additional FileDocuments created during the creation
    Collection<FileDocument> additionalDocs = (Collection<FileDocument>) params.get("FileDocument.DocumentsCollection");
    if (additionalDocs != null) {
      documentList.addAll(additionalDocs);
    }

    // With DoNotStore, documents created along the way are still reported, but this document is
    // not added and its file timestamp is left alone.
    if (params.containsKey("DoNotStore")) {
      return;
    }

    // Add the doc to the stored documentList
    documentList.add(doc);

    // Set the last modified time of the stored file slightly after the current time
    doc.getFile().setLastModified(System.currentTimeMillis() + 1000);
    if (logger.isDebugEnabled()) {
      logger.debug("last modified: " + doc.getFile().lastModified());
    }
  }

  private void setFields(FileDocument fd, String title) {

    // The form handler is used only when its class is the document's class or a superclass of it.
    if (docFormHandler != null && docFormHandler.getPublicationClass().isAssignableFrom(fd.getClass())) {
      // form handler available: adjust it (it may be based on a WSTypeEntry of another workspace)
      String filename = fd.getFilename();
      String contentType = fd.getContentType();
      String originalFilename = fd.getOriginalFilename();
      // set current ws type entry to form handler
      WSTypeEntry prevWste = docFormHandler.getWSTypeEntry();
      docFormHandler.setWSTypeEntry(getWSTypeEntry());
      docFormHandler.setFields(fd);
      docFormHandler.setWSTypeEntry(prevWste);
      fd.setFilename(filename);
      fd.setContentType(contentType);
      fd.setOriginalFilename(originalFilename);
    } else {
      super.setFields(fd);
      // general fields
      fd.setDescription(getAvailableDescription());
      fd.setDescriptionML(getAvailableDescriptionML());
      fd.setAuthor(getAvailableAuthor());
      fd.setPstatus(getAvailablePstatus());
      fd.setCategories(getAvailableCategories());
      fd.setAuthorizedMemberSet((TreeSet) getAvailableAuthorizedMemberSet());
      fd.setAuthorizedGroupSet((TreeSet) getAvailableAuthorizedGroupSet());
      fd.setTracked(getAvailableTracked());
      fd.setMainLanguage(getAvailableMainLanguage());      
      fd.setWorkspace(getAvailableWorkspace());
      // Status 0 also stamps the publication date with the current time.
      if (getAvailablePstatus() == 0) {
        fd.setPdate(new Date());
      }
    }

    // title
    setTitle(fd, title);
  }

  /**
   * Form titles win. The title passed in, usually from the file, is used only when the
   * main-language title is still empty.
   */
  private void setTitle(FileDocument fd, String title) {
    fd.setTitleML(getAvailableTitleML());
    fd.setTitle(getAvailableTitle());
    if (Util.isEmpty(fd.getTitle(getAvailableMainLanguage()))) {
      fd.setTitle(getAvailableMainLanguage(), title);
    }
  }

  public String getNextUploadStep() {
    
    boolean closeWindow = true;
    
    StringBuffer buff = new StringBuffer(200);
    boolean notInModal = !isInModal();
    String redirect = getRedirect();

    if (Util.notEmpty(redirect)) {
      // single value ID or PREVIEW are to be used only when an entry has been uploaded
      FileDocument firstDoc = Util.getFirst(documentList);
      if (firstDoc != null) {
        if (unzip) {
          // After an unzip, the placeholders point to the first document's workspace instead of
          // the document itself. With no document, they are left as they are.
          redirect = Util.replace(redirect, "\\$ID\\$", firstDoc.getWorkspace().getId());
          redirect = Util.replace(redirect, "\\$DISPLAY_URL\\$", JcmsUtil.getDisplayUrl(firstDoc.getWorkspace(), userLocale));
          redirect = Util.replace(redirect, "\\$PREVIEW_URL\\$", JcmsUtil.getDisplayUrl(firstDoc.getWorkspace(), userLocale));
        } else {
          redirect = Util.replace(redirect, "\\$ID\\$", firstDoc.getId());
          redirect = Util.replace(redirect, "\\$DISPLAY_URL\\$", JcmsUtil.getDisplayUrl(firstDoc, userLocale));
          redirect = Util.replace(redirect, "\\$PREVIEW_URL\\$", JcmsUtil.getDisplayUrl(firstDoc, userLocale, "preview=true&details=true", false));
        }
      }
    }
    
    // A redirect that is neither absolute nor rooted is made relative to the context path. For
    // example "jcms/x.jsp" becomes "<context>/jcms/x.jsp".
    if (!redirect.startsWith("http") && !redirect.startsWith("/")) {
      redirect = ServletUtil.getContextPath(getRequest()) + "/" + redirect;
    }
    
    switch (getStepCase()) {
      case FillOpenerForm :
        // Each document fills two consecutive opener elements, title then id. With startElt 0 and
        // two documents, elements 0 to 3 are set.
        int startElt = getAvailableStartElt();
        for (FileDocument fd : documentList) {
          buff.append("opener.document[\"" + HttpUtil.encodeForJavaScript(getAvailableOpenerForm()) + "\"].elements[" + startElt + "].value = \"" + HttpUtil.encodeForJavaScript(fd.getTitle(userLang)) + "\";\n");
          buff.append("opener.document[\"" + HttpUtil.encodeForJavaScript(getAvailableOpenerForm()) + "\"].elements[" + (startElt + 1) + "].value = \"" + fd.getId() + "\";\n");
          startElt += 2;
        }
        break;
      case RefreshOpener:
        String ajaxRefreshTarget = HttpUtil.getAlphaNumParameter(request, "ajaxRefreshTarget", null);
        if (Util.notEmpty(ajaxRefreshTarget)) {
          buff.append("jQuery('#").append(HttpUtil.encodeForJavaScript(ajaxRefreshTarget)).append("').refresh();");
        } else if (Util.isEmpty(redirect)) {
          buff.append("Popup.reload(").append(notInModal).append(");");
        } else {
          buff.append("jQuery.daldator.Browser.redirect('").append(HttpUtil.encodeForJavaScript(redirect)).append("',")
            .append(notInModal)
            .append(", false);");
        }
        break;
      case Redirect :
        boolean redirectNotInModal = notInModal;
        // makeLink2 redirects get the first document's id appended. The window is then kept open
        // and the redirect is not treated as outside a modal.
        if (getRedirect().indexOf("makeLink2.jsp") > 0) {
          // The redirect is for the RTE -> rewrite the redirect
          redirect += "&id=" + documentList.iterator().next().getId();
          // No close() at the end
          redirectNotInModal = false;
          closeWindow = false;
        }
        buff.append("jQuery.daldator.Browser.redirect('").append(HttpUtil.encodeForJavaScript(redirect)).append("',")
            .append(redirectNotInModal)
            .append(", false);");
        break;
      case InvokeCallBack :
        String idString = "";
        String titleString = "";
        
        // Ids and titles go into two parallel JavaScript arrays, comma-separated and in
        // documentList order.
        for (FileDocument fd : documentList) {
          if (Util.notEmpty(idString)) {
            idString += ",";
            titleString += ",";
          }
          idString += "\"" + fd.getId() + "\"";
          titleString += "\"" + HttpUtil.encodeForJavaScript(fd.getTitle(userLang)) + "\"";
        }
        buff.append("Popup.callback(new Array(" + idString + "), new Array(" + titleString + ")," + isInModal() + ");\n");
        break;
      case InvokeJsFunc:
        String jsFunc = getAvailableJsFunc();
        // Build the files info array
        buff.append("var filesInfos = [\n");
        
        Iterator<FileDocument> iter = documentList.iterator();
        FileDocument fd;
        while (iter.hasNext()) {
          fd = iter.next();
          buff.append(" { \n");
          buff.append("  id: '").append(fd.getId()).append("',");
          buff.append("  title: '").append(HttpUtil.encodeForJavaScript(fd.getTitle(getUserLang()))).append("',");
          buff.append("  filename: '").append(fd.getFilename()).append("',");
          buff.append("  displayUrl: '").append(fd.getDisplayUrl(getUserLocale())).append("',");
          if (fd.isImage()) {              
            buff.append("  width: ").append(fd.getWidth()).append(",");
            buff.append("  height: ").append(fd.getHeight()).append(",");
          }
          buff.append("  mediaType: '").append(fd.getMediaType()).append("'");
          buff.append((iter.hasNext() ? " },\n" : " }\n"));
        }
        buff.append("];\n");
        String head = notInModal ? "opener" :  "window";
        buff.append("  var openerLocation = (" + head + ".parent) ? " + head + ".parent.document.location : " + head +".document.location;\n");
        buff.append("  openerLocation[\"").append(HttpUtil.encodeForJavaScript(jsFunc)).append("\"](filesInfos);\n");
        break;
        
      default :
        break;
    }

    // The popup is closed only outside a modal, and never after a makeLink2 redirect.
    if (closeWindow && !isInModal()) {
      buff.append("\nclose();\n");
    }

    return buff.toString();
  }
  
  /**
   * Utility to get the next upload step
   * @return the corresponding upload step
   */
  protected UploadStep getStepCase() {
    // The first matching rule wins. A redirect applies only when at most one document was
    // produced; with several documents it falls through to the JS function or the callback.
    if (Util.notEmpty(getAvailableOpenerForm())) {
      return UploadStep.FillOpenerForm;
    } else if (Util.notEmpty(getAvailableOpenerRefresh())) {
      return UploadStep.RefreshOpener;
    } else if (Util.notEmpty(getRedirect()) && Util.getSize(documentList) <= 1) {
      return UploadStep.Redirect;
    } else if (Util.notEmpty(getAvailableJsFunc())) {
      return UploadStep.InvokeJsFunc;
    } else {
      return UploadStep.InvokeCallBack;
    }
  }
  
  enum UploadStep {
    FillOpenerForm,
    RefreshOpener,
    Redirect,
    InvokeCallBack,
    InvokeJsFunc
  };
  
  protected boolean isModal = false;

  public void setModal(boolean isModal) {
    this.isModal = isModal;
  }

  public boolean isInModal() {
    return isModal;
  }

  // Document to update
  protected FileDocument document = null;

  @Override
  public void setId(String id) {
    super.setId(id);
    // Only FileDocuments can be updated here. For any other publication the id is cleared and the
    // handler stays in create mode.
    if (!(publication instanceof FileDocument)) {
      super.setId(null);
      return;
    }
    filledFields.add("id");
    document = (FileDocument) publication;
    // docClass is made compatible with document
    docClass = document.getClass();
  }

  public FileDocument getAvailableFileDocument() {
    return document;
  }

  // documents created or updated by the upload
  List<FileDocument> documentList = null;

  /*
   * WARN: Should only be called after the Action method
   */
  public FileDocument[] getAvailableFileDocuments() {
    if (documentList == null) {
      return null;
    }
    return documentList.toArray(new FileDocument[0]);
  }

  public boolean isUpdate() {
    return document != null;
  }

  private Set<String> filledFields = new TreeSet<>();

  @Override
  protected boolean isFieldMissing(String fieldName) {
    // A field counts as supplied once its setter has run, even if the parent handler still
    // considers it missing.
    return super.isFieldMissing(fieldName) && !filledFields.contains(fieldName);
  }

  // Uploaded File
  protected String[] filename = new String[0];

  public void setFilename(String[] files) {
    filledFields.add("filename");
    List<String> filenames = new ArrayList<>();
    for (int i = 0; i < files.length; i++) {
      // Each name is trimmed and HTML-escaped before the array itself is trimmed.
      filenames.add(JcmsUtil.escapeHtml(files[i].trim()));
    }
    filename = Util.trimStringArray(filenames.toArray(new String[0]));
  }

  public String getAvailableFilename() {
    if ((document != null) && isFieldMissing("filename")) {
      if (document.getFilename() == null) {
        return filename[0];
      }
      return document.getFilename();
    }
    return filename[0];
  }

  // Description
  protected TypeFieldEntry descriptionTFE = channel.getTypeFieldEntry(FileDocument.class, "description", true);
  protected String           description  = Util.getString(descriptionTFE.getDefaultTextString(), "");
  protected HashMap<String, String>  descriptionML = descriptionTFE.getDefaultTextMap();

  public void setDescription(String[] desc) {
    filledFields.add("description");
    this.description = getMultilingualMainValue(descriptionTFE, desc);
    this.descriptionML = getMultilingualMLMap(descriptionTFE, desc);
  }

  // String
  public String getAvailableDescription() {
    if ((document != null) && isFieldMissing("description")) {
      return document.getDescription();
    }
    return description;
  }

  // Map
  public HashMap<String, String> getAvailableDescriptionML() {
    if ((document != null) && isFieldMissing("description")) {
      return document.getDescriptionML();
    }
    return descriptionML;
  }

  // Accessor for a specific language
  public String getAvailableDescription(String lang) {
    // In update mode a non-empty submitted value wins for its language. Otherwise the document's
    // stored value for that language is used, or "" if there is none.
    if (document != null) {
      if (lang.equals(channel.getLanguage())) {
        if (!description.equals("")) {
          return description;
        }
      } else if (Util.notEmpty(descriptionML.get(lang))) {
        return descriptionML.get(lang);
      }
      return Util.getString(document.getDescription(lang, false), "");
    }
    if (lang.equals(channel.getLanguage())) {
      return description;
    }
    return Util.getString(descriptionML.get(lang), "");
  }

  // Accessor for the complete multilingual map
  public HashMap<String, String> getAllAvailableDescriptionML() {
    // This copy of the ML map also holds the main-language value under the channel language.
    HashMap<String, String> descriptionHMap = Util.getHashMap(getAvailableDescriptionML());
    descriptionHMap.put(channel.getLanguage(), getAvailableDescription(channel.getLanguage()));
    return descriptionHMap;
  }

  // For a new publication, default categories are used only when the type
  // is auto selected and no category was chosen
  @Override
  public boolean getAvailableUseDefaultCategories() {
    if (useDefaultCategoriesModified) {
      return useDefaultCategories;
    }

    if (publication == null) {
      return isTypeAutoSelect && Util.isEmpty(cids);
    } else {
      return super.getAvailableUseDefaultCategories();
    }
  }

  @Override
  public void setCids(String[] ids) {
    super.setCids(ids);
    filledFields.add("cids");
  }

  public Set<Category> getAvailableCategorySet() {
    TreeSet<Category> catSet = new TreeSet<>();
    Util.addAll(getAvailableCategories(), catSet);
    return catSet;
  }

  // Remove file from disk for the current publication ?
  boolean removeFile = false;

  public void setRemoveFile(boolean remove) {
    filledFields.add("removeFile");
    removeFile = remove;
  }

  public boolean getAvailableRemoveFile() {
    if (isFieldMissing("removeFile")) {
      // By default the old file is removed only if JSync does not sync files and
      // "file-document.remove-file" (default true) allows it.
      return (!channel.isJSyncEnabled() || !channel.getJSyncReplica().getSyncFiles()) && channel.getBooleanProperty("file-document.remove-file", true);
    }
    return removeFile;
  }

  boolean unlock = true;

  public void setUnlock(boolean unlock) {
    filledFields.add("unlock");
    this.unlock = unlock;
  }

  int pstatus = 0;

  @Override
  public void setPstatus(int status) {
    filledFields.add("pstatus");
    this.pstatus = status;
  }

  @Override
  public int getAvailablePstatus() {
    // In update mode the document's status is kept unless a status was submitted.
    if (document != null) {
      if (isFieldMissing("pstatus")) {
        return document.getPstatus();
      }
      return pstatus;
    }
    // For a new document, status 0 is replaced by the workflow's initial state unless initPstatus
    // is set and a status was submitted.
    if ((pstatus == 0) && (!initPstatus || isFieldMissing("pstatus"))) {
      // return initial status of init state of the workflow
      return getWorkspace().getWorkflow(docClass).getInitState().getPstatus();
    }
    return pstatus;
  }

  boolean isTracked = false;

  @Override
  public void setTracked(boolean b) {
    filledFields.add("tracked");
    isTracked = b;
  }

  @Override
  public boolean getAvailableTracked() {
    if ((document != null) && isFieldMissing("tracked")) {
      return document.isTracked();
    }
    if ((document == null) && isFieldMissing("tracked")) {
      // New documents follow the reader-tracking setting of their type unless tracking was
      // submitted.
      return ReaderTrackerManager.getInstance().isTypeReaderTracked(getPublicationClass());
    }
    return isTracked;
  }

  // flag to specify if we unzip files archive files after the upload
  boolean unzip = false;

  public void setUnzipUploadedFiles(boolean unzip) {
    filledFields.add("unzipUploadedFiles");
    this.unzip = unzip;
  }

  public boolean getUnzipUploadedFiles() {
    return unzip;
  }

  // Document type preset by parameter; an empty type enables auto selection
  String       type     = "";
  // effective class (based on type or upload type)
  Class<? extends FileDocument> docClass = null;

  public void setType(String typeStr) {
    this.type = typeStr;
    // An empty type string turns on auto-selection by content type.
    this.isTypeAutoSelect = Util.isEmpty(typeStr);
  }

  // method used to define resolved type from available params and current
  // settings
  protected void resolveType(DocUploadInfo docUploadInfo) {

    // For this request the chosen workspace can be parameterized
    Workspace ws = HttpUtil.getWorkspaceParameter(request, "ws");
    if (ws != null) {
      this.setWs(ws.getId());
    }

    docClass = getSelectedDocumentClass(docUploadInfo);
    wste = channel.getWSTypeEntry(docClass, getWorkspace());

    // The category sets are reset because they depend on the type and the workspace that were just
    // recomputed.
    resetCategorySet();
    if (docFormHandler != null) {
      docFormHandler.resetCategorySet();
    }
  }

  // get the class of document that should be created
  public Class<? extends FileDocument> getSelectedDocumentClass(DocUploadInfo docUploadInfo) {
    // try to set upload type if autoselect is active
    if (isTypeAutoSelect && docUploadInfo != null) {
      Class<? extends FileDocument> cls = FileDocument.getFirstDocumentClassAuthorized(getLoggedMember(), getWorkspace(), docUploadInfo.getContentType());
      if (cls != null) {
        return cls;
      }
    }

    HashMap params = Util.getHashMap("rpf.categories", getCategorySet(null));
    // value was preset by user: check if preset type is acceptable
    try {
      Class<? extends FileDocument> presetClass = (Class<? extends FileDocument>) channel.getClass(type);
      if ((presetClass != null) && getLoggedMember().canPublish(presetClass, getWorkspace(), params)) {
        return presetClass;
      }
    } catch (ClassNotFoundException cnfe) {
      // Ignored
    }

    // default value or fallback
    Class<? extends FileDocument> fallbackClass = null;

    if(fallbackClass == null && docUploadInfo != null) {
      fallbackClass = FileDocument.getFirstDocumentClassAuthorized(getLoggedMember(), getWorkspace(), docUploadInfo.getContentType());
      if (fallbackClass != null) {
        // match exactly a document class
        return fallbackClass;
      }
    }

    // get first document class authorized
    fallbackClass = FileDocument.getFirstDocumentClassAuthorized(getLoggedMember(), getWorkspace());
    if (fallbackClass != null) {
      return fallbackClass;
    }

    return FileDocument.class;
  }

  // called by jsp to get the type that should be created
  public Class<? extends FileDocument> getAvailableType() {
    if (document != null) {
      return document.getClass();
    }
    // Without an upload, the class is computed once with no content type and cached in docClass.
    if (docClass == null) {
      docClass = getSelectedDocumentClass(null);
    }
    
    return docClass;
  }

  // Highest Document type allowed for the current user
  // If originaltype is changed, this type will be used instead
  // expected by the type list
  public void setOriginalType(String typeStr) {
    HashMap params = Util.getHashMap("rpf.categories", getCategorySet(null));
    try {
      Class<? extends FileDocument> presetClass = (Class<? extends FileDocument>) channel.getClass(typeStr);
      // The type is kept only for a logged member who may publish some subtype of it. A lookup
      // failure falls back to the first authorized class.
      if (isLogged() && getLoggedMember().canPublishSome(presetClass, getWorkspace(), params)) {
        originalType = presetClass;
      }
    } catch (Exception ignored) {
      logger.warn("Could not find any type corresponding to " + typeStr, ignored);
      originalType = FileDocument.getFirstDocumentClassAuthorized(getLoggedMember(), getWorkspace());
    }
  }

  public Class getAvailableOriginalType() {
    return originalType != null ? originalType : getAvailableType();
  }

  // Upload process
  // Refresh destination
  String openerForm = null; // Dest form

  public void setOpenerForm(String value) {
    filledFields.add("openerForm");
    this.openerForm = value;
  }

  public String getAvailableOpenerForm() {
    return openerForm;
  }

  String openerRefresh = null;

  public void setRefresh(String value) {
    filledFields.add("refresh");
    this.openerRefresh = value;
  }

  public String getAvailableOpenerRefresh() {
    return openerRefresh;
  }

  int nbElt = 3;

  public void setNbElt(int value) {
    filledFields.add("nbElt");
    this.nbElt = value;
  }

  public int getAvailableNbElt() {
    if (document != null) {
      // An update handles exactly one document, so the opener fills one element starting at 0.
      this.nbElt = 1;
    }
    return nbElt;
  }

  int startElt = 0;

  public void setStartElt(int value) {
    filledFields.add("startElt");
    this.startElt = value;
  }

  public int getAvailableStartElt() {
    if (document != null) {
      this.startElt = 0;
    }
    return startElt;
  }

  // redirection to JavaScript Function
  String jsFunc = "";

  public void setJsFunc(String value) {
    filledFields.add("jsFunc");
    this.jsFunc = value;
  }

  public String getAvailableJsFunc() {
    return jsFunc;
  }

  /**
   * Define if workflow tab should not appear.
   * @return true if the workflow tab is hidden
   */
  @Override
  public boolean isWorkflowTabHidden() {
    if (super.isWorkflowTabHidden()) {
      return true;
    }
    
    // Always display workflow tab if there is only one type available
    if (Util.getSize(getTypeSet()) == 1) {
      return false;
    }
      
    return isTypeAutoSelect;
  }

  // Flag indicating if the initial pstatus is the init state status of the
  // workflow of the doc type
  boolean initPstatus = false;

  public void setInitPstatus(boolean value) {
    this.initPstatus = value;
  }

  public boolean isInitPstatus() {
    return initPstatus;
  }

  // Internal Upload Operation Flag
  protected boolean opUpload = false;
  private boolean uploadEnabled;

  public void setOpUpload(String value) {
    filledFields.add("opUpload");
    // The upload operation also sets the general op flag that handleUpload checks.
    op = true;
    opUpload = true;
  }

  public boolean isUploading() {
    return opUpload;
  }
  
  // Major managed by EditPublicationHandler


  public void setMajorUpdate(boolean major) {
    filledFields.add("majorUpdate");
    majorUpdate = major;
}

  @Override
  public boolean getAvailableMajorUpdate() {
    // The result comes only from the channel property, default false.
    return channel.getBooleanProperty("major-update.doc-chooser", false);
  }


  public boolean isUploadEnabled() {
    return uploadEnabled;
  }

  public void setUploadEnabled(boolean uploadEnabled) {
    this.uploadEnabled = uploadEnabled;
  }
  
  public void setShowOptions(String value) {
    showOptions = Util.toBoolean(value, false);
  }
  
  public boolean getAvailableShowOptions() {
    if (!isFieldMissing("showOptions")) {
      return showOptions;
    }
    if (showOptions) {
      return showOptions;
    }
    Class type = getAvailableType();
    type = (type != null ? type : FileDocument.class);
    // The per-type property wins, then the default property, then the current flag. For example
    // "file-document.show-options.FileDocument" is checked first.
    return channel.getBooleanProperty("file-document.show-options." + type.getSimpleName(), channel.getBooleanProperty("file-document.show-options.default", showOptions));
  }

  @Override
  public FieldStatus getFieldStatus(String fieldName) {
    if (fieldStatusMap == null){
      // The status map is built once from a working instance. After a reflection failure nothing
      // is cached, so the next call tries again.
      try {
        if(workingPub == null){
          workingPub = (publication == null) ? (Publication) getPublicationClass().getDeclaredConstructor().newInstance() : (Publication)publication.getUpdateInstance();
          setFields(workingPub);
        }
        fieldStatusMap = workingPub.getFieldStatusMap(loggedMember);
        releaseDBWorkingPub();
      } catch (ReflectiveOperationException e) {
        logger.warn("An exception occured while instanciating " + pubClass, e);
        return FieldStatus.DEFAULT;
      }
    }

    FieldStatus status = fieldStatusMap.get(fieldName);
    if (status != null) {
      return status;
    }

    return FieldStatus.DEFAULT;
  }

  /*
  ** Workspace adjust
  */
  public void checkWorkspaceChange() {

    // We are in update mode => we lock on the doc type
    if (isUpdate()) {
      return;
    }

    // if no workspace change => nothing
    if (!HttpUtil.getBooleanParameter(request, "workspaceChangeEvent", false)) {
      return;
    }
      
    // check if we need to change doc class
    Set<Class> typeSet = getTypeSet();
    
    // A single authorized type is always used. Otherwise a preset type that the new workspace no
    // longer offers drops back to auto-selection, and the class is recomputed.
    if(Util.getSize(typeSet) == 1) {
      // only one class authorized, use it
      Class restrictedClass = Util.getFirst(typeSet);
      if (restrictedClass != null) {
        setType(restrictedClass.getName());
      }
    } else if (!isTypeAutoSelect) {
      Class docType = this.originalType;
      if (!Util.isEmpty(typeSet) && typeSet.contains(docType)) {
        return; // Do not change the doctype if it's not needed
      }
      // let's set the autoselection of document (edge case)
      isTypeAutoSelect = true;
      // force new docClass computation
      docClass = null;
    }

  }

  // Ensure the logged member can publish the document type in the workspace
  public void checkMemberClassWorkspaceCompliance() {

    HashMap params = Util.getHashMap("rpf.categories", getCategorySet(null));
    // Only new documents still typed as plain FileDocument are adjusted. A null docClass also
    // returns here.
    if (publication != null || (docClass != FileDocument.class)) {
      return;
    }

    // current type and current workspace are not authorized for creation
    if (loggedMember.canPublish(FileDocument.class, this.workspace, params)) {
      return;
    }

    // try to find a compliant docType for current workspace, FileDocument or sub type
    for (Class c : channel.getSubTypeList(FileDocument.class)) {
      if (loggedMember.canPublish(c, this.workspace, params)) {
        // select this additionnal class and show options
        this.docClass = c;
        this.originalType = FileDocument.class;
        this.showOptions = c != DBFileDocument.class;
        return;
      }
    }

    // try to find a compliant workspace for FileDocument or sub type
    for (Class c : channel.getSubTypeList(FileDocument.class)) {
      for (Workspace workspace : loggedMember.getWorkspaceSet()) {
        if (loggedMember.canPublish(c, workspace, params)) {
          this.setWorkspace(workspace);
          this.docClass = c;
          this.originalType = FileDocument.class;
          this.showOptions = c != DBFileDocument.class;
          this.setWSTypeEntry(channel.getWSTypeEntry(docClass, workspace));
          return;
        }
      }
    }

  }

  //==============================================
  // Static methods
  //==============================================
  public static Class<? extends FileDocument> getFirstDocumentClassAuthorized(Member loggedMember, Workspace wk, Class<? extends FileDocument> defaultClass) {
    Class<?> bestMatch = FileDocument.getFirstDocumentClassAuthorized(loggedMember, wk);
    return bestMatch != null ? (Class<? extends FileDocument>) bestMatch : defaultClass;
  }

  /**
   * Wait for each latch for at most 4 s, so n documents can block for up to 4n s. An interrupt is
   * logged and the loop goes on to the next latch.
   */
  public static void processIndexingLatch(List<IndexingLatch> lockList, Class<?> docClass) {
    // commit pending DB changes
    if(DBFileDocument.class.isAssignableFrom(docClass)) {
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
    }
    // check indexing lock used
    for (IndexingLatch lock : lockList) {
      try {
        if (logger.isDebugEnabled()) {
          logger.debug("Await for " + lock);
        }

        // Limit wait to 4s
        lock.await(4, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        logger.debug("Could not await for indexing latch", e);
      }
    }
  }

  /**
   * Adds an indexing latch for the document if latches are collected
   * @param lockList
   * @param fd
   */
  private static void addIndexingLatch(List<IndexingLatch> lockList, FileDocument fd) {
    // Null means indexing is not being awaited, so no latch is collected. The search engine is
    // cast to the Lucene engine, so it must be that engine when a list is given.
    if (lockList == null) {
      return;
    }
    IndexingLatch lock = ((LuceneDataSearchEngine) channel.getQueryManager().getPublicationSearchEngine()).getIndexingLatch(fd);
    lockList.add(lock);
  }

  /**
   * Upload and update the specified doc with the given docUploadInfo
   * @param docUploadInfo File to use for update
   * @param document Doc to update
   * @param updateFileConsumer Update function applied to the update instance
   * @param updateWorkflowConsumer Update workflow function (called after the check has succeeded)
   * @param removeFile remove previous file from disk
   * @param unlock unlock document updated
   * @param member
   * @param lang
   * @param ctx controller context.
   * @param statusMap Contains errors
   * @return the updated instance, or null if the update failed
   */
  public static FileDocument doUploadDocument(DocUploadInfo docUploadInfo, FileDocument document, Consumer<FileDocument> updateFileConsumer, BiConsumer<FileDocument, FileDocument> updateWorkflowConsumer, boolean removeFile, boolean unlock, Member member, String lang, HashMap<String, Object> ctx, Map<String, String> statusMap, List<IndexingLatch> lockList) {

    File oldFile = document.getFile();
    // Check update
    FileDocument updateDocUpload = (FileDocument) document.getUpdateInstance();

    // ensure the correct instance of document before update
    if (updateDocUpload instanceof DBData) {
      // instance of updated document must be the currently managed by Hibernate
      document = (FileDocument) HibernateUtil.getCurrentData(document.getId());
    }

    // set fields
    if (updateFileConsumer != null) {
      updateFileConsumer.accept(updateDocUpload);
    }

    updateDocUpload.setContentType(docUploadInfo.getContentType());
    updateDocUpload.setFilename(docUploadInfo.getFilename());
    updateDocUpload.setUploadDate(updateDocUpload.generateUploadDate());

    // force author to remain the same
    updateDocUpload.setAuthor(document.getAuthor());

    // Same content type means the new file can take over the old file's path.
    boolean skipDiskUpdate = updateDocUpload.getContentType().equals(document.getContentType());

    File uploadedFile = docUploadInfo.getFile();
    File oldFileBkp = new File(oldFile.getAbsolutePath() + ".bkp");

    boolean updateFilenameOK = false;

    // The disk is touched here only when removeFile is set and the content type is unchanged. In
    // that case the old file moves to "<path>.bkp" and the uploaded file takes the old path, so
    // the stored filename stays the same. In every other case the uploaded file stays where it is,
    // under the filename set above.
    if (removeFile) {
      if (skipDiskUpdate) {
        // same mime type move uploaded temp file
        // do not move / delete if mime type differs or if the same file will be removed...
        IOUtil.moveFile(oldFile, oldFileBkp);
        IOUtil.moveFile(uploadedFile, oldFile);
        updateDocUpload.setFilename(document.getFilename());
        updateFilenameOK = true;
      }
    }

    // checkUpdate and update
    ctx.put("docUpload", Boolean.TRUE);
    // True only when the uploaded file already sits at the old path. The controllers get the
    // previous file separately, because checkUpdate needs it to update the file.
    ctx.put("docUploadNewFile", updateFilenameOK);
    // Needed for updateFile during checkUpdate
    ctx.put("docUploadPreviousFile", oldFile);

    ControllerStatus cs = updateDocUpload.checkUpdate(member, ctx);

    if (cs.hasFailed()) {
      statusMap.put(updateDocUpload.getOriginalFilename(), cs.getMessage(lang));
      logger.warn("ControllerStatus failed: " + updateDocUpload.getOriginalFilename() + " : " + cs.getMessage(lang));
      
      // Refresh the Hibernate instance after a failed check
      if (updateDocUpload instanceof DBData) {
        HibernateUtil.getSession().refresh(updateDocUpload);
      }

      // restore old file
      if (removeFile && skipDiskUpdate) {
        // move old file back from .bkp
        IOUtil.moveFile(oldFileBkp, oldFile);
      }
      if (!removeFile || !skipDiskUpdate) {
        // delete the uploaded file
        uploadedFile.delete();
      }
      return null;
    }

    // remove old file from disk if required
    if (removeFile) {
      if (skipDiskUpdate) {
        // skip bkp
        oldFileBkp.delete();
      } else {
        oldFile.delete();
      }
    }

    // index locker check
    addIndexingLatch(lockList, document);

    // update
    logger.debug("Update FileDocument " + updateDocUpload);
    // The workflow hook runs only once the check has passed. It gets the original and the update
    // instance, in that order.
    if (updateWorkflowConsumer != null) {
      updateWorkflowConsumer.accept(document, updateDocUpload);
    }
    updateDocUpload.performUpdate(member, ctx);

    // auto add follower
    if (PublicationFollowerManager.getInstance().isAutoFollowEnabled()) {
      updateDocUpload.addFollower(member);
    }

    // Release the strong lock if requested
    if (unlock) {
      document.releaseStrongLock();
    }
    // unlock the current document
    document.unlock(member);
    // Set the last modified time of the stored file slightly after the current time
    updateDocUpload.getFile().setLastModified(System.currentTimeMillis() + 1000);
    if (logger.isDebugEnabled()) {
      logger.debug("last modified: " + updateDocUpload.getFile().lastModified());
    }

    return updateDocUpload;
  }

}
