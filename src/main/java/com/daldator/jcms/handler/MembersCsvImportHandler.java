/*
 * Runs a multi-step wizard that imports members from an uploaded CSV file. The upload is moved
 * into the channel temp directory, checked and previewed as a simulation, and then optional
 * workspace, collaborative space and global group steps collect group ids before the finish action
 * runs the real import. Most setters forward their request parameter to one MemberImportManager
 * created in the constructor, so the manager already holds the separator, usage, guest, email and
 * group settings when processAction calls it. The number and order of the group steps come from
 * lazily cached flags, and hidden fields re-emit the chosen values so that they survive from one
 * request to the next.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.LimitController;
import com.daldator.jcms.Member;
import com.daldator.jcms.MemberImport;
import com.daldator.jcms.MemberImportManager;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 *
 * This form handler controls the set of steps of the Member CSV import forms. The forms are located in <b>ROOT/admin/jsp/member/adminMemberCsvImport*.jsp</b>.
 *
 * <h3>Parameters</h3>
 * <ul>
 * <li><code>csv</code> CSV file to import</li>
 * <li><code>separator</code> CSV separator value</li>
 * <li><code>sendEmail</code> Send the confirmation email to user who has just be created with a activation lin</li>
 * <li><code>usage</code> See MemberImportManager Member usage</li>
 * <li><code>wsGrpIds</code> : Array of workspace's group id to add to the members</li>
 * <li><code>csGrpIds</code> : Array of collaborative space's group id to add to the members</li>
 * <li><code>globalGrpIds</code> : Array of global group id to add to the members</li>
 * <li><code>gid</code> : group id to add to the members (selected by the member as they perform the import)</li>
 * <li><code>importType</code> Import type select ("account", "guest" or contact") in the first step</li>
 * </ul>
 *
 * <h3>Care and Feeding :</h3>
 *
 * <ul>
 * <li>The methods mandatory to the CSV import process are displayed first.</li>
 * <li>Adding into table 'LimitController' a check value related to the number of members allowed to be created by CSV files is not clear.</li>
 * </ul>
 */
public class MembersCsvImportHandler extends EditDataHandler {

  public static final String REVISION = "$Revision: 136275 $";
  private static final Logger LOGGER = Logger.getLogger(MembersCsvImportHandler.class);
  /**
   * ACL path checked first in processAction; a member who fails it gets a forbidden response and
   * nothing else in the request runs.
   */
  public static final String ADMIN_USERS_MEMBER_ACL = "admin/users/member";

  /**
   * Set only through setOpUpload, which also raises op; validateUpload returns false at once
   * unless this is true, so the preview runs only on an upload submission.
   */
  protected boolean               opUpload              = false;
  protected String                separator;
  protected String                sendEmail;
  /**
   * True only when the sendEmail parameter is exactly "1"; processAction forces it to false in
   * contact mode, and it also decides whether the license limit warning is computed.
   */
  protected boolean               hasToSendEmail;
  /**
   * The three group id arrays hold what the group steps posted; their getters may merge the gid
   * group, and for global ids the channel default group, back into the field.
   */
  protected String[]              wsGrpIds;
  protected String[]              csGrpIds;
  protected String[]              globalGrpIds;
  protected String                gid;
  /**
   * Read from the globalGrpIdsFlag hidden field; once true, getGlobalGrpIds returns the stored
   * array unchanged instead of recomputing it.
   */
  protected boolean               isGlobalGrpStepReached;
  protected DocUploadInfo         docUploadInfo;
  protected String                dbMembers;                  // used to know if we need to perform DBMember csv import or Member csv import
  /**
   * Chooses which license limit is checked and which warning is shown; setDbMembers passes its
   * negation to the manager as the member class switch.
   */
  protected boolean               useDbMembers;
  /**
   * 0 selects account mode and 1 selects contact mode, as tested by isAccountMode and
   * isContactMode; setUsage keeps the manager in step with this field.
   */
  protected int                   usage                 = MemberImportManager.DEFAULT_USAGE;
  protected boolean               asGuests              = MemberImportManager.DEFAULT_AS_GUESTS;

  /**
   * Temp file under the channel temp dir, built only by setFilename; it is deleted when going back
   * to the file step, on cancel and when the CSV format check fails.
   */
  protected File                  csvFile;

  public static final String      CSV_SEMICOLON_CHAR_SEP       = ";";
  public static final String      CSV_COMMA_CHAR_SEP           = ",";
  public static final String      CSV_FILE_HTML_PARAM          = "csv";
  public static final String      SEPARATOR_HTML_PARAM         = "separator";
  public static final String      SEND_EMAIL_HTML_PARAM        = "sendEmail";
  public static final String      WS_GROUP_ID_PARAM            = "wsGrpIds";
  public static final String      CS_GROUP_ID_PARAM            = "csGrpIds";
  public static final String      GLOBAL_GROUP_ID_PARAM        = "globalGrpIds";
  public static final String      GID_PARAM                    = "gid";
  public static final String      GLOBAL_GROUP_IDS_FLAG_PARAM  = "globalGrpIdsFlag";
  public static final String      DBMEMBER_PARAM               = "dbMembers";
  public static final String      IMPORT_TYPE_PARAM            = "importType";
  public static final String      USAGE_PARAM                  = "usage";
  public static final String      IMPORT_DONE_REQ_ATTR         = "csvImportDone";
  public static final String      CREATED_IDS_REQ_ATTR         = "createdMembersIds";
  public static final String      UPDATED_IDS_REQ_ATTR         = "updatedMembersIds";
  public static final String      EMAIL_SENT_REQ_ATTR          = "emailsSent";
  public static final String      FORMHANDLER_REQ_ATTR         = "memberImportHandler";

  protected static final String   FILENAME_HTML_PARAM          = "filename";
  /**
   * Zero-based values of formStep; steps 3 to 5 show different group pages depending on which
   * group steps are enabled, so STEP_4 is the global page when only one of the workspace and
   * collaborative space steps exists.
   */
  public static final int         STEP_1_FILE                  = 0;
  public static final int         STEP_2_PREVIEW               = 1;
  public static final int         STEP_3                       = 2; //Can be guests | WS | CS | GLOBAL
  public static final int         STEP_4                       = 3; //Can be WS | CS | GLOBAL
  public static final int         STEP_5                       = 4; //Can be WS | GLOBAL

  protected long                  startTime;
  protected long                  endTime;
  protected boolean               isBlockingError;
  protected String                filename;
  /**
   * Set from performImport; once true, later calls to processAction return true early without
   * importing a second time.
   */
  private boolean                 isFinished            = false;
  private boolean                 isSimulation;
  /**
   * Cached by getMemberInfoList on its first call.
   */
  protected List<MemberImport>    memberInfoList;
  protected MemberImportManager importManager;
  /**
   * Null until setImportType runs; on the file step the Next button appears only once this is
   * non-empty.
   */
  private String importType = null;

  public static final String 	IMPORT_TYPE_ACCOUNT = "account";
  public static final String 	IMPORT_TYPE_CONTACT = "contact";
  public static final String 	IMPORT_TYPE_GUEST = "guest";

  //*********************************
  // INITIALISATION
  //*********************************

  public MembersCsvImportHandler() {
    super();
    // The manager is created here because nearly every setter forwards its value to it, so it must
    // exist before request parameters are bound.
    importManager = new MemberImportManager(channel.getCurrentJcmsContext());
  }

  //*********************************
  // Init & Action process
  //*********************************

  @Override
  protected void init() {
    // Resolves the collaborative space class and plugin state once;
    // isCollaborativeSpacePluginAvailable repeats this if init has not run yet.
    initCollaborativeSpace();
  }

  @Override
  public boolean processAction() throws IOException {
    
    // Returning true tells the caller the request has been answered, here by the forbidden
    // response.
    if (!checkAccess(ADMIN_USERS_MEMBER_ACL)) {
      sendForbidden(request, response);
      return true;
    }

    // Contacts never receive an email
    if (isContactMode()) {
      // Forcing email off before it is pushed to the manager makes both the manager and the limit
      // check below see false.
      setSendEmail("0");
    }
    importManager.setHasToSendEmail(hasToSendEmail);

    // Searching msg to display to the user related to LimitController
    boolean doCheckLimit = true;
    if (isContactMode()) {
      doCheckLimit = false;
    } else if (!hasToSendEmail()) {
      doCheckLimit = false;
    }
    if (doCheckLimit) {
      LimitController limitController = channel.getLimitController();
      String warnMsg = null;
      // A failed limit check only adds a warning message; processing continues, so the member can
      // still preview and import.
      ControllerStatus warnStatus = checkLimitController();
      if (warnStatus.hasFailed()) {
        if (isGuestMode()) {
          warnMsg = glp("ui.member.csv-import.error.already.guest-limit-exceeded", limitController.getGuestLimit());
        } else if (!useDbMembers) {
          warnMsg = glp("ui.member.csv-import.error.already.member-limit-exceeded", limitController.getMemberLimit());
        } else if (useDbMembers) {
          warnMsg = glp("ui.member.csv-import.error.already.dbmember-limit-exceeded", limitController.getDBMemberLimit());
        }
      }
      if (Util.notEmpty(warnMsg)) {
        addMsg(new JcmsMessage(JcmsMessage.Level.WARN, warnMsg));
      }
    }

    // Without a submitted action the method stops here, after the limit warning has been queued.
    if (!op) {
      return false;
    }
    if (isFinished) {
      return true;
    }

    // Request, response and the merged group ids reach the manager before either the preview or
    // the import, since both run through it; getAllGroupIds may also merge the gid group and the
    // default group.
    importManager.setRequest(request);
    importManager.setResponse(response);
    importManager.setGroupIds(getAllGroupIds());
    // An upload submission goes to preview and then performNext moves to the next step, without
    // calling the parent navigation.
    if (validateUpload()) {
      return performNext();
    }

    // The parent handles previous, next and cancel navigation.
    super.processAction(); // In order process go to the next page properly

    if (opFinish) {
      // Finish reuses the file kept across steps and turns simulation off so that performImport
      // writes data; the handler is put in the session so a later page can read counts and lists
      // from it.
      importManager.setCsvFile(csvFile);
      importManager.setSimulation(false);
      importManager.setImportAuthor(getLoggedMember());
      isFinished = importManager.performImport();
      request.getSession().setAttribute(FORMHANDLER_REQ_ATTR, this);
      if (!isFinished) {
        // A failed import adds a generic warning and returns false, which leaves the wizard where
        // it is.
        String finishedMsg = JcmsUtil.glp(getUserLang(), "ui.member.csv-import.error.unknown-error");
        JcmsMessage finishMsgBox = new JcmsMessage(JcmsMessage.Level.WARN, finishedMsg);
        addMsg(request, finishMsgBox);
      }
      return isFinished;
    } else {
      return false;
    }
  }

  //More information about this method usage on {@link AbstractFormHandler#getDataClass}.
  @Override
  public Class<? extends Data> getDataClass() {
    return null;
  }

  /**
   * Only the bare file name goes into the hidden field; setFilename rebuilds the full path under
   * the temp directory on the next request.
   */
  protected String getHiddenField(String name, File file) {
    return getHiddenField(name, file.getName());
  }

  //*********************************
  // Form Navigation
  //*********************************

  @Override
  protected boolean validatePrevious() throws IOException {
    // Going back is refused on the file step; from the preview the temp file is deleted first so
    // that a new upload can replace it.
    if (!super.validatePrevious()) {
      return false;
    } else {
      boolean validate = true;
      switch (formStep) {
        case STEP_1_FILE:
          // Cannot go back from the first step
          validate = false;
          break;
        case STEP_2_PREVIEW:
          // Prepare for potential new upload then allow to go back
          deleteCsvFile();
          validate = true;
          break;
        default:
          break;
      }
      return validate;
    }
  }

  @Override
  protected boolean validateFinish() throws IOException {
    // Only the preview step passes finish validation; any other step returns false here.
    switch (formStep) {
      case STEP_2_PREVIEW:
        return true;
      default:
        return false;
    }
  }

  @Override
  protected boolean performPrevious() throws IOException {
    // From STEP_3 back goes two steps, 2 - 2 = 0, straight to the file step so the preview is
    // skipped, and the temp file is dropped so a new upload is required; the parent method is not
    // called in that case.
    if (formStep == STEP_3) {
      formStep -= 2;
      cleanupTempFile();
      return false;
    }
    boolean done = super.performPrevious();
    // A normal back move that lands on the file step also clears the file.
    if (formStep == STEP_1_FILE) {
      cleanupTempFile();
    }

    return done;
  }

  /**
   * Unlike deleteCsvFile, this also clears filename and csvFile so that the hidden fields stop
   * carrying the old file.
   */
  private void cleanupTempFile() {
    // Delete the file (physically and in the fields)
    if(csvFile != null) {
      csvFile.delete();
    }
    filename = null;
    csvFile = null;
  }

  @Override
  public boolean showNextButton() {
    switch (formStep) {
      case STEP_1_FILE:
        return Util.notEmpty(getImportType());
      case STEP_2_PREVIEW:
        // Next from the preview needs a later step, no blocking error and at least one row to
        // create or update; for example 0 creates, 3 updates, no blocking error and a step count
        // of 3 shows the button.
        int createCount = importManager.getCreateCount();
        int updateCount = importManager.getUpdateCount();
        return getFormStepCount() > 2 && !importManager.isBlockingError() && (createCount > 0 || updateCount > 0);
      case STEP_3:
        // From STEP_3 and STEP_4, Next shows only when the step count shows a further step exists.
        return getFormStepCount() > 3;
      case STEP_4:
        return getFormStepCount() > 4;
      case STEP_5:
        return false;
      default:
        // Any other step value falls back to whether the channel accepts writes.
        return channel.isDataWriteEnabled();
    }
  }

  @Override
  public boolean performCancel() throws IOException {
    // Delete the file (physically)
    cleanupTempFile();
    // The temp file is removed before the parent cancel runs.
    return super.performCancel();
  }

  @Override
  public boolean showFinishButton() {
    switch (formStep) {
      case STEP_1_FILE:
        return false;
      case STEP_2_PREVIEW:
        // Guarded because showFinishButton may be called while the manager reference is null.
        boolean isBlockingError = false;
        if (importManager != null) {
          isBlockingError = importManager.isBlockingError();
        }
        int createCount = getCreateCount();
        int updateCount = getUpdateCount();
        return !isBlockingError && (createCount > 0 || updateCount > 0);
      // Finish is offered on every group step, so the remaining group steps may be skipped.
      case STEP_3:
      case STEP_4:
      case STEP_5:
        return true;
      default:
        return false;
    }
  }

  @Override
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();
    // The dbMembers field is written only when DB member mode is on.
    if (useDbMembers) {
      sb.append(getHiddenField(DBMEMBER_PARAM, useDbMembers));
    }
    sb.append(getHiddenField(IMPORT_TYPE_PARAM, getImportType()));

    // Workspace step
    int onCsrv = 2;
    if( isWorkspaceStep()) {
      onCsrv++;
    }

    // Collaborative Space step
    if (isCollaborativeSpaceStep()) {
      onCsrv++;
    }

    boolean onGlobal = formStep >= onCsrv;
    // Sends true once the global page has been reached, so on the next request setGlobalGrpIdsFlag
    // keeps the global ids as they were posted.
    sb.append(getHiddenField(GLOBAL_GROUP_IDS_FLAG_PARAM, String.valueOf(onGlobal || isGlobalGrpStepReached)));
    // After the file step the file name, separator, email and usage choices are re-sent so that
    // each later request rebuilds the manager state.
    if (formStep != STEP_1_FILE) {
      if (csvFile != null) {
        sb.append(getHiddenField(FILENAME_HTML_PARAM, csvFile));
      }
      sb.append(getHiddenField(SEPARATOR_HTML_PARAM, separator));
      sb.append(getHiddenField(SEND_EMAIL_HTML_PARAM, getSendEmail()));
      if (displayUsageOption()) {
        sb.append(getHiddenField(USAGE_PARAM, getUsage()));
      }
    }

    String[] wsGrpIds = getWsGrpIds();
    // Workspace step
    if (isWorkspaceStep() && (formStep != STEP_3) && wsGrpIds != null) {
      for (String wsGrpId : wsGrpIds) {
        sb.append(getHiddenField(WS_GROUP_ID_PARAM, wsGrpId));
      }
    }
    // Collaborative Space step
    String[] csGrpIds = getCsGrpIds();
    // Collaborative space ids are left out on their own page, STEP_4 when a workspace step exists
    // and STEP_3 otherwise, for the same reason.
    if (isCollaborativeSpaceStep() && (csGrpIds != null) && !(((isWorkspaceStep() && (formStep == STEP_4)) || (!isWorkspaceStep() && (formStep == STEP_3))))) {
      for (String csGrpId : csGrpIds) {
        sb.append(getHiddenField(CS_GROUP_ID_PARAM, csGrpId));
      }
    }
    // Global step
    String[] globalGrpIds = getGlobalGrpIds();
    // Global ids are left out on the global page, where the form posts them itself.
    if (hasGlobalGroupsStep() && (globalGrpIds != null) && !isGlobalGroupsStep()) {
      for (String globalGrpId : globalGrpIds) {
        sb.append(getHiddenField(GLOBAL_GROUP_ID_PARAM, globalGrpId));
      }
    }

    Group gidGroup = getGidGroup();
    // The gid field is re-sent only before STEP_3; from there on, the getters merge the gid group
    // into the group arrays that are already re-sent.
    if (gidGroup != null && formStep < STEP_3) {
      sb.append(getHiddenField(GID_PARAM, gidGroup.getId()));
    }

    // Keep isGuest variable
    if (isGuestMode()) {
      // In guest mode the guest group id is always added as a global group id, so guests stay
      // attached to that group across steps.
      Group guestGroup = getGuestGroup();
      sb.append(getHiddenField(GLOBAL_GROUP_ID_PARAM, JcmsUtil.getId(guestGroup)));
    }
    return sb.toString();
  }

  @Override
  public int getFormStepCount() {
    // Group steps count only in account mode, so contact imports have just the file and preview
    // steps; for example an account import with workspaces and global groups but no collaborative
    // space plugin gives 4.
    boolean onWS = isWorkspaceStep() && isAccountMode();
    boolean onCS = isCollaborativeSpaceStep() && isAccountMode();
    boolean onGlobal = hasGlobalGroupsStep() && isAccountMode();
    int dfltCount = 2;

    if (onWS) {
      dfltCount++;
    }
    if (onCS) {
      dfltCount++;
    }
    if (onGlobal) {
      dfltCount++;
    }

    return dfltCount;
  }

  /**
   * Used to verify if we can import a member and, if not, displays a warning in jsp.
   *
   * @return the status of the relevant limit check
   */
  private ControllerStatus checkLimitController() {
    // Guest mode is checked before DB member mode, so a guest import is checked against the guest
    // limit even when DB members are selected.
    LimitController limitController = channel.getLimitController();
    if (isGuestMode()) {
      return limitController.checkGuestLimit(true);
    } else if (useDbMembers) {
      return limitController.checkDBMemberLimit(true);
    } else {
      return limitController.checkMemberLimit(true);
    }
  }

  //**************************************
  // CSV file validation
  //**************************************

  protected Class<? extends Publication> collaborativeSpaceClazz = null;
  protected boolean collaborativeSpacePluginActive = false;
  protected boolean collaborativeSpaceInitDone = false;
  /**
   * Each step flag is computed once per handler and then reused, so the step count stays fixed
   * during the wizard even if visibility changes.
   */
  private boolean isWorkspaceStepSet = false;
  private boolean isWorkspaceStep = false;
  private boolean isCSStepSet = false;
  private boolean isCSStep = false;
  private boolean isGlobalGroupStepSet = false;
  private boolean isGlobalGroupStep = false;

  private void initCollaborativeSpace() {
    try {
      // A missing class is only logged at debug level; collaborative space handling then depends
      // on the plugin flag alone.
      collaborativeSpaceClazz = channel.getClass("generated.CollaborativeSpace");
    } catch (ClassNotFoundException ignore) {
      LOGGER.debug("The class generated.CollaborativeSpace is not available", ignore);
    }

    Plugin plugin = PluginManager.getPluginManager().getPlugin("CollaborativeSpacePlugin");
    // The plugin must be both registered and active.
    collaborativeSpacePluginActive = plugin != null && plugin.isActive();

    collaborativeSpaceInitDone = true;
  }

  protected boolean isCollaborativeSpacePluginAvailable() {
    if (!collaborativeSpaceInitDone) {
      initCollaborativeSpace();
    }
    return collaborativeSpacePluginActive;
  }

  public boolean validateUpload() throws IOException {
    if (!opUpload) {
      return false;
    }

    // This local value, measured only at trace level, hides the startTime field, which stays
    // untouched.
    long startTime = 0;
    if (LOGGER.isTraceEnabled()) {
      startTime = System.currentTimeMillis();
    }

    try {
      // A missing or deleted file is reported as an empty CSV field, and the method returns false
      // so the wizard stays on this step.
      if (csvFile == null || !csvFile.exists()) {
        ControllerStatus csvCtrlStatus = new ControllerStatus();
        csvCtrlStatus.setProp("msg.edit.empty-field", JcmsUtil.glp(getUserLang(), "ui.member.csv-import.steps.0.csv-file.label"), null);
        processStatus(csvCtrlStatus);
        return false;
      }

      importManager.setCsvFile(csvFile);

      //1st step: verify that the csv format is correct
      ControllerStatus status = importManager.validateCsvFile();
      if (status.hasFailed()) {
        processStatus(status);
        deleteCsvFile();
        return false;
      }

      //Now that the validity of the file is garanteed. We can execute a preview (Simulation mode) on it.
      isSimulation = true;
      importManager.setSimulation(isSimulation);
      importManager.prepareImport();

      if (isAnyError()) {
        int invalidCount = importManager.getInvalidCount();
        JcmsMessage simulationStatus = null;
        // A blocking error stops the preview here only when the request attribute BLOCKING_ERROR
        // holds text; otherwise the method goes on and returns true with no message.
        if (importManager.isBlockingError()) {

          if (Util.notEmpty(request.getAttribute("BLOCKING_ERROR"))) {
            JcmsMessage warn = new JcmsMessage(JcmsMessage.Level.WARN, (String) request.getAttribute("BLOCKING_ERROR"));
            deleteCsvFile();
            addMsg(request, warn);
            return false;
          }

        } else {
          int createCount = importManager.getCreateCount();
          int updateCount = importManager.getUpdateCount();
          // Picks the warning text from the counts; for example 2 invalid rows with 5 creates
          // gives the error-and-import message with 2, while 0 creates and 0 updates gives the
          // no-import message.
          if (createCount <= 0 && updateCount <= 0) {
            simulationStatus = new JcmsMessage(JcmsMessage.Level.WARN, glp("ui.member.csv-import.steps.2.msg-box.warn.error-no-import", invalidCount));
          } else {
            simulationStatus = new JcmsMessage(JcmsMessage.Level.WARN, glp("ui.member.csv-import.steps.2.msg-box.warn.error-and-import", invalidCount));
          }
        }
        if (simulationStatus != null) {
          addMsg(request, simulationStatus);
        }
      }
      // True lets processAction call performNext and show the preview.
      return true;
    } finally {
      if (LOGGER.isTraceEnabled()) {
        long endTime = System.currentTimeMillis();
        // Durations over 1000 ms go through DateUtil.formatDuration; shorter ones print as
        // milliseconds, for example "250ms".
        String duration = ((endTime - startTime) > 1000) ? DateUtil.formatDuration(endTime - startTime) : (endTime - startTime) + "ms";
        LOGGER.trace(MessageFormat.format("validateUpload: end after {0}", duration));
      }
    }
  }

  /**
   * Deletes the file on disk but keeps filename and csvFile set; a failed delete is only logged.
   */
  protected void deleteCsvFile() {
    if(csvFile != null && csvFile.exists()) {
      if(!csvFile.delete()) {
        LOGGER.warn("temporary csvFile was not successfully deleted : " + csvFile.getAbsolutePath());
      }
    }
  }

  //*********************************
  // Groups VERIFICATION
  //*********************************

  //*******************************
  // -> Workspaces
  //*******************************

  private Category getWorkspaceRootCat() {
    // The workspace root comes from a channel property id; a null result turns the workspace step
    // off.
    return channel.getCategory("$id.member.csv-import.ws-root-cat");
  }

  /*** Collaborative spaces Groups selector */
  private class WorkspaceGroupSelector implements DataSelector {

    private Member opAuthor;

    WorkspaceGroupSelector(Member author) {
      this.opAuthor = author;
    }

    /**
     * By default, workspace are not observed by CSV Member import. We need to see if at least one group of the workspace is
     * observed by the current member.
     */
    @Override
    public boolean isSelected(Data data) {
      // A workspace is kept as soon as one of its groups is readable by the author; an empty or
      // null group set leaves it out.
      boolean result = false;
      Workspace ws = (Workspace) data;
      Set<Group> groups = ws.getGroupSet();
      if (Util.notEmpty(groups)) {
        // if for any reason a workspace don't have any groups, don't select it
        for (Group group : groups) {
          if (group.canBeReadBy(opAuthor)) {
            result = true;
            break;
          }
        }
      }
      return result;
    }

  }

  /**
   * Keeps workspaces that carry the root category or a category below it; a null root selects
   * nothing.
   */
  protected static class WorkspaceUnderRootCatSelector implements DataSelector {

    protected Category rootCat;

    public WorkspaceUnderRootCatSelector(Category rootCat) {
      super();
      this.rootCat = rootCat;
    }

    @Override
    public boolean isSelected(Data data) {
      if (rootCat == null) {
        return false;
      }
      Workspace ws = (Workspace) data;
      Set<Category> cats = ws.getCatSet();
      if (cats != null) {
        for (Category theCat : cats) {
          // The root match uses reference equality or hasAncestor, and null categories in the set
          // are skipped.
          if (theCat != null && (theCat == rootCat || theCat.hasAncestor(rootCat))) {
            return true;
          }
        }
      }
      return false;
    }

  }

  //*******************************
  // -> Collaborative Spaces
  //*******************************
  private class VisibleWorkspaceSelector implements DataSelector {
    final Member mbr;

    protected static final String PUBLIC_ACCESS  = "public";
    protected static final String PRIVATE_ACCESS = "private";
    protected static final String SECRET_ACCESS  = "secret";

    public VisibleWorkspaceSelector(Member mbr) {
      this.mbr = mbr;
    }

    @Override
    public boolean isSelected(Data d) {
      Workspace ws = (Workspace) d;

      // Plain workspaces pass this selector; the other selectors combined with it in
      // getCollaborativeSpaceSet remove them.
      if (!ws.isCollaborativeSpace()) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("The workspace " + JcmsUtil.dataToString(ws) + " is not a collaborative space. It is kept.");
        }
        return true;
      }

      // Membership or admin rights keep the space without reading its access policy.
      if ((mbr != null && (mbr.belongsToWorkspace(ws) || mbr.isAdmin(ws)))) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("LoggedMember does belong to the workspace " + JcmsUtil.dataToString(ws) + ". It is kept.");
        }
        return true;
      }

      // Takes the first collaborative space publication in this workspace that is returned for the
      // logged member; when there is none the policy cannot be read, so the space is hidden.
      Publication cs = (Publication) Util.getFirst(channel.getPublicationSet(collaborativeSpaceClazz, loggedMember, false, ws, false));
      if (cs == null) {
        // If we have no access to the CS, we can't know if it is public, private or secret.
        // ONLY logged member that have access to CS, can display CS with private or public access.
        return false;
      }

      // Public and private policies are visible, secret is hidden, and any other value or a
      // missing accessPolicy field leaves it hidden.
      boolean isVisible = false;
      try {
        String accessType = (String) cs.getFieldValue("accessPolicy");
        if (PUBLIC_ACCESS.equals(accessType) || PRIVATE_ACCESS.equals(accessType)) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("The loggedMember does have access to public or private CollabSpace : " + JcmsUtil.dataToString(cs));
          }
          isVisible = true;
        } else if (SECRET_ACCESS.equals(accessType)) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("The loggedMember does not have access to secret CollabSpace : " + JcmsUtil.dataToString(cs));
          }
          isVisible = false;
        }

      } catch (NoSuchFieldException ex) {
        LOGGER.debug("The class generated.CollaborativeSpace has no \"accessPolicy\" field available, or the class was not found", ex);
      }
      return isVisible;
    }
  }

  //**************************************
  // Access to groups tab and CSV file path
  //**************************************

  public boolean isWorkspaceStep() {
    // No support for guest
    if (isGuestMode()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("[CSV Member import] Guest mode is true. Workspace step is skipped.");
      }
      return false;
    }

    // The root category check runs before the cache, so a missing category disables the step on
    // every call without setting the cache.
    Category wsRootCat = getWorkspaceRootCat();
    if (wsRootCat == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("[CSV Member import] No workspaces root category has been found. Workspace step is skipped.");
      }
      return false;
    }

    if (isWorkspaceStepSet) {
      return isWorkspaceStep;
    }

    // The step exists when getWorkspaceSet proposes at least one workspace; that result is then
    // cached.
    isWorkspaceStep = Util.notEmpty(this.getWorkspaceSet());
    isWorkspaceStepSet = true;

    if (LOGGER.isTraceEnabled() && !isWorkspaceStep){
      LOGGER.trace("[CSV Member import] Current member does not see any compatible workspace. Workspace step is skipped.");
    }

    return isWorkspaceStep;
  }

  public boolean isCollaborativeSpaceStep() {
    if (isCSStepSet) {
      return isCSStep;
    }
    // This step depends only on plugin availability, not on whether any collaborative space is
    // visible.
    isCSStep = isCollaborativeSpacePluginAvailable();
    isCSStepSet = true;

    if (LOGGER.isTraceEnabled() && !isCSStep){
      LOGGER.trace("[CSV Member import] Current member does not see any compatible Collaborative Space (or there is no CS)." +
              " Collaborative Space step is skipped.");
    }
    return isCSStep;
  }

  public boolean hasGlobalGroupsStep() {
    if (isGlobalGroupStepSet) {
      return isGlobalGroupStep;
    }

    // The global step exists when the channel has at least one common group; the result is cached.
    isGlobalGroupStep = Util.notEmpty(getGlobalGroupSet());
    isGlobalGroupStepSet = true;

    if (LOGGER.isTraceEnabled() && !isGlobalGroupStep){
      LOGGER.trace("[CSV Member import] Current member does not see any global Groups. Global Groups step is skipped.");
    }

    return isGlobalGroupStep;
  }

  public boolean isGlobalGroupsStep() {
    // The global page is STEP_5 when both other group steps exist and STEP_4 when only one does;
    // with neither, all three cases fail and this returns false.
    return (((isWorkspaceStep() && isCollaborativeSpaceStep() && (getFormStep() == STEP_5)) || (isWorkspaceStep() && !isCollaborativeSpaceStep() && (getFormStep() == STEP_4)))
            || (!isWorkspaceStep() && isCollaborativeSpaceStep() && (getFormStep() == STEP_4)));
  }

  /** Return the Workspaces that can proposed to the current member. */
  public Set<Workspace> getWorkspaceSet() {
    //Select OPEN workspaces excluding CS workspaces
    ReverseDataSelector rWsCS = new ReverseDataSelector(new Workspace.CollaborativeSpaceSelector(false));
    // Open workspaces that are neither collaborative spaces nor models, with the three conditions
    // joined by AndDataSelector.
    ReverseDataSelector rWsModel = new ReverseDataSelector(new Workspace.ModelWorkspaceSelector());
    DataSelector wsOpen = new Workspace.OpenWorkspaceSelector();
    DataSelector wsOpenAndNotModelAndNotCS = new AndDataSelector(new DataSelector[] { rWsCS, rWsModel, wsOpen });

    // Add Workspace under Root Category selector
    Category wsRootCat = getWorkspaceRootCat();
    // With a root category, the result is further limited to workspaces classified under it.
    if (wsRootCat!= null) {
      DataSelector wsUnderRootCatSelector = new WorkspaceUnderRootCatSelector(wsRootCat);
      wsOpenAndNotModelAndNotCS = new AndDataSelector(new DataSelector[] { wsOpenAndNotModelAndNotCS, wsUnderRootCatSelector });
    }

    // The first select filters without ordering; the second keeps workspaces with a readable group
    // and sorts them by name in the member's language.
    Set<Workspace> wsSet = channel.select(channel.getAllDataSet(Workspace.class), wsOpenAndNotModelAndNotCS, null);
    DataSelector selector = new WorkspaceGroupSelector(getLoggedMember());
    Set<Workspace> wsSelectedSet = channel.select(wsSet, selector, new Workspace.NameComparator<Workspace>(getUserLang()));
    return wsSelectedSet;
  }

  /** Return the Collaborative Spaces that can proposed to the current member. */
  public Set<Workspace> getCollaborativeSpaceSet() {
    // Without the active plugin an empty set is returned and no selector runs.
    if (!isCollaborativeSpacePluginAvailable()) {
      return Util.EMPTY_TREESET;
    }

    //Select OPEN collaborative spaces
    DataSelector wsCS = new Workspace.CollaborativeSpaceSelector(false);
    DataSelector wsOpen = new Workspace.OpenWorkspaceSelector();
    DataSelector wsVisible = new VisibleWorkspaceSelector(getLoggedMember());
    DataSelector wsOpenAndCSAndVisible = new AndDataSelector(new DataSelector[] { wsCS, wsVisible, wsOpen });

    // No Workspace under Root Category selector because there is no root Cat for CS

    //Fetch collaborative spaces that FOR SURE has a publication
    Set<? extends Publication> pubSet = channel.getPublicationSet(collaborativeSpaceClazz, getLoggedMember());

    Set<Workspace> validWorkspaces = new TreeSet<Workspace>();
    for (Publication pub : pubSet) {
      validWorkspaces.add(pub.getWorkspace());
    }

    // Same two-pass selection as getWorkspaceSet, but over open, visible collaborative spaces and
    // without a root category.
    Set<Workspace> wsSet = channel.select(channel.getAllDataSet(Workspace.class), wsOpenAndCSAndVisible, null);
    DataSelector selector = new WorkspaceGroupSelector(getLoggedMember());
    Set<Workspace> wsSelectedSet = channel.select(wsSet, selector, new Workspace.NameComparator<Workspace>(getUserLang()));
    return wsSelectedSet;
  }

  /** Return the global groups available on the JCMS. */
  public Set<Group> getGlobalGroupSet() {
    final Group defaultGroup = channel.getDefaultGroup();
    // Common groups are copied into a new TreeSet, so the channel's own set is not reordered.
    Set<Group> globalGrpSet = new TreeSet<Group>(channel.getCommonGroupSet());
    if (defaultGroup != null) {
      // The comparator puts the default group first by returning -1 when it is the first argument
      // and 1 when it is the second; all other groups fall back to name order.
      Group.NameComparator COMPARATOR = new Group.NameComparator<Group>() {
        @Override
        public int compare(Group g1, Group g2) {
          if (g1 != null && defaultGroup.equals(g1)) {
            return -1;
          }
          if (g2 != null && defaultGroup.equals(g2)) {
            return 1;
          }
          return super.compare(g1, g2);
        }
      };
      Set<Group> reorderedGroups = new TreeSet<Group>(COMPARATOR);
      reorderedGroups.addAll(globalGrpSet);
      globalGrpSet = reorderedGroups;
    }

    return globalGrpSet;
  }

  //***********************************
  // Getters - Setters
  //***********************************

  public void setDocuments(String[] files) {
    // replace the uploaded with the formatted name
    DocUploadInfo uploadedFileInfo = (DocUploadInfo)Util.getFirst(getUploadedFiles("documents"));
    // The uploaded file comes from the first entry under "documents", not from the files argument.
    if(uploadedFileInfo != null) {
      // Get the uploaded file
      File uploadedFile = uploadedFileInfo.getFile();
      if (uploadedFile != null && uploadedFile.exists()) {
        // Move the file to temp directory
        File tempFile = new File(channel.getTempDir(), getNewTempFilename());
        tempFile.getParentFile().mkdirs();
        tempFile.deleteOnExit();
        if(!IOUtil.moveFile(uploadedFile, tempFile)) {
          LOGGER.warn("Could not move csv member import uploaded file to JCMS temp UPLOAD directory. tempFile = " + tempFile);
        }

        setFilename(tempFile.getName());
      }
    }
  }

  public void setOpUpload(String val) {
    // The value is ignored; raising both op and opUpload sends processAction into validateUpload.
    op = true;
    opUpload = true;
  }

  public String getSeparator() {
    return separator;
  }

  public void setSeparator(String separator) {
    this.separator = separator;
    importManager.setSeparator(separator);
  }

  public String getSendEmail() {
    // Re-exposes the boolean as "1" or "0" so that it round-trips through the hidden field.
    return hasToSendEmail() ? "1" : "0";
  }

  public void setSendEmail(String val) {
    // Any value other than exactly "1", null included, turns email off.
    hasToSendEmail = "1".equals(val);
  }

  public boolean hasToSendEmail() {
    return hasToSendEmail;
  }

  public void setDbMembers(String val) {
    // Falls back to MemberImportManager.DEFAULT_DBMEMBER when val gives no boolean, and passes the
    // opposite choice to the manager.
    useDbMembers = Util.toBoolean(val, MemberImportManager.DEFAULT_DBMEMBER);
    importManager.setUseMemberClass(!useDbMembers);
  }

  public boolean useDbMembers() {
    return useDbMembers;
  }

  public int getCreateCount() {
    // These count getters return 0 when there is no manager.
    return (importManager != null) ? importManager.getCreateCount() : 0;
  }

  public int getUpdateCount() {
    return (importManager != null) ? importManager.getUpdateCount() : 0;
  }

  public int getInvalidCount() {
    return (importManager != null) ? importManager.getInvalidCount() : 0;
  }

  public List<MemberImport> getMemberInfoList() {
    // Built on the first call: the manager's list when it is non-empty, otherwise an empty list;
    // later calls return the same list even if the manager's list changes.
    if (memberInfoList == null) {
      memberInfoList = new ArrayList<>();
      if (importManager != null) {
        List<MemberImport> list = importManager.getMemberInfoList();
        if (Util.notEmpty(list)) {
          memberInfoList = list;
        }
      }
    }
    return memberInfoList;
  }

  public boolean isAnyError() {
    // A blocking error also counts as an error, so validateUpload enters its message logic for
    // either.
    if (importManager != null && (importManager.isAnyError() || importManager.isBlockingError())) {
      return true;
    }
    return false;
  }

  public String[] getWsGrpIds() {
    Group gidGroup = getGidGroup();
    // From STEP_3 on, a gid group that belongs to a workspace is merged into the field itself, so
    // the merged ids are also what the hidden fields re-send.
    if (gidGroup != null && formStep >= STEP_3 && gidGroup.getWorkspace() != null) {
      Collection<String> gidGroupIds = new HashSet<>();
      gidGroupIds.add(gidGroup.getId());
      wsGrpIds = (String[]) Util.addAll(wsGrpIds, gidGroupIds).toArray(new String[0]);
    }
    return wsGrpIds;
  }

  public void setWsGrpIds(String[] wsGroupIds) {
    //by now, this should be a noop, but it could be possible that the member has lost accreditation to the group
    //between the beginning of the import and that very specific step
    wsGrpIds = importManager.filterGroupsToProposedWorkspaces(wsGroupIds, getWorkspaceSet());
  }

  public String[] getCsGrpIds() {
    Group gidGroup = getGidGroup();
    // A gid group whose workspace is a collaborative space is merged at any step, and the merge is
    // written back to the field.
    if (gidGroup != null && gidGroup.getWorkspace() != null && gidGroup.getWorkspace().isCollaborativeSpace()) {
      Collection<String> gidGroupIds = new HashSet<>();
      gidGroupIds.add(gidGroup.getId());
      csGrpIds = (String[]) Util.addAll(csGrpIds, gidGroupIds).toArray(new String[0]);
    }
    return csGrpIds;
  }

  public void setCsGrpIds(String[] csGroupIds) {
    //by now, this should be a noop, but it could be possible that the member has lost accreditation to the group
    //between the beginning of the import and that very specific step

    csGrpIds = importManager.filterGroupsToProposedWorkspaces(csGroupIds, getCollaborativeSpaceSet());
  }

  public String[] getGlobalGrpIds() {
    // important : do not lose the value of globalGrpIds at the last moment
    if (isGlobalGrpStepReached) {
      return globalGrpIds;
    }

    Group gidGroup = getGidGroup();
    // A gid group without a workspace is treated as a global group.
    if (gidGroup != null && gidGroup.getWorkspace() == null) {
      Collection<String> gidGroupIds = new HashSet<>();
      gidGroupIds.add(gidGroup.getId());
      globalGrpIds = (String[]) Util.addAll(globalGrpIds, gidGroupIds).toArray(new String[0]);
    }

    //Add the channel's default Group to the output in case of finish ?
    boolean forceDefaultGroup = formStep > STEP_2_PREVIEW;
    forceDefaultGroup |= opFinish;
    if (forceDefaultGroup) {

      if (isGuestMode()) {
        return globalGrpIds;
      }

      Group defaultGroup = channel.getDefaultGroup();

      if (defaultGroup == null) {
        //No default additional group
        return globalGrpIds;
      }

      Set<String> groupIdSet = Util.getHashSet(globalGrpIds);
      if (!groupIdSet.contains(defaultGroup.getId())) {
        //As we are supposed to select on which groups the user will be assigned, we should add the
        // channel's default group manually.
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(MessageFormat.format("getGlobalGrpIds: adding channel default Group ({0}) to user common groups", defaultGroup));
        }
        groupIdSet.add(defaultGroup.getId());
        setGlobalGrpIds(groupIdSet.toArray(new String[0]));
      }
    }

    return globalGrpIds;
  }

  public void setGlobalGrpIds(String[] globalGroupIds) {
    globalGrpIds = globalGroupIds;
  }

  public void setGlobalGrpIdsFlag(String val) {
    // Allow to know when we saw on the JSP interface the globals groups.
    // Be sure to not lose selected globals groups if submitting form via the back arrow
    isGlobalGrpStepReached = Util.toBoolean(val, false);
  }

  public String getGid() {
    return gid;
  }

  /**
   * Null when gid is empty or when the channel does not resolve it.
   */
  public Group getGidGroup() {
    Group grp = null;
    if (Util.notEmpty(gid)) {
      grp = channel.getGroup(gid);
    }
    return grp;
  }

  /**
   * Redirection group
   */
  public void setGid(String gid) {
    this.gid = gid;
  }

  /**
   * Union of every group source; the HashSet collapses duplicates, for example a gid group already
   * merged into the workspace ids. processAction passes this union to the manager.
   */
  public Collection<String> getAllGroupIds() {
    Set<String> allGroupIds = new HashSet<>();

    String[] wsGroups = getWsGrpIds();
    if (Util.notEmpty(wsGroups)) {
      allGroupIds.addAll(Arrays.asList(wsGroups));
    }

    String[] csGroups = getCsGrpIds();
    if (Util.notEmpty(csGroups)) {
      allGroupIds.addAll(Arrays.asList(csGroups));
    }

    if (isGuestMode()) {
      // Guest imports always include the guest group, even when the global ids lack it.
      allGroupIds.add(JcmsUtil.getId(getGuestGroup()));
    }

    String[] globalGroups = getGlobalGrpIds();
    if (Util.notEmpty(globalGroups)) {
      allGroupIds.addAll(Arrays.asList(globalGroups));
    }

    if (Util.notEmpty(gid)) {
      Group grp = channel.getGroup(gid);
      // The gid is added only when it resolves to an existing group.
      if (grp != null) {
        allGroupIds.add(grp.getId());
      }
    }

    return allGroupIds;
  }

  public void setImportType(String type) {
    // A null type throws NullPointerException from the string switch; "account" and any
    // unrecognised value both fall to the default branch.
    switch (type) {

      case IMPORT_TYPE_GUEST:
        setGuest(Boolean.TRUE.toString());
        break;
      case IMPORT_TYPE_CONTACT:
        setGuest(Boolean.FALSE.toString());
        // setGuest resets usage to 0 when guest accounts are enabled, so contact usage must be set
        // after it.
        setUsage(1);
        break;
      default:
        setGuest(Boolean.FALSE.toString());
        setUsage(0);
        break;
    }

    this.importType = type;
  }

  public String getImportType() {
    return importType;
  }

  public int getUsage() {
    return usage;
  }

  public void setUsage(int usage) {
    // With the usage option hidden, any non-default usage is replaced by
    // MemberImportManager.DEFAULT_USAGE before it is stored and forwarded.
    if (!displayUsageOption() && usage != MemberImportManager.DEFAULT_USAGE) {
      usage = MemberImportManager.DEFAULT_USAGE;
    }
    this.usage = usage;
    importManager.setUsage(usage);
  }

  public boolean isAccountMode() {
    return usage == 0;
  }

  public boolean isContactMode() {
    return usage == 1;
  }

  /**
   * Returns true here, so setUsage accepts any value unless a subclass overrides this.
   */
  public boolean displayUsageOption() { //Can be overriden in the jsp
    return true;
  }

  public boolean displayGuestOption() {
    return channel.isGuestAccountsEnabled();
  }

  public boolean isGuestMode() {
    return asGuests;
  }

  public Group getGuestGroup() {
    return channel.getGuestGroup();
  }

  public void setGuest(String val) {
    // Guest mode is possible only when the channel enables guest accounts; choosing it resets
    // usage to account mode, and the manager always receives the final flag.
    if(displayGuestOption()) {
      asGuests = Util.toBoolean(val, false);
      setUsage(0);
    } else {
      asGuests = false;
    }
    importManager.setGuest(asGuests);
  }

  //**************************************
  // Getters
  //**************************************

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    // An empty name is ignored, which keeps the previous file.
    if(Util.isEmpty(filename)) {
      return;
    }
    // Prevent paths outside tmp directory.
    if (!FilenameUtils.getName(filename).startsWith(getTempFilenamePrefix())) {
      return;
    }

    // Only the last path segment is kept and joined to the temp dir; the prefix holds the current
    // day and the member id, so a name from another member or another day is rejected.
    this.filename = FilenameUtils.getName(filename);
    this.csvFile = new File(channel.getTempDir(), this.filename);
    if(LOGGER.isTraceEnabled()) {
      LOGGER.trace("The retrieved filepath is : " + this.filename);
    }
  }

  private String getTempFilenamePrefix() {
    // Format is the current day as yyyy-MM-dd, then "-member-import-", the logged member id and a
    // trailing dash.
    return  new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-member-import-" + loggedMember.getId() + "-";
  }

  private String getNewTempFilename() {
    // The added "-" after the prefix's trailing dash gives a double dash before the random UUID,
    // which keeps names unique for one member on one day.
    return getTempFilenamePrefix() + "-" + UUID.randomUUID().toString();
  }

}
