/*
 * Holds a workspace role's setup: explicit members, groups paired by index with a weight and a
 * percentage-or-count flag, flags that involve a publication's author or its workflow manager, an
 * open mode, and AND/OR modes for groups and members. The isInvolved methods answer whether one
 * member belongs to the role. getWorkerSet builds the enabled members able to read and update a
 * publication. getExpectedWeight turns a group's weight into a required number of members. The
 * transient workspace must be set for getWFRole, and through it getName, getWorkflow and the
 * open-role branch of getExpectedWeight, to find the workflow role.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class WKRole extends Data {
  
  public static final String REVISION = "$Revision: 135483 $";
  
  /**
   * Values stored in roleWeightType: true means the group weight is a percentage, false means it
   * is a member count.
   */
  public static final boolean WEIGHT_PERCENTAGE = true;
  public static final boolean WEIGHT_COUNT      = false;

  /**
   * Values compared with groupMode and memberMode by the isXxxModeAND/OR methods.
   */
  public static final int AND_MODE = 0;
  public static final int OR_MODE  = 1;

  //
  // Attributes
  //
  protected ArrayList<Group>   groupList           = new ArrayList<>(); // Groups associated with this role

  protected ArrayList<Member>  memberList          = new ArrayList<>(); // Members associated with this role

  /**
   * roleWeight[i] belongs to groupList.get(i); the weight accessors return 0 for any group without
   * an entry.
   */
  protected int[]              roleWeight          = new int[0]; // Weight for each group

  /**
   * Parallel to roleWeight; a missing entry reads as true, that is as a percentage.
   */
  protected boolean[]          roleWeightType      = new boolean[0]; // true -> weight is a percentage

  protected boolean            isInvolvedAuthor    = false; // Is the publication author involved in this role?

  protected boolean            isInvolvedManager   = false; // Is the workflow manager involved in this role?

  /**
   * One of the OPEN_MODE_* strings; getOpenMode reads null as disabled.
   */
  protected String             openMode            = WKRole.OPEN_MODE_DISABLED;

  protected int                groupMode           = 0;          // AND

  protected int                memberMode          = 0;          // AND

  //
  // Temporary attributes
  //
  protected transient Workspace workspace = null;

  protected transient Set<Member> memberSet            = null;

  //
  // Constructor
  //
  public WKRole() {
    super();
  }

  /**
   * The lists are new ArrayLists holding the same Member and Group objects, so adding to the copy
   * leaves r's lists unchanged.
   */
  public WKRole(WKRole r) {
    super(r);
    groupList         = new ArrayList<Group>(r.groupList);
    memberList        = new ArrayList<Member>(r.memberList);
    roleWeight        = Util.swapArray(r.roleWeight, -2, -2, true, true);
    roleWeightType    = Util.swapArray(r.roleWeightType, -2, -2, true, true);
    isInvolvedAuthor  = r.isInvolvedAuthor;
    isInvolvedManager = r.isInvolvedManager;
    openMode          = r.openMode;
    groupMode         = r.groupMode;
    memberMode        = r.memberMode;
  }

  public void addMember(Member member) {
    memberList.add(member);
  }

  /**
   * Appends to all three parallel structures at the same index so group, weight and type stay
   * aligned. Adding a group twice makes a second entry whose weight the Group-based lookups never
   * reach, since indexOf returns the first match.
   */
  public void addGroup(Group group, int groupWeight, boolean groupWeightIsPercentage) {
    groupList.add(group);
    roleWeight = Util.insertArray(roleWeight, roleWeight.length, groupWeight);
    roleWeightType = Util.insertArray(roleWeightType, roleWeightType.length, groupWeightIsPercentage);
  }

  /**
   * Finds the group's index with indexOf, so by equals, and returns 0 for a null group, an unknown
   * group or an index past the end of roleWeight.
   */
  public int getWeightForGroup(Group group) {
    if (group == null) {
      return 0;
    }
    if (Util.isEmpty(groupList)) {
      return 0;
    }
    if (Util.isEmpty(roleWeight)) {
      return 0;
    }

    int idx = groupList.indexOf(group);
    if (idx == -1) {
      return 0;
    }

    if (idx >= roleWeight.length) {
      return 0;
    }

    return roleWeight[idx];
  }

  /**
   * Index form of the lookup above; a negative index or one past the weights gives 0.
   */
  public int getWeightForGroup(int idx) {

    if (Util.isEmpty(groupList)) {
      return 0;
    }

    if (Util.isEmpty(roleWeight)) {
      return 0;
    }

    if (idx < 0) {
      return 0;
    }

    if (idx >= roleWeight.length) {
      return 0;
    }

    return roleWeight[idx];
  }

  /**
   * Unlike the weight lookups, every fallback here returns true, so a group without a stored type
   * counts as a percentage.
   */
  public boolean isPercentageForGroup(Group group) {
    if (group == null) {
      return true;
    }
    if (Util.isEmpty(groupList)) {
      return true;
    }

    if (Util.isEmpty(roleWeightType)) {
      return true;
    }

    int idx = groupList.indexOf(group);
    if (idx == -1) {
      return true;
    }

    if (idx >= roleWeightType.length) {
      return true;
    }

    return roleWeightType[idx];
  }

  public boolean isPercentageForGroup(int idx) {
    if (Util.isEmpty(groupList)) {
      return true;
    }

    if (Util.isEmpty(roleWeightType)) {
      return true;
    }

    if (idx < 0) {
      return true;
    }

    if (idx >= roleWeightType.length) {
      return true;
    }

    return roleWeightType[idx];
  }

  /**
   * Resolves the group to its index, returning 0 in the same cases as getWeightForGroup, then
   * delegates.
   */
  public int getExpectedWeight(Group group, Publication pub) {
    if (group == null) {
      return 0;
    }
    if (Util.isEmpty(groupList)) {
      return 0;
    }

    if (Util.isEmpty(roleWeight)) {
      return 0;
    }

    int idx = groupList.indexOf(group);

    if (idx == -1) {
      return 0;
    }

    if (idx >= roleWeight.length) {
      return 0;
    }

    return getExpectedWeight(idx, pub);
  }

  /**
   * idx must be a valid groupList index. The member count comes from one of three sources: for an
   * open percentage role with a publication, the publication's members assigned to this role; for
   * any other role that is open, a percentage or has a non-zero weight, the group's eligible
   * members; otherwise the result is 0. The count is then scaled by the percentage or capped by
   * the count weight.
   */
  public int getExpectedWeight(int idx, Publication pub) {
    final Group group = groupList.get(idx);

    int value = getWeightForGroup(idx);

    int expectedWeight = 0;

    boolean isOpen = isOpen(this);
    boolean isPercentage = isPercentageForGroup(idx);
    if (isOpen && isPercentage && pub != null) {

      expectedWeight = 0;

      // The role map is keyed by the workflow role id, and each value is cast to a TreeSet of the
      // members assigned to that role.
      HashMap roleMap = pub.getRoleMap();
      if (Util.notEmpty(roleMap)) {
        TreeSet<Member> wkUsers = (TreeSet<Member>) roleMap.get(getWFRole().getId());
        if (Util.notEmpty(wkUsers)) {
          for (Member m : wkUsers) {
            if (m.belongsToGroup(group)) {
              expectedWeight++;
            }
          }
        }
      }
    } else if (isOpen || isPercentage || value != 0) {

      if (isPercentage && pub != null) {

        // Keeps non-null, enabled accounts of the group that belong to the publication's
        // workspace; only those that canWorkOn the publication are counted below.
        Set<Member> members = group.getMemberSet(true)
                                   .stream()
                                   .filter(m -> m != null 
                                                && m.isAccount() 
                                                && !m.isDisabled())
                                   .filter((pub == null) ? m -> true
                                                         : m -> m.belongsToWorkspace(pub.getWorkspace()))
                                   .collect(Collectors.toSet());
        // With no eligible member the method returns Integer.MAX_VALUE at once, skipping the
        // percentage rounding at the end.
        if (!Util.notEmpty(members)) {
          return Integer.MAX_VALUE;
        }

        expectedWeight = 0;

        for (Member m : members) {
          if (m.canWorkOn(pub)) {
            expectedWeight++;
          }
        }
      } else {

        // Reached for count weights, or for percentages with no publication; without a publication
        // no workspace filter applies.
        long memberCount = group.getMemberSet()
                                .stream()
                                .filter(m -> m != null 
                                             && m.isAccount() 
                                             && !m.isDisabled())
                                .filter((pub == null) ? m -> true
                                                      : m -> m.belongsToWorkspace(pub.getWorkspace()))
                                .count();

        // Adds a database count for the same group, with usage 0, enabled members only, and the
        // publication's workspace when there is one.
        DBMemberQueryHandler qh = new DBMemberQueryHandler();
        qh.setGroupSet(Util.getTreeSet(new Group[] { group }));
        qh.setUsage(0);
        qh.setEnabled(Boolean.TRUE);
        if (pub != null) {
          qh.setWorkspace(pub.getWorkspace());
        }
        memberCount += qh.getCount();
        expectedWeight = (int) memberCount;
      }
    } else {
      return 0;
    }

    // Example: weight 50 with 3 members gives 150 / 100 = 1.5, and -floor(-1.5) = 2, so a partial
    // member rounds up.
    if (isPercentage) {
      return (int) -Math.floor(-((double) value * expectedWeight) / 100f); // percentage rounded up
    }
    // Count weights are capped by the members available: weight 5 with 3 members gives 3.
    return (value > expectedWeight) ? expectedWeight : value;
  }
  
  /**
   * Without a publication, an author-involving role accepts any non-null member (see the check on
   * pub == null below).
   */
  public boolean isInvolved(Member member, boolean considerGroups) {
    return isInvolved(null, member, considerGroups);
  }
  
  /**
   * onlyExplicitInvolve turns off the rule that, with no publication, an author-involving role
   * accepts any member.
   */
  public boolean isExplicitInvolved(Publication pub, Member member, boolean considerGroups) {
    return isInvolved(pub, member, considerGroups, true);
  }

  public boolean isInvolved(Publication pub, Member member, boolean considerGroups) {
    return isInvolved(pub, member, considerGroups, false);
  }

  /**
   * Checks run in order: null member, author by identity, author role without publication unless
   * explicit only, manager by identity, explicit member list by equals, and finally the member's
   * groups. The group loop tests considerGroups on every pass, so false skips it entirely.
   */
  public boolean isInvolved(Publication pub, Member member, boolean considerGroups, boolean onlyExplicitInvolve) {
    if (member == null) {
      return false;
    }

    if (pub != null && isInvolvedAuthor && pub.getAuthor() == member) {
      return true;
    }

    if (pub == null && ! onlyExplicitInvolve && isInvolvedAuthor) {
      return true;
    }

    if (isInvolvedManager && member == WorkflowManager.getInstance().getManager(pub)) {
      return true;
    }

    if (memberList.contains(member)) {
      return true;
    }

    for (int i = 0; member.getGroups() != null && i < member.getGroups().length && considerGroups; i++) {
      if (isInvolved(member.getGroups()[i])) {
        return true;
      }
    }

    return false;
  }

  /**
   * Only direct entries of groupList count; a group's relation to other groups is not looked at
   * here.
   */
  public boolean isInvolved(Group group) {
    if (group == null) {
      return false;
    }
    if (groupList.contains(group)) {
      return true;
    }

    return false;
  }
  

  /**
   * With a null publication the context class is null too, so the overload below removes every
   * member and returns an empty set.
   */
  public Set<Member> getWorkerSet(final Publication pub, final boolean considerGroups) {
    final Class<?> contextClass = (pub == null) ? null : pub.getClass();
    return getWorkerSet(pub, considerGroups, contextClass);
  }
  
  /**
   * The TreeSet merges duplicates and keeps members in their natural order. Explicit members, the
   * author, the manager and, when considerGroups is set, every group's members are gathered first.
   * The whole set is then filtered, so explicit members face the same checks as group members.
   */
  public Set<Member> getWorkerSet(final Publication pub, final boolean considerGroups, final Class<?> contextClass) {
    TreeSet<Member> tm = new TreeSet<>();
    tm.addAll(memberList);
    if (pub != null && isInvolvedAuthor) {
      tm.add(pub.getAuthor());
    }
    if (pub != null && isInvolvedManager) {
      Member manager = WorkflowManager.getInstance().getManager(pub);
      if (manager != null) {
        tm.add(manager);
      }
    }

    for (Iterator<Group> iter = groupList.iterator(); iter.hasNext() && considerGroups;) {
      tm.addAll(iter.next().getMemberSet(true));
    }
    
    // A member is dropped when disabled, when the publication exists but the member cannot read it
    // or update it, or when there is no publication and the member cannot update contextClass in
    // this role's workspace. With neither publication nor contextClass, every member is dropped.
    for (Iterator<Member> iter = tm.iterator(); iter.hasNext();) {
      Member m = iter.next();
      
      boolean canBeRemoved = false;
      canBeRemoved = canBeRemoved || m.isDisabled();
      canBeRemoved = canBeRemoved || (pub != null && !pub.canBeReadBy(m));
      canBeRemoved = canBeRemoved || (pub != null && !m.canUpdateOther(pub));
      canBeRemoved = canBeRemoved || (pub == null) && (contextClass != null && !m.canUpdateOther(contextClass, getWorkspace()));
      canBeRemoved = canBeRemoved || (pub == null) && (contextClass == null);
      if (canBeRemoved) {
        iter.remove();
      }
      
    }
    return tm;
  }

  //
  // Accessors
  //
  @Override
  public String toFullString() {
    // The role id is null when no workspace is set.
    String roleId = getWFRole() != null ? getWFRole().getId() : null;
    StringBuffer sb = new StringBuffer();
    sb.append("[groupList: " + groupList + "]");
    sb.append(" [memberList: " + memberList + "]");
    sb.append(" [roleWeight: " + Util.join(roleWeight, ", ") + "]");
    sb.append(" [roleWeightType: " + Util.join(roleWeightType, ", ") + "]");
    sb.append(" [isInvolvedAuthor: " + isInvolvedAuthor + "]");
    sb.append(" [isInvolvedManager: " + isInvolvedManager + "]");
    sb.append(" [openMode: " + openMode + "]");
    sb.append(" [groupMode: " + groupMode + "]");
    sb.append(" [memberMode: " + memberMode + "]");
    sb.append(" [workspace: " + workspace + "]");
    sb.append(" [roleId: " + roleId + "]");
    sb.append(" " + super.toFullString());
    return sb.toString();
  }
  
  /**
   * Returns null until setWorkspace has been called; the workspace maps this object to its
   * workflow role.
   */
  public WFRole getWFRole() {
    if (workspace == null) {
      return null;
    }
    return workspace.getWFRole(this);
  }

  public String getName(String lang) {
    WFRole role = getWFRole();
    if (role == null) {
      return null;
    }
    return role.getName(lang);
  }

  /**
   * Scans every workflow for a role that is the same instance (==) as this object's workflow role.
   */
  public Workflow getWorkflow() {
    WFRole role = getWFRole();
    Iterator iter = WorkflowManager.getInstance().getWorkflowSet().iterator();
    while (iter.hasNext()) {
      Workflow wf = (Workflow) iter.next();
      Iterator iter2 = wf.getRoleSet().iterator();
      while (iter2.hasNext()) {
        WFRole r = (WFRole) iter2.next();
        if (role == r) {
          return wf;
        }
      }
    }
    return null;
  }

  public String getWorkflowLabel(String lang) {
    Workflow wf = getWorkflow();
    if (wf == null) {
      // Placeholder label when no workflow holds this role.
      return "???";
    }
    return wf.getLabel(lang);
  }

  public ArrayList<Group> getGroupList() {
    return groupList;
  }

  /**
   * Stores the given list itself; null becomes an empty list so the contains and indexOf calls
   * elsewhere need no null check.
   */
  public void setGroupList(ArrayList<Group> groupList) {
    this.groupList = groupList;
    if (this.groupList == null) {
      this.groupList = new ArrayList<Group>();
    }
  }

  public ArrayList<Member> getMemberList() {
    return memberList;
  }

  /**
   * Same null handling as setGroupList.
   */
  public void setMemberList(ArrayList<Member> memberList) {
    this.memberList = memberList;
    if (this.memberList == null) {
      this.memberList = new ArrayList<Member>();
    }
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public int[] getRoleWeight() {
    return roleWeight;
  }

  /**
   * The length is not matched to groupList; missing entries read as weight 0.
   */
  public void setRoleWeight(int[] roleWeight) {
    this.roleWeight = roleWeight;
  }
  
  public boolean[] getRoleWeightType() {
    return roleWeightType;
  }

  /**
   * The length is not matched to groupList; missing entries read as percentages.
   */
  public void setRoleWeightType(boolean[] roleWeightType) {
    this.roleWeightType = roleWeightType;
  }

  public boolean isInvolvedAuthor() {
    return isInvolvedAuthor;
  }

  public void setInvolvedAuthor(boolean isInvolvedAuthor) {
    this.isInvolvedAuthor = isInvolvedAuthor;
  }

  public boolean isInvolvedManager() {
    return isInvolvedManager;
  }

  public void setInvolvedManager(boolean isInvolvedManager) {
    this.isInvolvedManager = isInvolvedManager;
  }
  
  /**
   * Accepted values of openMode.
   */
  public static String OPEN_MODE_ENABLED = "enabled";
  public static String OPEN_MODE_REQUIRED = "required";
  public static String OPEN_MODE_DISABLED = "disabled";

  public String getOpenMode() {
    return openMode != null ? openMode : WKRole.OPEN_MODE_DISABLED;
  }

  public void setOpenMode(String openMode) {
    this.openMode = openMode;
  }

  /**
   * Any mode other than disabled counts as open, including enabled, required and any unknown
   * string.
   */
  public static boolean isOpen(WKRole role) {
    return role != null && !WKRole.OPEN_MODE_DISABLED.equals(role.getOpenMode());
  }
  
  public static boolean isOpenAndRequired(WKRole role) {
    return role != null && WKRole.OPEN_MODE_REQUIRED.equals(role.getOpenMode());
  }

  public int getGroupMode() {
    return groupMode;
  }

  public void setGroupMode(int groupMode) {
    this.groupMode = groupMode;
  }

  public int getMemberMode() {
    return memberMode;
  }

  public void setMemberMode(int memberMode) {
    this.memberMode = memberMode;
  }

  /**
   * A mode other than 0 or 1 answers false to both the AND and the OR tests.
   */
  public boolean isMemberModeOR() {
    return memberMode == OR_MODE;
  }

  public boolean isMemberModeAND() {
    return memberMode == AND_MODE;
  }

  public boolean isGroupModeOR() {
    return groupMode == OR_MODE;
  }

  public boolean isGroupModeAND() {
    return groupMode == AND_MODE;
  }

  @Override
  public ControllerStatus checkIntegrity(Map params) {
    ControllerStatus cs = super.checkIntegrity(params);
    if (cs.hasFailed()) {
      return cs;
    }
    
    if (roleWeight == null) {
      return cs;
    }
    
    // All weights are checked for negatives before any percentage check, so a negative weight is
    // reported first.
    for (int i = 0; i < roleWeight.length; i++) {
      int roleWeightValue= roleWeight[i];
      if (roleWeightValue < 0) {
        ControllerStatus status = new ControllerStatus();
        status.setProp("ui.wkrole-edit.negative-weight.ctrl-status-msg");
        return status;
      }
    }
    
    // Only percentage weights are limited to 100: 150 with type false passes, while 150 with type
    // true, or with no stored type, fails.
    for (int i = 0; i < roleWeight.length; i++) {
      int roleWeightValue= roleWeight[i];
      
      if (isPercentageForGroup(i) && roleWeightValue > 100) {
        ControllerStatus status = new ControllerStatus();
        status.setProp("ui.wkrole-edit.percentage-weight-too-big.ctrl-status-msg");
        return status;
      }
    }
    
    return cs;
  }

}
