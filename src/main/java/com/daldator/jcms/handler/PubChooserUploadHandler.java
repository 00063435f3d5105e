/*
 * Handles asynchronous uploads from the chooser: each request turns the posted files into
 * documents and answers with a JSON result. The request parameters first set the target workspace,
 * the document super class and the files, and setDocuments reads the super class before the files
 * are stored. processAction checks login and the upload flag, then assigns author, workspace and
 * tracking to each document before validating and creating them. Class lookup overrides replace
 * the caller's class with the chosen super class.
 */
package com.daldator.jcms.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handler for the pubChooser.jsp upload of multiple xmlHttpRequest
 */
public class PubChooserUploadHandler extends JcmsUploadFormHandler {

  private static final Logger LOGGER = Logger.getLogger(PubChooserUploadHandler.class);

  /**
   * Upload action flag
   */
  private boolean             opUpload;

  /**
   * The JSON text holding a PubChooserActionResult. It is set whenever processAction returns true.
   */
  private String              jsonResponse;

  protected File[]            documents;
  List<FileDocument>          fileDocuments = new ArrayList<FileDocument>();
  private Workspace           documentWorkspace;
  private Class               documentSuperClass;

  /**
   * Files are stored and read back under this one field name.
   */
  private static final String FIELD_NAME    = "documents"; // Unique field name

  @Override
  public boolean processAction() throws IOException {
    // check if the user is logged
    if (!isLogged()) {
      // An anonymous request still returns true, with an error JSON instead of a silent failure.
      PubChooserActionResult result = new PubChooserActionResult();
      result.setActionStatus(PubChooserActionStatus.ERROR);
      result.setMessage(glp("jcmsplugin.explorer.app.warning-msg.no-logged"));
      setJsonResponse(actionToJSon(result));
      return true;
    }

    // Validate the upload parameters
    if (!validateUpload()) {
      // Without the upload flag the action returns false and leaves the JSON response unset.
      return false;
    }

    return processUpload();
  }

  /**
   * true if all the parameter check pass
   * false else.
   */
  private boolean validateUpload() {
    return isOpUpload();
  }

  /**
   * Try a upload and return the result of the Explorer.
   */
  private boolean processUpload() {
    String dataId = "";
    ControllerStatus status = new ControllerStatus(glp("jcmsplugin.explorer.action-message.failed-upload"));
    Map<String, Object> contextMap = new HashMap<String, Object>();
    // Passed to document creation as the "isSilentWrite" context flag.
    contextMap.put("isSilentWrite", true);
    List<? extends FileDocument> docs = getFileDocuments(FIELD_NAME);
    for (FileDocument df : docs) {
      df.setAuthor(getLoggedMember());
      df.setWorkspace(getAvailableDocumentWorkspace());
      // Tracking is enabled per document class, so mixed uploads may differ.
      if (ReaderTrackerManager.getInstance().isTypeReaderTracked(df.getClass())) {
        df.setTracked(true);
      }
    }

    PubChooserActionResult result = new PubChooserActionResult();
    // If document is valid, lets create it
    if (validateUploadedFileDocument(docs, getLoggedMember()) && createUploadedFileDocument(docs, getLoggedMember(), contextMap)) {
      result.setActionStatus(PubChooserActionStatus.OK);
      if (Util.notEmpty(dataId)) {
        result.setData(Util.getHashMap("dataId", dataId));
      }
      setJsonResponse(actionToJSon(result));
      return true;
    }
    result.setActionStatus(PubChooserActionStatus.ERROR);
    // A "FORBIDDEN" message is replaced with the localized "msg.forbidden" text. Otherwise the
    // status message is shown as is.
    result.setMessage(("FORBIDDEN".equals(status.getMessage(getUserLang())) ? glp("msg.forbidden") : status.getMessage(getUserLang())));
    setJsonResponse(actionToJSon(result));
    return true;
  }

  @Override
  protected Class<? extends FileDocument> getFileDocumentClass(Class<? extends FileDocument> fileDocumentClass, Member member, Workspace workspace) {
    // Ignores the caller's class and routes through the four argument form with the chosen super
    // class.
    return getFileDocumentClass(getAvailableDocumentSuperClass(), member, workspace, FIELD_NAME);
  }

  @Override
  protected Class<? extends FileDocument> getFileDocumentClass(Class<? extends FileDocument> fileDocumentClass, Member member, Workspace workspace, String fieldName) {
    // Whatever class the caller passes, the stored document super class is used. It is null when
    // the parameter was missing or unknown.
    return super.getFileDocumentClass(getAvailableDocumentSuperClass(), member, workspace, fieldName);
  }

  /***************************************************************************
   *                       ** ACCESSORs ** GETTERs & SETERs                  *
   ***************************************************************************/

  public boolean isOpUpload() {
    return opUpload;
  }

  public void setOpUpload(boolean opUpload) {
    this.opUpload = opUpload;
  }

  public String getJsonResponse() {
    return jsonResponse;
  }

  public void setJsonResponse(String jsonResponse) {
    this.jsonResponse = jsonResponse;
  }

  private String actionToJSon(PubChooserActionResult actionResult) {
    ObjectMapper mapper = new ObjectMapper();
    String resultJson = "";
    try {
      // On a JsonProcessingException the empty string is returned.
      resultJson = mapper.writeValueAsString(actionResult);
    } catch (JsonProcessingException e) {} // Should not happen
    return resultJson;
  }

  /**
   * Its getters become the JSON keys actionStatus, message and data.
   */
  public class PubChooserActionResult {
    public PubChooserActionResult() {}

    public PubChooserActionResult(PubChooserActionStatus actionStatus) {
      setActionStatus(actionStatus);
    }

    public PubChooserActionResult(PubChooserActionStatus actionStatus, String message) {
      setActionStatus(actionStatus);
      this.message = message;
    }

    private PubChooserActionStatus actionStatus = PubChooserActionStatus.OK;
    private String                 message;
    private Map<String, Object>    data;

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public PubChooserActionStatus getActionStatus() {
      return actionStatus;
    }

    public void setActionStatus(PubChooserActionStatus actionStatus) {
      this.actionStatus = actionStatus;
    }

    public Map<String, Object> getData() {
      return data;
    }

    public void setData(Map<String, Object> data) {
      this.data = data;
    }
  }

  public enum PubChooserActionStatus {
    /**
     * The codes match the HTTP success and server error codes.
     */
    OK(200), ERROR(500);
    private int statusCode;

    PubChooserActionStatus(int statusCode) {this.statusCode = statusCode;}

    public int getStatusCode() {
      return statusCode;
    }
  }

  /**
   * This method is setter for documents and documentSuperClass
   * @param documents
   */
  public void setDocuments(String[] documents) {
    // The super class is read from the request before the files are stored, so later class lookups
    // see it.
    setDocumentSuperClass(HttpUtil.getUntrustedStringParameter(getRequest(), "documentSuperClass", null));
    setFileDocuments(FIELD_NAME, documents);
  }

  /**
   * This method is setter for DocumentWorkspace
   * @param documentWorkspace
   */
  public void setDocumentWorkspace(String documentWorkspace) {
    // The id is resolved through the channel. What an unknown id yields depends on
    // channel.getWorkspace.
    this.documentWorkspace = channel.getWorkspace(documentWorkspace);
  }

  public Workspace getAvailableDocumentWorkspace() {
    return this.documentWorkspace;
  }
  
  public Class getAvailableDocumentSuperClass() {
    return this.documentSuperClass;
  }

  /**
   * Resolves the document super class from its name; unknown names are ignored.
   * @param documentSuperClass
   */
  public void setDocumentSuperClass(String documentSuperClass) {
    try {
      // An unknown or missing name leaves the previous value in place.
      this.documentSuperClass = channel.getClass(documentSuperClass);
    } catch (ClassNotFoundException e) {}
  }

}
