/*
 * Drives the workspace admin form that binds workflow roles to groups and members inside one
 * workspace. Request setters fill the posted fields and raise op flags. processAction then checks
 * access, runs the base handler, and takes one branch in a fixed order: refresh, workflow change,
 * edit, save, add. The getAvailable* getters merge posted values with the WKRole stored in
 * roleMap, a lazily cloned copy of the workspace's role map. Saving creates or replaces one WKRole
 * in roleMap and updates a cloned workspace carrying that map; setFields hands the same map to a
 * workspace built by the base class.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class EditWorkspaceRoleHandler extends AbstractEditWorkspaceHandler {

  private static Logger logger = Logger.getLogger(EditWorkspaceRoleHandler.class);

  public static final String REVISION = "$Revision: 135789 $";

  @Override
  public boolean processAction() throws IOException {

    try {
      // Access is checked before the base handler runs, so a forbidden request never reaches
      // super.processAction or any operation.
      if (!checkAccess("admin-ws/users/role")) {
        sendForbidden();
        return false;
      }

      if (!super.processAction()) {
        return false;
      }

      // A refresh writes nothing: it forces the add-item state and, when the previously edited
      // role was posted, restores it as the editable role. It is tested first, so it overrides any
      // other op flag raised in the same request.
      if (validateRefresh()) {
        opAddItem = true;

        if (oldEditableRole != null) {
          opEditRole = true;
          editableRole = oldEditableRole;
        }

        return false;
      }

      if (validateChangeWF()) {
        return performChangeWF();
      }

      if (validateEditRole()) {
        return performEditRole();
      }

      if (validateSaveRole()) {
        return performSaveRole();
      }

      if (validateAddItem()) {
        return performAddItem();
      }

      return false;
    } catch (Exception e) {
      logger.warn("An exception occured while performing an operation on a WKRole", e);
      setWarningMsg(glp("msg.edit.exception", e.getMessage()));
      return false;
    }

  }

  @Override
  public void setFields(Workspace ws) {
    // roleMap is passed as the same instance, so the workspace built by the base handler carries
    // the map this handler edits.
    super.setFields(ws);
    ws.setRoleMap(roleMap);
  }

  /*************************************************************
   * WFRole Tab *
   *************************************************************/

  protected String wfId = null;

  public void setWfId(String wfId) {
    this.wfId = wfId;
  }

  public String getAvailableWfId() {
    return wfId;
  }

  /**
   * Collects the workflows attached to the workspace, plus, per content type, the workflow ids
   * listed for per-instance approval. For a member who is not admin of the workspace, a type with
   * a non-empty group set contributes only if the member belongs to at least one of those groups.
   * An empty or missing group set leaves the type unrestricted. Ids that WorkflowManager does not
   * resolve are skipped.
   */
  public Set<Workflow> getAvailableAllWorkflowSet() {
    Member currentMember = channel.getCurrentLoggedMember();
    Set<Workflow> result = new HashSet<Workflow>();

    result.addAll(workspace.getWorkflowSet());

    HashMap<Class<?>, Set<String>> wfIdMap = workspace.getInstanceWorkflowIdMap();
    HashMap<Class<?>, Set<String>> wfGroupIdMap = workspace.getInstanceWorkflowGroupMap();

    // With no per-instance entries, only the workspace's own workflows are returned.
    if (!Util.notEmpty(wfIdMap)) {
      return result;
    }

    for (Map.Entry<Class<?>, Set<String>> entry : wfIdMap.entrySet()) {
      Set<String> instWfIds = entry.getValue();

      // process rules
      if (!currentMember.isAdmin(workspace)) {
        // check only instances for which current user has rights
        Set<String> groupSet = (wfGroupIdMap == null ? null : wfGroupIdMap.get(entry.getKey()));
        if (Util.notEmpty(groupSet)) {
          boolean isValid = false;
          for (String groupId : groupSet) {
            Group group = channel.getData(Group.class, groupId);
            if (currentMember.belongsToGroup(group)) {
              isValid = true;
              break;
            }
          }

          if (!isValid) {
            continue;
          }
        }
      }

      if (Util.notEmpty(instWfIds)) {
        for (String wfId : instWfIds) {
          Workflow wf = WorkflowManager.getInstance().getWorkflow(wfId);
          if (wf != null) {
            result.add(wf);
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns a set sorted by the manager's alphabetical comparator. With no wfId, the member's
   * available workflows are listed, and the value "__allwf__" lists every workflow known to the
   * manager. The workflow whose id equals wfId is added whenever it resolves, so the current
   * selection always appears in the list.
   */
  public Set<Workflow> getAvailableWorkflowSet() {
    TreeSet<Workflow> result = new TreeSet<Workflow>(WorkflowManager.getInstance()
        .getAlphabeticalComparator());

    // Show available instance
    if (wfId == null) {
      result.addAll(getAvailableAllWorkflowSet());
    }

    // Add current selected workflow and current selected mode
    if ("__allwf__".equals(wfId)) {
      result.addAll(WorkflowManager.getInstance().getWorkflowSet());
    }

    Workflow currentWf = WorkflowManager.getInstance().getWorkflow(wfId);
    if (currentWf != null) {
      result.add(currentWf);
    }

    return result;
  }

  // ----------------------
  // Groups
  // ----------------------
  public Set<Group> getAvailableGroupSet() {
    // Offers the global groups together with the workspace's own groups.
    return Util.unionSet(Group.getGlobalGroupSet(), workspace.getGroupSet());
  }

  // ----------------------
  // Mapping Role-Groups
  // ----------------------
  protected HashMap<String, WKRole> roleMap = new HashMap<String, WKRole>();

  /**
   * On first use, clones the workspace role map, keyed by WFRole id, and then keeps returning that
   * working copy. HashMap.clone is shallow, so the WKRole values stay shared with the workspace
   * until a save replaces an entry. While the copy is still empty, the clone is redone on each
   * call. With no workspace, the empty field map is returned.
   */
  public Map<String, WKRole> getAvailableRoleMap() {
    if (workspace != null) {
      if (roleMap.size() > 0) {
        return roleMap;
      }

      if (workspace.getRoleMap() != null) {
        roleMap = (HashMap<String, WKRole>) workspace.getRoleMap().clone();
      }
    }

    return roleMap;
  }

  // ----------------------
  // Add WKRole
  // ----------------------
  boolean opAddItem = false;

  public boolean validateAddItem() {
    if (!opAddItem) {
      return false;
    }

    return true;
  }

  public boolean performAddItem() throws IOException {
    return false;
  }

  /**
   * Adding a role also opens it for editing: the posted value is looked up as a WFRole id and
   * becomes the editable role.
   */
  public void setOpAddItem(String s) {
    op = true;
    opAddItem = true;
    opEditRole = true;
    editableRole = WorkflowManager.getInstance().getWFRole(s);
  }

  // ----------------------
  // Members
  // ----------------------
  
  protected Member[] roleMembers = {};

  protected int roleMembersAddCount = 0;

  /**
   * Only ids that resolve to Member objects survive, because the looked-up data set is intersected
   * with the set of all members.
   */
  public void setRoleMembers(String[] s) {
    roleMembers = (Member[]) Util.interSet(channel.getDataSet(s), channel.getDataSet(Member.class)).toArray(new Member[0]);
  }
  
  /**
   * Posted members win over stored ones. The stored role's member list is used only when an
   * editable role is set, it has an entry in roleMap, and no members were posted.
   */
  public Member[] getAvailableRoleMembers() {
    if (editableRole == null) {
      return roleMembers;
    }

    WKRole role = getAvailableRoleMap().get(editableRole.getId());
    if (role == null) {
      return roleMembers;
    }
    
    if (roleMembers.length > 0) {
      return roleMembers;
    }

    if (role.getMemberList() != null) {
      return role.getMemberList().toArray(new Member[role.getMemberList().size()]);
    }
    
    return roleMembers;
  }

  public void setRoleMembersAddCount(int addCount) {
    roleMembersAddCount = addCount;
  }

  /**
   * Returns three, plus the number of members from getAvailableRoleMembers, plus
   * roleMembersAddCount; for example, 2 members and an add count of 1 give 6.
   */
  public int getRoleMembersCount() {
    return 3 + (getAvailableRoleMembers() != null ? getAvailableRoleMembers().length : 0)
        + roleMembersAddCount;
  }

  // ----------------------
  // involved author
  // ----------------------
  protected boolean involvedAuthor = false;
  protected boolean opInvolvedAuthor = false;

  /**
   * A posted value takes precedence; otherwise the stored role's flag is used, and false when the
   * role has no entry in roleMap. Requires editableRole to be set, since its id is read directly.
   */
  public boolean getAvailableInvolvedAuthor() {
    if (opInvolvedAuthor) {
      return involvedAuthor;
    }

    WKRole wkRole = getAvailableRoleMap().get(editableRole.getId());
    if (wkRole != null) {
      return wkRole.isInvolvedAuthor();
    }

    return false;
  }

  /**
   * Marks the flag as posted, so getAvailableInvolvedAuthor stops falling back to the stored role;
   * the text is parsed with false as default.
   */
  public void setInvolvedAuthor(String s) {
    opInvolvedAuthor = true;
    involvedAuthor = Util.toBoolean(s, false);
  }

  // ----------------------
  // involved manager
  // ----------------------
  protected boolean involvedManager = false;
  protected boolean opInvolvedManager = false;

  /**
   * Same precedence as getAvailableInvolvedAuthor: the posted value first, then the stored role,
   * then false.
   */
  public boolean getAvailableInvolvedManager() {
    if (opInvolvedManager) {
      return involvedManager;
    }

    WKRole wkRole = getAvailableRoleMap().get(editableRole.getId());
    if (wkRole != null) {
      return wkRole.isInvolvedManager();
    }

    return false;
  }

  public void setInvolvedManager(String s) {
    opInvolvedManager = true;
    involvedManager = Util.toBoolean(s, false);
  }

  // ----------------------
  // Groups
  // ----------------------
  protected Group[] roleGroups = {};

  protected int roleGroupsAddCount = 0;

  public void setRoleGroups(String[] s) {
    roleGroups = channel.getDataList(s, true, Group.class).toArray(new Group[0]);
  }

  /**
   * Same precedence as getAvailableRoleMembers: posted groups first, and the stored group list
   * only when none were posted.
   */
  public Group[] getAvailableRoleGroups() {
    if (editableRole == null) {
      return roleGroups;
    }

    WKRole role = getAvailableRoleMap().get(editableRole.getId());
    if (role == null) {
      return roleGroups;
    }

    if (roleGroups.length > 0) {
      return roleGroups;
    }

    if (role.getGroupList() != null) {
      return role.getGroupList().toArray(new Group[role.getGroupList().size()]);
    }

    return roleGroups;
  }

  public void setRoleGroupsAddCount(int addCount) {
    roleGroupsAddCount = addCount;
  }

  /**
   * Computed like getRoleMembersCount: three, plus the shown groups, plus roleGroupsAddCount.
   */
  public int getRoleGroupsCount() {
    return 3 + (getAvailableRoleGroups() != null ? getAvailableRoleGroups().length : 0)
        + roleGroupsAddCount;
  }

  // ----------------------
  // Weight
  // ----------------------
  protected int[] roleWeight = {};

  /**
   * Weights arrive as strings parallel to the group fields and are converted with 0 as default;
   * performSaveRole stores a 0 weight as 1.
   */
  public void setRoleWeight(String[] s) {
    roleWeight = Util.toIntArray(s, 0);
  }

  // ----------------------
  // Weight type
  // ----------------------
  protected boolean[] roleWeightType = {};

  public void setRoleWeightType(boolean[] b) {
    roleWeightType = b;
  }

  /**
   * Indexes past the posted weights yield 0, so the form can ask for rows beyond the submitted
   * ones.
   */
  public int getWeightForGroup(int index) {
    if (roleWeight == null || index >= roleWeight.length) {
      return 0;
    }
    return roleWeight[index];
  }

  public boolean isPercentageForGroup(int index) {
    if (roleWeight == null || index >= roleWeightType.length) {
      return false;
    }
    return roleWeightType[index];
  }

  // ----------------------
  // Open Mode
  // ----------------------
  protected String openRole;

  /**
   * Here the stored role wins: the posted openRole is returned only when roleMap has no entry for
   * the editable role. The group mode and member mode getters below work the same way.
   */
  public String getAvailableOpenRole() {
    WKRole role = getAvailableRoleMap().get(editableRole.getId());
    if (role != null) {
      return role.getOpenMode();
    }

    return openRole;
  }

  public void setOpenRole(String s) {
    openRole = s;
  }

  // ----------------------
  // Group mode
  // ----------------------
  int groupMode = 0;

  public int getAvailableGroupMode() {
    WKRole role = getAvailableRoleMap().get(editableRole.getId());
    if (role != null) {
      return role.getGroupMode();
    }

    return groupMode;
  }

  public void setGroupMode(int i) {
    groupMode = i;
  }

  // ----------------------
  // Indiv Mode
  // ----------------------
  int memberMode = 0;

  public int getAvailableMemberMode() {
    WKRole role = getAvailableRoleMap().get(editableRole.getId());
    if (role != null) {
      return role.getMemberMode();
    }

    return memberMode;
  }

  public void setMemberMode(int i) {
    memberMode = i;
  }

  // ===============================================================================
  //
  // Save
  //
  // ===============================================================================
  protected boolean opSaveRole;

  protected boolean opEditRole;

  protected WFRole editableRole;

  protected WFRole oldEditableRole;

  /**
   * The posted value is looked up as a WFRole id, and that role becomes the target of the save.
   */
  public void setOpSaveRole(String s) {
    op = true;
    opSaveRole = true;
    editableRole = WorkflowManager.getInstance().getWFRole(s);
  }

  /**
   * Saving needs a loaded workspace; without one, processAction falls through to the add-item
   * check.
   */
  public boolean validateSaveRole() throws IOException {
    if (!opSaveRole) {
      return false;
    }

    if (workspace == null) {
      return false;
    }

    return true;
  }

  /**
   * Builds the WKRole from the posted fields. Null group entries are dropped, and weights and
   * weight types stay aligned with the kept groups; a weight of 0 is stored as 1. Example: groups
   * [g1, null, g2] with weights [0, 5, 3] give groups [g1, g2] and weights [1, 3, 0], with
   * lastIndex ending at 2.
   */
  public boolean performSaveRole() throws IOException {
    ArrayList<Group> groups = new ArrayList<Group>();
    int[] weight = new int[roleGroups.length];
    boolean[] weightType = new boolean[roleGroups.length];
    int lastIndex = 0;

    for (int i = 0; i < roleGroups.length; i++) {
      if (roleGroups[i] != null) {
        groups.add(roleGroups[i]);
        if (roleWeight.length > i) {
          weight[lastIndex] = (roleWeight[i] == 0 ? 1 : roleWeight[i]);
        }
        if (roleWeightType.length > i) {
          weightType[lastIndex] = roleWeightType[i];
        }
        lastIndex++;
      }
    }

    // The loop filled only the slots before lastIndex; the range from lastIndex to the last slot
    // is handed to Util.removeArray.
    weight = Util.removeArray(weight, lastIndex, weight.length - 1);
    weightType = Util.removeArray(weightType, lastIndex, weightType.length - 1);

    // A role missing from roleMap is created. For an existing one, the setters act on a new WKRole
    // built from it, and the map entry is replaced only after checkIntegrity passes and the update
    // is performed.
    WKRole wkrole = getAvailableRoleMap().get(editableRole.getId());

    if (wkrole == null) {
      wkrole = new WKRole();

      wkrole.setAuthor(loggedMember);
      wkrole.setGroupList(groups);
      // Copied into a new ArrayList; Arrays.asList alone would be fixed-size and backed by the
      // roleMembers array.
      wkrole.setMemberList(new ArrayList<Member>(Arrays.asList(roleMembers))); 	
      wkrole.setRoleWeight(weight);
      wkrole.setRoleWeightType(weightType);
      wkrole.setInvolvedAuthor(getAvailableInvolvedAuthor());
      wkrole.setInvolvedManager(getAvailableInvolvedManager());
			// Open, group and member modes come straight from the posted fields rather than the
			// getAvailable* getters, so a save without those fields stores null or 0 for them.
			wkrole.setOpenMode(openRole);
			wkrole.setGroupMode(groupMode);
			wkrole.setMemberMode(memberMode);
			wkrole.setWorkspace(workspace);

			// check entry before performing creation
			ControllerStatus status = wkrole.checkIntegrity();
			// On integrity errors the status is reported through processStatus, and nothing is
			// created or put into roleMap.
			if (status.hasFailed()) {
				processStatus(status);
				return true;
			}

			// perform creation
      wkrole.performCreate(loggedMember);

      roleMap.put(editableRole.getId(), wkrole);
    } else {
    	// clone object and modify role entries
      WKRole newWkrole = new WKRole(wkrole);
      newWkrole.setAuthor(loggedMember);
      newWkrole.setGroupList(groups);
      newWkrole.setMemberList(new ArrayList<Member>(Arrays.asList(roleMembers)));      
      newWkrole.setRoleWeight(weight);
      newWkrole.setRoleWeightType(weightType);
      newWkrole.setInvolvedAuthor(getAvailableInvolvedAuthor());
      newWkrole.setInvolvedManager(getAvailableInvolvedManager());
      newWkrole.setOpenMode(openRole);
      newWkrole.setGroupMode(groupMode);
      newWkrole.setMemberMode(memberMode);
      newWkrole.setWorkspace(workspace);

      // check updated entry before performing update
      ControllerStatus status = newWkrole.checkIntegrity();
      if (status.hasFailed()) {
        processStatus(status);
        return false;
      }

      // perform update and reference only recent object
      newWkrole.performUpdate(loggedMember);
      roleMap.put(editableRole.getId(), newWkrole);
    }

    // The role map is written by updating a clone of the workspace, held in workingWS, rather than
    // the loaded instance.
    workingWS = (Workspace) workspace.clone();
    workingWS.setRoleMap(roleMap);

    // this modification needs to be saved
    workingWS.performUpdate(loggedMember, getControllerContext());

    // Clearing the editable role leaves no role selected for the next rendering.
    editableRole = null;

    return false;
  }

  // ===============================================================================
  //
  // Edit
  //
  // ===============================================================================
  public void setOpEditRole(String s) {
    op = true;
    opEditRole = true;
    editableRole = WorkflowManager.getInstance().getWFRole(s);
  }

  public boolean validateEditRole() {
    if (!opEditRole) {
      return false;
    }

    return true;
  }

  /**
   * Loads the stored weights and clears the posted groups, members and involved overrides, so the
   * getAvailable* getters fall back to the stored role. Nothing changes when the role has no entry
   * yet.
   */
  public boolean performEditRole() throws IOException {
    WKRole wkrole = getAvailableRoleMap().get(editableRole.getId());
    if (wkrole != null) {
      roleWeight = wkrole.getRoleWeight();
      roleWeightType = wkrole.getRoleWeightType();
      
      roleGroups = new Group[0];
      roleMembers = new Member[0];

      involvedAuthor = false;
      opInvolvedAuthor = false;
      involvedManager = false;
      opInvolvedManager = false;
    }

    return false;
  }

  public WFRole getAvailableEditableRole() {
    return editableRole;
  }

  public void setEditableRole(String s) {
    editableRole = WorkflowManager.getInstance().getWFRole(s);
  }

  /**
   * Requires a non-null role, since equals is called on it.
   */
  public boolean isWKRoleEditable(WFRole role) {
    return role.equals(editableRole);
  }

  /**
   * The previously edited role is read only by the refresh branch of processAction.
   */
  public void setOldEditableRole(String s) {
    oldEditableRole = WorkflowManager.getInstance().getWFRole(s);
  }

  // ===============================================================================
  //
  // Update Workflow
  //
  // ===============================================================================

  protected boolean opChangeWF;

  /**
   * processAction tests this flag before edit, save and add, so a workflow change request takes
   * precedence over those.
   */
  public void setOpChangeWF(String s) {
    op = true;
    opChangeWF = true;
  }

  public boolean validateChangeWF() {
    if (!opChangeWF) {
      return false;
    }

    return true;
  }

  public boolean performChangeWF() throws IOException {
    return false;
  }
}
