package com.daldator.jcms.handler;

import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public abstract class EditDataFormHandler<T extends Data> extends JcmsUploadFormHandler {
  
  private static final Logger LOG = Logger.getLogger(EditDataFormHandler.class);
  
  /**
   * HttpServletRequest Attribute key to store the {@link EditDataFormHandler}
   */
  public static final String FORM_HANDLER_ATTR = "formHandler";
  
  /**
   * The data class
   */
  private final Class<T> dataClass;

  /**
   * The data object
   */
  private T data;
  
  /**
   * Extra data values
   */
  private HashMap<String, String> extraDataMap = new HashMap<String, String>();
  
  /**
   * Extra DB data values
   */
  private Map<String, String> extraDBDataMap = new HashMap<String, String>();
  
  /**
   * Flag for the previous operation
   */
  private boolean opPrevious;
  
  /**
   * Flag for the next operation
   */
  private boolean opNext;
  
  /**
   * Flag for the cancel operation
   */
  private boolean opCancel;
  
  /**
   * Flag for the finish operation
   */
  private boolean opFinish;
  
  /**
   * Flag for the delete operation
   */
  private boolean opDelete;
  
  /**
   * Flag for the refresh operation
   */
  private boolean opRefresh;
  
  /**
   * Number of form step
   */
  private int formStepCount = 1;
  
  /**
   * Current form step
   */
  private int formStep;
  
  /**
   * Walks up from the runtime class to the nearest superclass declared with type arguments and
   * uses its first argument as the data class. A subclass must therefore extend a parameterized
   * form of this class, for example EditDataFormHandler<Foo>, unless it uses the explicit
   * constructor.
   */
  @SuppressWarnings("unchecked")
  public EditDataFormHandler() {
    Class clazz = this.getClass();
    while (!(clazz.getGenericSuperclass() instanceof ParameterizedType)) {
      clazz = clazz.getSuperclass();
    }
    dataClass = (Class<T>) ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
  }

  public EditDataFormHandler(Class<T> dataClass) {
    this.dataClass = dataClass;
  }
  
  /**
   * Returns the data class
   * 
   * @return the data class
   */
  protected Class<T> getDataClass() {
    return dataClass;
  }
  
  /**
   * Returns the data object
   * 
   * @return the data object
   */
  protected T getData() {
    return data;
  }
  
  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.JcmsUploadFormHandler#setRequest(javax.servlet.http.HttpServletRequest)
   */
  public void setRequest(HttpServletRequest request) {
    // Publishes this handler in the request so a JSP can read its state and errors; a null key
    // from the hook disables that.
    super.setRequest(request);
    String formHandlerRequestAttributeKey = getFormHandlerRequestAttributeKey();
    if (formHandlerRequestAttributeKey != null) {
      // store itself into the http request for retrieving the instance and the errors in a JSP page
      request.setAttribute(formHandlerRequestAttributeKey, this);
    }
  }
  
  /**
   * Returns the HttpServletRequest Attribute key to store the {@link EditDataFormHandler}.<br/>
   * Default value is "formHandler".<br/>
   * Can be <code>null</code> if you don't want to store the {@link EditDataFormHandler} to the HttpServletRequest.
   * 
   * @return the HttpServletRequest Attribute key to store the {@link EditDataFormHandler}
   */
  protected String getFormHandlerRequestAttributeKey() {
    return FORM_HANDLER_ATTR;
  }
  
  /**
   * Setups the instance data object
   * 
   * @param request
   *          the {@link HttpServletRequest}
   */
  public void setData(HttpServletRequest request) {
    T dataFromRequest = getDataFromRequest(request);
    // Request data is edited through the instance returned by getUpdateInstance. Without request
    // data, a new object is built that exists only in this handler until a finish creates it.
    if (dataFromRequest != null) {
      // Get the data parameter from the request
      data = (T) dataFromRequest.getUpdateInstance();
    } else {
      // Create the data object (Don't forget to insert it into a channel)
      data = doCreateData(request);
    }
    // Init the data object
    doInitData(data, request);
  }
  
  /**
   * Retrieves the {@link Data} object instance from the request context
   * 
   * @param request
   *          the http servlet request
   * @return the data object instance of <code>null</code> if it doesn't exists
   */
  @SuppressWarnings("unchecked")
  protected T getDataFromRequest(HttpServletRequest request) {
    return HttpUtil.getDataParameter(request, getDataParamId(), getDataClass());
  }
  
  /**
   * Creates the instance data object
   * 
   * @param request
   *          the {@link HttpServletRequest}
   */
  protected abstract T doCreateData(HttpServletRequest request);
  
  /**
   * Init the instance of data object
   * 
   * @param data
   *          a data object instance
   * @param request
   *          the {@link HttpServletRequest}
   */
  protected void doInitData(T data, HttpServletRequest request) {
    // putAll merges into the handler maps, so values already set there are overwritten by the
    // data's own entries for the same keys.
    if (data != null) {
      HashMap<String, String> dataExtraDataMap = data.getExtraDataMap();
      if (dataExtraDataMap != null) {
        this.extraDataMap.putAll(dataExtraDataMap);
      }
      Map<String, String> dbExtraDataMap = data.getExtraDBDataMap();
      if (dbExtraDataMap != null) {
        this.extraDBDataMap.putAll(dbExtraDataMap);
      }
    }
  }
  
  /**
   * Returns the extra data identified by <code>idKey</code>
   * 
   * @param idKey
   *          the data key id
   * @return the extra data for provided id, <code>null</code> otherwise
   */
  protected String getExtraData(String idKey) {
    return extraDataMap.get(idKey);
  }
  
  /**
   * Sets the extra data <code>value</code> for the specified <code>idKey</code>
   * 
   * @param idKey
   *          the data key id
   * @param value
   *          the data value
   */
  protected void setExtraData(String idKey, String value) {
    extraDataMap.put(idKey, value);
  }
  
  /**
   * Removes the extra data for provided <code>idKey</code>
   * 
   * @param idKey
   *          the extra data key to remove
   * @return the extra data for the provided <code>idKey</code> before being removed or <code>null</code> if previous
   *         value was <code>null</code>.
   */
  protected String removeExtraData(String idKey) {
    return extraDataMap.remove(idKey);
  }

  /**
   * Checks if <code>myKey</code> is supported as extra data
   * 
   * @param myKey
   *          An extra data key
   * @return <code>true</code> if <code>myKey</code> is supported, <code>false</code> otherwise
   */
  protected boolean supportsExtraData(String myKey) {
    return true;
  }
  
  /**
   * Returns the extra db data identified by <code>idKey</code>
   * 
   * @param idKey
   *          the data key id
   * @return the extra db data for provided id, <code>null</code> otherwise
   */
  protected String getExtraDBData(String idKey) {
    return extraDBDataMap.get(idKey);
  }
  
  /**
   * Sets the extra db data <code>value</code> for the specified <code>idKey</code>
   * 
   * @param idKey
   *          the data key id
   * @param value
   *          the data value
   */
  protected void setExtraDBData(String idKey, String value) {
    extraDBDataMap.put(idKey, value);
  }
  
  /**
   * Removes the extra db data for provided <code>idKey</code>
   * 
   * @param idKey
   *          the extra data key to remove
   * @return the extra db data for the provided <code>idKey</code> before being removed or <code>null</code> if previous
   *         value was <code>null</code>.
   */
  protected String removeExtraDBData(String idKey) {
    return extraDBDataMap.put(idKey, null);
  }
  
  /**
   * Checks if <code>myKey</code> is supported as extra db data.<br/>
   * Default implementation returns the supportsExtraData flag.
   * 
   * @param myKey
   *          An extra data key
   * @return <code>true</code> if <code>myKey</code> is supported, <code>false</code> otherwise
   */
  protected boolean supportsExtraDBData(String myKey) {
    return supportsExtraData(myKey);
  }

  /**
   * Returns the data param id
   * 
   * @return the data param id
   */
  protected String getDataParamId() {
    return "id";
  }
  
  /**
   * Prepare to perform something
   * 
   * @param request
   *          the http servlet request object
   */
  public void prepare(HttpServletRequest request) {
    data = doPrepareData(data, request);
  }
  
  /**
   * Prepares the data object and returns it
   * 
   * @param data
   *          the data object to prepare
   * @param request
   *          the http servlet request object
   * 
   * @return the prepared data object
   */
  protected T doPrepareData(T data, HttpServletRequest request) {
    return data;
  }

  /**
   * Operations are tested one after another, not as alternatives, so several can run in one
   * request and the last one run decides operationDone. doProcessAction sits left of || and
   * therefore always runs after them.
   */
  @Override
  public final boolean processAction() throws IOException {
    // Check if writing data is enabled
    if (!channel.isDataWriteEnabled()) {
      setWarningMsg(channel.getProperty("channel.data-write.status"));
      return false;
    }

    // Check mandatory requirements
    if (!validateMandatoryRequirements()) {
      // Invalid requirements
      return doPerformMandatoryRequirements();
    }

    boolean operationDone = false;
    if (validatePrevious()) {
      operationDone = doPerformPrevious();
    }
    if (validateNext()) {
      operationDone = doPerformNext();
    }
    if (validateFinish()) {
      // Finish current operation
      operationDone = doPerformFinish();
    }
    if (validateDelete()) {
      operationDone = doPerformDelete();
    }
    if (validateCancel()) {
      operationDone = doPerformCancel();
    }
    if (validateRefresh()) {
      operationDone = doPerformRefresh();
    }

    // Perform custom operation if provided
    return doProcessAction() || operationDone;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.JcmsUploadFormHandler#getAvailableMainLanguage()
   */
  @Override
  public String getAvailableMainLanguage() {
    // DB data are forced into channel language
    if (DBData.class.isAssignableFrom(getDataClass())) {
      return channel.getLanguage();
    }

    // If the related workspace exists
    // we retrieve language on it
    Workspace workspace = getWorkspace();
    if (workspace != null) {
      String wsLang = workspace.getLanguage();
      if (Util.notEmpty(wsLang)) {
        return wsLang;
      }
    }

    return super.getAvailableMainLanguage();
  }

  /**
   * Validates the mandatory requirements. Default implementation returns <code>true</code>.
   * 
   * @return Returns <code>true</code> if the mandatory requirements are valid, <code>false</code> otherwise
   */
  protected boolean validateMandatoryRequirements() {
    return true;
  }

  /**
   * Performs the mandatory requirements when they are not valid. Default implementation returns <code>false</code>.
   * 
   * @return Returns the result of the requirements validation
   */
  protected boolean doPerformMandatoryRequirements() {
    return false;
  }
  
  /**
   * Returns the <code>opPrevious</code> value
   * 
   * @return the <code>opPrevious</code> value
   */
  protected boolean isOpPrevious() {
    return opPrevious;
  }
  
  /**
   * Sets the <code>opPrevious</code> value
   * 
   * @param opPrevious
   *        the <code>opPrevious</code> value to set
   */
  protected void setOpPrevious(boolean opPrevious) {
    this.opPrevious = opPrevious;
  }
  
  /**
   * Sets the <code>opPrevious</code>
   * 
   * @param opPrevious
   *        the <code>opPrevious</code> string value to set
   */
  public void setOpPrevious(String opPrevious) {
    // The argument is ignored; any submitted value, even an empty one, turns the flag on.
    this.opPrevious = true;
  }
  
  /**
   * Validates the previous operation
   * 
   * @return <code>true</code> if the previous operation is valid, <code>false</code> otherwise
   */
  protected boolean validatePrevious() {
    return opPrevious;
  }
  
  /**
   * Performs the previous operation and returns the operation result
   * 
   * @return <code>true</code> if the previous operation is valid, <code>false</code> otherwise
   */
  protected boolean doPerformPrevious() {
    // No lower bound is applied here. Returning false leaves the outcome to the other operations
    // and doProcessAction.
    formStep--;
    return false;
  }
  
  /**
   * Returns the <code>opNext</code> value
   * 
   * @return the <code>opNext</code> value
   */
  protected boolean isOpNext() {
    return opNext;
  }
  
  /**
   * Sets the <code>opNext</code> value
   * 
   * @param opNext
   *        the <code>opNext</code> value to set
   */
  protected void setOpNext(boolean opNext) {
    this.opNext = opNext;
  }
  
  /**
   * Sets the <code>opNext</code>
   * 
   * @param opNext
   *        the <code>opNext</code> string value to set
   */
  public void setOpNext(String opNext) {
    // The argument is ignored; any submitted value turns the flag on.
    this.opNext = true;
  }
  
  /**
   * Validates the next operation
   * 
   * @return <code>true</code> if the next operation is valid, <code>false</code> otherwise
   */
  protected boolean validateNext() {
    // Moving forward requires the current data to pass validateData; moving back does not.
    return opNext && validateData(getData());
  }
  
  /**
   * Performs the next operation and returns the operation result
   * 
   * @return <code>true</code> if the next operation has succeeded, <code>false</code> otherwise
   */
  protected boolean doPerformNext() {
    // Returns false so the form is redisplayed at the new step instead of being reported as
    // handled.
    formStep++;
    return false;
  }
  
  /**
   * Returns the <code>opCancel</code> value
   * 
   * @return the <code>opCancel</code> value
   */
  protected boolean isOpCancel() {
    return opCancel;
  }
  
  /**
   * Sets the <code>opCancel</code> value
   * 
   * @param opCancel
   *        the <code>opCancel</code> value to set
   */
  protected void setOpCancel(boolean opCancel) {
    this.opCancel = opCancel;
  }
  
  /**
   * Sets the <code>opCancel</code>
   * 
   * @param opCancel
   *        the <code>opCancel</code> string value to set
   */
  public void setOpCancel(String opCancel) {
    // The argument is ignored; any submitted value turns the flag on.
    this.opCancel = true;
  }
  
  /**
   * Validates the cancel operation
   * 
   * @return <code>true</code> if the cancel operation is valid, <code>false</code> otherwise
   */
  protected boolean validateCancel() {
    return opCancel;
  }
  
  /**
   * Performs the cancel operation and returns the operation result
   * 
   * @return <code>true</code> if the cancel operation has succeeded, <code>false</code> otherwise
   */
  protected boolean doPerformCancel() {
    // An I/O failure while redirecting is only logged; cancel still reports the request as
    // handled.
    try {
      sendRedirect(redirect);
    } catch (IOException e) {
      LOG.info(e.getMessage(), e);
    }
    return true;
  }
  
  /**
   * Returns the <code>opFinish</code> value
   * 
   * @return the <code>opFinish</code> value
   */
  protected boolean isOpFinish() {
    return opFinish;
  }
  
  /**
   * Sets the <code>opFinish</code> value
   * 
   * @param opFinish
   *        the <code>opFinish</code> value to set
   */
  protected void setOpFinish(boolean opFinish) {
    this.opFinish = opFinish;
  }
  
  /**
   * Sets the <code>opFinish</code>
   * 
   * @param opFinish
   *        the <code>opFinish</code> string value to set
   */
  public void setOpFinish(String opFinish) {
    // The argument is ignored; any submitted value turns the flag on.
    this.opFinish = true;
  }
  
  /**
   * Validates the finish operation
   * 
   * @return <code>true</code> if the finish operation is valid, <code>false</code> otherwise
   */
  @Override
  protected boolean validateFinish() {
    return opFinish && validateData(getData());
  }
  
  /**
   * Validates the data object
   * 
   * @param data
   *          the data object to validate
   * @return <code>true</code> if the data object is valid, <code>false</code> otherwise
   */
  protected abstract boolean validateData(T data);
  
  /**
   * Performs the finish operation and returns the operation result
   * 
   * @return <code>true</code> if the finish operation has succeeded, <code>false</code> otherwise
   */
  protected boolean doPerformFinish() {
    // Get the data object
    T myData = getData();

    // Set & check extra data
    myData.setExtraDataMap(this.extraDataMap);
    Map<String, String> myExtraDataMap = myData.getExtraDataMap();
    if (myExtraDataMap != null) {
      Iterator<String> iter = myExtraDataMap.keySet().iterator();
      while (iter.hasNext()) {
        String key = iter.next();
        if (!supportsExtraData(key)) {
          iter.remove();
        }
      }
    }

    // Set & check extra DB data
    myData.setExtraDBDataMap(this.extraDBDataMap);
    Map<String, String> myExtraDBDataMap = myData.getExtraDBDataMap();
    if (myExtraDBDataMap != null) {
      Iterator<String> iter = myExtraDBDataMap.keySet().iterator();
      while (iter.hasNext()) {
        String key = iter.next();
        if (!supportsExtraDBData(key)) {
          iter.remove();
        }
      }
    }

    // Do create or update
    boolean operationResult = false;
    // A null id means the object was never stored, so finish creates it; otherwise it updates. In
    // both cases the perform step runs only after the check step reports OK.
    if (myData.getId() == null) {
      operationResult = myData.checkCreate(loggedMember).isOK();
      if (operationResult) {
        operationResult = doPerformCreate(myData, loggedMember);
      }
    } else {
      operationResult = myData.checkUpdate(loggedMember).isOK();
      if (operationResult) {
        operationResult = doPerformUpdate(myData, loggedMember);
      } 
    }
    return operationResult;
  }
  
  /**
   * Performs the entity creation and returns the operation result
   * 
   * @param data
   *          the data to be created.
   * @param loggedMember
   *          the logged member
   * 
   * @return <code>true</code> if the entity creatioin has succeeded, <code>false</code> otherwise
   */
  protected boolean doPerformCreate(T data, Member loggedMember) {
    data.performCreate(loggedMember);
    return true;
  }
  
  /**
   * Performs the entity update and returns the operation result
   * 
   * @param data
   *          the data to update
   * @param loggedMember
   *          the logged member
   * 
   * @return <code>true</code> if the entity update has succeeded, <code>false</code> otherwise
   */
  protected boolean doPerformUpdate(T data, Member loggedMember) {
    data.performUpdate(loggedMember);
    return true;
  }
  
  /**
   * Returns the <code>opDelete</code> value
   * 
   * @return the <code>opDelete</code> value
   */
  protected boolean isOpDelete() {
    return opDelete;
  }
  
  /**
   * Sets the <code>opDelete</code> value
   * 
   * @param opDelete
   *        the <code>opDelete</code> value to set
   */
  protected void setOpDelete(boolean opDelete) {
    this.opDelete = opDelete;
  }
  
  /**
   * Sets the <code>opDelete</code>
   * 
   * @param opDelete
   *        the <code>opDelete</code> string value to set
   */
  public void setOpDelete(String opDelete) {
    // The argument is ignored; any submitted value turns the flag on.
    this.opDelete = true;
  }
  
  /**
   * Validates the delete operation
   * 
   * @return <code>true</code> if the delete operation is valid, <code>false</code> otherwise
   */
  protected boolean validateDelete() {
    return opDelete;
  }
  
  /**
   * Performs the delete operation and returns the operation result
   * 
   * @return <code>true</code> if the delete operation has succeeded, <code>false</code> otherwise
   */
  private boolean doPerformDelete() {
    // Deletion runs only when checkDelete reports OK for the logged member.
    T myData = getData();
    boolean operationResult = myData.checkDelete(loggedMember).isOK();
    if (operationResult) {
      operationResult = doPerformDelete(myData, loggedMember);
    } 
    return operationResult;
  }
  
  /**
   * Performs the entity deletion and returns the operation result
   * 
   * @param data
   *          the data to delete
   * @param loggedMember
   *          the logged member
   * 
   * @return <code>true</code> if the entity deletion has succeeded, <code>false</code> otherwise
   */
  protected boolean doPerformDelete(T data, Member loggedMember) {
    data.performDelete(loggedMember);
    return true;
  }
  
  /**
   * Returns the <code>opRefresh</code> value
   * 
   * @return the <code>opRefresh</code> value
   */
  protected boolean isOpRefresh() {
    return opRefresh;
  }
  
  /**
   * Sets the <code>opRefresh</code> value
   * 
   * @param opRefresh
   *        the <code>opRefresh</code> value to set
   */
  protected void setOpRefresh(boolean opRefresh) {
    this.opRefresh = opRefresh;
  }
  
  /**
   * Sets the <code>opRefresh</code>
   * 
   * @param opRefresh
   *        the <code>opRefresh</code> string value to set
   */
  public void setOpRefresh(String opRefresh) {
    // The argument is ignored; any submitted value turns the flag on.
    this.opRefresh = true;
  }
  
  /**
   * Validates the refresh operation
   * 
   * @return <code>true</code> if the refresh operation is valid, <code>false</code> otherwise
   */
  protected boolean validateRefresh() {
    return opRefresh;
  }
  
  /**
   * Performs the refresh operation and returns the operation result
   * 
   * @return <code>true</code> if the refresh operation has succeeded, <code>false</code> otherwise
   */
  protected boolean doPerformRefresh() throws IOException {
    return false;
  }
  
  /**
   * Performs custom operations
   * 
   * @return the result of the parent processAction, <code>false</code> if it failed with an I/O error
   */
  protected boolean doProcessAction() {
    // Runs the parent's processAction after this class's operations. An I/O failure there is
    // logged and counted as not handled.
    try {
      return super.processAction();
    } catch (IOException e) {
      LOG.info(e.getMessage(), e);
      return false;
    }
  }
  
  // ////////////////////////////////////////////////////////////////////////////
  //
  // Form Methods buttons/steps
  //
  // ///////////////////////////////////////////////////////////////////////////
  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.AbstractHandler#showCancelButton()
   */
  @Override
  public boolean showCancelButton() {
    return true;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.AbstractHandler#showNextButton()
   */
  @Override
  public boolean showNextButton() {
    // Steps are zero-based. With a count of 3, steps 0 and 1 show Next and step 2 shows Finish.
    return getFormStep() < getFormStepCount() - 1;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.AbstractHandler#showPreviousButton()
   */
  @Override
  public boolean showPreviousButton() {
    // Previous is offered from step 1 onward.
    return formStep > 0;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.AbstractHandler#showFinishButton()
   */
  @Override
  public boolean showFinishButton() {
    return formStep == (getFormStepCount() - 1);
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.AbstractHandler#getFormStepCount()
   */
  @Override
  public int getFormStepCount() {
    return formStepCount;
  }

  /**
   * @param formStepCount
   *          the formStepCount to set
   */
  public void setFormStepCount(int formStepCount) {
    this.formStepCount = formStepCount;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.AbstractHandler#getFormStep()
   */
  @Override
  public int getFormStep() {
    return formStep;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.AbstractHandler#setFormStep(int)
   */
  @Override
  public void setFormStep(int formStep) {
    this.formStep = formStep;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.JcmsUploadFormHandler#getFormHiddenFields()
   */
  @Override
  public String getFormHiddenFields() {
    return super.getFormHiddenFields();
  }
  
  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.JcmsFormHandler#getMLMapArray(java.lang.String[], boolean, boolean)
   */
  @Override
  protected HashMap<String, String[]> getMLMapArray(String[] strArray, boolean forceTrim, boolean keepHtml) {
    // A null array, or one whose values are all empty once joined, yields null rather than an
    // empty map.
    if (strArray == null || Util.isEmpty(Util.join(strArray, ""))) {
      return null;
    }

    List<String> list = new ArrayList<String>();
    // The flat array holds one block of equal length per channel language. For 3 languages and 6
    // values, size is 2; any remainder from the integer division is ignored.
    int size = strArray.length / channel.getLanguageList().size();
    HashMap<String, String[]> ahm = new LinkedHashMap<String, String[]>();

    List<String> languages = channel.getOtherLanguageList();
    // Block 0, the main language, is skipped. Block i maps to the (i-1)th other language, so
    // indices 2-3 go to the first other language and 4-5 to the second.
    for (int i = 1; i < strArray.length && i - 1 < languages.size(); i++) {
      list.clear();
      for (int j = 0; j < size; j++) {
        list.add(strArray[i * size + j].trim());
      }
      ahm.put(languages.get(i - 1), Util.trimStringArray(list.toArray(new String[0])));
    }

    return ahm;
  }
  
  /**
   * @param name
   * @param mlStrArrayMap
   * @return an escaped multilingual hidden field html tag, the main language value is included
   */
  protected String getHiddenFieldML(String name, Map<String, String[]> mlStrArrayMap) {
    StringBuilder sb = new StringBuilder();

    if (mlStrArrayMap != null) {
      String mainLang = getAvailableMainLanguage();

      // Every language entry is normalised to the length of the main-language array, so the main
      // language must be present in the map.
      final int size = mlStrArrayMap.get(mainLang).length;

      for (Map.Entry<String, String[]> entry : mlStrArrayMap.entrySet()) {
        String[] values = entry.getValue();
        int loopSize = values != null ? values.length : 0;
        if (size != loopSize) {
          String[] newValues = new String[size];
          Arrays.fill(newValues, "");
          if (values != null) {
            // Shorter arrays are padded with empty strings and longer ones are cut. With a main
            // length of 3, ["a"] becomes ["a","",""] and five values keep only the first three.
            System.arraycopy(values, 0, newValues, 0, loopSize > size ? size : loopSize);
          }
          values = newValues;
        }
        sb.append(getHiddenField(name, values));
      }
    }
    return sb.toString();
  }

  /**
   * Returns an hidden html input field for the named object.<br>
   * The type of the object determine the type of the generated html.<br>
   * Returns an empty string if <code>value</code> is <code>null</code>.
   * 
   * @param name
   *          the name
   * @param value
   *          the value
   * @return thehidden html input field
   */
  protected String getHiddenField(String name, Object value) {
    if (value == null) {
      // Nothing to do, returns an empty string
      return "";
    }

    String str;
    if (value instanceof Boolean) {
      str = getHiddenField(name, ((Boolean) value).booleanValue());
    } else if (value instanceof boolean[]) {
      str = getHiddenField(name, (boolean[]) value);
    } else if (value instanceof Data) {
      str = getHiddenField(name, (Data) value);
    } else if (value instanceof Data[]) {
      str = getHiddenField(name, (Data[]) value);
    } else if (value instanceof Date) {
      str = getHiddenField(name, (Date) value);
    } else if (value instanceof Date[]) {
      str = getHiddenField(name, (Date[]) value);
    } else if (value instanceof Integer) {
      str = getHiddenField(name, ((Integer) value).intValue());
    } else if (value instanceof int[]) {
      str = getHiddenField(name, (int[]) value);
    } else if (value instanceof Long) {
      str = getHiddenField(name, ((Long) value).longValue());
    } else if (value instanceof long[]) {
      str = getHiddenField(name, (long[]) value);
    } else if (value instanceof Double) {
      str = getHiddenField(name, ((Double) value).doubleValue());
    } else if (value instanceof double[]) {
      str = getHiddenField(name, (double[]) value);
    } else if (value instanceof Set) {
      // Set must be tested before Collection because every Set is also a Collection and would
      // otherwise fall into the Data[] branch below.
      str = getHiddenField(name, (Set) value);
    } else if (value instanceof Collection) {
      // Elements of a non-Set collection must all be Data instances, since toArray(new Data[0])
      // throws ArrayStoreException otherwise. Sets are handled by the branch above.
      str = getHiddenField(name, (Data[]) ((Collection) value).toArray(new Data[0]));
    } else if (value instanceof String) {
      str = getHiddenField(name, (String) value);
    } else if (value instanceof String[]) {
      str = getHiddenField(name, (String[]) value);
    } else if (value instanceof Enum) {
      str = getHiddenField(name, value.toString());
    } else {
      // Unknown types produce the raw toString() text, not a hidden input tag.
      LOG.info("Unknown object type: " + value + ". Returns the string representation.");
      str = value.toString();
    }
    return str;
  }

}
