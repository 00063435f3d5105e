package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.upload.FileUploadOptions;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcms.wysiwyg.WysiwygManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.restlet.data.Status;

/**
 * Abstract JCMS form handler.
 *
 */
public abstract class JcmsFormHandler extends JcmsJspContext implements JcmsConstants {
  
  public static final String REVISION = "$Revision: 136196 $";

  /**
   * Logger of this class.
   */
  private static final Logger logger = Logger.getLogger(JcmsFormHandler.class);
  
  //
  // Redirect attributes
  //
  /*** The Redirect URL after Save (possibly unencoded) */
  protected String redirect = "";
  
  /*** Don't redirect to the URL after validation */
  protected boolean noRedirect = false;
  
  /*** Never send a Redirect to the client */
  protected boolean noSendRedirect = false;
  
  /*** Redirect to the URL on closePopup. Default is to redirect before closing the popup */
  protected boolean redirectOnClosePopup = false;
  
  /*** The WS is directly forced (through setWorkspace) */
  protected boolean workspaceForced = false;
  
  //
  // Edition -- Popup Edition Attributes
  //
  /*** The Form Work is in a popup edition */
  protected boolean popupEdition = false;

  /**
   * Names of the fields being edited. Empty means the whole form is edited.
   */
  protected HashSet<String> editFieldSet = new HashSet<>();

  //
  // Extensions of the form handler
  //
  /*** Context map for controllers, see getControllerContext() */
  protected HashMap<String, Object> contextMap;

  //
  // MultiStep Form Attributes
  //
  
  /*** Current step in the MultiStep Form */
  protected int formStep;
  
  /*** JSP Annotation tag for operation */
  protected boolean op;
  
  /*** JSP Annotation tag for operation (opPrevious) */
  protected boolean opPrevious;
  
  /*** JSP Annotation tag for operation (opNext) */
  protected boolean opNext;
  
  /*** JSP Annotation tag for operation (opFinish) */
  protected boolean opFinish;
  
  //
  // CRSF validation
  //
  protected boolean csrfValidationEnabled = true;
  
  /**
   * Called before validation.
   */
  protected void init() {}
  
  /**
   * Validates form operations. Called if all fields have been
   * successfully set.
   * 
   * @return true if the form operation was completed and should be redirected
   * @exception java.io.IOException exception occurred while redirecting page
   */
  public final boolean validate() throws IOException {
    init();

    // The CSRF check runs after init(), so init() can still change csrfValidationEnabled.
    // processAction() is never reached when the check fails.
    if (csrfValidationEnabled && !validateCSRF()) {
      if (mustSendForbiddenOnCSRF()) {
        sendForbidden();
        // Returns true so the caller treats the request as finished, just as after a redirect.
        // Returning false hands control back as a failed validation carrying the CSRF message.
        return true;
      }
      return false;
    }
    boolean result = processAction();
    return afterValidation(result);
  }
  
  /**
   * If a Cross-Site Request Forgery error is detected, may addMsg the appropriate error message, and return false.<br/>
   * Returns true if no CSRF issue has been detected.<br/>
   * CSRF protection can be disabled by overriding this {@code validateCSRF()} method to return true in the FormHandler concerned.
   */
  protected boolean validateCSRF() {
    if (HttpUtil.isCSRFEnabled()) {
      // The check applies only when at least one operation parameter is present. A request with no
      // operation always passes.
      List requestedOperations = getRequestedOperations();
      if(Util.notEmpty(requestedOperations) && !checkCSRF()) {
        // The flag is shared by every handler validating the same request, so the warning and the
        // analytics event happen once.
        if (request.getAttribute("jcms.validate-csrf-failed") != null) {
          // The validation has already failed for another handler: don't add the message again.
          return false;
        }
        request.setAttribute("jcms.validate-csrf-failed", Boolean.TRUE);
        
        if (!RestUtil.isRest(request)) {
          addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("msg.security.csrf", Util.join(requestedOperations, ","), ServletUtil.getRequestId(request))));
        } else {
          response.setStatus(Status.CLIENT_ERROR_FORBIDDEN.getCode());
        }
        // An analytics failure is only logged and does not change the outcome of the check.
        try {
          EventData data = new EventData("core", "CSRF_ERROR");
          AnalyticsManager.appendEventData(data, request);
        } catch (Exception e) {
          logger.warn(e.getMessage(), e);
        }
        return false;
      }
    }
    return true;
  }
  
  /**
   * If overridden and returns false, {@code sendForbidden()} will <b>not</b> be called when CSRF check fails.
   */
  protected boolean mustSendForbiddenOnCSRF() {
    // Returning false makes validate() return false on a CSRF failure without sending 403.
    return true;
  }

  private List<String> getRequestedOperations() {
    List list = new ArrayList();
    Enumeration parameterNames = request.getParameterNames();
    while(parameterNames.hasMoreElements()) {
      String p = (String) parameterNames.nextElement();
      // Pattern for named operations : 'opXxxxxx'
      if(p.matches("op[A-Z].*") && !"opSearch".equals(p)) {
        // The names are HTML encoded because they are inserted into the user message at 155.
        list.add(HttpUtil.encodeForHTML(p));
      }
    }
    return list;
  }
  
  /**
   * Called after {@link #processAction()} has been called.
   * 
   * @param r return value of {@link #processAction()}
   * @return new return value of {@link #validate()}
   * @throws IOException exception occurred while redirecting page
   */
  protected boolean afterValidation(boolean r) throws IOException {
    return r;
  }
  
  /**
   * Custom action to process. Called when all steps of this form had been 
   * validated
   * 
   * @return <code>true</code> if this form must redirect to another page
   * @throws java.io.IOException Cannot redirect, maybe because the response is committed
   */
  public boolean processAction() throws IOException {
    return false;
  }
  
  /** 
   * Gets the language of the main field, default is channel.getLanguage()
   * */
  public String getAvailableMainLanguage() {
    return channel.getLanguage();
  }
  
  //
  // Manage the different buttons
  //

  /*** Test for the manage Cancel button @return true by default */
  public boolean showCancelButton() {
    return true;
  }
  
  /**
   * Test for manage the Next button. By default this is NON
   * {@link #showFinishButton()}.
   */
  public boolean showNextButton() {
    return !showFinishButton();
  }
  
  /** The previous button */
  public boolean showPreviousButton() {
    return formStep > 0;
  }
  
  /** Test for the manage Finish button. By default for the last step */
  public boolean showFinishButton() {
    // With the default single step, step 0 is the last step, so Finish is shown and Next is
    // hidden.
    return formStep == getFormStepCount() - 1;
  }
  
  //
  // MultiStep Form management
  //
  
  /** Number of step in the form 
   * */
  public int getFormStepCount() {
    return 1;
  }
  
  /** Is the step a link */
  public boolean isFormStepClickable() {
    return false;
  }
  
  /** Prefix Properties for Steps */
  public String getFormStepPrefixProp() {
    return "";
  }
  
  /** Label for Finish */
  public String getFormStepFinishLabel() {
    return "ui.com.btn.finish";
  }
  
  /** 
   * Display steps labels
   * */
  public String[] getFormStepLabels(String kpropMsg) {
    int nbStep = getFormStepCount();
    if (nbStep < 2) {
      // Fewer than two steps yields a single unlocalized key, such as "step.1" for the prefix
      // "step.". Otherwise each label is glp(kpropMsg, prefix + i) for i = 0 to n - 1.
      return new String[]{getFormStepPrefixProp()+1};
    } else {
      String[] ret = new String[nbStep];
      for (int i = 0 ; i < nbStep ; i++) {
        ret[i] = JcmsUtil.glp(kpropMsg, getFormStepPrefixProp()+i);
      }
      return ret;
    }
  }
  
  /** Get all hiddenFields required for the step
   * Default implementation is a blank String. This allow to override in this way :
   * String ret = super.getFormStepHiddenFields();
   * add other parts for this field
   * return ret;
   * */
  public String getFormStepHiddenFields() {
    return "";
  }
  
  /** Get current step
   * */
  public int getFormStep() {
    return formStep;
  }

  /** Set current step
   * @param step current step
   */
  public void setFormStep(int step) {
    this.formStep = step;
  }

  //
  // MulitStep Actions
  //
  
  protected boolean validatePrevious() throws IOException {
    return opPrevious;
  }
  
  protected boolean performPrevious() throws IOException {
    // No redirect is requested, so the form is shown again at the new step. No bounds check is
    // made here.
    formStep--;
    return false;
  }
  
  protected boolean validateNext() throws IOException {
    return opNext;
  }
  
  protected boolean performNext() throws IOException {
    formStep++;
    return false;
  }
  
  protected boolean validateFinish() throws IOException {
    if (!opFinish) {
      return false;
    }
    // Moves formStep past the last step. With 3 steps, finishing at step 2 leaves it at 3, so
    // showFinishButton() becomes false.
    formStep++;
    return true;
  }
  
  protected boolean performFinish() throws IOException {
    return false;
  }
  
  /**
   * JcmsFormHandler implementation of getWorkspace : not setting
   * it if workspace is forced
   * 
   * @see com.daldator.jcms.context.JcmsJspContext#getWorkspace()
   */
  @Override
  public Workspace getWorkspace() {
    // The workspace is resolved lazily and cached once found. When forced, a null workspace stays
    // null and never falls back to the request.
    if ((workspace == null) && !workspaceForced) {
      if (request == null) {
        // Without a request nothing is cached, so a later call made with a request can still
        // resolve the workspace.
        return workspace;
      }
      workspace = super.getWorkspace();
    }
    return workspace;
  }

  public boolean isWorkspaceForced() {
    return workspaceForced;
  }
  
  /**
   * Sets the workspace and records the fact that the workspace value is forced
   */
  public void setWorkspace(Workspace workspace) {
    if (logger.isDebugEnabled()) {
      logger.debug("Setting Workspace: "+workspace);
    }
    this.workspace = workspace;
    this.workspaceForced = true;
  }

  /**
   * Supports the 'ws' property, but not if workspace value is already forced
   */
  public void setWs(String name) {
	if (!workspaceForced) {
      if (logger.isDebugEnabled()) {
        logger.debug("Setting WS: "+name);
      }
      // Goes through setWorkspace, so even a null result marks the workspace forced, and later
      // "ws" values are ignored.
      setWorkspace(channel.getWorkspace(name));
    }
  }
  
  /**
   * Redirects to the given <code>url</code>.<br/>
   * The redirect URL ({@link #getRedirect()}) is used instead if <code>preferRedirect</code> is <code>true</code>
   * and the redirect URL is not empty.
   *  */
  public void sendRedirect(String url, boolean preferRedirect) throws IOException {
    // Returns before anything else, so neither the "redirect" attribute nor the response is
    // touched.
    if (noRedirect) {
      return;
    }
    
    HttpServletRequest  req  = getRequest();
    HttpServletResponse resp = getResponse();
    
    String ref = getRedirect();
    if (preferRedirect && Util.notEmpty(ref)) {
      url = ref;
    }
     
    // Special URL management
    if (!HttpUtil.isValidHttpUrl(url)) {
      JcmsUtil.logSecurityIssue(logger, "Redirect attempt to invalid URL '"+url+"'. User will be redirected to webapp root. Update configuration if URL should be authorized (see javadoc for HttpUtil.isValidHttpUrl()).");
      url = ServletUtil.getBaseUrl(req);
    }
    // Check if the URL is relative and add the baseUrl if needed
    if (!URLUtils.isAbsoluteUrl(url) && !url.startsWith("/")) {
      url = ServletUtil.getBaseUrl(req) + url;
    }
    
    // Check if the forceRedirect attribute was set
    String forceRedirect = (String) req.getAttribute("forceRedirect");
    if (Util.notEmpty(forceRedirect)) {
      url = forceRedirect;
    }
    
    if (channel.isReverseProxyEnabled()) {
      url = channel.processReverseProxyRedirect(req, url);
    }
    
    // Check if URL is already wrapped
    boolean wrappedUrl = (url != null) && ((url.indexOf("makeLink2.jsp") != -1)  || (url.indexOf("jcore/closePopup.jsp") != -1));

    //  Check if we are in a popup
    if (popupEdition && !wrappedUrl && !Util.toBoolean(req.getAttribute("ignoreClosePopup"), false)) {
      String closePopupUrl = getClosePopupUrl();
      if (url != null) {
        String key = (redirectOnClosePopup) ? "redirect" : "redirectNoClose";
        closePopupUrl = URLUtils.buildUrl(closePopupUrl, Util.getHashMap(key, new String[]{url}));
      }
      url = closePopupUrl;
    }
    // Save redirect URL in the request attribute
    req.setAttribute("redirect", url);
    
    boolean include = req.getAttribute("javax.servlet.include.request_uri") != null;
 
    boolean committed = resp.isCommitted();
    boolean isRest = RestUtil.isRest(req);
    /* 
     * Only send the redirection if it is not disabled,
     * not in an include, not in a REST request
     * and if the response is not committed
     */
    if (!noSendRedirect && !include && !committed && !isRest) {
      String redirectUrl = ServletUtil.unescapeAmpersand(url);
      
      // Get HTTP status code to issue a redirect
      // Default is 302 Found.
      int redirectStatusCode = channel.getIntegerProperty("channel.redirect", HttpServletResponse.SC_FOUND);
      
      // Override the redirect status code if it is a front office redirect
      if (Util.toBoolean(req.getAttribute("inFO"), false)) {
        redirectStatusCode = channel.getIntegerProperty("channel.redirect.front-office", redirectStatusCode);
      }
      
      // Override the redirect status code by the force-redirect-status-code attribute
      int forceRedirectStatusCode = Util.toInt(req.getAttribute("force-redirect-status-code"), -1);
      if (forceRedirectStatusCode > 0) {
        redirectStatusCode = forceRedirectStatusCode;
      }
      
      // Commit the current transaction before redirecting
      if (HibernateUtil.hasActiveTransaction()) {
        // Commits the work done so far before the client is redirected, then opens a new
        // transaction so code running after this method still has an active one.
        HibernateUtil.commitTransaction();
        HibernateUtil.beginTransaction();
      }

      resp.setStatus(redirectStatusCode);
      // Status and Location are set directly instead of calling resp.sendRedirect, so the response
      // is not committed here. The URL was already unescaped at 452.
      resp.setHeader("Location", redirectUrl);
    }
  }
  
  /** The URL of the close popup page */
  protected String getClosePopupUrl() {
    return ServletUtil.getBaseUrl(request) + "jcore/closePopup.jsp";
  }
  
  /** Call <code>sendRedirect()</code> with <code>preferRedirect</code> option to false */
  @Override
  public void sendRedirect(String url) throws IOException {
    sendRedirect(url, false);
  }
  
  /**
   * Getter on redirect
   * 
   * @return the redirection URL
   */
  public String getRedirect() {
    return redirect;
  }
  
  /**
   * Setter on redirect
   * 
   * @param url the redirection URL (maybe unencoded)
   */
  public void setRedirect(String url) {
    // An invalid URL leaves redirect null. Only a non-null input that was rejected is logged.
    redirect = HttpUtil.validateHttpUrl(url);
    if (url != null && redirect == null) {
      JcmsUtil.logSecurityIssue(logger, "Invalid 'redirect' URL parameter : '"+url+"'. Update configuration if URL should be authorized (see javadoc for HttpUtil.isValidHttpUrl()).");
    }
  }
  
  /**
   * Getter for the modal redirect URL.
   * @return null by default
   */
  public String getModalRedirect() {
    return null;
  }
  
  public void setNoRedirect(boolean b) {
    noRedirect = b;
  }
  
  public void setNoSendRedirect(boolean bool) {
    noSendRedirect = bool;
  }
  
  /**
   * Set if the redirection occurs on popup opening or closing
   * @param bool true redirection is performed at the closing
   */
  public final void setRedirectOnClosePopup(boolean bool) {
    redirectOnClosePopup = bool;
  }
  
  /** @return true if the redirection occurs on popup closing*/
  public final boolean getRedirectOnClosePopup() {
    return redirectOnClosePopup;
  }

  /**
   * Helper method to process the result ControllerStatus of calls to
   * Controller.init(), Controller.preValidate() & Contoller.postValidate().
   * <p>
   * If the status is FAIL_FORBIDDEN, sendForbidden() is called. If the status
   * is FAIL, the status message is displayed in a margin message. Display is
   * done using the language of the logged member.
   *
   * @param cs the ControllerStatus to process
   * @return true if the status is PASS, otherwise false
   * @exception java.io.IOException exception occurred while redirecting page
   */
  protected boolean processStatus(ControllerStatus cs) throws IOException {
    if (!cs.hasFailed()) {
      // Success !
      return true;
    }

    // A forbidden status takes precedence and adds no message.
    if (cs.isForbidden()) {
      sendForbidden();
      return false;
    }

    // REST requests keep the failed status in a request attribute and still receive the warning
    // message.
    if (RestUtil.isRest(request)) {
      request.setAttribute("failedControllerStatus", cs);
    }
    // Error
    addMsg(new JcmsMessage(JcmsMessage.Level.WARN, cs.getMessage(getUserLang())));
    return false;
  }

  /**
   * Helper method to prepare and get a context Map.
   *
   * @return the context HashMap (created on first call) containing "request", "response", "loggedMember" and "formHandler" entries
   */
  protected HashMap<String, Object> getControllerContext() {
    // The map is built on first use, so it holds the request, response and member as they were at
    // that moment.
    if (contextMap == null) {
      contextMap = new HashMap<>();
      contextMap.put("request", request);
      contextMap.put("response", response);
      contextMap.put("loggedMember", loggedMember);
      contextMap.put("formHandler", this);
    }

    return contextMap;
  }

  /**
   * check if at least one boolean value for the given fieldName is submitted.
   *
   * @return True when the boolean value is missing
   */
  protected boolean isFieldMissing(String fieldName) {
    return !HttpUtil.hasParameter(request, fieldName);
  }

  public void setPopupEdition(boolean popupEd) {
    popupEdition = popupEd;
  }

  public boolean isPopupEdition() {
    return popupEdition;
  }

  public void setEditField(String[] s) {
    for (int i = 0; i < s.length; i++) {
      editFieldSet.add(s[i]);
    }
  }

  public HashSet<String> getEditFieldSet() {
    return editFieldSet;
  }

  public boolean isFieldEdition(String field) {
    // An empty set means every field is editable. setEditField only adds names and never clears
    // the set.
    if (Util.isEmpty(editFieldSet)) {
      return true;
    }

    return editFieldSet.contains(field);
  }

  public boolean isPartialFieldEdition() {
    return Util.notEmpty(editFieldSet);
  }
  
  /**
   * Update the filenames of the uploaded files in the given field values.
   * The form is assumed to be a multi-part form.
   * @see FileUploadOptions utility class 
   */
  protected void updateUploadedFields(String name, String[] values, FileUploadOptions options) {
    // Values are updated in place. "MultipartUpload" placeholders are replaced in order by the
    // uploaded file names, and by "" when an upload entry is null.
    if (Util.isEmpty(values)) { return; } // Case where the field is not part of the form
    List uploaded = getUploadedFiles(name, options);
    if (uploaded == null) { return; } // No uploaded files
    // Process the values and replace the place-holders
    int uploadedIndex = 0;
    for (int i = 0; i < values.length; i++) {
      if ("MultipartUpload".equals(values[i]) && uploaded.size() > uploadedIndex) { // If the value of the field is "MultipartUpload"
        DocUploadInfo info = (DocUploadInfo) uploaded.get(uploadedIndex++);
        values[i] = (info != null) ? info.getFilename() : "";
      }
    }
  }

 /** 
  * Update the filename of the uploaded file in the given field value.
  * The form is assumed to be a multi-part form.
  * 
  * @deprecated use #updateUploadedFields(String, String[], FileUploadOptions) instead
  */
  @Deprecated
  protected String updateUploadedField(String fieldName, String value, boolean asDocument, boolean withPrefix) {
    if (Util.isEmpty(value)) { return value; } // Case where the field is not part of the form
    // Anything other than the upload placeholder is returned unchanged.
    if (!"MultipartUpload".equals(value)) { return value; } // Value is not an upload place-holder
    DocUploadInfo info = (DocUploadInfo) getUploadedFile(fieldName, asDocument, withPrefix); // Get uploaded file
    return (info != null) ? info.getFilename() : "";
  }
  
  /** 
   * Update the filenames of the uploaded files in the given field values.
   * The form is assumed to be a multi-part form.
   * This method calls {@link #updateUploadedFields(String, String[], FileUploadOptions)}
   */
  protected void updateUploadedFields(String fieldName, String[] values, boolean asDocument, boolean withPrefix) {
    FileUploadOptions options = new FileUploadOptions().setFileDocument(asDocument);
    updateUploadedFields(fieldName, values, options);
  }

  //
  // Protected Helper methods for form handlers field values
  //
    
  /*** Extract the ML Main Value from the given value array */
  protected String getMainLangValue(String[]arr, boolean isTrim, boolean html) {
    if (arr == null) {
      return null;
    }
    
    // An empty array or a null first value gives "". Trimming happens before HTML escaping.
    String mainLang = arr.length == 0 ? null : arr[0];
    if (mainLang == null) {
      mainLang = "";
    }
    if (isTrim) {
      mainLang = mainLang.trim();
    }
    if (html) {
      return JcmsUtil.escapeHtml(mainLang);
    }
    return mainLang;
  }

  /**
   *  Extract the ML value map from the given value array 
   *  return null on null arr, 
   *  if arr.length < 2 return null 
   * */
  protected HashMap<String, String> getMLMap(String[] arr, boolean isTrim, boolean html) {
    if(arr == null) { 
      return null;
    }
    
    String[] trimArray = Util.trim(arr);
    // With fewer than two entries there is no value for another language, so null is returned
    // rather than an empty map.
    if (trimArray.length < 2) {
      return null;
    }
    
    HashMap<String, String> ret = new HashMap<>();
    List<String> otherLang = channel.getOtherLanguageList(); 
    // Index 0 holds the main language. Index i maps to getOtherLanguageList().get(i - 1). Extra
    // values are ignored, and languages without a value are absent from the map.
    for (int i = 1 ; i < trimArray.length && i-1 < otherLang.size(); i ++) {
      String v = trimArray[i];
      if (v == null) {
        v = "";
      }
      if (isTrim) {
        v = v.trim();
      }
      if (html) {
        v = JcmsUtil.escapeHtml(v);
      }
      ret.put(otherLang.get(i-1), v);
    }
    
    return ret;
  }

  /**
   * extract the main value array
   */
  protected String[] getMainLangValueArray(String[] arr, boolean isTrim, boolean html) {
    if(arr == null) { 
      return null;
    }
    
    List<String> inputList = new ArrayList<>();
    
    // Example: with 2 languages and 6 submitted values, the first 3 values are the main language
    // block.
    int mainLangSize = arr.length/channel.getLanguageList().size();
    
    for (int i = 0 ; i < mainLangSize ; i++) {
      String v = arr[i];
      if (v == null) {
        v = "";
      }
      if (isTrim) {
        v = v.trim();
      }
      if (html) {
        v = JcmsUtil.escapeHtml(v);
      }
      inputList.add(v);
    }
    return Util.trimStringArray(inputList.toArray(new String[0]));
    }

  /**
   * get ML map for array values
   */
  protected HashMap<String, String[]> getMLMapArray(String[] arr, boolean isTrim, boolean html) {
    // Returns null when every value is null or empty, so a field left blank in all languages
    // yields no map.
    if(arr == null || Util.isEmpty(Util.join(arr, ""))) { 
      return null;
    }
    
    List<String> inputList = new ArrayList<>();
    // Integer division, so any remainder values are ignored.
    int langMainSize = arr.length/channel.getLanguageList().size();
    
    HashMap<String, String[]> otherLangValues = new HashMap<>();
    
    List<String> otherLang = channel.getOtherLanguageList();
    
    for (int i = 1 ; i < arr.length && i-1 < otherLang.size(); i ++) {
      inputList.clear();
      
      for (int j = 0; j < langMainSize; j++) {
        
        // Values are stored in one block per language, main language first. Example with 3
        // languages and 6 values: langMainSize is 2, so the first other language takes arr[2] and
        // arr[3] and the second takes arr[4] and arr[5].
        String v = arr[i*langMainSize + j];
        if (v == null) {
          v = "";
        }
        if (isTrim) {
          v = v.trim();
        }
        if (html) {
          v = JcmsUtil.escapeHtml(v);
        }
        inputList.add(v);
      }
      
      otherLangValues.put(otherLang.get(i-1), Util.trimStringArray(inputList.toArray(new String[0])));
    }
    
    return otherLangValues;
    }
  
  /**
   * Cleans the form value to ensure security of the given field on the front-office.
   * <p>
   * Supports escaped and 1.x JHTML.
   *
   * @param field the JCMS field (used to determine JHTML elements)
   * @param input the original value of the field
   * @return the cleaned value of the field
   */
  public final static String[] sanitize(TypeFieldEntry field, String[] input) {
    if (input == null) {
      return null;
    }
    // The output has the same length as the input, and null entries stay null.
    String[] sanitized = new String[input.length];
    int count = 0;
    for (String value : input) {
      sanitized[count++] = sanitize(field, value);
    }
    return sanitized;
  }
  
  /**
   * Cleans the form value to ensure security of the given field on the front-office.
   * <p>
   * Supports escaped and 1.x JHTML.
   *
   * @param field the JCMS field (used to determine JHTML elements)
   * @param input the original value of the field
   * @return the cleaned value of the field
   */
  public final static String sanitize(TypeFieldEntry field, String input) {
    if (input == null) {
      return null;
    }

    String output;
    // JHTML is cleaned but not trimmed or escaped. Other values are trimmed unless the field
    // disables it, and escaped unless the field disables it. A null field means both trim and
    // escape.
    if (JHTMLUtils.isJHTML(field, input)) {
      // JHTML - try to clean
      output = WysiwygManager.cleanHtml(input, null); 
    } else 
    // Not JHTML - escape and trim if necessary
    {
      // Trim if needed
      if (field == null || field.trim()) {
        input = input.trim();
      }
      // Escape HTML if needed
      if (field != null) {
        output = field.escapeHtml() ? JcmsUtil.escapeHtml(input) : input;
      } else {
        output = JcmsUtil.escapeHtml(input);
      }
    }
    return output;
  }
  
  protected static String getMonolingualValue(TypeFieldEntry field, String[] inputValues) {
    if (inputValues == null) {
      return null;
    }
    String mainLang = inputValues.length == 0 ? null : inputValues[0];
    // A null first value gives "" without sanitizing. Unlike getMainLangValue, trimming and
    // escaping follow the field settings.
    if (mainLang == null) {
      return "";
    }
    return sanitize(field, mainLang);
  }
  
  protected static String[] getMonolingualValueArray(TypeFieldEntry field, String[] inputValues) {
    if (inputValues == null) {
      return null;
    }
    
    List<String> list = new ArrayList<>();
    for (String object : inputValues) {
      // Null entries become "" before the array is trimmed.
      String v = object != null ? sanitize(field, object) : "";
      list.add(v);
    }
    return Util.trimStringArray(list.toArray(new String[list.size()]));
  }
  
  //
  // Multilingual helpers
  //

  /**
   * Retrieves the values for the default language from the form elements,
   * cleaned to ensure their security on the front-office.
   * <p>
   * Supports escaped and 1.x JHTML.
   *
   * @param field the JCMS field (used to determine JHTML elements)
   * @param inputValues the values of the field from the request
   * @return the cleaned multilingual values of the field for the default language.
   * @see #getMonolingualValue(TypeFieldEntry, String[])
   */
  public static String getMultilingualMainValue(TypeFieldEntry field, String[] inputValues) {
    return getMonolingualValue(field, inputValues);
  }
  
  /**
   * Retrieves the values for other languages from the form elements, cleaned
   * to ensure their security on the front-office.
   * <p>
   * Supports escaped and 1.x JHTML.
   *
   * @param field the JCMS field (used to determine JHTML elements)
   * @param inputValues the values of the field from the request
   * @return the cleaned multilingual values of the field for secondary
   *         languages.
   * @see #getMonolingualValue(TypeFieldEntry, String[])
   */
  public static HashMap<String, String> getMultilingualMLMap(TypeFieldEntry field, String[] inputValues) {
    if (inputValues == null) {
      return null;
    }
    String[] trimArray = Util.trim(inputValues);
    if (trimArray.length < 2) {
      return null;
    }
    HashMap<String, String> ret = new HashMap<>();
    List<String> otherLang = channel.getOtherLanguageList();
    for (int i = 1; i < trimArray.length && i - 1 < otherLang.size(); i++) {
      String v = trimArray[i];
      // Same language mapping as getMLMap, with each value sanitized according to the field.
      v = v != null ? sanitize(field, v) : "";
      ret.put(otherLang.get(i - 1), v);
    }
    return ret;
  }

  /**
   * Retrieves the values for the default language from the form elements of a multivalued-fields,
   * cleaned to ensure their security on the front-office.
   * <p>
   * Supports escaped and 1.x JHTML.
   *
   * @param field the JCMS field (used to determine JHTML elements)
   * @param inputValues the values of the field from the request
   * @return the cleaned values of the field for the default language.
   * @see #getMultilingualMLMapArray(TypeFieldEntry, String[])
   */
  protected static String[] getMultilingualMainValueArray(TypeFieldEntry field, String[] inputValues) {
    if (inputValues == null) {
      return null;
    }
    List<String> list = new ArrayList<>();
    int mainLangSize = inputValues.length / channel.getLanguageList().size();
    for (int i = 0; i < mainLangSize; i++) {
      String v = inputValues[i];
      v = v != null ? sanitize(field, v) : "";
      list.add(v);
    }
    return Util.trimStringArray(list.toArray(new String[list.size()]));
  }

  /**
   * Retrieves the values for other languages from the form elements of a multivalued-fields,
   * cleaned to ensure their security on the front-office.
   * <p>
   * Supports escaped and 1.x JHTML.
   * @param field the JCMS field (used to determine JHTML elements)
   * @param inputValues the values of the field from the request
   * @return the cleaned multilingual values of the field for secondary languages.
   * @see #getMultilingualMainValueArray(TypeFieldEntry, String[])
   */
  protected static HashMap<String, String[]> getMultilingualMLMapArray(TypeFieldEntry field, String[] inputValues) {
    if (inputValues == null) {
      return null;
    }
    List<String> inputList = new ArrayList<>();
    int langMainSize = inputValues.length / channel.getLanguageList().size();
    HashMap<String, String[]> otherLangValues = new HashMap<>();
    List<String> otherLang = channel.getOtherLanguageList();
    for (int i = 1; i < inputValues.length && i - 1 < otherLang.size(); i++) {
      inputList.clear();
      for (int j = 0; j < langMainSize; j++) {
        // Same block layout as getMLMapArray: index i * langMainSize + j is value j of the other
        // language at i - 1.
        String v = inputValues[i * langMainSize + j];
        v = v != null ? sanitize(field, v) : "";
        inputList.add(v);
      }
      otherLangValues.put(otherLang.get(i - 1), Util.trimStringArray(inputList.toArray(new String[inputList.size()])));
    }
    return otherLangValues;
  }
  
  /*
   * Convert a map from ML keys to arrays of Strings to a map from ML keys to list of String.
   */
  protected static HashMap<String, List<String>> mapStringArrayToMapStringList(Map<String, String[]> map) {
    if (map == null) {
      return null;
    }
    HashMap<String, List<String>> ret = new HashMap<>();
    for (Map.Entry<String, String[]> entry : map.entrySet()) {
      // Convert array to list
      String [] arrayVal = entry.getValue();
      // Null values are kept as null entries rather than dropped.
      ArrayList<String> listVal = arrayVal != null ? Util.getArrayList(arrayVal) : null;
      // Add to new map
      ret.put(entry.getKey(), listVal);
    }
    return ret;
  }
  
  /*
   * Convert a map from ML keys to list of String to a map from ML keys to arrays of String.
   */
  protected static HashMap<String, String[]> mapStringListToMapStringArray(Map<String, List<String>> map) {
    if (map == null) {
      return null;
    }
    HashMap<String, String[]> ret = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
      // Convert list to array
      List<String> listVal = entry.getValue(); 
      String [] arrayVal = listVal != null ? listVal.toArray(new String[listVal.size()]) : null;
      // Add to new map
      ret.put(entry.getKey(), arrayVal);
    }
    return ret;
  }

  /*
   * Return a hidden field with the specified <code>name</code> and a valued containing the specified <code>value</code>.
   */
  public String getHiddenField(String name, String value) {
	  // encodeForHTMLAttribute gets false as its second argument for JHTML values and true
	  // otherwise.
	  boolean isSingleLine = JHTMLUtils.isJHTML(null, value);
	  value = HttpUtil.encodeForHTMLAttribute(value, !isSingleLine);
	  String res = "<input type=\"hidden\" name=\"{0}\" value=\"{1}\" />\n";
	  return MessageFormat.format(res, name, value);
  }
  
  /*
   * Return a hidden field with the sepcified name and value. 
   */
  public String getHiddenFieldML(String name, HashMap<String, String> mlValues) {
    if (Util.isEmpty(mlValues)) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    // Emits one input per channel language, in getLanguageList order, so the submitted array
    // follows that order. A language missing from the map yields a field for a null value.
    for (String lang : channel.getLanguageList()) {
      sb.append(getHiddenField(name, mlValues.get(lang)));
    }
    return sb.toString();
  }

  /*
   * Return the hidden field for the specified <code>name</code> with the specified Data.
   * Return an empty String if data is null.
   */
  public String getHiddenField(String name, Data data) {
    return data != null ? getHiddenField(name, data.getId()) : "";
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified boolean.
   */
  public String getHiddenField(String name, boolean bool) {
    return getHiddenField(name, Boolean.toString(bool));
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified int.
   */
  public String getHiddenField(String name, int i) {
    return getHiddenField(name, Integer.toString(i));
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified double.
   */
  public String getHiddenField(String name, double d) {
    return getHiddenField(name, Double.toString(d));
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified long.
   */
  public String getHiddenField(String name, long l) {
    return getHiddenField(name, Long.toString(l));
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified Date.<br>
   * Return an empty String if date is null.
   */
  public String getHiddenField(String name, Date date) {
    // Formatted with the date-time format of the user language, so the submitted value must be
    // parsed with that same format.
    return date != null ? getHiddenField(name, channel.getDateTimeFormat(userLang).format(date)) : "";
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified Data array.
   */
  public String getHiddenField(String name, Data[] array) {
    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(array)) {
      for (Data data : array) {
        sb.append(getHiddenField(name, JcmsUtil.getId(data)));
      }
    }
    else {
      // An empty or null array still emits one empty field, so the parameter is present on submit
      // (see isFieldMissing).
      sb.append(getHiddenField(name, ""));
    }
    return sb.toString();
  }
  
  public String getHiddenField(String name, boolean[] array) {
    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(array)) {
      for (boolean b : array) {
        sb.append(getHiddenField(name, Boolean.toString(b)));
      }
    }
    else {
      sb.append(getHiddenField(name, ""));
    }
    return sb.toString();
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified int array.
   */
  public String getHiddenField(String name, int[] array) {
    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(array)) {
      for (int i : array) {
        sb.append(getHiddenField(name, Integer.toString(i)));
      }
    }
    else {
      sb.append(getHiddenField(name, ""));
    }
    return sb.toString();
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified long array.
   */
  public String getHiddenField(String name, long[] array) {
    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(array)) {
      for (long l : array) {
        sb.append(getHiddenField(name, Long.toString(l)));
      }
    }
    else {
      sb.append(getHiddenField(name, ""));
    }
    return sb.toString();
  }
  
  public String getHiddenField(String name, double[] array) {
    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(array)) {
      for (double i : array) {
        sb.append(getHiddenField(name, Double.toString(i)));
      }
    }
    else {
      sb.append(getHiddenField(name, ""));
    }
    return sb.toString();
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified String array.
   */
  public String getHiddenField(String name, String[] array) {
    StringBuilder sb = new StringBuilder();
    if (Util.notEmpty(array)) {
      for (String value : array) {
        sb.append(getHiddenField(name, value));
      }
    }
    else {
      sb.append(getHiddenField(name, ""));
    }
    return sb.toString();
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified Date array.
   */
  public String getHiddenField(String name, Date[] array) {
    if (Util.isEmpty(array)) {
      return getHiddenField(name, "");
    }
    StringBuilder sb = new StringBuilder();
    for (Date date : array) {
      String value = "";
      if (date != null) {
        DateFormat df = channel.getDateTimeFormat(userLang);
        value = df.format(date);
      }

      sb.append(getHiddenField(name, value));
    }
    return sb.toString();
  }
  
  /*
   * Return the hidden field for the specified <code>name</code> with the specified Set of Data.
   */
  public <T extends Data> String getHiddenField(String name, Set<T> set) {
    if (Util.notEmpty(set)) {
      // The array is a Data[], so the set may hold instances of any Data subclass.
      return getHiddenField(name, set.toArray(new Data[set.size()]));
    }
    else {
      return getHiddenField(name, "");
    }
  }
  
  /**
   * Test if the value is not empty. Otherwise, an appropriate error message is added
   * 
   * @param value
   * @param key
   */
  protected boolean checkMissingField(Object value, String key) {
    if (Util.notEmpty(value)) {
      return true;
    }
    
    // Add error message
    addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("msg.edit.empty-field", glp(key))));
    return false;
  }

  //
  // Operation setters: any submitted value marks the operation as requested
  //
  
  public void setOpPrevious(String val) {
    // The submitted value is ignored. The mere presence of the parameter marks the operation, and
    // op records that some operation was requested.
    opPrevious = true;
    op = true;
  }
  
  public void setOpNext(String val) {
    opNext = true;
    op = true;
  }
  
  public void setOpFinish(String val) {
    opFinish = true;
    op = true;
  }
  
}
