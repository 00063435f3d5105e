package com.daldator.jcms;

import com.daldator.jcms.workspace.WKRole;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * WFRule: class which manages the workflow rules.
 * <p>
 * Simple API to check if the given criteria set is correct wrt a set of
 * WFRoles.
 * 
 */
public class WFRule {

  private static final Logger logger   = Logger.getLogger(WFRule.class);

  public static final String REVISION = "$Revision: 34194 $";

  /**
   * Check the given criteria (user, groups, members) against a set of roles.
   * <p>
   * The rule is ok if one of the roles from the set of roles matches in groups
   * and members, and, for open and required roles (see
   * {@link WKRole#isOpenAndRequired(WKRole)}), is assigned in the publication.
   * 
   * @param roleSet
   *          the set of WFRoles to check the criteria again
   * @param pub
   *          the publication that defines the workflow rule checked
   * @param groupWeightMap
   *          the groups of the user with the associated weight (0 means no
   *          weight)
   * @param memberSet
   *          the set of members checked against the workers of the roles
   * @param user
   *          - the user checked
   */
  public static boolean checkRule(Set<WFRole> roleSet, ObjectIntTreeMap groupWeightMap, TreeSet<Member> memberSet, Publication pub, Member user) {

    // Workspace admins pass before any role, group or member check.
    if (pub.getWorkspace().isAdmin(user)) {
      return true;
    }

    // Forces the role whenever the workflow is the default one
    if (pub.getWorkflow() == WorkflowManager.DEFAULT_WORKFLOW) {
      return true;
    }

    // Reached only by non-admins on a non-default workflow. With no groups and no members, no role
    // can match.
    if (Util.isEmpty(groupWeightMap) && Util.isEmpty(memberSet)) {
      // Non admin user in empty workspace
      return false;
    }

    // A null or empty role set rejects every user who is not admin and not on the default
    // workflow.
    if (Util.notEmpty(roleSet)) {
      for (WFRole wfRole : roleSet) {

        if (wfRole == null) {
          continue;
        }

        WKRole role = pub.getWorkspace().getRole(wfRole);

        // A workflow role with no counterpart in the workspace is logged and skipped, not treated
        // as a failure.
        if (role == null) {
          logger.warn("No role for wfRole '" + wfRole + "'");
          continue;
        }

        boolean groupOk = checkGroupList(role, groupWeightMap, pub);

        if (!groupOk) {
          continue;
        }

        boolean memberOk = checkMemberList(pub, role, memberSet);

        if (!memberOk) {
          continue;
        }

        // Open and required roles must be assigned in the publication.
        if (WKRole.isOpenAndRequired(role) && !pub.isRoleAssigned(wfRole.getId())) {
          continue;
        }

        // The first role that passes every check accepts the user, so the order of roleSet does
        // not change the result.
        return true;
      }
    }

    return false;
  }

  protected static boolean checkMemberList(Publication pub, WKRole role, TreeSet<Member> memberSet) {

    Set workersSet = role.getWorkerSet(pub, false, pub == null ? null : pub.getClass());

    // A role with no workers puts no restriction on members.
    if (Util.isEmpty(workersSet)) {
      return true;
    }

    Iterator it = workersSet.iterator();
    while (it.hasNext()) {
      Member member = (Member) it.next();
      boolean intersection = memberSet.contains(member);
      // In OR mode one worker found in memberSet is enough. In AND mode every worker must be in
      // it. If neither mode is set, the loop ends and true is returned.
      if (role.isMemberModeOR() && intersection) {
        return true;
      }

      if (role.isMemberModeAND() && !intersection) {
        return false;
      }
    }

    if (role.isMemberModeOR()) {
      return false;
    }

    return true;
  }

  protected static boolean checkGroupList(WKRole role, ObjectIntTreeMap groupWeightMap, Publication pub) {

    List groupList = role.getGroupList();

    if (Util.isEmpty(groupList)) {
      return true;
    }

    Iterator it = groupList.iterator();
    while (it.hasNext()) {
      Group group = (Group) it.next();
      // A group missing from the map counts as weight 0.
      int weight = groupWeightMap.getInt(group, 0);
      boolean groupOk = checkGroup(role, group, weight, pub);

      if (role.isGroupModeOR() && groupOk) {
        return true;
      }

      if (role.isGroupModeAND() && !groupOk) {
        return false;
      }
    }

    if (role.isGroupModeOR()) {
      return false;
    }

    return true;
  }

  protected static boolean checkGroup(WKRole role, Group group, int weight, Publication pub) {
    // For example, weight 2 fails against an expected weight of 3, while weight 3 passes.
    return weight >= role.getExpectedWeight(group, pub);
  }
}
