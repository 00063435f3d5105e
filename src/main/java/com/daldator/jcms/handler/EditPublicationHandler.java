package com.daldator.jcms.handler;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.FieldStatus;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.StrongLockManager;
import com.daldator.jcms.TitleTypeFieldEntry;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.OpenRoleDBData;
import com.daldator.jcms.db.TrackedDBData;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.WorkspaceSettings;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.util.ServletUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The handler dedicated for the management of Daldator JCMS {@link Publication}
 */
public class EditPublicationHandler extends EditDataHandler {

  /**
   * Returns this class version. <i>(CVS revision number)</i>.
   * 
   * @return String The revision number
   */
  public static final String REVISION = "$Revision: 136196 $";
  
  /**
   * Token key used to be replaced by the stored object ID.
   * will be replaced during the redirection 
   */
  public static final String ID_TOKEN = "\\$ID\\$";
  
  /**
   * Token key used to be replaced by the stored object display URL.
   * will be replaced during the redirection 
   */
  public static final String DISPLAY_URL_TOKEN = "\\$DISPLAY_URL\\$";
  
  /**
   * Token key used to be replaced by the stored object preview URL.
   * will be replaced during the redirection 
   */
  public static final String PREVIEW_URL_TOKEN = "\\$PREVIEW_URL\\$";
  
  /**
   * Context boolean key for skipping the ESN activity creation
   */
  public static final String CTX_SKIP_ACTIVITY = "jcmsplugin.esn.activity.skip";
  
  /**
   * The token constants are regex-escaped so they can be joined into this alternation, which
   * detects a URL still waiting for a publication.
   */
  private static Pattern PUBLICATION_TARGETED_URL = Pattern.compile(ID_TOKEN+"|"+DISPLAY_URL_TOKEN+"|"+PREVIEW_URL_TOKEN);

  /**
   * This HTTP session key is used to store the last {@link Publication} not stored
   * during a create operation with the <i>DoNotStore</i> parameter. 
   */
  public static final String LAST_PUBLICATION_NOT_STORED = EditPublicationHandler.class.getName()+".LAST_PUBLICATION_NOT_STORED";
  
  private static final Logger logger = Logger.getLogger(EditPublicationHandler.class);

  // added for edit operations
  protected boolean opMerge, 
  opAddItem, 
  opAddItemReadRights, 
  opAddItemUpdateRights, 
  majorUpdate, 
  opTrash, 
  opUntrash;
  protected String title = "";
  protected HashMap<String, String> titleML;
  protected String[] cids, templates = null;
  protected int pstatus, oldPstatus;
  protected Date pdate, edate, sdate, adate;
  protected String wfNote = "";
  protected int authorizedMemberSetAddCount = 0, authorizedGroupsAddCount = 0, updateMemberSetAddCount = 0, updateGroupsAddCount = 0;
  protected boolean restrictUpdateRights = true;
  protected String anchor = "";
  protected boolean isTracked = false; // Do not track readers by default
  protected boolean readAck;
  protected String mainLanguage;
  
  /** Friendly URL associated to the edited {@link Publication} */
  protected TreeSet<String> friendlyURLSet;
  
  /** Array containing the role id of the edited {@link Publication} */
  protected String[] roleIds;
  
  /** Array containing members of editable roles. NOT YET USED */
  protected Member roleMembers[];
  
  /** Map with a set of {@link Member Member} associated with roles ID */
  protected HashMap<String, TreeSet<Member>> roleMap;
  
  protected Publication publication;
  protected Class < ? extends Publication> pubClass;
  protected WSTypeEntry wste;
  protected Workflow wf, internalWf;
  protected Member author;
  protected boolean isAuthorForced;
  protected Set<Category> categorySet;
  protected TreeSet<Member> authorizedMemberSet;
  protected TreeSet<Group> authorizedGroupSet;
  protected TreeSet<Member> updateMemberSet;
  protected TreeSet<Group> updateGroupSet;
  
  /** Set of {@link Workspace} that we should attach to the built {@link Publication}. */
  protected Set<Workspace> attachWorkspaceSet;
  protected int openTab = 0;
  protected boolean showAllTabs = false;
  protected boolean showContentTabOnly = false;
  protected String typeLabel;
  protected boolean isContentType, isPortletType, isFormType, isUGCType, isDBType;
  protected int reviewRating = 0;

  /**
   * The raw strings are kept so validateFieldFormat can echo rejected input. Each flag becomes
   * true only after a successful parse.
   */
  String __pdateStr;
  boolean isPdateValidated = false;
  String __edateStr;
  boolean isEdateValidated = false;
  String __sdateStr;
  boolean isSdateValidated = false;
  String __adateStr;
  boolean isAdateValidated = false;

  /*--------------------------------------------------
  |
  |  P U B L I C   I N T E R F A C E
  |
  ==================================================*/
  
  protected String listToProcess = "";
  protected int itemPos = 0;
  protected Publication workingPub;
  protected Map<String, FieldStatus> fieldStatusMap;
  protected boolean doNotStore = false;
  protected boolean opLock, opUnlock, opRequestUnlock;
  protected boolean checkMemberForRequestUnlock;
  protected String requestUnlockMessage;
  protected boolean ignoreWorkspaceCompliance;
  private boolean workspaceComplianceWarning = true;
  protected boolean skipActivity;

  /**
   * {@inheritDoc}
   */
  @Override
  public Class<? extends Data> getDataClass() {
    return getPublicationClass();
  }
  
  /**
   * Retrieves the edited publication class, from the edited Publication, or
   * {@link Publication} if the edited publication is not filled yet (i.e. when creating a Publication)
   * 
   * @return the edited publication class
   */
  public Class<? extends Publication> getPublicationClass(){
    if(publication != null) {
      return publication.getClass();
    }
    
    return Publication.class;
  }

  /**
   * Returns the edited {@link Publication}.
   * 
   * @return the edited Publication, or null on creation
   */
  @Override
  public Publication getPublication() {
    return publication;
  }

  /**
   * An empty id clears the internal workflow, so getAvailableInternalWorkflow falls back to the
   * publication's.
   */
  public void setInternalWf(String internalWfId) {
    if (Util.isEmpty(internalWfId)) {
      internalWf = null;
    } else {
      internalWf = WorkflowManager.getInstance().getWorkflow(internalWfId);
    }
  }

  public Workflow getAvailableInternalWorkflow() {
    // Once found, the internal workflow is kept for the rest of the handler's life.
    if (internalWf == null && publication != null) {
      internalWf = publication.getInternalWorkflow();
    }
    return internalWf;
  }

  public Workflow getWorkflow() {
    // Precedence: the internal workflow, then the cached one, then the publication's internal
    // workflow, then the workflow the workspace assigns to the edited class. The result is cached
    // in wf.
    Workflow internalWf = getAvailableInternalWorkflow();

    if (internalWf != null) {
      wf = internalWf;
    } else if (wf == null) {
      if(publication != null) {
        wf = publication.getInternalWorkflow();
      }
      
      if(wf == null) {
        wf = getAvailableWorkspace().getWorkflow(getPublicationClass());
      }
    }

    return wf;
  }

  public WSTypeEntry getWSTypeEntry() {
    return wste;
  }

  /**
   * Sets the {@link WSTypeEntry WSTypeEntry} attribute
   * value.
   * @param _wste The {@link WSTypeEntry WSTypeEntry} value to set.
   */
  public void setWSTypeEntry(WSTypeEntry _wste) {
    wste = _wste;
  }

  /**
   * Gets the specific tab label for the given <em>tabKey</em>.
   * @param tabKey The tab key
   * @return The label corresponding to the given tab key as configured in the jcms.properties.
   */
  public String getTabLabel(String tabKey) {
    return wste.getTabLabel(tabKey, userLang);
  }

  /*--------------------------------------------------
  |
  |  I N T E R N A L   C O N T R O L L E R
  |
  ==================================================*/

  /** 
   * Initializes the current handler
   */
  @Override
  protected void init() {
    super.init();

    pubClass = getPublicationClass();
    
    if(pubClass != null) {
      // The type flags are exclusive in this order, so a class matching several families only gets
      // the first flag. isDBType is computed independently.
      isContentType = Content.class.isAssignableFrom(pubClass);
    
      if (!isContentType) {
        isPortletType = PortalElement.class.isAssignableFrom(pubClass);
        if (!isPortletType) {
          isFormType = Form.class.isAssignableFrom(pubClass);
          if (!isFormType) {
            isUGCType = UserContent.class.isAssignableFrom(pubClass);
          }
        }
      }
      isDBType = DBData.class.isAssignableFrom(pubClass);
    }

    // Editing WS
    wste = channel.getWSTypeEntry(pubClass, getWorkspace());

    // Captured before setFields overwrites pstatus. doWorkflowUpdate compares the chosen status
    // against it. The value is 0 on creation.
    oldPstatus = publication == null ? 0 : publication.getPstatus();

    // Relies on wste, set just above; without it the call does nothing.
    updateOpenTab();
    
    String readableType = "ui.work.form.header.type";
    if(isUGCType) {
      readableType = "ui.work.form.header.type.ugc";
    } else if(isFormType) {
      readableType = "ui.work.form.header.type.form";
    } else if(isPortletType) {
      readableType = "ui.work.form.header.type.portlet";
    } else if(isContentType) {
      readableType = "ui.work.form.header.type.content";
    } 
    request.setAttribute("ui.work.form.header.type", glp(readableType));
    
    initWorkspace();

  }

  public int getOldPstatus() {
    return oldPstatus;
  }

  /**
   * Processes the user actions
   *
   * @throws IOException
   */
  @Override
  public boolean processAction() throws IOException {

    // Executes prepocessing action
 	if (!validateBeforeOp()) {
      return false;
    }

    // Intercepts actions before the launch of standard processing
    if (!super.processAction()) {
      return false;
    }

    // Checks the rights before any operation on all form except for the form creation
    if (!isForm() && !validateMember()) {
      // Returning true means the request has been answered. validateMember has already sent
      // forbidden or a redirect, except for a refused request-unlock check, which sends nothing.
      return true;
    }

    // Checks the rights before any operation for the form creation
    if (isForm() && !validateForm()) {
      return true;
    }

    // Checks if there are no errors from the external form
    if (extFormHandler != null && extFormHandler.validateAdd()) {
      return false;
    }

    // Only if not called from rest servlet
    if (!RestUtil.isRest(request)) {
      // Locks the current Publication (if exists) before the data processing
      lock();
    }

    // Does nothing if there is no operation to process
    if (!op) {
      // The lock is taken before this check, so even a request without an operation locks the
      // publication. sendRedirect releases the lock after an operation.
      return false;
    }

    // Performs the creation of the new Publication from the edit form. return true if creation succeeded
    if (validateCreate()) {
      // Operations are tried in a fixed order and only the first one that validates runs. Each
      // validate method returns false when its op flag is unset.
      return performCreate();
    }
    
    // Performs the edited Publication update from the form. return true if update succeeded
    if (validateUpdate()) {
      return performUpdate();
    }
    
    // The workingPub built by the validate methods is only used for integrity checking.
    // Releases it (DBData) so that its cached persistent objects can be garbage collected
    // before another workingPub is created.
    releaseDBWorkingPub();

    // Performs the publication deletion
    if (validateDelete()) {
      return performDelete();
    }
    releaseDBWorkingPub();

    // Performs the editing form canceling
    if (validateCancel()) {
      return performCancel();
    }

    // Performs the editing form refreshing
    if (validateRefresh()) {
      return performRefresh();
    }

    // Performs item insertion into List fields
    if (validateAddItem()) {
      return performAddItem();
    }

    // Performs read access rights insertion
    if (validateAddItemReadRights()) {
      return performAddItemReadRights();
    }

    // Performs update access rights insertion
    if (validateAddItemUpdateRights()) {
      return performAddItemUpdateRights();
    }

    // Performs changes merging and copy working on the original publication copy
    if (validateMerge()) {
      return performMerge();
    }

    // Performs locking
    if (validateLock()) {
      return performLock();
    }

    // Performs unlocking
    if (validateUnlock()) {
      return performUnlock();
    }
    
    // Perform request to unlock
    if (validateRequestUnlock()) {
      return performRequestUnlock();
    }

    // Performs trashing of a publication 
    if (validateTrash()) {
      return performTrash();
    }
    releaseDBWorkingPub();

    // Performs undeletion of a publication
    if (validateUntrash()) {
      return performUntrash();
    }
    releaseDBWorkingPub();

    return false;
  }
  
  @Override
  protected boolean mustSendForbiddenOnCSRF() {
    // Anonymous requests are always refused. Otherwise forbidden is sent unless the request is a
    // creation the member may publish, or an update of a publication the member can work on.
    if (!isLogged) {
      return true;
    }
    // Creating a new Publication or updating an existing one are the only likely cases of form submission
    boolean opCreate = getPublication() == null && this.opCreate && loggedMember.canPublish(getPublicationClass(), getWorkspace());
    boolean opUpdate = getPublication() != null && loggedMember.canWorkOn(getPublication());
    return !opCreate && !opUpdate;
  }


  /**
   * Executes one or several operations before processing the operation
   *
   * @return boolean true or false according to operation success
   */
  public boolean validateBeforeOp() {
    // Global pre-processing operation
    return true;
  }

  /*--------------------------------------------------
  |
  |  OPERATION LOCK
  |
  ==================================================*/

  /**
   * Releases the current {@link DBData} instance
   */
  protected void releaseDBWorkingPub() {
    // Releases the WorkingPub once done with its use for processing
    
    if(workingPub == null) {
      return;
    }
    
    // Only DBData instances are evicted. Their collections are initialized first so they stay
    // readable once the instance is detached from the Hibernate session.
    if (workingPub instanceof DBData) {
      workingPub.initializeDBDataCollections();
      HibernateUtil.evict(workingPub);
    }
  }

  /**
   * Apply a lock on the current publication
   */
  protected void lock() {
    if (publication != null) {
      publication.lock(loggedMember);
    }
  }

  /**
   * Unlocks the current Publication
   */
  protected void unlock() {
    if (publication != null) {
      publication.unlock(loggedMember);
    }
  }

  /*--------------------------------------------------
  |  	R E D I R E C T I O N  
  ==================================================*/

  /**
   * Gets the URL to redirect the client to
   *
   * @throws IOException
   */
  @Override
  protected void sendRedirect() throws IOException {

    // Is there an explicit redirection defined in the sub-class configuration
    String url = getRedirect();
    
    // Depending on value of the redirect property
    // sets the URL page to redirect the client to

    if (Util.isEmpty(url)) {
      url = getDefaultRedirect();
    }else if(workingPub != null && url.indexOf("makeLink2.jsp") >= 0){
      // Add the current publication to the selected page for the MakeLink interface.
      url += "&id=" + workingPub.getId();
    }

    // Tokens resolve to the main instance when the edited publication is a work copy that is
    // either not persisted or in a visible state. Otherwise they resolve to the publication
    // itself.
    Publication publi = null;
    if(publication != null){
      if(publication.isWorkCopy() && (!publication.isPersisted() || publication.isInVisibleState())){
        publi = publication.getMainInstance();
      }else{
        publi = publication;
      }
    }

    if(publi != null){
      url = Util.replace(url, ID_TOKEN, publi.getId());
      url = Util.replace(url, DISPLAY_URL_TOKEN, JcmsUtil.getDisplayUrl(publi, userLocale));
      url = Util.replace(url, PREVIEW_URL_TOKEN, JcmsUtil.getDisplayUrl(publi, userLocale, "preview=true", false));
    }else if(PUBLICATION_TARGETED_URL.matcher(url).find()){
      if(popupEdition){
        String closePopupUrl = ServletUtil.getBaseUrl(request) + "jcore/closePopup.jsp";
        request.setAttribute("redirect", closePopupUrl);
        // Nothing is sent when redirection is disabled or the response is already committed, but
        // the request attribute still carries the URL.
        if (!noSendRedirect && !response.isCommitted()) {
          response.sendRedirect(ServletUtil.unescapeAmpersand(closePopupUrl));
        }
        // The early return skips the unlock below, so the lock is released here.
        unlock();
        return;
      }else{
        url = getDefaultRedirect();
      } 
    }

    sendRedirect(url);

    // Set the new redirect value because it will be translated into link const by getLink2 method in returnState.jsp
    setRedirect(url);

    // unlock even if redirect were not really sent, t.ex. from backoffice
    unlock();
  }
  
  @Override
  protected String getClosePopupUrl() {
    String url = super.getClosePopupUrl();
    
    // Passes the id and title of the publication back to the chooser in the "refresh" parameter
    if (publication != null && "$CHOOSER$".equals(redirect)) {
      Map map = new HashMap();
      final ObjectMapper srlzr = new ObjectMapperBuilder().getMapper();
      srlzr.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
      srlzr.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
      String title = "";
      try {
        // Sent as a JSON array of id and title in the user language. If serialization fails, the
        // refresh parameter is an empty string.
        String[] idTitleArr = new String[2];
        idTitleArr[0] = publication.getId();
        idTitleArr[1] = publication.getTitle(getUserLang());
        title = srlzr.writeValueAsString(idTitleArr);
      } catch (JsonProcessingException ex) {
        logger.warn("Could not write the 'refresh' parameter as JSON: " + ex.getMessage());
        logger.trace("Could not write the 'refresh' parameter as JSON", ex);
      }
      String[] refreshValues = new String[1];
      refreshValues[0] = title;
      map.put("refresh", refreshValues);
      url = URLUtils.buildUrl(url, map);
    }
    return url;
  }

  /**
   * Gets the default URL address to redirect the client to
   *
   * @return the default URL address to redirect the client to
   */
  private String getDefaultRedirect() {
    String defaultRedirect;

    // An anonymous answer to a form goes to the home page too
    if (loggedMember == null || !loggedMember.isWorker(workspace)) {
      defaultRedirect = "index.jsp";
    } else {
      defaultRedirect = "work/pubBrowser.jsp";
    }

    return defaultRedirect;
  }

  /*--------------------------------------------------
  |  	W O R K S P A C E  
  ==================================================*/

  /**
   * Initializes the {@link Workspace} associated to the edited {@link Publication}
   */
  protected void initWorkspace() {
    // Initialize the workspace
    getWorkspace();

    // With ignoreWorkspaceCompliance set, the requested workspace is kept even if the member
    // cannot publish there.
    if(ignoreWorkspaceCompliance) {
      return;
    }

    // The first step is to check the current workspace compliance. 
    // From that on, the workspace could be modified to an allowed one. 
    if (getPublication() == null && !isForm()) {

      // Workspace compliance on creation (does not apply to form)
      // Get the current logged user
      Member mbr = getLoggedMember();

      if(mbr == null) {
        // An anonymous creation has nothing to adjust.
        return;
      }

      // Categories are part of the publish check, so a workspace may be refused only because of
      // the selected categories.
      HashMap catHashMap = Util.getHashMap("rpf.categories", getCategorySet(null));

      if (mbr.canPublish(getPublicationClass(), workspace, catHashMap)) {
        // No compliance issue
        return;
      }

      // Kept so a replacement of the requested workspace can be detected.
      Workspace reqWorkspace = workspace;

      // 1. We check the portal
      PortalInterface currentPortal = mbr.getTeamPortal();
      if (currentPortal instanceof Publication && mbr.canPublish(getPublicationClass(), ((Publication)currentPortal).getWorkspace(), catHashMap)) {
        
        if(logger.isTraceEnabled()){
          logger.trace(MessageFormat.format("initWorkspace: using member''s teamPortal''s workspace {0} instead of current workspace {1} as compliant workspace for {2}", 
              JcmsUtil.dataToString(((Publication)currentPortal).getWorkspace()),
              JcmsUtil.dataToString(workspace),
              JcmsUtil.dataToString(mbr)
          ));
        }
        
        workspace = ((Publication)currentPortal).getWorkspace();
      } else {
        // 2. We check the member's workspaces
        Iterator<Workspace> wsIt = mbr.getWorkspaceSet().iterator();
        // The first workspace, in the member's set order, that allows publishing is chosen. If
        // none does, the requested workspace stays and no warning is shown.
        while(wsIt.hasNext()) {
            Workspace w = wsIt.next();
            if(mbr.canPublish(getPublicationClass(), w, catHashMap)) {
              workspace = w;
              break;
            }
        }
      }

      // 3. Display error message
      if (reqWorkspace != workspace && getWorkspaceComplianceWarning()) {
        setWarningMsg(glp("msg.cannot-write-workpace", workspace, reqWorkspace));
      }  
    }
  }

  /*--------------------------------------------------
  |  	R I G H T S
  ==================================================*/

  /**
   * Checks whether the logged member can work on the edited publication
   *
   * @return true or false, according to the logged member rights
   * @throws IOException
   */
  public boolean validateMember() throws IOException {
    // Checks if the logged member can perform the required action
    if (loggedMember == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("validateMember: null Member can not work on Publications. Send forbidden.");
      }
      sendForbidden();
      return false;
    }
    // validateWorkspace may redirect instead of sending forbidden.
    if(!validateWorkspace()) {
      return false;
    }
    if(publication != null) {
      if(opUpdate && !loggedMember.canWorkOn(publication)) {
        if (logger.isDebugEnabled()) {
          logger.debug("validateMember: opUpdate case. Member " + JcmsUtil.dataToString(loggedMember) + " can not work on " + JcmsUtil.dataToString(publication) + ". Send forbidden.");
        }
        sendForbidden();
        return false;
      }
      if(opDelete && !loggedMember.canDeleteOther(publication)) {
        if (logger.isDebugEnabled()) {
          logger.debug("validateMember: opDelete case. Member " + JcmsUtil.dataToString(loggedMember) + " can not delete other " + JcmsUtil.dataToString(publication) + ". Send forbidden.");
        }
        sendForbidden();
        return false;
      }
      // Check if the logged member has the read rights on the publication
      if (!loggedMember.canRead(publication, true)) {
        if (logger.isDebugEnabled()) {
          logger.debug("validateMember: Member " + JcmsUtil.dataToString(loggedMember) + " misses read rights on " + JcmsUtil.dataToString(publication) + ". Send forbidden.");
        }
        sendForbidden();
        return false;
      }
      if(checkMemberForRequestUnlock){
        // When this check is requested the result depends only on canRequestUnlock. A refusal
        // sends no response, unlike the checks above.
        if(!publication.canRequestUnlock(loggedMember)){
          if (logger.isDebugEnabled()) {
            logger.debug("validateMember: Member " + JcmsUtil.dataToString(loggedMember) + " can not request unlock of " + JcmsUtil.dataToString(publication));
          }
          return false;
        }else{
          return true;
        }
      }
    }
    return true;
  }

  /**
   * Checks whether a member can work on the form
   * @return true if the helper can be used
   * @throws IOException
   */
  public boolean validateForm() throws IOException {
    // Preliminary verifications
    getWorkspace();
    if (workspace == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("validateForm: Workspace is null. Send forbidden.");
      }
      sendForbidden();
      return false;
    }
    
    if (publication == null) { // creation
      Class<? extends Publication> pubClass = getPublicationClass();
      // Form creation checks the workspace only, not the logged member, so a member may be absent
      // here.
      if (!workspace.canPublish(pubClass)) {
        if (logger.isDebugEnabled()) {
          logger.debug("validateForm: Member " + JcmsUtil.dataToString(loggedMember) + " has no right to publish " + pubClass + " in " + JcmsUtil.dataToString(workspace) + ". Send forbidden.");
        }
        sendForbidden();
        return false;
      }
    } else { // edition
      // Editing a form requires a logged member with read rights.
      if (loggedMember == null || !loggedMember.canRead(publication, true)) {
        if (logger.isDebugEnabled()) {
          logger.debug("validateForm: Member " + JcmsUtil.dataToString(loggedMember) + " has no right to read " + JcmsUtil.dataToString(publication) + ". Send forbidden.");
        }
        sendForbidden();
        return false;
      }
    }
    
    return true;
  }

  /**
   * Checks whether a member can work  on the workspace
   *
   * @return true or false, according to the logged member rights
   * @throws IOException
   */
  public boolean validateWorkspace() throws IOException {
    // Preliminary verifications
    if (workspace == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("validateWorkspace: Workspace is null. Send forbidden");
      }
      sendForbidden();
      return false;
    }
    
    // Verifies if it is a creation
    if (publication == null) {
      // Gets the categories
      HashMap catHashMap = Util.getHashMap("rpf.categories", getCategorySet(null));
      Class<? extends Publication> publiClass = getPublicationClass();

      // Verifies if the member has the right to create a new publication in the current workspace
      if (loggedMember.canPublish(publiClass, workspace, catHashMap)) {
        return true;
      }
      
      // The member has no right: set an warning message and sends a forbidden error
      String ptLabel = channel.getTypeLabel(publiClass, workspace, userLang);
      setWarningMsgSession(glp("msg.edit.publish-forbidden", ptLabel, workspace.getTitle(userLang)));
      if (logger.isDebugEnabled()) {
        logger.debug("validateWorkspace: publication is null. Member " + JcmsUtil.dataToString(loggedMember) + " has no right to publish " + publiClass + " in " + JcmsUtil.dataToString(workspace) + ". Send forbidden.");
      }
      sendForbidden();
      return false;
    }
    
    // Verifies if the edited publication workspace is the same as the current workspace
    if (publication.getWorkspace() == workspace) {
      return true;
    }
    
    // The 'ws' parameter is not available in the request, so there is a workspace mis-match. Returns true
    if (!HttpUtil.hasParameter(request, "ws")) {
      return true;
    }
    
    // If the admin try to edit a publication with a workspace different from the one
    // in which it is stored, return true
    if (HttpUtil.hasParameter(request, "ws") && loggedMember.isAdmin()) {
      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("WS State: pubWS="+publication.getWorkspace()+" ["+publication.getWorkspace().getId()+"] WS="+workspace+" ["+workspace.getId()+"]");      
    }

    // A ws parameter other than the publication's workspace is accepted for administrators or when
    // the member can publish the type there. Otherwise the same URL is reloaded with ws set to the
    // publication's workspace, without closing the popup.
    Workspace newWorkspace = HttpUtil.getWorkspaceParameter(request, "ws");
    if (publication.getWorkspace() != newWorkspace) {
      if (loggedMember.isAdmin() || loggedMember.canPublish(publication.getClass(), newWorkspace)) {
        return true;
      }
      // Redirects to the edition within the workspace of the publication
      request.setAttribute("ignoreClosePopup", Boolean.TRUE);
      sendRedirect(ServletUtil.getUrlWithUpdatedParam(request, "ws", publication.getWorkspace().getId()));
      return false;
    }

    // Reached when the ws parameter names the publication's own workspace while the current
    // workspace differs.
    if (logger.isDebugEnabled()) {
      logger.debug("validateWorkspace: no case did match. Default is false. Send forbidden");
    }
    sendForbidden();
    return false;
  }

  /**
   * Processes a {@link com.daldator.controller.Controller Controller} 
   * status
   * 
   * @param status 
   *            the {@link com.daldator.controller.Controller Controller}
   *            status to process
   */
  @Override
  protected boolean processStatus(ControllerStatus status) 
      throws IOException {
    // A failed status reopens the tab holding the faulty field: topic 101 opens tab 1, 102 opens
    // tab 4 (validateFields uses 102 for the edate check), 103 opens tab 5, and any other topic
    // opens tab 0. setOpenTab then remaps the index for hidden tabs.
    if (status.hasFailed()) {
      if (status.getTopic() == 101) {
        setOpenTab(1);
      } else if (status.getTopic() == 102) {
        setOpenTab(4);
      } else if (status.getTopic() == 103) {
        setOpenTab(5);
      } else {
        setOpenTab(0);
      }
    }
    return super.processStatus(status);
  }

  /**
   * <p>
   * Checks whether the date edge field format is the correct one
   *
   * @return boolean indicating whether the date (edge) format is false or not
   */
  public boolean validateFieldFormat() {
    // A date that was given but failed to parse blocks the operation. Only the first bad one is
    // reported, in the order pdate, edate, adate, sdate. Blank or absent dates pass. The raw input
    // is HTML-encoded because it is echoed back.
    if(Util.notEmpty(__pdateStr) && !isPdateValidated) {
      setWarningMsg(glp("msg.edit.bad-date-value", glp("ui.work.form.lbl.pdate"), HttpUtil.encodeForHTML(__pdateStr)));
      return false;
    }
    if(Util.notEmpty(__edateStr) && !isEdateValidated) {
          setWarningMsg(glp("msg.edit.bad-date-value", glp("ui.work.form.lbl.edate"), HttpUtil.encodeForHTML(__edateStr)));
          return false;
    }
    if(Util.notEmpty(__adateStr) && !isAdateValidated) {
          setWarningMsg(glp("msg.edit.bad-date-value", glp("ui.work.form.lbl.adate"), HttpUtil.encodeForHTML(__adateStr)));
          return false;
    }
    if(Util.notEmpty(__sdateStr) && !isSdateValidated) {
      setWarningMsg(glp("msg.edit.bad-date-value", glp("ui.work.form.lbl.sdate"), HttpUtil.encodeForHTML(__sdateStr)));
      return false;
    }
    return true;
  }

  /**
   * Validates the creation operation
   *
   * @return true if the creation can be performed
   * @throws IOException 
   */
  public boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }

    if (!validateFieldFormat()) {
      return false;
    }
    
    // The edited class needs an accessible no-argument constructor. Any reflection failure becomes
    // an IOException.
    try {
      // Instanciates the workingPubs
      workingPub = getPublicationClass().getDeclaredConstructor().newInstance();
      setFields(workingPub);

      // Processes the workingPub checkCreate method
      if (!processStatus(workingPub.checkCreate(loggedMember, getControllerContext()))) {
        return false;
      }

      if (!validateCreateExtension(workingPub)) {
        return false;
      }
    } catch (ReflectiveOperationException e) {
      throw new IOException(e.getClass().getName() + ". Cannot instanciate " + getPublicationClass());
    } 

    return true;
  }

  /**
   * Handles the publication creation
   *
   * @return true or false according to success of {@link Publication} creation 
   * 
   * @throws IOException the {@link Publication} creation failed
   */
  public boolean performCreate() throws IOException {
    boolean success = internalPerformCreate();
    
    // With DoNotStore, the built but unsaved instance is kept in the session and replaces any
    // earlier one.
    if(success && doNotStore){
      getSession().setAttribute(LAST_PUBLICATION_NOT_STORED, workingPub);
    }
    
    // The result is recorded before sendRedirect, which also releases the lock.
    resultOpCreate = success;
    sendRedirect();
    return success;
  }
  
  
  /**
   * Calls the performCreate methods and builds the Controller context 
   *
   * @return true or false according
   * @throws IOException
   */
  protected boolean internalPerformCreate() 
      throws IOException {
    // Sets the extension data
    workingPub.setExtension(performCreateExtension());
    
    // Calls performCreate for the new Publication
    workingPub.performCreate(loggedMember, getControllerContext());
    
    // After performCreate the working instance becomes the edited publication, so sendRedirect
    // resolves its id and URLs.
    id = workingPub.getId();
    publication = workingPub;

    return true;
  }
  
  /**
   * Constructs the controller context used during the operation processing.
   * 
   * @return the controller context
   */
  @Override
  protected HashMap getControllerContext() {
    
    HashMap ctx = super.getControllerContext();

    // No integrity check for pstatus 20
    if (pstatus == 20) {
      ctx.put("noIntegrityCheck", Boolean.TRUE);
    }
    
    //Only for Create
    if (opCreate && doNotStore) {
      // DoNotStore is honored only for creation.
      ctx.put("DoNotStore", Boolean.TRUE);
    }

    if (skipActivity) {
      ctx.put(CTX_SKIP_ACTIVITY, Boolean.TRUE);
    }
    
    return ctx;
  }  
  /**
   * Checks a {@link Publication} update operation
   *
   * @return true if the update can be performed
   * 
   * @throws IOException  
   */
  public boolean validateUpdate() throws IOException {
    if (!opUpdate) {
      return false;
    }
    
    if (publication == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }

    if (!checkStrongLock()) {
      return false;
    }

    if (!validateFieldFormat()) {
      return false;
    }

    // Runs before setFields so that the edate cleared by validateFields is the value setFields
    // copies.
    if (!processStatus(validateFields())) {
      return false;
    }

    // Instanciates the workingPub
    HashMap ctx = getControllerContext();
    // setFields writes into the update instance, not into publication.
    workingPub = (Publication) publication.getUpdateInstance();
    // The context is prepared before setFields and reused for checkUpdate.
    workingPub.prepareUpdateContext(ctx);
    setFields(workingPub);

    // Processes the workingPub#checkUpdate method
    if (!processStatus(workingPub.checkUpdate(loggedMember, ctx))) {
      return false;
    }
    
    // Validates the extension update properties
    if (!validateUpdateExtension(publication.getExtension(), workingPub)) {
      return false;
    }

    return true;
  }

  /**
   * Handles the publication update
   *
   * @return true or false according to success of {@link Publication} update 
   * 
   * @throws IOException the {@link Publication} update failed
   */
  public boolean performUpdate()
      throws IOException {
    boolean success = internalPerformUpdate();
    resultOpUpdate = success;
    sendRedirect();
    return success;
  }

  /**
   * Calls the performUpdate methods and builds the Controller context 
   *
   * @return true or false according
   * @throws IOException
   */
  protected boolean internalPerformUpdate()
      throws IOException {
    // Updates the workflow 
    doWorkflowUpdate(publication, workingPub, this);

    // Updates the extension data
    workingPub.setExtension(performUpdateExtension(workingPub.getExtension()));

    // A silent write needs all three conditions: the request flag, an administrator, and the
    // channel property, which is off by default.
    boolean isSilentWrite = silentUpdateRequested && isAdmin && channel.getBooleanProperty("channel.silent-update.enabled.boolean", false);

    // A silent write keeps the previous operation author instead of recording the administrator.
    Member entryOpAuthor = isSilentWrite ? workingPub.getOpAuthor() : loggedMember;

    HashMap ctx = getControllerContext();
    if (isSilentWrite) {
      // On silent write, we should NOT update the mdate
      keepCurrentMdate(workingPub);

      // Requests the silent write through the context
      // By default context value is absent means 'false' (not a silent write)
      ctx.put("isSilentWrite", Boolean.TRUE);
    }

    // Performs the workingPub update
    workingPub.performUpdate(entryOpAuthor, ctx);

    return true;
  }

  /**
   * Checks whether the workflow has been updated or not
   *
   * @return true or false whether workflow is updated or not 
   */
  protected boolean workflowHasNotBeenChanged() {
    return checkIfWorkflowHasNotBeenChanged(publication, workingPub);
  }
  
  public static void doWorkflowUpdate(Publication updatedPub, Publication workingPub, EditPublicationHandler form) {
    // There is nothing to note on creation.
    if (updatedPub == null) {
      return;
    }

    // A workflow note is only recorded when the workflow itself is unchanged. If createWFNote
    // refuses, the working copy goes back to the status held before editing.
    if (checkIfWorkflowHasNotBeenChanged(updatedPub, workingPub)) {
      int oldPstatus = form.getOldPstatus();

      if (!updatedPub.createWFNote(form.getLoggedMember(), form.getAvailablePstatus(), oldPstatus, form.getAvailableWFNote())) {
        workingPub.setPstatus(oldPstatus);
      }
    }
  }

  /**
   * 
   * @param pubI  publication Java instance
   * @param pubDB the publication to compare with
   * @return true if both publications have the same workflow
   */
  private static boolean checkIfWorkflowHasNotBeenChanged(final Publication pubI, final Publication pubDB) {
    // Workflows are compared by identity. For an unstored instance the stored one is looked up by
    // id, and when none is found the workflow counts as changed, so no note is written.
    Workflow oldWF;
    Workflow newWF;
    if (pubI.isStored()) {
      oldWF = pubI.getWorkflow();
      newWF = pubDB.getWorkflow();
    } else {
      Publication storedPub = (Publication) HibernateUtil.getCurrentData(pubI.getId());
      if (storedPub == null) {
        return false;
      }
      oldWF = storedPub.getWorkflow();
      newWF = pubDB.getWorkflow();
    }

    return oldWF == newWF;
  }

  /* **********************************************************************
   * ==== mdate parameter for sync ====
   * 
   * It is possible to keep the mdate of a publication.
   * This is helpful when the intent is to keep a sync between several jcms.
   * 
   * However, be aware this enable a 'silent write' on a publication.
   * A silent write is:
   * - do not update the mdate (except the one forced for sync usage)
   * - do not update the LastPublication field
   * - do not trigger an ESN activity
   *   
   */

  // By default, silent update is not requested
  boolean silentUpdateRequested = false;

  static final Constructor<Date> forcedDateConstructor;
  static {
    // Resolved once by reflection. When the class is missing, the constructor stays null and
    // keepCurrentMdate does nothing.
    Constructor<Date> c = null;
    try {
      c = (Constructor<Date>) Class.forName("com.daldator.jstore.StorableDate").getConstructor(Long.TYPE);
      c.setAccessible(true);
    } catch (Exception e) {
      // Class not available: the mdate cannot be forced
    }
    forcedDateConstructor = c;
  }

  /**
   * Request explicitly a silent save.
   * Activity and lastPublication won't be updated.
   *
   * <p/>
   * *** Involved parameters ***
   * 
   * <ul>
   *   <li><em>silentUpdate</em> Boolean, activate the silent update mode</li>
   * </ul>
   */
  public void setSilentUpdate(String b) {
    // An unparsable value keeps the current flag.
    silentUpdateRequested = Util.toBoolean(b, silentUpdateRequested);
  }

  /**
   * Forces the mdate on the publication to its current value (plus one millisecond).
   * 
   * Do nothing if mdate is null or if the forced date class is not available.
   */
  static void keepCurrentMdate(Publication pub) {
    if (forcedDateConstructor == null) {
      return;
    }

    // Safe call (but not logically reached if not exists)
    if (pub == null) {
      return;
    }

    // Example: an mdate of 1,000 ms is stored as 1,001 ms. A null mdate means there is nothing to
    // keep.
    Date oldMdate = pub.getMdate();
    // Not exist before update (new entry)
    if (oldMdate == null) {
      return;
    }

    // Force mdate
    try {
      // mdate+1 to ensure the version history is ordered correctly (with several version-links in the same ms)
      pub.setMdate(forcedDateConstructor.newInstance(oldMdate.getTime() + 1));
    } catch (InstantiationException|IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
      // Really not expected
    }
  }

  /**
   * Validates the {@link Publication} deletion operation
   *
   * @return true if the deletion can be performed
   * @throws IOException
   */
  public boolean validateDelete() throws IOException {
    if (!opDelete) {
      return false;
    }
    
    if (publication == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }

    if (!checkStrongLock()) {
      return false;
    }

    // Processes the publication.checkDelete method
    if (!processStatus(publication.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }
  
  /**
   * Handles the {@link Publication} deletion
   *
   * @return true or false according to success of the {@link Publication} deletion
   * @throws IOException 
   */
  public boolean performDelete() 
      throws IOException {
    boolean success = internalPerformDelete();
    resultOpDelete = success;
    sendRedirect();
    return success;
  }

  /**
   * Calls the performDelete methods and builds the Controller context 
   *
   * @return true or false according
   * @throws IOException
   */
  protected boolean internalPerformDelete() 
      throws IOException {
    // Calls the perform method
    publication.performDelete(loggedMember, getControllerContext());
    return true;
  }
  
  /**
   * Checks a {@link Publication} workcopy merge operation
   *
   * @return true if the merge can be performed
   */
  public boolean validateMerge() {
    if (!opMerge) {
      return false;
    }
    
    if (publication == null) {
      return false;
    }

    if (!checkStrongLock()) {
      return false;
    }
    // Processes the canMergeWorkCopy method
    if (!publication.canMergeWorkCopy(loggedMember)) {
      return false;
    }
    return true;
  }

  public boolean performMerge() throws IOException {
    publication.performMerge(loggedMember, getControllerContext());

    sendRedirect();
    return true;
  }

  /**
   * Validate the {@link Publication} trash operation.
   * The true returned is returned when the {@link Publication} can be trashed  
   * 
   * @return boolean pertaining to the {@link Publication} trash to validate
   * @throws IOException 
   */
  public boolean validateTrash() throws IOException {
    if (!opTrash) {
      return false;
    }
    
    if (publication == null) {
      // Request attributes tell the result page which stage decided: missing publication, failed
      // check, or success.
      request.setAttribute("edit-pub-hdlr.trash.missing-publication", Boolean.TRUE);
      return false;
    }
    
    // Performs checks
    workingPub = (Publication) publication.getUpdateInstance();
    if (!processStatus(workingPub.checkTrash(loggedMember, getControllerContext()))) {
      request.setAttribute("edit-pub-hdlr.trash.check-trash", Boolean.TRUE);
      return false;
    }
    
    request.setAttribute("edit-pub-hdlr.trash.success", Boolean.TRUE);
    return true;
  }
  
  /**
   * Handles the {@link Publication} trash
   *
   * @return true
   * @throws IOException 
   */
  public boolean performTrash() throws IOException {
    workingPub.performTrash(loggedMember, getControllerContext());
    
    // Send redirect with state informed in the request attributes
    sendRedirect(); 
    
    return true;
  }

  /**
   * Validate the {@link Publication} untrash operation.
   * The true returned is returned when the {@link Publication} can be revived  
   * 
   * @return boolean pertaining to the {@link Publication} untrash to validate
   * @throws IOException 
   */
  public boolean validateUntrash() throws IOException {
    if (!opUntrash) {
      return false;
    }
    
    if (publication == null) {
      request.setAttribute("edit-pub-hdlr.untrash.missing-publication", Boolean.TRUE);
      return false;
    }
    
    // Performs checks
    workingPub = (Publication) publication.getUpdateInstance();
    if (!processStatus(workingPub.checkUntrash(loggedMember, getControllerContext()))) {
      request.setAttribute("edit-pub-hdlr.untrash.check-untrash", Boolean.TRUE);
      return false;
    }
    
    request.setAttribute("edit-pub-hdlr.untrash.success", Boolean.TRUE);
    return true;
  }
  
  /**
   * Handles the {@link Publication} untrash
   *
   * @return true 
   * @throws IOException 
   */
  public boolean performUntrash() throws IOException {
    workingPub.performUntrash(loggedMember, getControllerContext());
    
    // Send redirect with state informed in the request attributes
    sendRedirect(); 
    
    return true;
  }
  
  /**
   * Checks a {@link Publication} Lock operation
   *
   * @return true if the lock can be performed
   * 
   * @throws IOException 
   */
  public boolean validateLock() throws IOException {
    if (!opLock)
      return false;
    if (publication == null)
      return false;

    // Lock and unlock need the same rights as an update, checked through checkUpdate on an update
    // instance filled from the form.
    workingPub = (Publication) publication.getUpdateInstance();
    setFields(workingPub);
    // Processes the workingPub.checkUpdate method
    if (!processStatus(workingPub.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }

    // Locking an already strong-locked publication is refused, as is unlocking one that is not
    // locked.
    if (publication.isStrongLocked()) {// publication already locked
      return false;
    } else {
      return true;
    }
  }

  /**
   * Perform the lock
   * 
   * @return true
   * @throws IOException
   */
  public boolean performLock() throws IOException {
    publication.putStrongLock(loggedMember);
    sendRedirect();
    return true;
  }

  /**
   * Checks a {@link Publication} Unlock operation
   *
   * @return true if the unlock can be performed
   * 
   * @throws IOException 
   */
  public boolean validateUnlock() throws IOException {
    if (!opUnlock) {// no unlock demand
      return false;
    }
    if (publication == null) {
      return false;
    }

    workingPub = (Publication) publication.getUpdateInstance();
    setFields(workingPub);
    // Processes the workingPub.checkUpdate method
    if (!processStatus(workingPub.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }

    if (!publication.isStrongLocked()) {// publication not locked
      return false;
    } else {
      return true;
    }
  }

  /**
   * Perform the unlock
   * 
   * @return true
   * @throws IOException
   */
  public boolean performUnlock() throws IOException {
    publication.releaseStrongLock(loggedMember);
    sendRedirect();
    return true;
  }

  /**
   * Checks a {@link Publication} 'request unlock' operation
   * 
   * @return true if an unlock is requested on an existing publication, or false in all other cases
   * @throws IOException
   */
  public boolean validateRequestUnlock() throws IOException {
    if (!opRequestUnlock) {// no unlock demand
      return false;
    }
    if (publication == null) {
      return false;
    }
    return true;
  }

  /**
   * Performs the request to unlock the given publication
   * 
   * @return true
   * @throws IOException
   */
  public boolean performRequestUnlock() throws IOException {
    StrongLockManager.getInstance().requestUnlock(publication, loggedMember, requestUnlockMessage);
    // The feedback names the current lock holder and is kept in the session so it survives the
    // redirect.
    setInfoMsgSession(glp("alert.msg.publication.request-unlock.feedback", publication.getStrongLockMember()));
    sendRedirect();
    return true;
  }

  /**
   * Checks if a list item can be added to the publication
   *
   * @return true or false to add the item
   */
  public boolean validateAddItem() {
    if (!opAddItem) {
      return false;
    }

    return true;
  }

  /**
   * Adds an item into a list field of the {@link Publication}
   *
   * @return false
   * @throws IOException 
   */
  public boolean performAddItem() 
      throws IOException {

    // Returning false redisplays the form with the list tab open; nothing is stored.
    setOpenTab(0);

    return false;
  }

  /**
   * Checks if a list item can be add to the read rights set
   *
   * @return true or false to add the item
   */
  public boolean validateAddItemReadRights() {
    if (!opAddItemReadRights) {
      return false;
    }
    return true;
  }

  /**
   * Adds an item into the read rights list field
   *
   * @return false
   * 
   * @throws IOException 
   */
  public boolean performAddItemReadRights() 
      throws IOException {

    // Returning false redisplays the form with the rights tab open; nothing is stored.
    setOpenTab(2);

    return false;
  }

  /**
   * Checks if a list item can be add to the update rights set
   *
   * @return true or false, according to the operation processing
   */
  public boolean validateAddItemUpdateRights() {
    if (!opAddItemUpdateRights) {
      return false;
    }
    return true;
  }

  /**
   * Performs the addition of a new item to the access rights
   *
   * @return true or false, according to the operation processing
   * @throws IOException 
   */
  public boolean performAddItemUpdateRights() 
      throws IOException {

    setOpenTab(2);

    return false;
  }

  @Override
  public boolean performRefresh() throws IOException {
    // -1 means no forced tab, as reported by isTabForced.
    setOpenTab(-1);
    return false;
  }

  /*--------------------------------------------------
  |
  |  V I E W   P R E P A R A T I O N
  |
  ==================================================*/
  /**
   * Prepares the {@link Publication} data view
   */
  public void prepare() {

    typeLabel = channel.getTypeLabel(getPublicationClass(), getWorkspace(), userLang);
    request.setAttribute("title", glp("ui.com.txt.type-editor", typeLabel));

    // WorkArea menu
    String waMenuKey = "contentWAMenu";
    // contentWAMenu is also used for types outside the four families.
    if (isContentType) {
      waMenuKey = "contentWAMenu";
    } else if (isPortletType) {
      waMenuKey = "portletWAMenu";
    } else if (isFormType) {
      waMenuKey = "formWAMenu";
    } else if (isUGCType) {
      waMenuKey = "ugcWAMenu";
    }
    request.setAttribute(waMenuKey, "true");

    if (publication != null && isLogged && loggedMember.canWorkOn(publication)) {
      request.setAttribute("authorized", Boolean.TRUE);
    }

    // Help entry depends on the edited type
    if (isPortletType) {
      request.setAttribute("whEntry", "editPortlet");
    } else {
      request.setAttribute("whEntry", "editPublication");
    }

  }

  /*--------------------------------------------------
  |
  |  H A N D L E R   I N T E R N A L   P R O C E S S I N G
  |
  ==================================================*/
  /**
   * Sets the wanted fields to the current publication or workingPub
   * 
   * @param pub the current potential {@link Publication}
   */
  public void setFields(Publication pub) {
    // Sets the {@link PublicationData} fields
    super.setFields(pub);

    // Sets the {@link Publication} title
    pub.setTitle(getAvailableTitle());
    pub.setTitleML(getAvailableTitleML());

    // Sets the {@link Publication} workflow
    pub.setWorkflow(getAvailableInternalWorkflow());
    
    // Sets the {@link Publication} principal status
    pstatus = getAvailablePstatus();
    // The pstatus field is kept in sync so getControllerContext sees the chosen status.
    pub.setPstatus(pstatus);

    // Sets the {@link Publication} dates
    pdate = getAvailablePdate();
    edate = getAvailableEdate();
    sdate = getAvailableSdate();
    adate = getAvailableAdate();
    // pdate defaults to now when none is given and the status is 0. edate defaults to now when
    // none is given and the status is 10.
    if (pdate == null && pstatus == 0) {
      pub.setPdate(new Date());
    } else {
      pub.setPdate(pdate);
    }
    if (edate == null && pstatus == 10) {
      pub.setEdate(new Date());
    } else {
      pub.setEdate(edate);
    }
    pub.setSdate(sdate);
    pub.setAdate(adate);

    // Sets the {@link Publication} templates
    pub.setTemplates(getAvailableTemplates());

    // Sets the {@link Publication} readers rights
    // ===========================================
    Set<Member> authorizedMembers = getAvailableAuthorizedMemberSet(); 
    // For DB types a reader set equal to the publication's is not reassigned, so pub keeps the set
    // it already holds. The casts hold because the getAvailable set methods here always build a
    // TreeSet.
    if(this.publication == null || !isDBType || !Util.isSameContent(this.publication.getAuthorizedMemberSet(), authorizedMembers)) {
      pub.setAuthorizedMemberSet((TreeSet<Member>) authorizedMembers);
    }
    
    Set<Group> authorizedGroups = getAvailableAuthorizedGroupSet(); 
    if(this.publication == null || !isDBType || !Util.isSameContent(this.publication.getAuthorizedGroupSet(), authorizedGroups)) {
      pub.setAuthorizedGroupSet((TreeSet<Group>) authorizedGroups);
    }
    
    // Sets the {@link Publication} writers rights
    // ===========================================
    pub.setUpdateMemberSet((TreeSet<Member>) getAvailableUpdateMemberSet());
    pub.setUpdateGroupSet((TreeSet<Group>) getAvailableUpdateGroupSet());
    pub.setRestrictUpdateRights(getAvailableRestrictUpdateRights());

    // Sets the {@link Publication} attachment workspace set
    pub.setAttachWorkspaceSet(getAvailableAttachWorkspaceSet());

    // Sets the {@link Publication} categories
    Category[] categories = getAvailableCategories();
    if(this.publication == null || !isDBType || !Util.isSameContent(this.publication.getCategories(), categories)) {
      pub.setCategories(categories);
    }

    // Sets the {@link Publication} tracking
    pub.setTracked(getAvailableTracked());
    // Read acknowledgement cannot stay on when tracking is off.
    if (getAvailableTracked()) {
      // Sets the {@link Publication} acknowledgement tracking
      pub.setReadAck(getAvailableReadAck());
    } else {
      pub.setReadAck(false);
    }

    // Sets the {@link Publication} workspace
    pub.setWorkspace(getAvailableWorkspace());

    // Sets the {@link Publication} author
    pub.setAuthor(getAvailableAuthor());

    // Sets the {@link Publication} language information
    pub.setMainLanguage(getAvailableMainLanguage());

    // Sets the {@link Publication} friendly url
    pub.setFriendlyURLSet(getAvailableFriendlyURLSet());

    // Sets the {@link Publication} role set 
    pub.setRoleMemberSetMap(getAvailableRoleMap());

    // Sets the {@link Publication} core content (mdate update)
    if (majorUpdate) {
      pub.majorUpdate();
    }
  }

  private ControllerStatus validateFields() {
    // Valid edate
    Date now = new Date();
    int pstate = getAvailablePstatus();
    
    // When the stored status was 10 and the new one is neither 10 nor 20, the end date is dropped.
    // Otherwise, for any status other than 10 or 20, an end date before now fails with topic 102,
    // which opens tab 4.
    if ((getOldPstatus() == 10) && pstate != 10
        && pstate != 20) {
      edate = null;
    } else if ((pstate != 10) && pstate != 20
        && edate != null && edate.before(now)) {
      ControllerStatus status = new ControllerStatus(Publication.CTRL_TOPIC_WORKFLOW);
      status.setProp("msg.edit.edate-in-past");
      return status;
    }
    return ControllerStatus.OK;
  }

  /**
   * Checks whether the field is editable
   *
   * @param fname
   * @return true when the field is editable
   */
  @Override
  public boolean isFieldEdition(String fname) {
    FieldStatus status = getFieldStatus(fname);
    // An explicit non-default field status decides first. Only when none applies is the type's
    // hidden flag consulted, and it is ignored when all tabs are shown.
    if (status != null && !status.isDefault()) {
      if (status.isHidden()) {
        return false;
      }
    } else if (!showAllTabs) {
      TypeFieldEntry tfe = channel.getTypeFieldEntry(getPublicationClass(), fname, true);
      if (tfe != null && tfe.isHidden()) {
        return false;
      }
    }
    return super.isFieldEdition(fname);
  }

  /**
   * Checks whether the current handled type of data is root {@link DBData}
   * 
   * @return true if the type is a {@link DBData}
   */
  public boolean isDBType() {
    return isDBType;
  }

  /**
   * Checks whether the WF Role tab should be displayed, depending on the handled data type
   * 
   * @return true if the type is not a DBData or is an {@link OpenRoleDBData}, and the workflow is not empty
   */
  public boolean showWFRole() {
    return (!isDBType || OpenRoleDBData.class.isAssignableFrom(getPublicationClass())) && wf != null && !wf.isEmpty();
  }

  /**
   * Checks whether the readers tracking is enabled and allowed for
   * the current handled data type
   *
   * @return true if the handled data type accept the home-made readers tracking mecanics
   */
  public boolean showReaderTracker() {
    // Portal elements are never tracked, other non-DB types always can be, and DB types only when
    // they are content or TrackedDBData.
    if(!ReaderTrackerManager.getInstance().isReaderTrackerEnabled()) {
      return false;
    }
   
    if(PortalElement.class.isAssignableFrom(getPublicationClass())) {
      return false;
    }
    
    if(!DBData.class.isAssignableFrom(getPublicationClass())) {
      return true;
    }
    
    // DBData
    if(DBData.class.isAssignableFrom(getPublicationClass()) && (isContentType || TrackedDBData.class.isAssignableFrom(getPublicationClass()))) {
      return true;
    }
    
    return false;
  }

  /**
   * Checks whether the acknowledgment tracking is enabled and allowed for the
   * current handle type of data
   *
   * @return true of the handled type of data complies to be tracked in acknowledgment
   */
  public boolean showReadAck() {
    return ReaderTrackerManager.getInstance().isReadAckAllowed(getPublicationClass()) && showReaderTracker();
  }

  /**
   * Checks whether the attachment workspace should be handled or not,
   * depending on the workspace mechanism configuration
   *
   * @return true or false whether the workspace attachment can be use or not
   */
  public boolean showAttachWorkspaceSet() {

    // If no administration rights then return false
    if (!isAdmin) {
      return false;
    }

    // Is secondary workspace attachment enabled?
    if (!channel.isWSAttachmentEnabled()) {
      return false;
    }

    if (isPortletType) {
      return false;
    }
    return true;
  }

  /**
   * Checks whether the main language can be edited
   *
   * @return true or false
   * 
   * @see #getAvailableMainLanguage()
   */
  public boolean showMainLanguage() {
    return channel.isMultilingual() && !isFormType && !isUGCType;
  }

  /**
   * Checks whether the displaying of the sdate can be done
   * 
   * @return true if the tab displaying can be done
   */
  public boolean showSDate() {
    return !isDBType && isContentType;
  }

  /**
   * Checks whether the friendly URL can be edited or not
   * 
   * @return true or false according to friendly URL edition authorization
   */
  public boolean showFriendlyURL() {
    return !isFormType && !isUGCType;
  }

  /**
   * Checks whether the language chooser is available or not.
   *
   * @return true if the channel is multilingual and the type has at least one multilingual field
   */
  public boolean showLanguageChooser() {
    // not in multilang mode ?
    if(!channel.isMultilingual()) {
      return false;
    }
    
    // compliance of lock & multilang ?
    if (checkMemberForRequestUnlock) {
      return false;
    }
    
    // Is there at least one ML field ?
    TypeFieldEntry[] tfEntryList = channel.getAllTypeFieldEntries(getPublicationClass());
    if(tfEntryList != null) {
      for(TypeFieldEntry tfe : tfEntryList) {
        if(tfe.isFieldML()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether force delete can be executed or not
   * 
   * @return true or false depending on the force delete conditions
   */
  public boolean showForceDelete() {
    // Showing the force delete is computed depending on the {@link Publication} Work copies and weak referrers
    if (publication == null) {
      return false;
    }
    boolean hasWC = Util.notEmpty(publication.getWorkCopySet());
    boolean hasWR = publication.hasWeakReferrers();
    boolean hasVC = Util.notEmpty(publication.getVirtualIDSet());
    return hasWC || hasWR || hasVC;
  }

  public boolean isLocked() {
    if (publication == null) {
      return false;
    }
    Member lockMember = publication.getLockMember();
    // Members are compared by identity, so a lock held by the logged member does not count.
    return lockMember != null && lockMember != getLoggedMember();
  }

  public boolean isStrongLocked() {
    if (publication == null) {
      return false;
    }
    // Locked when the strong lock does not belong to the logged member.
    return !publication.checkStrongLockMember(getLoggedMember(), false);
  }

  public boolean checkStrongLock() {
    if (!isStrongLocked()) {
      return true;
    } else {
      setWarningMsg(StrongLockManager.getInstance().getLockInfo(publication, userLocale, false));
      return false;
    }
  }

  public boolean showLockWarning() {
    if (!isFirstAccess()) {
      return false;
    }

    // Display informative message if the current publication is locked
    return isLocked() || isStrongLocked();
  }

  /*--------------------------------------------------
  |  Tabs management
  ==================================================*/
  /**
   * sets the contextual tab to open in the JSP
   *
   * @param i the int value of the contextual tab
   */
  public void setOpenTab(int i) {
    openTab = i;
    updateOpenTab();
  }

  private void updateOpenTab() {
    if (wste == null) {
      return; // In case of creation
    }
    // Without showAllTabs, hidden tabs are not rendered, so the requested index moves down once
    // for each hidden tab before it. Example: openTab 4 with the category and template tabs hidden
    // becomes 2. With showAllTabs every tab is present, so a request for a tab that is still
    // hidden falls back to tab 0.
    if (!showAllTabs || openTab == 0) {
      if (openTab != 0) {
        int tmpTab = openTab;
        if (isCategoryTabHidden() && tmpTab > 1) {
          openTab--;
        }
        if (isReadRightTabHidden() && tmpTab > 2) {
          openTab--;
        }
        if (isUpdateRightTabHidden() && tmpTab > 2) {
          openTab--;
        }
        if (isTemplateTabHidden() && tmpTab > 3) {
          openTab--;
        }
        if (isWorkflowTabHidden() && tmpTab > 4) {
          openTab--;
        }

        if (isAdvancedTabHidden() && tmpTab > 5) {
          openTab--;
        }
      }
    } else {
      if (openTab != 0) {
        if (openTab == 1 && isCategoryTabHidden()) {
          openTab = 0;
        } else if (openTab == 2 && isReadRightTabHidden()) {
          openTab = 0;
        } else if (openTab == 2 && isUpdateRightTabHidden()) {
          openTab = 0;
        } else if (openTab == 3 && isTemplateTabHidden()) {
          openTab = 0;
        } else if (openTab == 4 && isWorkflowTabHidden()) {
          openTab = 0;
        } else if (openTab == 5 && isAdvancedTabHidden()) {
          openTab = 0;
        }
      }
    }
  }

  /**
   * Retrieves the contextual tab to open 
   *
   * @return i the int value of the contextual tab
   */
  public int getOpenTab() {
    return openTab;
  }
  
  public boolean isTabForced(){
    // -1 is set by performRefresh.
    return openTab != -1;
  }

  public boolean containsHiddenParts() {
    if (showAllTabs) {
      return false;
    }
    
    return isCategoryTabHidden() ||
           isReadRightTabHidden() ||
           isUpdateRightTabHidden() ||
           isTemplateTabHidden() ||
           isWorkflowTabHidden() ||
           isAdvancedTabHidden() ||
           containsHiddenFields();
  }

  protected boolean containsHiddenFields() {
    TypeEntry te = channel.getTypeEntry(getPublicationClass());
    if (te == null) {
      return false;
    } else {
      return te.containsHiddenFields();
    }
  }

  public void setShowAllTabs(boolean b) {
    showAllTabs = b;
  }

  public boolean getShowAllTabs() {
    return showAllTabs;
  }

  public void setShowContentTabOnly(boolean b) {
    showContentTabOnly = b;
  }

  public boolean getShowContentTabOnly() {
    return showContentTabOnly;
  }

  public boolean isContentTabOnly() {
    return popupEdition && showContentTabOnly;
  }

  public boolean isCategoryTabHidden() {
    if (!TypeEntry.supportsCategories(getPublicationClass())) {
      return true;
    }
    if (isContentTabOnly()) {
      return true;
    }
    if (showAllTabs) {
      return false;
    }

    // Without an editing type entry the category tab is shown.
    return wste != null && !wste.isCategoryTab();
  }

  public boolean isReadRightTabHidden() {
    if (!TypeEntry.supportsReadRights(getPublicationClass())) {
      return true;
    }
    return isCommonRightTabHidden(true);
  }

  public boolean isUpdateRightTabHidden() {
    if (!TypeEntry.supportsUpdateRights(getPublicationClass())) {
      return true;
    }
    return isCommonRightTabHidden(false);
  }

  protected boolean isCommonRightTabHidden(boolean isRead) {
    if (isContentTabOnly()) {
      return true;
    }
    if (showAllTabs) {
      return false;
    }

    return isRead ? !wste.isReadRightTab() : !wste.isUpdateRightTab();
  }

  public boolean isTemplateTabHidden() {
    if (!TypeEntry.supportsTemplateTab(getPublicationClass())) {
      return true;
    }
    if (isContentTabOnly()) {
      return true;
    }
    if (showAllTabs) {
      return false;
    }
    return !wste.isTemplateTab();
  }

  public boolean isWorkflowTabHidden() {
    if (isContentTabOnly()) {
      return true;
    }
    if (showAllTabs) {
      return false;
    }
    return !wste.isWorkflowTab();
  }

  public boolean isAdvancedTabHidden() {
    if (isContentTabOnly()) {
      return true;
    }
    if (showAllTabs) {
      return false;
    }
    return !wste.isAdvancedTab();
  }

    /*--------------------------------------------------
    |  Setters and getters for categories
    ==================================================*/
  /**
   * <p>
   * This is used as an entry for the state of the <tt>categories-select</tt> tag.
   * When true we use the default categories from the workspace entry.
   * When false we use the value of the <b>categories-select</b> tag
   */
  protected boolean useDefaultCategories = false;
  
  /**
   * <p>
   * This is an internal property needed to know if the categories
   * tag needs to use the value under the categories-select tag or it
   * should look at the default entries for the workspace.
   */
  protected boolean useDefaultCategoriesModified = false;

  /**
   * <p/>
   * Sets the <tt>useDefaultCategories</tt> flag.
   * @param b
   */

  public void setUseDefaultCategories(boolean b) {
    useDefaultCategories = b;
    useDefaultCategoriesModified = true;
  }
  
  /**
   * <p/>
   * Returns the value of <tt>useDefaultCategories</tt> flag.
   * @return the flag if it was set, false otherwise
   */
  public boolean getAvailableUseDefaultCategories() {
    // Only an explicit setUseDefaultCategories call enables the default categories; in every other
    // case the flag is false.
    if (useDefaultCategoriesModified) {
      return useDefaultCategories;
    } else if (cids != null) {
      return false;
    } else {
      return false;
    }
  }

  /**
   * Gets the available categories array for the publication
   *
   * @return the available categories array for the publication
   */
  public Category[] getAvailableCategories() {
    return getCategorySet(null).toArray(new Category[0]);
  }

  /**
   * Get all categories for a publication
   *
   * @return the set of categories
   */
  public Set<Category> getCategorySet(String preferred) {
    // Computed once and cached, and the argument is not used. resetCategorySet forces a recompute.
    if (categorySet != null) {
      return categorySet;
    }

    categorySet = new TreeSet<Category>();

    // Priority: the explicit default flag, then the publication's categories when no cids were
    // posted, then the workspace defaults on creation, and otherwise the posted cids.
    if (getAvailableUseDefaultCategories()) {
      // When using default categories we just put those into the current
      // categorySet.
      Optional.ofNullable(getDefaultCategorySet()).ifPresent(categorySet::addAll);
    } else if (publication != null && cids == null) {
      Optional.ofNullable(publication.getCategorySet()).ifPresent(categorySet::addAll);
    } else if (publication == null && cids == null) {
      Optional.ofNullable(getDefaultCategorySet()).ifPresent(categorySet::addAll);
    } else {
      // In case the submission of the form is because of changing workspace
      // the default ones from the workspace are added.
      if (!op) {
        Optional.ofNullable(getDefaultCategorySet()).ifPresent(categorySet::addAll);
      }
      // This should bring the new categories if they were changed in the form
      categorySet.addAll(channel.getDataSet(cids, Category.class, true));
    }

    return categorySet;
  }

  /**
   * Resets the categorySet attribute value.
   */
  public void resetCategorySet() {
    categorySet = null;
  }

  /**
   * Gets the category set which can be hidden, depending on the category the publication is attached to.
   * For example, if a Publication if attached to two root categories, C1 and C2, and C2 contains a set
   * SC2 of sub-categories. When the current member has no visibility on the sub-category of C2, only
   * C1 and C2 are displayed on the publication edition, but in order to keep the sub-categories attached
   * to the publication, we take the differencial set between the already attached and the issued by the
   * browser set of the checked categories.
   * 
   * @param attachedCatSet
   * @return the set of hidden categories
   */
  public Set<Category> getHiddenCatSet(Set<Category> attachedCatSet) {
    Set col = getCategorySet("cids");
    Set cc = attachedCatSet;

    TreeSet hiddenCatSet = new TreeSet();

    if (col == null) {
      return hiddenCatSet;
    }

    // Keeps the selected categories that are neither in attachedCatSet nor below one of its
    // members. Example: selection {A, B1} with attached {B}, where B1 is under B, gives {A}. A
    // null attachedCatSet returns the whole selection.
    for (Object element : col) {
      Category c = (Category) element;
      boolean hidden = true;

      if (cc != null) {
        for (Iterator j = cc.iterator(); j.hasNext();) {
          Category cat = (Category) j.next();
          if (c == cat || c.hasAncestor(cat)) {
            hidden = false;
            break;
          }
        }
      }
      if (hidden) {
        hiddenCatSet.add(c);
      }
    }

    return hiddenCatSet;
  }

  /**
   * 
   * Lazy evaluation of an expand/collapse property for a given category.
   * 
   * @param cat
   *          a non-null category
   * @return true if the category contains a selected category
   */
  public boolean isExpanded(Category cat, String preferred) {
    if(getCategorySet(preferred) == null) {
      return false;
    }
    
    for (Category category : getCategorySet(preferred)) {
      if (cat.containsDescendant(category)) {
        return true;
      }
    }
    return false;
  }

    /*----------------------------------------
     - getAvailable<PropertyName>()
     - setAvailable<PropertyName>()
     ----------------------------------------*/
  /**
   * Returns the title of current publication.
   *
   * @return The title of current publication, or a map of titles by language when multilingual.
   */
  public Object getTitleFieldValue(boolean multilingual) {
    if (!multilingual) {
      return JcmsUtil.unescapeHtml(getAvailableTitle());
    }

    Map map = new HashMap();

    // Languages with an empty title are left out of the map.
    for(String availableLang : channel.getLanguageList()) {
      String availableTitle = getAvailableTitle(availableLang);
      if (Util.notEmpty(availableTitle)) {
        map.put(availableLang, JcmsUtil.unescapeHtml(availableTitle));
      }
    }
    return map;
  }

  /**
   * Construct and returns the available title of the current {@link Publication}
   *
   * @return a string containing the available title
   */
  public String getAvailableTitle() {
    // The stored title is used only when the request carried no title field.
    if (publication != null && isFieldMissing("title")) {
      return publication.getTitle();
    } else {
      return title; // Could be null
    }
  }
  
  public HashMap<String, String> getAllAvailableTitleML(){
    HashMap<String, String> titleMl = Util.getHashMap(getAvailableTitleML());
 
    // Warning : get title from channel.getLanguage() first
    String mainLang = channel.getLanguage();
    // The main language entry is put last and overrides any value from the ML map.
    titleMl.put(mainLang, getAvailableTitle(mainLang));
    return titleMl;
  }

  /**
   * Returns the available multilingual titles.
   *
   * @return a map containing the available titles by language
   */
  public HashMap<String, String> getAvailableTitleML() {
    if (publication != null && isFieldMissing("title")) {
      return publication.getTitleML();
    }
    return titleML; // Could be null
  }

  /**
   * Construct and returns the available title for the given language.
   *
   * @return a string containing the available title
   */
  public String getAvailableTitle(String lang) {
    // In edition: the posted value (the main title for the channel language, the ML map
    // otherwise), then the publication's own title for lang, then empty. On creation only posted
    // values are used, and a missing language gives an empty string.
    if (publication != null) {
      if (lang.equals(channel.getLanguage())){
        if (!title.equals("")) {
          return title;
        }
      } else if (titleML != null && Util.notEmpty(titleML.get(lang))) {
        return titleML.get(lang);
      }
      return Util.getString(publication.getTitle(lang, false), "");
     } 
    if (lang.equals(channel.getLanguage())) {
      return title;
    } 
    return titleML == null ? "" : (String)Util.getString(titleML.get(lang), "");
  }

  /**
   * Construct and returns the available template entry of the current {@link com.daldator.jcms.Publication Publication}
   *
   * @param name the name of the template
   * @return the available template entry
   */
  public TypeTemplateEntry getAvailableTemplateEntry(String name) {
    if (publication != null && isFieldMissing("templates")) {
      return publication.getTemplateEntry(name, false);
    }

    if (isFieldMissing("templates")) {
      return wste.getDefaultTemplateEntry(name);
    }

    return wste.getFirstTemplateEntry(name, templates);
  }

  /**
   * Construct and returns the available templates of the current {@link com.daldator.jcms.Publication Publication}
   *
   * @return String containing the list of the available template
   */
  public String[] getAvailableTemplates() {
    if (publication != null && isFieldMissing("templates")) {
      return publication.getTemplates();
    }

    if (isFieldMissing("templates")) {
      return wste == null ? null : wste.getDefaultTemplateNameSet().toArray(new String[0]);
    }

    return templates;
  }

  /**
   * Returns the available publication status of the current {@link com.daldator.jcms.Publication Publication}
   *
   * @return 
   *          An interger representing the publication principal status
   */
  public int getAvailablePstatus() {
    // In edition the posted status is used, or the stored one when none is posted. On creation the
    // workflow's initial status is used when none is posted, otherwise the posted value, which
    // defaults to 0.
    if (publication != null) {
      if (isFieldMissing("pstatus")) {
    	return publication.getPstatus();
      }
      return pstatus;
    } else if (getWorkflow() != null && isFieldMissing("pstatus")) {
      return getWorkflow().getInitState().getPstatus();
    } else {
      return pstatus;
    }
  }

  /**
   * Returns the available pdate of the current {@link com.daldator.jcms.Publication Publication}
   *
   * @return A java.util.Date representing the pdate of the publication 
   */
  public Date getAvailablePdate() {
    if (publication != null && isFieldMissing("pdate")) {
      return publication.getPdate();
    } 
    return pdate;
  }

  /**
   * Returns the available edate of the current {@link com.daldator.jcms.Publication Publication}
   * @return A java.util.Date representing the edate of the publication
   */
  public Date getAvailableEdate() {
    if (publication != null && isFieldMissing("edate")) {
      // Same rule as validateFields: with no posted edate, a status leaving 10 for anything other
      // than 10 or 20 drops the stored end date.
      int pstate = getAvailablePstatus();
      if ((publication.getPstatus() == 10) && pstate != 10
          && pstate != 20) {
        return null;
      }
      return publication.getEdate();
    } 
    return edate;
  }

  /**
   * Returns the available sdate of the current {@link com.daldator.jcms.Publication Publication}
   * @return A java.util.Date representing the sdate of the publication
   */
  public Date getAvailableSdate() {
    if (publication != null && isFieldMissing("sdate")) {
      return publication.getSdate();
    } 
    return sdate;
  }

  /**
   * Returns the available adate of the current {@link com.daldator.jcms.Publication Publication}
   * @return A java.util.Date representing the adate of the publication
   */
  public Date getAvailableAdate() {
    if (publication != null && isFieldMissing("adate")) {
      return publication.getAdate();
    } 
    return adate;
  }

  /**
   * Returns the available workflow note of the current {@link com.daldator.jcms.Publication Publication}
   *
   * @return A string representing the workflow note of the publication
   */
  public String getAvailableWFNote() {
    return wfNote;
  }
  
  /**
   * <p>
   * This is used as an entry for the state of the <tt>authorized-group-select</tt> tag.
   * When true we use the default authorized groups from the workspace entry.
   * When false we use the value of the <b>authorized-group-select</b> tag
   */
  protected boolean useDefaultReadRights = false;
  
  /**
   * <p>
   * This is an internal property needed to know if the authorized groups
   * tag needs to use the value under the authorized-groups-select tag or it
   * should look at the default entries for the workspace.
   */
  protected boolean useDefaultReadRightsModified = false;

  /**
   * <p/>
   * Sets the <tt>useDefaultReadRights</tt> flag.
   * @param b
   */

  public void setUseDefaultReadRights(boolean b) {
    useDefaultReadRights = b;
    useDefaultReadRightsModified = true;
  }
  
  /**
   * <p/>
   * Returns the value of <tt>useDefaultReadRights</tt> flag.
   * @return the flag value
   */
  public boolean getAvailableUseDefaultReadRights() {
    if (useDefaultReadRightsModified) {
      return useDefaultReadRights;
    } else {
      // With no posted reader ids, creation uses the defaults. Edition uses them only when the
      // publication's readers equal the defaults exactly.
      if(authorizedMemberSet == null && authorizedGroupSet == null) {
        if(publication == null) {
          return true;
        }
        return Util.isSameContent(getDefaultAuthorizedMemberSet(), publication.getAuthorizedMemberSet()) && 
               Util.isSameContent(getDefaultAuthorizedGroupSet(), publication.getAuthorizedGroupSet());
      } else {
        return false;
      }
    }
  }

  /**
   * Returns the set of authorized {@link Member Member}
   *
   * @return authorizedMemberSet the set of authorized <code>Member</code>
   */
  public Set<Member> getAvailableAuthorizedMemberSet() {
    // Always a fresh TreeSet ordered by name and never null, so callers may cast and modify it
    // without touching its sources.
    TreeSet<Member> membersSets = new TreeSet<>(Member.getNameComparator());

    if (getAvailableUseDefaultReadRights()) {
      // When using default authorized members we just put those into the current
      // authorizedMemberSet.
      Optional.ofNullable(getDefaultAuthorizedMemberSet()).ifPresent(membersSets::addAll);
    } else if (publication != null && authorizedMemberSet == null) {
      Optional.ofNullable(publication.getAuthorizedMemberSet()).ifPresent(membersSets::addAll);
    } else if (publication == null && authorizedMemberSet == null) {
      Optional.ofNullable(getDefaultAuthorizedMemberSet()).ifPresent(membersSets::addAll);
    } else {
      Optional.ofNullable(authorizedMemberSet).ifPresent(membersSets::addAll);
    }

    return membersSets;
  }
  
  /**
   * Return the default set of authorized {@link Member Member}
   * @return the set of default authorized Member
   */
  public Set<Member> getDefaultAuthorizedMemberSet() {
    return Util.emptyTreeSet();
  }

  /**
   * Gets the set of available {@link Group Group} of the current {@link Publication} 
   *
   * @return the set of availablegroups
   */
  public Set<Group> getAvailableAuthorizedGroupSet() {
    TreeSet<Group> groupsSets = new TreeSet<>(Group.getNameComparator(getUserLang()));

    if (getAvailableUseDefaultReadRights()) {
      // When using default authorized groups we just put those into the current
      // authorizedGroupSet.
      Optional.ofNullable(getDefaultAuthorizedGroupSet()).ifPresent(groupsSets::addAll);
    } else if (publication != null && authorizedGroupSet == null) {
      Optional.ofNullable(publication.getAuthorizedGroupSet()).ifPresent(groupsSets::addAll);
    } else if (publication == null && authorizedGroupSet == null) {
      Optional.ofNullable(getDefaultAuthorizedGroupSet()).ifPresent(groupsSets::addAll);
    } else {
      Optional.ofNullable(authorizedGroupSet).ifPresent(groupsSets::addAll);
    }

    return groupsSets;
  }

  /**
   * Returns the authorizedGroupsCount attribute value.
   * 
   * @return The authorizedGroupsCount attribute value.
   */
  public int getAuthorizedGroupsCount() {
    // Rows to render are 3 spare rows, plus the current groups, plus the extra rows requested.
    // Example: 2 groups and an add count of 1 give 6.
    return 3 + (getAvailableAuthorizedGroupSet() != null ? getAvailableAuthorizedGroupSet().size() : 0) + authorizedGroupsAddCount;
  }

  /**
   * Returns the updateGroupsCount attribute value.
   * 
   * @return The updateGroupsCount attribute value.
   */
  public int getUpdateGroupsCount() {
    // Same formula as getAuthorizedGroupsCount, applied to update groups.
    return 3 + (getAvailableUpdateGroupSet() != null ? getAvailableUpdateGroupSet().size() : 0) + updateGroupsAddCount;
  }

  /**
   * Return the default authorized groups of the {@link PublicationData} to set in the handler.
   * Used also by subclasses to retrieve the default value.
   * @return the default authorized groups of this {@link PublicationData}
   */
  public Set<Group> getDefaultAuthorizedGroupSet() {
    TreeSet<Group> defaultGroups = new TreeSet<>(Group.getNameComparator(getUserLang()));
    // Without an editing type entry there are no default groups.
    String groupIds[] = wste != null ? wste.getAvailableGroups() : null;

    if (Util.notEmpty(groupIds)) {
      Optional.ofNullable(channel.getDataSet(groupIds, Group.class, true)).ifPresent(defaultGroups::addAll);
    }
    return defaultGroups;
  }
  
  /**
   * <p/>
   * Return the default categories of this {@link Data Data}.
   */
  public Set<Category> getDefaultCategorySet() {
    String categoryIds[] = wste != null ? wste.getAvailableCategories() : null;

    if (Util.notEmpty(categoryIds)) {
      return channel.getDataSet(categoryIds, Category.class, true);
    }
    return Util.emptyTreeSet();
  }

  /**
   * <p>
   * This is used as an entry for the state of the <tt>update-group-select</tt> tag.
   * When true we use the default update groups from the workspace entry.
   * When false we use the value of the <b>update-group-select</b> tag
   */
  public boolean useDefaultUpdateRights = false;
  
  /**
   * <p>
   * This is an internal property needed to know if the update groups
   * tag needs to use the value under the update-group-select tag or it
   * should look at the default entries for the workspace.
   */
  public boolean useDefaultUpdateRightsModified = false;

  /**
   * <p/>
   * Sets the <tt>useDefaultUpdateRights</tt> flag.
   * @param b
   */

  public void setUseDefaultUpdateRights(boolean b) {
    useDefaultUpdateRights = b;
    useDefaultUpdateRightsModified = true;
  }
  
  /**
   * <p/>
   * Returns the value of <tt>useDefaultUpdateRights</tt> flag.
   * @return the flag value
   */
  public boolean getAvailableUseDefaultUpdateRights() {
    if (useDefaultUpdateRightsModified) {
      return useDefaultUpdateRights;
    } else {
      // Same rule as for readers: with no posted writer ids, creation uses the defaults, and
      // edition uses them only when the stored writers equal the defaults.
      if(updateMemberSet == null && updateGroupSet == null) {
        if(publication == null) {
          return true;
        }
        return Util.isSameContent(getDefaultUpdateMemberSet(), publication.getUpdateMemberSet()) && 
               Util.isSameContent(getDefaultUpdateGroupSet(), publication.getUpdateGroupSet());
      } else {
        return false;
      }
    }
  }

  /**
   * Returns the set of available {@link Member Member}s of the current {@link Publication}
   * 
   * @return the set of {@link Member}
   */
  public Set<Member> getAvailableUpdateMemberSet() {
    TreeSet<Member> defaultMembers = new TreeSet<>(Member.getNameComparator());
   
    if (getAvailableUseDefaultUpdateRights()) {
      // When using default update members we just put those into the current
      // updateMemberSet.
      Optional.ofNullable(getDefaultUpdateMemberSet()).ifPresent(defaultMembers::addAll);
    } else if (publication != null && updateMemberSet == null) {
      // Is publication provided or modified (when performing update)?
      Optional.ofNullable(publication.getUpdateMemberSet()).ifPresent(defaultMembers::addAll);
    } else if (publication == null && updateMemberSet == null) {
      // No update member is provided or modified yet (when performing create)?
      Optional.ofNullable(getDefaultUpdateMemberSet()).ifPresent(defaultMembers::addAll);
    } else {
      // Otherwise, update member set is used
      Optional.ofNullable(updateMemberSet).ifPresent(defaultMembers::addAll);
    }
    
    return defaultMembers;
  }
  
  /**
   * Returns the default set of update {@link Member Member}
   * @return the set of default update Member
   */
  
  public Set<Member> getDefaultUpdateMemberSet() {
    return Util.emptyTreeSet();
  }

  /**
   * Returns the set of available {@link Group Group}s of the current {@link Publication}
   * 
   * @return the set of {@link Group}
   */
  public Set<Group> getAvailableUpdateGroupSet() {
    TreeSet<Group> groupSet = new TreeSet<>(Group.getNameComparator(getUserLang()));
    
    if (getAvailableUseDefaultUpdateRights()) {
      // When using default update groups we just put those into the current
      // updateGroupSet.
      Optional.ofNullable(getDefaultUpdateGroupSet()).ifPresent(groupSet::addAll);
    } else if (publication != null && updateGroupSet == null) {
      // Is publication provided or modified (when performing update)?
      Optional.ofNullable(publication.getUpdateGroupSet()).ifPresent(groupSet::addAll);
    } else if (publication == null && updateGroupSet == null) {
      // No update group is provided or modified yet (when performing create)?
      Optional.ofNullable(getDefaultUpdateGroupSet()).ifPresent(groupSet::addAll);
    } else {
      // Otherwise, update group set is used
      Optional.ofNullable(updateGroupSet).ifPresent(groupSet::addAll);
    }
    
    return groupSet; 
  }

  /**
   * Return the default set of update {@link Group Group} of the current {@link PublicationData} to set in the handler.
   * @return the set of default update group.
   */
  public Set<Group> getDefaultUpdateGroupSet() {
    return Util.emptyTreeSet();
  }

  /**
   * Get a boolean indicating whether the restrictUpdateRights is activated or not
   *
   * @return a boolean indicating whether the restrictUpdateRights is activated or not
   */
  public boolean getAvailableRestrictUpdateRights() {
    if (publication != null && isFieldMissing("restrictUpdateRights")) {
      // When nothing was posted, the field is overwritten with the stored value.
      restrictUpdateRights = publication.getRestrictUpdateRights();
    }
    return restrictUpdateRights;
  }

  public void setRestrictUpdateRights(String b) {
    // A missing or unparsable value means true.
    restrictUpdateRights = Util.toBoolean(b, true);
  }

  /**
   * Gets the author of the current publication
   *
   * @return the author of the current publication
   */
  public Member getAvailableAuthor() {
    if (publication == null) {
      // A forced author takes the author as set, which may be null; a form the author as set, else
      // the form author of its type.
      if (isAuthorForced || isForm() && author != null) {
        return author;
      }
      if (isForm()) {
        TypeEntry typeEntry = channel.getTypeEntry(getPublicationClass());
        return typeEntry == null ? null : channel.getMember(typeEntry.getXmlElement().getAttributeValue("formAuthor"));
      }
      
      // On creation a chosen author is honored only for workspace administrators; any other member
      // becomes the author.
      return author != null && getWorkspace().isAdmin(loggedMember) ? author : loggedMember;
    }
    
    if (isFieldMissing("author")) {
      return publication.getAuthor();
    }
    
    // In edition a posted author replaces the stored one only for forms and workspace
    // administrators.
    return isForm() || getWorkspace().isAdmin(loggedMember) ? author : publication.getAuthor();
  }

  /**
   * Set the 'Author' value to the given $author value. Note that if
   * this method is not called, no 'Author' value is set.
   * 
   * @param isForced true if the Author attribute can be overriden by
   *        other elements. False otherwise.
   * @param author the publication's author to be
   */
  public void setAuthorForced(boolean isForced, Member author) {
    isAuthorForced = isForced;
    this.author = author;
  }

  public void updateCids(String cids[]) {
    // Successive calls accumulate, and a null argument is ignored once cids is set. Duplicates
    // stay in the array and collapse once put in the category set. Example: {a,b} then {b,c} gives
    // {a,b,b,c}.
    if (this.cids == null) {
      this.cids = cids;
    } else if (cids == null) {
      /* Don't Merge */
    } else {
      String[] newCids = new String[this.cids.length + cids.length];
      System.arraycopy(this.cids, 0, newCids, 0, this.cids.length);
      System.arraycopy(cids, 0, newCids, this.cids.length, cids.length);
      this.cids = newCids;
    }
  }
  
  public String getDefaultTemplateUsage() {
    return "full";
  }

  /* handle operation */
  public void setOpUpdateMajor(String trigger) {
    // Each operation setter raises op, which processAction requires before running any operation.
    // The trigger value is ignored.
    op = true;
    opUpdate = true;
    majorUpdate = true;
  }

  public void setOpMerge(String trigger) {
    op = true;
    opMerge = true;
  }

  public void setOpLock(String trigger) {
    op = true;
    opLock = true;
  }

  public void setOpUnlock(String trigger) {
    op = true;
    opUnlock = true;
  }

  public void setOpRequestUnlock(String trigger) {
    op = true;
    opRequestUnlock = true;
  }
  
  /**
   * Determines if the 'lock' should be taken into account by the validateMember method,
   * which then checks whether the logged member can request the unlock of the publication.
   */
  public void setCheckMemberForRequestUnlock(String b) {
    checkMemberForRequestUnlock = Util.toBoolean(b, false);
  }

  public void setRequestUnlockMessage(String msg) {
    requestUnlockMessage = JHTMLUtils.sanitize(msg);
  }

  public void setOpAddItem(String trigger) {
    op = true;
    opAddItem = true;
  }

  public void setOpAddItemReadRights(String trigger) {
    op = true;
    opAddItemReadRights = true;
  }

  public void setOpAddItemUpdateRights(String trigger) {
    op = true;
    opAddItemUpdateRights = true;
  }

  public void setMajorUpdate(String b) {
    majorUpdate = Boolean.valueOf(b);
  }

  public boolean getAvailableMajorUpdate() {
    // Prevent from Major Update depending on publication type
    String majorupdateDefault = "major-update."+Util.getClassShortName(getPublicationClass());
    String majorUpdateProp = channel.getProperty(majorupdateDefault, null);
    if(majorUpdateProp != null){
      return Util.toBoolean(majorUpdateProp, false);
    }
    return channel.getBooleanProperty("major-update.default", false);
  }

  public void setOpTrash(String any) {
    op = true;
    opTrash = true;
  }

  public void setOpUntrash(String any) {
    op = true;
    opUntrash = true;
  }

  /*--------------------------------------------------
  |  
  |  Basics getters to update form a sub-class
  |  
  ==================================================*/

  /*
  The following basics getters and setters are useful when updating a bunch of Publications.
  For each field you can set an available value, by using the REQ.getAvailable<Field>() method.
  */
  @Override
  public Object getAvailableField(String fname) {
    if ("title".equals(fname)) {
      TypeEntry te = channel.getTypeEntry(getDataClass());
      // Without a type entry the title is treated as multilingual.
      return getTitleFieldValue(te == null ? true : te.isTitleML());
    }
    if ("cids".equals(fname)) {
      return getAvailableCategories();
    }
    if ("ws".equals(fname)) {
      return getAvailableWorkspace();
    }
    if ("adate".equals(fname)) {
      return getAvailableAdate();
    }
    if ("edate".equals(fname)) {
      return getAvailableEdate();
    }
    if ("pdate".equals(fname)) {
      return getAvailablePdate();
    }
    if ("sdate".equals(fname)) {
      return getAvailableSdate();
    }
    if ("author".equals(fname)) {
      return getAvailableAuthor();
    }
    if ("authorizedGroupSet".equals(fname)) {
      return getAvailableAuthorizedGroupSet();
    }
    if ("authorizedMemberSet".equals(fname)) {
      return getAvailableAuthorizedMemberSet();
    }
    if ("friendlyURLSet".equals(fname)) {
      return getAvailableFriendlyURLSet();
    }
    if ("mainLanguage".equals(fname)) {
      return getAvailableMainLanguage();
    }
    if ("majorUpdate".equals(fname)) {
      return getAvailableMajorUpdate();
    }
    if ("pstate".equals(fname)) {
      return getAvailablePstatus();
    }
    if ("roleMap".equals(fname)) {
      return getAvailableRoleMap();
    }
    if ("tracker".equals(fname)) {
      return getAvailableTracked();
    }
    if ("readAck".equals(fname)) {
      return getAvailableReadAck();
    }
    if ("updateGroupSet".equals(fname)) {
      return getAvailableUpdateGroupSet();
    }
    if ("updateMemberSet".equals(fname)) {
      return getAvailableUpdateMemberSet();
    }
    if ("templates".equals(fname)) {
      return getAvailableTemplates();
    }
    if ("attachWorkspaceSet".equals(fname)) {
      return getAvailableAttachWorkspaceSet();
    }
    return super.getAvailableField(fname);
  }

  public boolean isForm() {
    return false;
  }

  public void setItemPos(int pos) {
    itemPos = pos;
  }


  /**
   * Sets the {@link Publication Publication} id attribute
   * 
   * @param id the {@link Publication Publication} id to set
   */
  @Override
  public void setId(String id) {
    super.setId(id);

    // Fetches the {@link Publication Publication} by its id from the fetched channel
    publication = channel.getPublication(id);

    // An id matching no publication leaves publication null, which the rest of the handler treats
    // as creation.
    if(publication != null) {
      wf = publication.getInternalWorkflow();

      // When the publication has an internal workflow, the manager's workflow for that publication
      // is used instead.
      if(wf != null) {
        wf = WorkflowManager.getInstance().getWorkflow(publication);
      }

    }

  }

  /**
   * Sets the {@link Publication Publication} title from the HTTP request parameter. Note that, as
   * the title is handled as a multilingual field, we need to set, not only the default title,
   * but also all title entries for those languages managed in the target channel. This requires
   * that all languages managed by the channel are considered as an HTTP request parameter.
   *
   * @param titleA the title string array
   */
  public void setTitle(String titleA[]) {
	TitleTypeFieldEntry tfe = new TitleTypeFieldEntry(getPublicationClass());
    title = getMultilingualMainValue(tfe, titleA);
    titleML = getMultilingualMLMap(tfe, titleA);
  }
  
  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} categories
   * 
   * @param pCids the categories id array to set
   */
  public void setCids(String[] pCids) {
    updateCids(pCids);
  }

  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} author
   * 
   * @param mbr the {@link com.daldator.jcms.Member Member} author id
   */
  public void setAuthor(String mbr) {
    author = channel.getMember(mbr);
  }

  /**
   * Sets the {@link Publication Publication} templates
   * 
   * @param templates the array containing the templates of the {@link Publication Publication}
   */
  public void setTemplates(String[] templates) {
    this.templates = templates;
  }

  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} principal status
   * 
   * @param pstatus the principal status to set 
   */
  public void setPstatus(int pstatus) {
    this.pstatus = pstatus;
  }

  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} public date
   * 
   * @param pdate the public date to set
   */
  public void setPdate(String pdate) {
    // The channel's format is cloned so that setLenient does not change the shared instance.
    // Non-lenient parsing rejects impossible dates such as a 13th month. On failure the raw string
    // is kept, the previously parsed value stays, and validateFieldFormat reports the error.
    try {
      __pdateStr = pdate.trim();
      DateFormat sdf = ((DateFormat)channel.getDateTimeFormat(userLang).clone());
      sdf.setLenient(false);
      this.pdate = sdf.parse(__pdateStr);
     
      isPdateValidated = true;
    } catch (ParseException e) {
      isPdateValidated = false;
      return;
    } 
  }

  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} end date
   * 
   * @param edate the end date to set
   */
  public void setEdate(String edate) {
    // Same parsing rule as setPdate.
    try {
      __edateStr = edate.trim();
      DateFormat sdf = ((DateFormat)channel.getDateTimeFormat(userLang).clone());
      sdf.setLenient(false);
      this.edate = sdf.parse(__edateStr);
      
      isEdateValidated = true;
    } catch (ParseException e) {
      isEdateValidated = false;
      return;
    } 
  }

  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} sdate
   * 
   * @param sdate the sdate date to set
   */
  public void setSdate(String sdate) {
    // Same parsing rule as setPdate.
    try {
      __sdateStr = sdate.trim();
      DateFormat sdf = ((DateFormat)channel.getDateTimeFormat(userLang).clone());
      sdf.setLenient(false);
      this.sdate = sdf.parse(__sdateStr);
      
      isSdateValidated = true;
    } catch (ParseException e) {
      isSdateValidated = false;
      return;
    } 
  }

  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} adate date
   * @param adate the {@link com.daldator.jcms.Publication Publication} adate date to set
   */
  public void setAdate(String adate) {
    // Same parsing rule as setPdate.
    try {
      __adateStr = adate.trim();
      DateFormat sdf = ((DateFormat) channel.getDateTimeFormat(userLang).clone());
      sdf.setLenient(false);
      this.adate = sdf.parse(__adateStr);
      
      isAdateValidated = true;
    } catch (ParseException e) {
      isAdateValidated = false;
      return;
    } 
  }

  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} workflow note
   * 
   * @param note the workflow note
   */
  public void setWfNote(String note) {
    wfNote = note;
  }

  /**
   * Sets the number of entries to add to the authorized member set
   * 
   * @param pAddCount the number of entries to add
   */
  public void setAuthorizedMemberSetAddCount(int pAddCount) {
    authorizedMemberSetAddCount = pAddCount;
  }

  /**
   * Returns the authorizedMemberSetCount attribute value.
   * 
   * @return The authorizedMemberSetCount attribute value.
   */
  public int getAuthorizedMemberSetCount() {
    // Same formula as getAuthorizedGroupsCount, applied to authorized members.
    return 3 + (getAvailableAuthorizedMemberSet() != null ? getAvailableAuthorizedMemberSet().size() : 0) + authorizedMemberSetAddCount;
  }

  // Setters to retrieve the selection of the "restrictedBrowsingTag" tag
  public void setAuthorizedMemberIds(String[] values) {
    authorizedMemberSet = channel.getDataSet(values, Member.class, true);
  }

  public void setAuthorizedGroupIds(String[] values) {
    authorizedGroupSet = channel.getDataSet(values, Group.class, true);
  }

  /**
   * Sets the {@link com.daldator.jcms.Publication Publication} update member set counter
   * 
   * @param pAddCount the updateMemberSet value to set
   */
  public void setUpdateMemberSetAddCount(int pAddCount) {
    updateMemberSetAddCount = pAddCount;
  }

  /**
   * Returns the updateMemberSetCount attribute value.
   * 
   * @return The updateMemberSetCount attribute value.
   */
  public int getUpdateMemberSetCount() {
    // Same formula as getAuthorizedGroupsCount, applied to update members.
    return 3 + (getAvailableUpdateMemberSet() != null ? getAvailableUpdateMemberSet().size() : 0) + updateMemberSetAddCount;
  }

  public void setUpdateMemberIds(String[] values) {
    updateMemberSet = channel.getDataSet(values, Member.class, true);
  }

  public void setUpdateGroupIds(String[] values) {
    updateGroupSet = channel.getDataSet(values, Group.class, true);
  }

  /*------------------------------------------------------------------------------------------------
   Enables an URL redirection to a given anchor within the page
   
   @param the anchor 
  ------------------------------------------------------------------------------------------------*/
  public String getAnchor() {
    return anchor;
  }

  public void setAnchor(String anchor) {
    this.anchor = anchor;
  }

  /* ------------------------------------------------------------------------------------------------
  
   sets whether the data should be tracked for reader activity or not.
   
   @param whether readers should be traked
  ------------------------------------------------------------------------------------------------ */
  public void setTracked(boolean tracked) {
    this.isTracked = tracked;
  }

  /* ------------------------------------------------------------------------------------------------
   gets whether the data should be tracked for readers activities or not
   
   @return boolean whether the data should be tracked 
  ------------------------------------------------------------------------------------------------ */
  public boolean getAvailableTracked() {
    // Prevent from tracking Portals
    if (getPublicationClass() != null && PortalElement.class.isAssignableFrom(getPublicationClass())) {
      // Portal elements are never tracked. On creation with no posted value the type default
      // applies; in edition with no posted value the stored flag is copied into isTracked.
      return false;
    }

    if (publication == null && isFieldMissing("tracked")) {
      return ReaderTrackerManager.getInstance().isTypeReaderTracked(getPublicationClass());
    } else if (publication != null && isFieldMissing("tracked")) {
      isTracked = publication.isTracked();
    }
    return isTracked;
  }

  /* ------------------------------------------------------------------------------------------------
   sets whether the data should ack-tracked for readers activities or not
   
   @param whether the data should be tracked 
  ------------------------------------------------------------------------------------------------ */
  public void setReadAck(boolean readAck) {
    this.readAck = readAck;
  }

  /* ------------------------------------------------------------------------------------------------
   gets whether the data should be ack-tracked for readers activities or not
   
   @return boolean whether the data should be tracked 
  ------------------------------------------------------------------------------------------------ */
  public boolean getAvailableReadAck() {
    // Prevent from tracking Portals
    if (getPublicationClass() != null && PortalElement.class.isAssignableFrom(getPublicationClass())) {
      return false;
    }

    // When nothing was posted, the stored flag is copied into readAck.
    if (publication != null && isFieldMissing("readAck")) {
      readAck = publication.getReadAck();
    }
    return readAck;
  }


  /**
   * Retrieves the available workspace to work with
   *
   * @return 
   *        the available {@link Workspace Workspace}
   */
  public Workspace getAvailableWorkspace() {
    if (publication != null && isFieldMissing("ws")) {
      return publication.getWorkspace();
    }
    return getWorkspace();
  }

  /**
   * Sets the main language of the {@link Publication Publication}
   * 
   * @param language the main language
   */
  public void setMainLanguage(String language) {
    this.mainLanguage = language;
  }

  /**
   * Gets the available MainLanguage of the current {@link Publication Publication}
   *
   * @return 
   *        a string containing the available MainLanguage of the current {@link Publication Publication}
   */
  @Override
  public String getAvailableMainLanguage() {
    // Priority: the posted value, then the publication's language, then on creation the UI
    // language when the property allows it (default true), the request is not REST, and the
    // language is a channel language, then the workspace language, then the parent rule.
    if (mainLanguage != null) {  // from form select
      return mainLanguage;
    } else if (publication != null) {
      return publication.getMainLanguage();
    } else if (channel.getBooleanProperty("pub.create.userlang-as-mainlanguage", true) // On creation of a new pub, the policy is to use the current
                                                                                       // ui language as the main language
            && !RestUtil.isRest(request) && channel.getLanguageList().contains(userLang) ) { // REST requests don't have a userLang
      return userLang;
    } else if (workspace != null) { 
      if (Util.notEmpty(workspace.getLanguage())) {
        return workspace.getLanguage();
      }
    } else if (publication != null && publication.getWorkspace() != null && Util.notEmpty(publication.getWorkspace().getLanguage())) {
      return publication.getWorkspace().getLanguage();
    }
    return super.getAvailableMainLanguage();
  }

  /**
   * Sets the available friendly URLs of the current {@link Publication Publication}
   *
   * @param url
   *      the array containing the URLs to associe with the current {@link Publication Publication}
   */
  public void setFriendlyURL(String[] url) {
    String[] friendlyURL = Util.trim(url);
    
    // Sets the current publication friendlyURL 
    if (Util.isEmpty(friendlyURL)) {
      return;
    }

    friendlyURLSet = new TreeSet<String>();
    for (int i = 0; i < friendlyURL.length; i++) {
      if (!Util.isEmpty(friendlyURL[i])) {
        friendlyURLSet.add((Util.decodeHtmlBasicEntities(friendlyURL[i])).toLowerCase());
      }
    }
  }

  /**
   * Returns the available friendly URLs of the current {@link Publication Publication}
   *
   * @return the set of available friendly URLs of the current {@link Publication Publication}
   */
  public TreeSet<String> getAvailableFriendlyURLSet() {
    if (publication != null && isFieldMissing("friendlyURL")) {
      return publication.getFriendlyURLSet();
    }
    
    return friendlyURLSet;
  }

  /*--------------------------------------------------
  |  
  |  Role tab's related methods
  |  
  ==================================================*/
  public void setRoleId(String[] roleId) {
    roleIds = roleId;
  }

  /**
   * Map RoleID -> Set of Members
   */
  public HashMap<String, TreeSet<Member>> getAvailableRoleMap() {
    // Built once from the request. For each posted role id, member ids come from the
    // roleMbr_<roleId> parameter, so role r1 reads roleMbr_r1. Roles without member ids get no
    // entry, and ids matching no member are skipped. The result is null when no role ids were
    // posted.
    if (publication != null && isFieldMissing("roleId")) {
      return publication.getRoleMap();
    }
    
    if (roleMap != null) {
      return roleMap;
    }
    
    if (Util.notEmpty(roleIds)) {
      roleMap = new HashMap<String, TreeSet<Member>>();
      if (roleIds != null) {
        for (int i = 0; i < roleIds.length; i++) {
          String roleId = roleIds[i];
          String allMbrIds[] = request.getParameterValues("roleMbr_" + roleId);
          if (Util.notEmpty(allMbrIds)) {
	        TreeSet<Member> mbrSet = new TreeSet<Member>();
	        roleMap.put(roleId, mbrSet);
	        for (int j = 0; Util.notEmpty(allMbrIds) && j < allMbrIds.length; j++) {
              Member m = channel.getMember(allMbrIds[j]);
              if (m != null) {
	            mbrSet.add(m);
	          }
            }
          }
        }
      }
    }
    return roleMap;
  }
  
  /**
   * Returns the Set of {@link Member Member} apprearing in the role map for the 
   * given roleId
   *
   * @return 
   *       The Set of {@link Member Member} apprearing in the role map for the 
   *       given roleId. Can be {@code null}
   */
  public TreeSet<Member> getMemberSetAssignedToRole(String roleId) {
    Map<String, TreeSet<Member>> roleMap = getAvailableRoleMap();
    if(roleMap == null) {
      return null;
    }
    
    TreeSet<Member> ts = roleMap.get(roleId);
    // An empty member set is returned as null.
    return Util.notEmpty(ts) ? ts: null;
  }

  // ----------------------------------
  // Publication edition related methods
  // ----------------------------------
  // Returns the label of the type being edited
  public String getTypeLabel() {
    return typeLabel;
  }
  
  /**
   * Checks if the data cannot be seen by the logged member.
   * 
   * @return true if the member cannot read the data.
   */
  public boolean cannotRead() {
    // Edited object should be readable by its author and also by the logged member
    boolean isAuthor = this.loggedMember != null && JcmsUtil.isSameId(getAvailableAuthor(), this.loggedMember);
    // The available author can always read.
    if (isAuthor) {
      return false;
    }
    // Get the logged member group set
    TreeSet mbrGrpSet = this.loggedMember != null ? new TreeSet(Arrays.asList(this.loggedMember.getGroups())) : new TreeSet();
    Set authGrpSet = getAvailableAuthorizedGroupSet();
    Set authMbrSet = getAvailableAuthorizedMemberSet();
    
    // Example: authorized groups {G} that share nothing with the member's groups, and no
    // authorized members, means the member cannot read. When both sets are empty the member can
    // read.
    boolean cannotRead = false;
    boolean isAuthGrpEmpty = Util.isEmpty(authGrpSet);
    boolean isAuthMbrEmpty = Util.isEmpty(authMbrSet);
    // True if authorized groups are set and none of them is a group of the logged member
    boolean isInterGroupSetEmpty = (!isAuthGrpEmpty && Util.interSet(authGrpSet, mbrGrpSet).isEmpty()); 
    // True if authorized members are set and the logged member is not one of them
    boolean isInterMemberSetEmpty = (!isAuthMbrEmpty && !authMbrSet.contains(this.loggedMember));
    
    // No matching group and no member restriction
    cannotRead = (isInterGroupSetEmpty && isAuthMbrEmpty) 
    			// No group restriction and member is not present in the member set 
              || (isAuthGrpEmpty && isInterMemberSetEmpty) 
                // Neither matching group nor member
              || (isInterGroupSetEmpty && isInterMemberSetEmpty);
    return cannotRead;
  }

  public String getWorkAreaCss() {
    String css = " content";
    Class clazz = getPublicationClass();
    if (PortalElement.class.isAssignableFrom(clazz)) {
      css = " portlet";
    } else if (Form.class.isAssignableFrom(clazz)) {
      css = " form";
    }
    return css;
  }
  
  public FieldStatus getFieldStatus(String fieldName) {
    // All fields are disabled for pstatus 1884
    if (publication != null && publication.getPstatus() == 1884) {
      return FieldStatus.DISABLED;
    }
    
    // The map is computed once per handler. If no workingPub exists, one is built from the form
    // values, then released. A reflection failure returns DEFAULT without caching, so later calls
    // retry.
    if (fieldStatusMap == null) {
      try {
        if (workingPub == null) {
          workingPub = publication == null ? getPublicationClass().getDeclaredConstructor().newInstance() :
            (Publication) publication.getUpdateInstance();
          setFields(workingPub);
        }
        fieldStatusMap = workingPub.getFieldStatusMap(loggedMember);
        releaseDBWorkingPub();
      } catch (ReflectiveOperationException e) {
        logger.warn("An exception occured while instanciating " + getPublicationClass(), e);
        return FieldStatus.DEFAULT;
      } 
    }

    // Fields absent from the map are DEFAULT.
    FieldStatus fs = fieldStatusMap.get(fieldName);
    if (fs != null) {
      return fs; 
    } else {
      return FieldStatus.DEFAULT;
    }
  }
  
  public void setDoNotStore(String b){
    // An unparsable value keeps the current flag.
    doNotStore = Util.toBoolean(b, doNotStore);
  }
  
  public String getDoNotStore(){
    return String.valueOf(doNotStore);
  }
  
  
  /**
   * Sets a boolean indicating whether the workspace viability should be checked on creation before processing (on edition, the workspace is fixed, so you
   * may want to keep checking), or not.
   * By default the boolean value is false.
   * @param ignoreWorkspaceCompliance
   */
  public void setIgnoreWorkspaceCompliance(boolean ignoreWorkspaceCompliance) {
    this.ignoreWorkspaceCompliance = ignoreWorkspaceCompliance;
  }
  
  public boolean getIgnoreWorkspaceCompliance() {
    return ignoreWorkspaceCompliance;
  }
  
  public boolean getWorkspaceComplianceWarning() {
    return workspaceComplianceWarning;
  }
  
  public void setWorkspaceComplianceWarning(boolean workspaceComplianceWarning) {
    this.workspaceComplianceWarning = workspaceComplianceWarning;
  }

  /**
   * Sets the attachment workspace identifiers for the set
   *
   * @param values Array containing workspace id
   */
  public void setAttachWorkspaceIds(String[] values) {
    // No need to test if manager is ACTIVE as boolean only used to update set
    // It's useful when switching workspace which disable feature
    // The compute set should be updated in this case
    // showAttachWorkspaceSet check if the feature should be visible

    // Does not ignore null workspace here otherwise it won't be possible to
    // empty the set
    attachWorkspaceSet = channel.getDataSet(values, Workspace.class, false);
  }

  /**
   * Return the current {@link Workspace} array of the current {@link PublicationData} for edition
   * 
   * @return a {@link Set} of the current {@link Workspace} for edition 
   */
  public Set<Workspace> getAvailableAttachWorkspaceSet() {
    // May return null when no workspace ids were posted.
    if (publication != null) {
      if (isFieldMissing("attachWorkspaceIds")) {
        return publication.getAttachWorkspaceSet();
      }
      return attachWorkspaceSet;
    } 
    return attachWorkspaceSet;
  }

  /**
   * Sets if the activity should be skipped for the current handler
   * 
   * @param isSkip the boolean value
   */
  public void setSkipActivity(String isSkip) {
    // An unparsable value means false. The flag reaches the controller through CTX_SKIP_ACTIVITY.
    this.skipActivity = Util.toBoolean(isSkip, false);
  }
  
  /**
   * @return The current boolean value
   */
  public boolean getAvailableSkipActivity() {
    return skipActivity;
  }
  
  
  /**
   * Enables click on all form steps only if the data is already persisted.
   * @return true if the publication exists
   */
  @Override
  public boolean isFormStepClickable() {
    return publication != null;
  }
  
  /** 
   * Return the Workspace Settings to remove worskpace from listbox when the current workspace is not compatible with the logged member
   */
  public ControlSettings getWorkspaceSettings() {
    // Administrators get the plain workspace control. Other members get a list limited to the
    // workspaces where they can publish, with the current one selected.
    ControlSettings out = isAdmin ? new WorkspaceSettings().value(getAvailableWorkspace()) :
                                    (new EnumerateSettings().enumValues(getMbrWsCanPublishSet())
                                                           .value(getAvailableWorkspace())).select(true);
    
    return out;
  }

  private Set<Workspace> getMbrWsCanPublishSet() {
    Set<Workspace> out = new TreeSet(Workspace.getNameComparator(userLang));

    // The publication's own workspace is always listed so the current value stays selectable.
    if (publication != null) {
      out.add(publication.getWorkspace());
    }

    // With no logged member, only the publication's workspace is offered.
    Set<Workspace> wsSet = loggedMember != null ? loggedMember.getWorkspaceSet() : new TreeSet();
    for (Workspace ws : wsSet) {
      if (loggedMember.canPublish(getPublicationClass(), ws)) {
        out.add(ws);
      }
    }
    return out;
  }
  
}
