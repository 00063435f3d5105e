/*
 * Backs the workflow administration form. Request parameters reach the handler through its
 * setters: the op setters raise one flag each, and the value setters fill fields, with language
 * arrays turned into language maps. processAction checks access, resolves the current role and
 * state, and then runs the first validate/perform pair whose validation passes. Each perform edits
 * the Workflow object held in `wf` or in WorkflowManager (labels, type, id, roles, states,
 * transition matrix) and stamps its modification date, while save and revert act on every workflow
 * through the manager. The getAvailable* methods feed the page: a submitted value usually wins,
 * otherwise the stored value of the current workflow, state or role is used.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFAction;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.WFState;
import com.daldator.jcms.WFTransition;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class WFEditorHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 135634 $";
  private static final Logger logger = Logger.getLogger(WFEditorHandler.class);

  /**
   * PREVIOUS_TAB is the only value for which isTabForced answers false. openTab starts at
   * STATE_TAB, so the tab counts as forced unless -1 is set explicitly.
   */
  public static final int PREVIOUS_TAB = -1;
  public static final int STATE_TAB = 0;
  public static final int ROLE_TAB = 1;
  public static final int TRANSITION_TAB = 2;
  public static final int PROPERTIES_TAB = 3;

  protected int openTab = STATE_TAB;

  /**
   * Every setOp* method sets this alongside its own specific flag.
   */
  protected boolean op;

  protected boolean opAddWorkflow;
  protected boolean opDeleteWorkflow;
  protected boolean opAddState;
  protected boolean opUpdateState;
  protected boolean opDeleteState;
  protected boolean opCancel;
  protected boolean opUpdateMatrix;
  protected boolean opSave;
  protected boolean opRevert;

  protected boolean opAddItem;

  protected boolean opAddRole;
  protected boolean opUpdateMatrix2;

  protected boolean opDeleteRole;
  protected boolean opEditRole;
  protected boolean opUpdateRole;
  protected boolean opUpdateWorkflow;

  /**
   * `wf` is loaded by setId and `wfFrom` by setWfFrom, both through
   * WorkflowManager.getCopyWorkflow. `newId` is the id requested when renaming the workflow.
   */
  protected Workflow wf;
  protected Workflow wfFrom;
  protected Map<String, String> wfLabelMap;
  protected String wfId = "";
  protected String newId = "";
  protected String wfFromId;
  protected String wfType = "";

  protected WFRole role;
  protected String roleId;
  /**
   * Raw maps built by JcmsUtil.getLanguageMap from the submitted per-language arrays. cleanRole
   * resets them to null together with `role`.
   */
  protected Map roleNameMap;
  protected Map roleDescriptionMap;

  protected WFState state;
  protected Map stateLabelMap;
  protected Map stateDescriptionMap;
  protected String color;

  protected boolean initState;
  /**
   * Integer.MAX_VALUE marks "no pstatus submitted". The validators and getAvailablePstatus test
   * for this sentinel instead of for zero.
   */
  protected int pstatus = Integer.MAX_VALUE;
  protected int newPstatus = Integer.MAX_VALUE;

  protected boolean inAuthor;
  protected boolean inWorkers;
  protected boolean inAdmins;
  protected boolean inManager;

  /**
   * Only the entry "alertWorkers" action receives this repeat time. The exit worker action is
   * built without it.
   */
  protected long repeatTime = 0;

  protected boolean outAuthor;
  protected boolean outWorkers;
  protected boolean outAdmins;
  protected boolean outManager;

  protected int duration = 0;

  /**
   * `targetPstatus` keeps the raw string, and setTargetPstatus parses it into `targetPstatusInt`.
   * The flag starts true and is cleared only when the string is empty or not a number. If the
   * setter is never called, the target stays 0 and counts as validated.
   */
  protected String targetPstatus;
  protected int targetPstatusInt;
  protected boolean isTargetPstatusValidated = true;
  protected int reminder = 0;

  /**
   * Fallback role for matrix parameters whose role id WorkflowManager does not know.
   */
  protected WFRole transitRole;

  /**
   * Compiled once per class. A compile failure is only logged, and the field then stays null.
   */
  static Pattern transRolePattern;
  static {
    try {
      // Matches matrix parameter names of the form trans.<roleId>.<pstatus>. For example,
      // "trans.reviewer.-10" gives group 1 "reviewer" and group 2 "-10".
      transRolePattern = (new Perl5Compiler()).compile("trans\\.([-\\w]+)\\.(-?\\d+)", 0);
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling Transition Role Pattern perl5 pattern", e);
    }
  }

  //
  // PROCESS ACTIONS
  //

  @Override
  public boolean processAction() throws IOException {
    // Access is checked before any field is used. Returning true after sendForbidden matches the
    // perform methods that return true once they have sent the response themselves.
    if (!checkAccess("admin/work/workflow")) {
      sendForbidden(request, response);
      return true;
    }

    // Init role
    if (roleId != null && wf != null) {
      // The role is resolved before dispatch because the role validators and performers read
      // `role` rather than `roleId`.
      role = wf.getRole(roleId);
    }

    // Init state
    getAvailableState();

    // Order matters. Each validate method returns false both when its flag is unset and when
    // validation fails, so a failed check falls through to the later branches.
    if (validateAddWorkflow()) {
      return performAddWorkflow();
    } else if (validateUpdateWorkflow()) {
      return performUpdateWorkflow();
    } else if (validateDeleteWorkflow()) {
      return performDeleteWorkflow();
    } else if (validateAddState()) {
      return performAddState();
    } else if (validateUpdateState()) {
      return performUpdateState();
    } else if (validateDeleteState()) {
      return performDeleteState();
    } else if (validateUpdateMatrix()) {
      return performUpdateMatrix();
    } else if (validateCancel()) {
      return performCancel();
    } else if (validateSave()) {
      return performSave();
    } else if (validateRevert()) {
      return performRevert();
    } else if (validateAddRole()) {
      return performAddRole();
    } else if (validateDeleteRole()) {
      return performDeleteRole();
    } else if (validateEditRole()) {
      performEditRole();
    }
    if (validateUpdateRole()) {
      performUpdateRole();
    }

    // False lets the page render normally, showing any warning set by a failed validation.
    return false;
  }

  //
  //
  // STATE
  //
  //

  //
  // Validate Add/Update State
  //

  public boolean validateCommonAddUpdateState() {

    //
    // pstatus is mandatory
    //
    if (pstatus == Integer.MAX_VALUE) {
      setWarningMsg(glp("msg.wf.state-editor.empty-pstatus"));
      return false;
    }

    //
    // Check if reminder<duration
    //
    if (duration > 0) {
      if (reminder >= duration) {
        setWarningMsg(glp("msg.wf.state-editor.reminder_duration"));
        return false;
      }
    }

    //
    // Check if null mailreminder in a correct case
    //
    if (reminder > 0) {
      if (!(inAuthor || inWorkers || inAdmins || inManager)) {
        setWarningMsg(glp("msg.wf.state-editor.reminder_action"));
        return false;
      }
    }

    // This local variable shadows the field, but getAvailableState returns that same field.
    // Special states skip the label and target checks below.
    WFState state = getAvailableState();
    boolean updateEndState = state != null && state.isSpecialState();

    if (!updateEndState) {

      //
      // State labelMap is mandatory
      //
      if (Util.isEmpty(stateLabelMap)) {
        setWarningMsg(glp("msg.wf.state-editor.empty-label"));
        return false;
      }

      //
      // Check if the stateLabelMap is not already used
      //
      for (WFState curState : wf.getStateSet()) {
        if (curState.getPstatus() == pstatus) {
          // Correct case we current state
          continue;
        }

        Map.Entry entry;
        if ((entry = Util.compareMap(stateLabelMap, curState.getLabelMap())) != null) {
          setWarningMsg(glp("msg.wf.label-used", (String) entry.getValue()));
          return false;
        }
        // These checks sit inside the loop, so they run once per other state and not at all when
        // no other state exists. A numeric nonzero target with duration 0 gives empty-duration. An
        // empty or non-numeric target with duration 3 gives empty-target-pstatus.
        if (isTargetPstatusValidated) {
          if ((targetPstatusInt != 0) && (duration <= 0)) {
            setWarningMsg(glp("msg.wf.state-editor.empty-duration"));
            return false;
          }
        } else {
          if (duration > 0) {
            setWarningMsg(glp("msg.wf.state-editor.empty-target-pstatus"));
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Shared by every perform that edits a workflow: it stamps the current time as the modification
   * date and does nothing for null.
   */
  private void performCommonWorkflowModification(Workflow wf) {
    if (wf == null) {
      return;
    }
    wf.setMdate(new Date());
  }

  //
  //
  // WORKFLOW
  //
  //

  //
  // Validate Add/Update Workflow
  //

  public boolean validateCommonAddUpdateWorkflow() {
    //
    // Label must be not empty
    //
    if (Util.isEmpty(wfLabelMap)) {
      setWarningMsg(glp("msg.wf.label-empty"));
      return false;
    }

    //
    // Check if the current language label is not too long
    //
    if (wfLabelMap.get(channel.getLanguage()).length() > 255) {
      setWarningMsg(glp("msg.wf.label-exceeded-size"));
      return false;
    }

    //
    // Check if the labelMap is not already used
    //
    for (Workflow curWf : getWorkflowSet()) {
      if (curWf == wf) {
        // Correct case we current workflow
        continue;
      }

      Map.Entry entry;
      if ((entry = Util.compareMap(wfLabelMap, curWf.getLabelMap())) != null) {
        setWarningMsg(glp("msg.wf.role-editor.name-used", (String) entry.getValue()));
        return false;
      }
    }

    return true;
  }

  //
  // Validate Add Workflow
  //

  public boolean validateAddWorkflow() {
    if (!opAddWorkflow) {
      return false;
    }

    // Validate common
    if (!validateCommonAddUpdateWorkflow()) {
      return false;
    }

    return true;
  }

  //
  // Perfrom Add Workflow
  //

  public boolean performAddWorkflow() {
    // This local variable shadows the field. A copy is built from `wfFrom` when one was chosen;
    // otherwise a new workflow gets an id built from its main-language label. The method returns
    // false without a redirect, so the page renders again.
    Workflow wf;
    if (wfFrom != null) {
      // Copy
      wf = new Workflow(wfLabelMap, wfFrom, false);
    } else {
      // Creation
      String id = Util.buildID(wfLabelMap.get(channel.getLanguage()));
      wf = new Workflow(id, wfType, wfLabelMap, true);
    }
    wf.setVersion(5);
    performCommonWorkflowModification(wf);
    WorkflowManager.getInstance().addWorkflow(wf.getId(), wf);
    return false;
  }

  //
  // Validate Update Workflow
  //

  public boolean validateUpdateWorkflow() {
    if (!opUpdateWorkflow) {
      return false;
    }

    // The tab is set before validating so that any warning appears on the properties tab.
    setOpenTab(PROPERTIES_TAB);

    // Validate common
    if (!validateCommonAddUpdateWorkflow()) {
      return false;
    }

    // An unchanged id needs none of the id checks that follow.
    if (wf.getId().equals(newId)) {
      return true;
    }

    if (Util.isEmpty(newId)) {
      setWarningMsg(glp("msg.wf.id-empty", newId));
      return false;
    }

    if (newId.length() > 255) {
      setWarningMsg(glp("msg.wf.id-exceeded-size"));
      return false;
    }

    // The new id must not already name a workflow held by WorkflowManager.
    if (WorkflowManager.getInstance().getCopyWorkflow(newId) != null) {
      setWarningMsg(glp("msg.wf.id-exists", newId));
      return false;
    }

    // The rename is refused while any workspace of the channel uses this workflow.
    if (Util.notEmpty(channel.getWorkspaceSet(wf))) {
      setWarningMsg(glp("msg.wf.id-used", newId));
      return false;
    }

    return true;
  }

  //
  // Perfrom Update Workflow
  //

  public boolean performUpdateWorkflow() throws IOException {
    wf.setLabelMap(wfLabelMap);
    // The workflow is converted only when the submitted type differs. Any type other than
    // "publish" converts it to a process workflow.
    if (!wfType.equals(wf.getType())) {
      if ("publish".equals(wfType)) {
        wf.convertToPublishWorkflow();
      } else {
        wf.convertToProcessWorkflow();
      }
    }
    wf.setUpdated(true);
    performCommonWorkflowModification(wf);

    // Without a rename, no redirect is needed and the page re-renders.
    if (newId.equals(wf.getId())) {
      return false;
    }

    // A rename removes the entry under the old id, changes the id and re-registers it under the
    // new one. The redirect then uses the new id, because the old id no longer resolves.
    WorkflowManager.getInstance().removeWorkflow(wf.getId());
    wf.setId(newId);
    WorkflowManager.getInstance().addWorkflow(wf.getId(), wf);
    sendRedirect("admin/wfEditor.jsp?id=" + newId);
    return true;
  }

  //
  // Validate Delete Workflow
  //

  public boolean validateDeleteWorkflow() throws IOException {
    if (!opDeleteWorkflow) {
      return false;
    }

    // Deletion is refused while a workspace uses the workflow. No warning is set, so the request
    // just falls through to the other branches.
    if (Util.notEmpty(channel.getWorkspaceSet(getWorkflow()))) {
      return false;
    }

    return true;
  }

  //
  // Perfrom Delete Workflow
  //

  public boolean performDeleteWorkflow() throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Remove WF " + wfId);
    }
    // The workflow is removed by the id received in the request, not by the identity of `wf`.
    WorkflowManager.getInstance().removeWorkflow(wfId);
    sendRedirect("admin/wfList.jsp");
    return true;
  }

  //
  //
  // ROLE
  //
  //

  public void cleanRole() {
    // Called after each successful add, update or delete, so the role form is shown blank again.
    role = null;
    roleNameMap = null;
    roleDescriptionMap = null;
  }

  //
  // Common Validate Add/Update Role
  //

  public boolean validateCommonAddUpdateRole() {
    //
    // roleNameMap is mandatory
    //
    if (Util.isEmpty(roleNameMap)) {
      setWarningMsg(glp("msg.wf.role-editor.empty-name"));
      return false;
    }

    //
    // roleNameMap must exists for the main language
    //
    String lang = channel.getLanguage();
    // The name for the channel's main language is required. The warning names that language
    // through its "lang." property key, for example "lang.en".
    if (Util.isEmpty(roleNameMap.get(lang))) {
      setWarningMsg(glp("msg.wf.role-editor.empty-main-name", glp("lang." + lang)));
      return false;
    }

    //
    // Check if the wfRoleNameMap is not already used
    //
    for (WFRole curRole : wf.getRoleSet()) {
      // The role whose id matches `roleId` is skipped, so saving a role under its own names
      // passes.
      if (curRole.getId().equals(roleId)) {
        // Correct case we current role
        continue;
      }

      Map.Entry entry;
      if ((entry = Util.compareMap(roleNameMap, curRole.getNameMap())) != null) {
        setWarningMsg(glp("msg.wf.role-editor.name-used", (String) entry.getValue()));
        return false;
      }
    }

    return true;
  }

  //
  // Validate Add Role
  //

  public boolean validateAddRole() {
    if (!opAddRole) {
      return false;
    }

    setOpenTab(ROLE_TAB);

    if (!validateCommonAddUpdateRole()) {
      return false;
    }
    return true;
  }

  //
  // Perform Add Role
  //

  public boolean performAddRole() {
    role = new WFRole();
    role.setNameMap(roleNameMap);
    role.setDescriptionMap(roleDescriptionMap);

    // The id is built from the main-language name and made unique against every role id
    // WorkflowManager knows, not only this workflow's roles.
    role.setRoleId(Util.buildUID((String) roleNameMap.get(channel.getLanguage()), WorkflowManager.getInstance().getWFRoleIdSet()));

    wf.addRole(role);
    wf.setUpdated(true);
    performCommonWorkflowModification(wf);

    cleanRole();
    return false;
  }

  //
  // Validate Update Role
  //

  public boolean validateUpdateRole() {
    if (!opUpdateRole) {
      return false;
    }

    setOpenTab(ROLE_TAB);

    // `role` was resolved in processAction from `roleId`. An unknown id leaves it null and the
    // update is skipped.
    if (role == null) {
      return false;
    }

    if (!validateCommonAddUpdateRole()) {
      return false;
    }

    return true;
  }

  //
  // Perform Update Role
  //

  public boolean performUpdateRole() {
    role.setNameMap(roleNameMap);
    role.setDescriptionMap(roleDescriptionMap);
    wf.setUpdated(true);
    performCommonWorkflowModification(wf);

    cleanRole();
    return false;
  }

  //
  // Validate Edit Role
  //

  public boolean validateEditRole() {
    if (!opEditRole) {
      return false;
    }

    setOpenTab(ROLE_TAB);

    if (role == null) {
      return false;
    }
    return true;
  }

  //
  // Perform Edit Role
  //

  public boolean performEditRole() {
    // Only stamps the date. The role's values reach the form through getAvailableRoleNameMap and
    // getAvailableRoleDescriptionMap, which prefer `role`.
    performCommonWorkflowModification(wf);
    return false;
  }

  //
  // Validate Delete Role
  //

  public boolean validateDeleteRole() {
    if (!opDeleteRole) {
      return false;
    }

    setOpenTab(ROLE_TAB);

    // The role cannot be deleted while any workspace using this workflow assigns it.
    for (Workspace workspace : channel.getWorkspaceSet(wf)) {
      if (workspace.getRole(role) != null) {
        setWarningMsg(glp("msg.wf.role-editor.workspace-use"));
        return false;
      }
    }

    if (role == null) {
      return false;
    }
    return true;
  }

  //
  // Perform Delete Role
  //

  public boolean performDeleteRole() {
    // The logged member is passed along to the workflow's role deletion.
    wf.deleteRole(role, loggedMember);
    wf.setUpdated(true);
    performCommonWorkflowModification(wf);

    cleanRole();
    return false;
  }

  //
  //
  // STATE
  //
  //

  //
  // Validate Add State
  //

  public boolean validateAddState() throws IOException {
    if (!opAddState) {
      return false;
    }

    setOpenTab(STATE_TAB);

    // Common
    if (!validateCommonAddUpdateState()) {
      return false;
    }

    //
    // Pstatus must be not already used
    //
    if (wf.getState(pstatus) != null) {
      setWarningMsg(glp("msg.wf.state-editor.pstatus-used", pstatus + ""));
      pstatus = Integer.MAX_VALUE;
      state = null;
      return false;
    }

    //
    // Pstatus must be different from the reserved one
    //
    if (pstatus == -10 || pstatus == 0 || pstatus == 10 || pstatus == 20) {
      setWarningMsg(glp("msg.wf.state-editor.pstatus-reserved", pstatus + ""));
      pstatus = Integer.MAX_VALUE;
      state = null;
      return false;
    }

    return true;
  }

  //
  // Perform Add State
  //

  public boolean performAddState() throws IOException {
    // This local variable shadows the field. The ticked checkboxes decide the entry actions (In)
    // and exit actions (Out).
    WFState state = new WFState(pstatus, stateLabelMap, stateDescriptionMap, duration, targetPstatusInt, reminder, color, wf.getId());

    if (inAuthor) {
      state.addActionIn(WFAction.getInstance("alertAuthor", state));
    }
    if (inWorkers) {
      WFAction workerAction = WFAction.getInstance("alertWorkers", state);
      workerAction.setRepeatTime(repeatTime);
      state.addActionIn(workerAction);
    }
    if (inAdmins) {
      state.addActionIn(WFAction.getInstance("alertAdmins", state));
    }
    if (inManager) {
      state.addActionIn(WFAction.getInstance("alertManager", state));
    }

    if (outAuthor) {
      state.addActionOut(WFAction.getInstance("alertAuthor", state));
    }
    if (outWorkers) {
      state.addActionOut(WFAction.getInstance("alertWorkers", state));
    }
    if (outAdmins) {
      state.addActionOut(WFAction.getInstance("alertAdmins", state));
    }
    if (outManager) {
      state.addActionOut(WFAction.getInstance("alertManager", state));
    }

    // The state is added to the workflow before it can become the initial state.
    wf.addState(state);
    if (initState) {
      wf.setInitState(state);
    }

    state.setNew(true);
    wf.setUpdated(true);
    performCommonWorkflowModification(wf);

    // When no redirect target was submitted, the request returns to the editor of the same
    // workflow.
    if (Util.isEmpty(redirect)) {
      redirect = "admin/wfEditor.jsp?id=" + wfId;
    }
    sendRedirect(redirect);
    return true;
  }

  //
  // Validate Update State
  //

  public boolean validateUpdateState() throws IOException {
    if (!opUpdateState) {
      return false;
    }

    setOpenTab(STATE_TAB);

    // Common
    if (!validateCommonAddUpdateState()) {
      return false;
    }

    // `state` comes from getAvailableState, using the submitted pstatus. The common checks already
    // ran, and they pass label checks for an unknown state.
    if (this.state == null) {
      setWarningMsg(glp("msg.wf.state-editor.no-state"));
      return false;
    }

    // If this state is a special state, the update must skip the following validation
    if (this.state.isSpecialState()) {
      return true;
    }

    //
    // New pstatus must be not already used
    //
    if (newPstatus != Integer.MAX_VALUE) {
      for (WFState curState : wf.getStateSet()) {
        if (curState.getPstatus() == pstatus) {
          // Correct case we current state
          continue;
        }

        if (curState.getPstatus() == newPstatus) {
          setWarningMsg(glp("msg.wf.state-editor.pstatus-used", newPstatus));
          return false;
        }
      }
    }

    return true;
  }

  //
  // Perform Update State
  //

  public boolean performUpdateState() throws IOException {
    // A special state keeps its labels, description and pstatus. Only its actions, init flag,
    // timing and color are updated.
    if (!state.isSpecialState()) {
      state.setLabelMap(stateLabelMap);
      state.setDescriptionMap(stateDescriptionMap);
      // The state changes number only when a different value was sent. It is taken out of the
      // workflow before setPstatus and added back afterwards.
      if (newPstatus != Integer.MAX_VALUE && newPstatus != pstatus) {
        wf.removeState(state);
        state.setPstatus(newPstatus);
        wf.addState(state);
      }
    }

    // Action
    state.removeAllActions();
    if (inAuthor) {
      state.addActionIn(WFAction.getInstance("alertAuthor", state));
    }
    if (inWorkers) {
      WFAction workerAction = WFAction.getInstance("alertWorkers", state);
      workerAction.setRepeatTime(repeatTime);
      state.addActionIn(workerAction);
    }
    if (inAdmins) {
      state.addActionIn(WFAction.getInstance("alertAdmins", state));
    }
    if (inManager) {
      state.addActionIn(WFAction.getInstance("alertManager", state));
    }

    if (outAuthor) {
      state.addActionOut(WFAction.getInstance("alertAuthor", state));
    }
    if (outWorkers) {
      state.addActionOut(WFAction.getInstance("alertWorkers", state));
    }
    if (outAdmins) {
      state.addActionOut(WFAction.getInstance("alertAdmins", state));
    }
    if (outManager) {
      state.addActionOut(WFAction.getInstance("alertManager", state));
    }

    // A false initState leaves the current initial state untouched; it never unsets it.
    if (initState) {
      wf.setInitState(state);
    }

    if (Util.isEmpty(redirect)) {
      redirect = "admin/wfEditor.jsp?id=" + wfId;
    }

    // A duration of zero or less clears both fields. For example, duration 0 with target 40 stores
    // 0 and 0.
    if (duration > 0) {
      state.setDuration(duration);
      state.setTargetPstatus(targetPstatusInt);
    } else {
      state.setDuration(0);
      state.setTargetPstatus(0);
    }

    // A negative reminder is stored as 0.
    if (reminder > 0) {
      state.setReminder(reminder);
    } else {
      state.setReminder(0);
    }

    state.setColor(color);

    state.setUpdated(true);
    wf.setUpdated(true);
    performCommonWorkflowModification(wf);

    sendRedirect(redirect);
    return true;
  }

  //
  // Validate Delete State
  //

  public boolean validateDeleteState() throws IOException {
    if (!opDeleteState) {
      return false;
    }

    setOpenTab(STATE_TAB);

    if (state == null) {
      setWarningMsg(glp("msg.wf.state-editor.no-state"));
      return false;
    }

    //
    // Don't delete special state
    //
    if (state.isSpecialState()) {
      setWarningMsg(glp("msg.wf.state-editor.delete.special-state", state.getLabel(getUserLang())));
      return false;
    }

    //
    // Don't delete init state
    //
    if (state == wf.getInitState()) {
      setWarningMsg(glp("msg.wf.state-editor.delete.init-state", state.getLabel(getUserLang())));
      return false;
    }

    //
    // Don't delete if exit transitions exist
    //
    if (!state.getTransitionSet().isEmpty()) {
      setWarningMsg(glp("msg.wf.state-editor.delete.outgoing-not-empty", state.getLabel(getUserLang())));
      return false;
    }

    //
    // Don't delete if entry transitions exist
    //
    if (!wf.getIncomingTransitionSet(state).isEmpty()) {
      setWarningMsg(glp("msg.wf.state-editor.delete.incoming-not-empty", state.getLabel(getUserLang())));
      return false;
    }

    //
    // Don't delete if some contents use this state
    //
    TreeSet allData = channel.getDataSet(Publication.class);
    Set pubSet = channel.getPublicationSet(allData, wf);
    if (Util.notEmpty(channel.select(pubSet, new Publication.PstatusSelector(state.getPstatus()), null))) {
      setWarningMsg(glp("msg.wf.state-editor.delete.pub-not-empty", state.getLabel(getUserLang())));
      return false;
    }

    return true;
  }

  //
  // Perform Delete State
  //

  public boolean performDeleteState() throws IOException {
    // validateDeleteState already refuses the initial state. This fallback to state 0 only matters
    // when performDeleteState is reached without that check.
    if (wf.getInitState() == state) {
      wf.setInitState(wf.getState(0));
    }
    wf.removeState(state);
    wf.setUpdated(true);
    performCommonWorkflowModification(wf);

    if (Util.isEmpty(redirect)) {
      redirect = "admin/wfEditor.jsp?id=" + wfId;
    }
    sendRedirect(redirect);
    return true;
  }

  //
  //
  // COMMON
  //
  //

  //
  // Cancel
  //

  public boolean validateCancel() throws IOException {
    if (!opCancel) {
      return false;
    }

    return true;
  }

  //
  // Perform Cancel
  //

  public boolean performCancel() throws IOException {
    // Cancel makes no change and only redirects, by default back to the editor.
    if (Util.isEmpty(redirect)) {
      redirect = "admin/wfEditor.jsp?id=" + wfId;
    }
    sendRedirect(redirect);
    return true;
  }

  //
  // Update Matrix
  //

  public boolean validateUpdateMatrix() throws IOException {
    if (!opUpdateMatrix) {
      return false;
    }

    setOpenTab(TRANSITION_TAB);

    return true;
  }

  public boolean performUpdateMatrix() throws IOException {
    // The whole matrix is replaced: every transition is removed, then rebuilt from the submitted
    // parameters. An unticked cell therefore drops its transition.
    wf.removeAllTransitions();
    WorkflowManager wfManager = WorkflowManager.getInstance();
    PatternMatcher matcher = new Perl5Matcher();
    Enumeration<String> enumeration = request.getParameterNames();
    while (enumeration.hasMoreElements()) {
      String name = enumeration.nextElement();
      if (logger.isDebugEnabled()) {
        logger.debug("parse " + name + "=" + request.getParameter(name));
      }

      // Roles are looked up through WorkflowManager, across all workflows. For example,
      // "trans.reviewer.10" with values "20" and "30" adds the transitions 10 to 20 and 10 to 30
      // for role reviewer. An unknown role id falls back to `transitRole`.
      if (matcher.matches(name, transRolePattern)) {
        MatchResult match = matcher.getMatch();
        WFRole keyrole = wfManager.getWFRole(match.group(1));
        if (keyrole == null) {
          keyrole = transitRole;
        }
        // The regex guarantees that group 2 is an optional minus sign followed by digits.
        WFState curKeyState = wf.getState(Integer.parseInt(match.group(2)));
        String[] paramValues = request.getParameterValues(name);
        WFState[] values = new WFState[paramValues.length];
        for (int i = 0; i < paramValues.length; i++) {
          values[i] = wf.getState(Integer.parseInt(paramValues[i]));
          // A pair is silently skipped when either pstatus is not a state of this workflow or when
          // no role could be found.
          if (curKeyState != null && values[i] != null && keyrole != null) {
            if (logger.isDebugEnabled()) {
              logger.debug("\t" + keyrole.getId() + ": " + curKeyState + " -> " + values[i]);
            }
            wf.addTransition(curKeyState, values[i], keyrole);
          }
        }
      }
    } // Loop on request parameters

    wf.setUpdated(true);
    performCommonWorkflowModification(wf);
    // False re-renders the page, which now shows the rebuilt matrix.
    return false;
  }

  //
  // Involved Roles
  //

  public Set getInvolvedRoles() {
    // Collects the roles of every transition into a TreeSet, so each role appears once in sorted
    // order.
    Set defSet = new TreeSet();
    for (WFTransition trans : wf.getTransitionSet()) {
      defSet.addAll(trans.getRoleSet());
    }
    return defSet;
  }

  //
  // Validate Revert
  //

  public boolean validateRevert() throws IOException {
    if (!opRevert) {
      return false;
    }

    return true;
  }

  //
  // Perform Revert
  //

  public boolean performRevert() throws IOException {
    try {
      // A failure is logged and its message kept in the session, so it survives the redirect to
      // the list.
      WorkflowManager.getInstance().revertAllWorkflows();
    } catch (Exception e) {
      logger.warn("An error occured while re-initializing workflow ", e);
      setWarningMsgSession("An error occured while re-initializing workflow: <br>" + e.getMessage());
    }
    sendRedirect("admin/wfList.jsp");
    return true;
  }

  //
  // Validate Save
  //

  public boolean validateSave() throws IOException {
    if (!opSave) {
      return false;
    }

    return true;
  }

  //
  // Perform Save
  //

  public boolean performSave() throws IOException {
    // Saves every workflow held by the manager, not only the one being edited. The redirect
    // returns to the editor when an id is known, otherwise to the list.
    WorkflowManager.getInstance().saveAllWorkflows();
    if (Util.notEmpty(wfId)) {
      sendRedirect("admin/wfEditor.jsp?id=" + wfId);
    } else {
      sendRedirect("admin/wfList.jsp");
    }
    return true;
  }

  //
  //
  // GETTER/SETTER
  //
  //

  //
  // Editor status
  //

  public void setOpCancel(String cancel) {
    // The parameter's value is ignored; its mere presence selects the operation. The same holds
    // for every setOp* method.
    op = true;
    opCancel = true;
  }

  public void setOpSave(String save) {
    op = true;
    opSave = true;
  }

  public void setOpRevert(String invalidate) {
    op = true;
    opRevert = true;
  }

  public boolean isTabForced() {
    // True unless openTab was explicitly set to PREVIOUS_TAB.
    return openTab != PREVIOUS_TAB;
  }

  public int getOpenTab() {
    return openTab;
  }

  public void setOpenTab(int openTab) {
    this.openTab = openTab;
  }

  //
  // Action
  //

  public void setInAuthor(boolean inAuthor) {
    this.inAuthor = inAuthor;
  }

  public void setInWorkers(boolean inWorkers) {
    this.inWorkers = inWorkers;
  }

  public void setInAdmins(boolean inAdmins) {
    this.inAdmins = inAdmins;
  }

  public void setInManager(boolean inManager) {
    this.inManager = inManager;
  }

  public void setRepeatTime(long repeatTime) {
    this.repeatTime = repeatTime;
  }

  public void setOutAuthor(boolean outAuthor) {
    this.outAuthor = outAuthor;
  }

  public void setOutWorkers(boolean outWorkers) {
    this.outWorkers = outWorkers;
  }

  public void setOutAdmins(boolean outAdmins) {
    this.outAdmins = outAdmins;
  }

  public void setOutManager(boolean outManager) {
    this.outManager = outManager;
  }

  public boolean getAvailableInAuthor() {
    // Without a state the submitted checkbox is echoed. With a state the stored action decides,
    // whatever was submitted. The other getAvailableIn/Out methods follow the same rule.
    if (state == null) {
      return inAuthor;
    }
    return state.isActionIn("alertAuthor");
  }

  public boolean getAvailableInWorkers() {
    if (state == null) {
      return inWorkers;
    }
    return state.isActionIn("alertWorkers");
  }

  public boolean getAvailableInAdmins() {
    if (state == null) {
      return inAdmins;
    }
    return state.isActionIn("alertAdmins");
  }

  public boolean getAvailableInManager() {
    if (state == null) {
      return inManager;
    }
    return state.isActionIn("alertManager");
  }

  public long getAvailableRepeatTime() {
    if (state == null) {
      return repeatTime;
    }
    WFAction workerAction = state.getActionIn("alertWorkers");
    // A positive submitted value wins. Otherwise the stored worker action's value is used, so a
    // submitted 0 with a stored 3600 returns 3600.
    if (repeatTime <= 0 && workerAction != null) {
      return workerAction.getRepeatTime();
    }
    return repeatTime;
  }

  public boolean getAvailableOutAuthor() {
    if (state == null) {
      return outAuthor;
    }
    return state.isActionOut("alertAuthor");
  }

  public boolean getAvailableOutWorkers() {
    if (state == null) {
      return outWorkers;
    }
    return state.isActionOut("alertWorkers");
  }

  public boolean getAvailableOutAdmins() {
    if (state == null) {
      return outAdmins;
    }
    return state.isActionOut("alertAdmins");
  }

  public boolean getAvailableOutManager() {
    if (state == null) {
      return outManager;
    }
    return state.isActionOut("alertManager");
  }

  public boolean showOutgoingActions() {
    // Decided from the submitted pstatus. The sentinel MAX_VALUE matches none of the listed
    // values, so everything is shown for a new state.
    return pstatus != 20;
  }

  public boolean showInitState() {
    return pstatus != 20 && pstatus != 1884;
  }

  public boolean showWorkflowExpress() {
    return pstatus != 20 && pstatus != 1884;
  }

  public boolean showReminder() {
    return pstatus != 20 && pstatus != 1884;
  }

  //
  // Workflow
  //

  public Set<Workflow> getWorkflowSet() {
    // Only active workflows are kept, collected into a TreeSet so they come out in their natural
    // order.
    return WorkflowManager.getInstance().getCopyWorkflowMap().values().stream()
                          .filter(Workflow::isActive)
                          .collect(Collectors.toCollection(TreeSet::new));
  }

  public String getAvailableNewId() {
    if (wf == null) {
      return newId;
    }
    // A submitted id wins over the workflow's current id.
    if (Util.notEmpty(newId)) {
      return newId;
    }
    return wf.getId();
  }

  public void setNewId(String id) {
    newId = id;
  }

  public String getAvailableId() {
    if (wf == null) {
      return wfId;
    }
    if (Util.notEmpty(wfId)) {
      return wfId;
    }
    return wf.getId();
  }

  public void setId(String id) {
    wfId = id;
    // An unknown id leaves `wf` null.
    wf = WorkflowManager.getInstance().getCopyWorkflow(wfId);
  }

  public Workflow getWorkflow() {
    return wf;
  }

  public String getAvailableLabel(String lang) {
    if (wf == null) {
      // The fixed placeholder "???" is shown when no workflow is loaded.
      return "???";
    }
    return wf.getLabel(lang);
  }

  public Map getAvailableLabelMap() {
    if (wf == null) {
      return wfLabelMap;
    }
    if (Util.notEmpty(wfLabelMap)) {
      return wfLabelMap;
    }
    return wf.getLabelMap();
  }

  public void setLabel(String[] label) {
    wfLabelMap = JcmsUtil.getLanguageMap(label);
  }

  public String getAvailableType() {
    if (wf == null) {
      return wfType;
    }
    if (Util.notEmpty(wfType)) {
      return wfType;
    }
    return wf.getType();
  }

  public void setType(String type) {
    wfType = type;
  }

  public void setWfFrom(String wfId) {
    wfFromId = wfId;
    wfFrom = WorkflowManager.getInstance().getCopyWorkflow(wfFromId);
  }

  public void setOpDeleteWorkflow(String delete) {
    op = true;
    opDeleteWorkflow = true;
  }

  public void setOpAddWorkflow(String add) {
    op = true;
    opAddWorkflow = true;
  }

  public void setOpUpdateWorkflow(String update) {
    op = true;
    opUpdateWorkflow = true;
  }

  public Date getAvailableMdate() {
    if (wf == null) {
      return null;
    }
    return wf.getMdate();
  }

  //
  // State
  //

  protected void clear() {
    // Resets the submitted state fields to their defaults, with the pstatus sentinel included.
    state = null;
    stateLabelMap = null;
    pstatus = Integer.MAX_VALUE;
    stateDescriptionMap = null;
    initState = false;
    inAuthor = false;
    inWorkers = false;
    inAdmins = false;
    repeatTime = 0;
    outAuthor = false;
    outWorkers = false;
    outAdmins = false;
  }

  public void setOpAddState(String add) {
    op = true;
    opAddState = true;
  }

  public void setOpUpdateState(String update) {
    op = true;
    opUpdateState = true;
  }

  public void setOpDeleteState(String delete) {
    op = true;
    opDeleteState = true;
  }

  public void setPstatus(String pstatus) {
    // The current value is passed as Util.toInt's default, so the sentinel remains whenever that
    // default is used.
    this.pstatus = Util.toInt(pstatus, this.pstatus);
  }

  public void setNewPstatus(String newPstatus) {
    this.newPstatus = Util.toInt(newPstatus, this.newPstatus);
  }

  public void setInitState(boolean initState) {
    this.initState = initState;
  }

  public void setStateLabel(String labels[]) {
    stateLabelMap = JcmsUtil.getLanguageMap(labels);
  }

  public void setStateDescription(String description[]) {
    stateDescriptionMap = JcmsUtil.getLanguageMap(description);
  }

  public void setStateColor(String color) {
    this.color = color;
  }

  public String getAvailableStateLabel(String lang) {
    Map labelMap = getAvailableStateLabelMap();
    if (labelMap == null) {
      return "";
    }
    return (String) labelMap.get(lang);
  }

  public Map getAvailableStateLabelMap() {
    if (state == null) {
      return stateLabelMap;
    }
    if (Util.notEmpty(stateLabelMap)) {
      return stateLabelMap;
    }
    return state.getLabelMap();
  }

  public String getAvailablePstatus() {
    if (state == null) {
      // The sentinel is shown as an empty field. A submitted pstatus takes precedence over the
      // stored one.
      return pstatus == Integer.MAX_VALUE ? "" : pstatus + "";
    }
    if (pstatus != Integer.MAX_VALUE) {
      return pstatus + "";
    }
    return state.getPstatus() + "";
  }

  public String getAvailableDescription(String lang) {
    Map descriptionMap = getAvailableDescriptionMap();
    if (descriptionMap == null) {
      return "";
    }
    return (String) descriptionMap.get(lang);
  }

  public Map getAvailableDescriptionMap() {
    if (state == null) {
      return stateDescriptionMap;
    }
    if (Util.notEmpty(stateDescriptionMap)) {
      return stateDescriptionMap;
    }
    return state.getDescriptionMap();
  }

  public void setColor(String color) {
    this.color = color;
  }

  public String getAvailableColor() {
    // A submitted color wins. Only a null color falls back to the state's color.
    if (color == null && state != null) {
      return state.getColor();
    }
    return color;
  }

  public boolean getAvailableInitState() {
    if (state == null) {
      return initState;
    }
    // Compared by identity with the workflow's initial state.
    if (getWorkflow().getInitState() == state) {
      return true;
    }
    return false;
  }

  public WFState getAvailableState() {
    // The lookup result is cached. Once `state` is set it is returned as is, even if `pstatus`
    // changes later; validateAddState resets it to null for that reason.
    if (state != null) {
      return state;
    }
    if (getWorkflow() != null) {
      state = getWorkflow().getState(pstatus);
    }
    return state;
  }

  public void setState(WFState state) {
    this.state = state;
  }

  public int getAvailableDuration() {
    // A duration of 0 counts as "not submitted", so submitting 0 still shows the stored duration.
    // getAvailableReminder works the same way.
    if (duration == 0 && state != null) {
      return state.getDuration();
    }
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void setTargetPstatus(String targetPstatus) {
    this.targetPstatus = targetPstatus;

    try {
      // An empty value gives 0 and clears the flag. A value such as "abc" does the same through
      // the catch. A value such as "30" gives 30 and leaves the flag as it was.
      if (Util.isEmpty(this.targetPstatus)) {
        this.targetPstatusInt = 0;
        this.isTargetPstatusValidated = false;
      } else {
        this.targetPstatusInt = Integer.parseInt(this.targetPstatus);
      }
    } catch (NumberFormatException e) {
      this.isTargetPstatusValidated = false;
      this.targetPstatusInt = 0;
    }
  }

  public String getAvailaibleTargetPstatus() {
    if (state == null) {
      return targetPstatus;
    } else {
      // A submitted target wins. The stored target is shown as empty only when both the stored
      // reminder and the stored target are 0.
      if (Util.notEmpty(targetPstatus)) {
        return targetPstatus;
      } else if (state.getReminder() == 0 && state.getTargetPstatus() == 0) {
        return "";
      } else {
        return Integer.toString(state.getTargetPstatus());
      }
    }
  }

  public void setReminder(int reminder) {
    this.reminder = reminder;
  }

  public int getAvailableReminder() {
    if (reminder == 0 && state != null) {
      return state.getReminder();
    }
    return reminder;
  }

  //
  // Role
  //

  public void setOpAddRole(String add) {
    op = true;
    opAddRole = true;
  }

  public void setOpUpdateRole(String update) {
    op = true;
    opUpdateRole = true;
  }

  public void setOpDeleteRole(String delete) {
    op = true;
    opDeleteRole = true;
  }

  public void setOpEditRole(String edit) {
    op = true;
    opEditRole = true;
  }

  public void setEditRole(String edit) {
    // Stores the id only; processAction resolves it against `wf`.
    roleId = edit;
  }

  public WFRole getAvailableRole() {
    return role;
  }

  public void setRoleName(String[] names) {
    roleNameMap = JcmsUtil.getLanguageMap(names);
  }

  public String getAvailableRoleName(String lang) {
    Map nameMap = getAvailableRoleNameMap();
    if (nameMap == null) {
      return "";
    }
    return (String) nameMap.get(lang);
  }

  public Map getAvailableRoleNameMap() {
    // Unlike the state getters, the stored role wins over the submitted names. After cleanRole
    // both are null and the form is blank.
    if (role != null) {
      return role.getNameMap();
    }
    return roleNameMap;
  }

  public void setRoleDescription(String[] desc) {
    roleDescriptionMap = JcmsUtil.getLanguageMap(desc);
  }

  public String getAvailableRoleDescription(String lang) {
    Map descriptionMap = getAvailableRoleDescriptionMap();
    if (descriptionMap == null) {
      return "";
    }
    return (String) descriptionMap.get(lang);
  }

  public Map getAvailableRoleDescriptionMap() {
    if (role != null) {
      return role.getDescriptionMap();
    }
    return roleDescriptionMap;
  }

  //
  // Update Matrix
  //

  public void setOpUpdateMatrix(String updatematrix) {
    op = true;
    opUpdateMatrix = true;
  }

  //
  // transitRole
  //

  public void setTransitRole(String transitRole) {
    // Resolved globally through WorkflowManager. An unknown id gives null, and unknown-role matrix
    // parameters are then skipped.
    this.transitRole = WorkflowManager.getInstance().getWFRole(transitRole);
  }

  public WFRole getAvailableTransitRole() {
    return transitRole;
  }

}
