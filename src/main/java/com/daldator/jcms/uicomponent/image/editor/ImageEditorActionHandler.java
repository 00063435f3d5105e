/*
 * Handles the image-editor upload action and leaves its answer as a JSON string in jsonResponse.
 * processAction first checks that an upload is in progress with a file name and an id. If all
 * three are present, the upload is stored and a success message with the file name and id is
 * serialized. If any is missing, an error message is serialized and the parent handler's
 * processAction runs instead.
 */
package com.daldator.jcms.uicomponent.image.editor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.upload.DocUploadHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Map;

/**
 * Handler used to process with image-editor ajax action.
 * <p>
 *
 */
public class ImageEditorActionHandler extends DocUploadHandler {
  private String jsonResponse;

  /**
   * Resolves param through channel.getData to a FileDocument and stores it in the inherited
   * document field.
   */
  public void setDocument(String param) {
    document = channel.getData(FileDocument.class, param);
  }

  @Override
  public boolean processAction() throws IOException {

    if (validateUpload()) {
      return processUpload();
    }
    // Reached only when validation failed, so jsonResponse already holds the error message.
    return super.processAction();
  }

  /**
   * Checks run in order: upload flag, then file name, then id. The first one missing writes a
   * message-only error JSON and ends the check.
   */
  private boolean validateUpload() {
    ImageEditorActionResult actionResult = new ImageEditorActionResult();
    if (!isUploading()) {
      actionResult.setMessage("Missing opUpload parameter");
      setJsonResponse(actionToJSon(actionResult));
      return false;
    }
    if (Util.isEmpty(getAvailableFilename())) {
      actionResult.setMessage("Missing file parameter");
      setJsonResponse(actionToJSon(actionResult));
      return false;
    }
    if (Util.isEmpty(getId())) {
      actionResult.setMessage("Missing id parameter");
      setJsonResponse(actionToJSon(actionResult));
      return false;
    }
    return true;
  }

  private boolean processUpload() {
    // An empty return from handleUpload counts as success. Otherwise no response is stored here,
    // yet true is still returned.
    if (Util.isEmpty(handleUpload())) {
      ImageEditorActionResult actionResult = new ImageEditorActionResult();
      actionResult.setMessage(JcmsUtil.glp(channel.getCurrentUserLang(), "image-editor.updated.message"));

      // The response data maps filename to the uploaded document's file name and dataId to the
      // request id.
      Map<String, Object> data = Util.getHashMap("filename", getAvailableFileDocument().getFilename());
      data.put("dataId", getId());
      actionResult.setData(data);

      setJsonResponse(actionToJSon(actionResult));
    }

    return true;
  }

  public String getJsonResponse() {
    return jsonResponse;
  }

  public void setJsonResponse(String jsonResponse) {
    this.jsonResponse = jsonResponse;
  }

  /**
   * A serialization failure yields an empty string rather than an exception.
   */
  private String actionToJSon(ImageEditorActionResult actionResult) {
    ObjectMapper mapper = new ObjectMapper();
    String json = "";
    try {
      json = mapper.writeValueAsString(actionResult);
    } catch (JsonProcessingException e1) {
    }

    return json;
  }

  /**
   * Jackson serializes this through its getters as message and data. data stays null for error
   * responses.
   */
  public static class ImageEditorActionResult {

    private String message;
    private Map<String, Object> data;

    public Map<String, Object> getData() {
      return data;
    }

    public void setData(Map<String, Object> data) {
      this.data = data;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }
  }
}
