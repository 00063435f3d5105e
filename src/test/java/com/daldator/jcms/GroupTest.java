/*
 * Builds groups, members and an access control list through the data API as the admin, then reads
 * back what a member inherits. Each created item is registered with deleteOnTearDown, so the
 * shared channel is restored after each test. Membership and rights are checked in two places: on
 * the member (belongsToGroup, getWorkspaceSet, checkAccess) and on the group (getMemberSet). The
 * checks run after creation and again after updates made through getUpdateInstance and
 * checkAndPerformUpdate. The last test makes the group editor refuse several writes and reads the
 * message property of each failed status.
 */
package com.daldator.jcms;

import static com.daldator.jcms.test.Assert.assertStatusOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import java.util.HashSet;

import org.junit.Test;

/**
 * Groups: creation, members declared in a group or added to it later, and what a member gets from
 * its groups and their parents (membership, the group's workspace, the ACL rights).
 */
public class GroupTest extends JcmsTestCase4 {

  /**
   * Creates and registers a group as the admin. A null parent leaves the parent set untouched, so
   * the group is top level.
   */
  private static Group createGroup(String name, Group parent) {
    Group group = new Group();
    group.setName(name);
    if (parent != null) {
      group.setParentSet(new HashSet<>(java.util.Collections.singleton(parent)));
    }
    assertStatusOK(group.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(group);
    return group;
  }

  /**
   * Creates a member declared in the given groups; with no groups the varargs array is empty and
   * the member belongs to none. The password is "x-" plus the login, for example "x-plain".
   */
  private static Member createMember(String login, Group... groups) {
    Member member = new Member();
    member.setLogin(login);
    member.setName(login);
    member.setPassword("x-" + login);
    member.setDeclaredGroups(groups);
    assertStatusOK(member.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(member);
    return member;
  }

  @Test
  public void membersGetTheirGroupsParentsWorkspaceAndRights() {
    // The ACL grants only the member administration right. The parent group carries it, so members
    // of its child group get it through their group.
    AccessControlList acl = new AccessControlList();
    acl.setName("Member managers");
    acl.setExplicitAccessAuthorization("admin/users/member", true);
    assertStatusOK(acl.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(acl);

    Group parent = new Group();
    parent.setName("Managers");
    parent.setAccessControlList(acl);
    assertStatusOK(parent.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(parent);

    Group team = new Group();
    team.setName("Team");
    team.setWorkspace(defaultWorkspace);
    // Managers is Team's only parent, so Team's members reach both the workspace set here and the
    // parent's ACL. The assertion after the create shows the link is kept on the parent side too.
    team.setParentSet(new HashSet<>(java.util.Collections.singleton(parent)));
    assertStatusOK(team.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(team);
    assertTrue(parent.getChildrenSet().contains(team));

    Member declared = createMember("declared", team);
    Member outsider = createMember("outsider");
    assertTrue(declared.belongsToGroup(team));
    assertTrue(declared.belongsToGroup(parent));
    // Belonging to one group does not also put the member in the default group.
    assertFalse(declared.belongsToGroup(defaultGroup));
    assertTrue(team.getMemberSet().contains(declared));
    assertTrue(parent.getMemberSet().contains(declared));
    assertTrue(declared.getWorkspaceSet().contains(defaultWorkspace));
    // The right comes from the parent's ACL alone, and it is enough for checkCreate of an unsaved
    // member to pass; the outsider, with no group, fails the same check.
    assertTrue(declared.checkAccess("admin/users/member", null));
    assertTrue(newMember().checkCreate(declared).isOK());
    assertFalse(outsider.belongsToGroup(parent));
    assertFalse(outsider.getWorkspaceSet().contains(defaultWorkspace));
    assertFalse(outsider.checkAccess("admin/users/member", null));
    assertTrue(newMember().checkCreate(outsider).hasFailed());

    // Added to the group later, then removed from it
    Member joined = (Member) outsider.getUpdateInstance();
    // The change is made on the update instance and stored by checkAndPerformUpdate. The
    // assertions then read the stored outsider, not the instance.
    joined.addGroup(team);
    assertStatusOK(joined.checkAndPerformUpdate(admin));
    assertTrue(outsider.belongsToGroup(parent));
    assertTrue(team.getMemberSet().contains(outsider));
    assertTrue(outsider.getWorkspaceSet().contains(defaultWorkspace));
    Member left = (Member) outsider.getUpdateInstance();
    left.removeGroup(team);
    assertStatusOK(left.checkAndPerformUpdate(admin));
    // Leaving its only group also drops the inherited parent membership and the right granted by
    // the parent's ACL.
    assertFalse(outsider.belongsToGroup(team));
    assertFalse(parent.getMemberSet().contains(outsider));
    assertFalse(outsider.checkAccess("admin/users/member", null));
  }

  @Test
  public void anAclChangeReachesTheMembersOfItsGroups() {
    AccessControlList acl = new AccessControlList();
    acl.setName("Readers");
    acl.setExplicitAccessAuthorization("feature/caddy", true);
    assertStatusOK(acl.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(acl);
    Group group = new Group();
    group.setName("Readers");
    group.setAccessControlList(acl);
    assertStatusOK(group.checkAndPerformCreate(admin));
    JcmsTestCaseUtil.deleteOnTearDown(group);
    Member reader = createMember("reader", group);
    assertFalse(reader.isWorker());

    // Updating the ACL alone, without touching the group or the member, changes what the already
    // created reader is: not a worker before the member administration right is added, a worker
    // after.
    AccessControlList granted = (AccessControlList) acl.getUpdateInstance();
    granted.setExplicitAccessAuthorization("admin/users/member", true);
    assertStatusOK(granted.checkAndPerformUpdate(admin));
    assertTrue(reader.isWorker());
  }

  /**
   * An unsaved candidate used only as the subject of checkCreate. It is never created, so it needs
   * no teardown.
   */
  private static Member newMember() {
    Member member = new Member();
    member.setLogin("candidate");
    member.setName("candidate");
    return member;
  }

  @Test
  public void theGroupRulesRefuseBadWrites() {
    Group parent = createGroup("Parent", null);
    Group child = createGroup("Child", parent);

    // The same name twice, a parent cycle, no rights
    Group twin = new Group();
    twin.setName("Parent");
    // A second group is refused only because its name is already taken.
    assertEquals("msg.group-editor.name-used", twin.checkAndPerformCreate(admin).getProp());
    Group cycle = (Group) parent.getUpdateInstance();
    // Making Child a parent of its own parent would close a cycle. The refused update leaves the
    // stored Parent top level.
    cycle.addParent(child);
    assertEquals("msg.group-editor.parent-cycle", cycle.checkAndPerformUpdate(admin).getProp());
    assertFalse(channel.getGroup(parent.getId()).isSubGroup());
    Member plain = createMember("plain");
    Group unauthorized = new Group();
    unauthorized.setName("Unauthorized");
    // A member with no group and no ACL may not create a group at all.
    assertTrue(unauthorized.checkCreate(plain).isForbidden());

    // The delete of the default group, of a group with children, of a group with members
    assertEquals("msg.group-editor.delete.default-group", defaultGroup.checkDelete(admin).getProp());
    // Parent still has Child, so its delete is refused.
    assertEquals("msg.group-editor.delete.has-children", parent.checkAndPerformDelete(admin).getProp());
    Group crowded = createGroup("Crowded", null);
    Member inside = createMember("inside", crowded);
    // A group with a declared member cannot be deleted and stays stored. The member has to be
    // deleted first, and only then does the group's delete pass.
    assertEquals("msg.group-editor.delete.group-not-empty", crowded.checkAndPerformDelete(admin).getProp());
    assertNotNull(channel.getGroup(crowded.getId()));
    assertStatusOK(inside.checkAndPerformDelete(admin));
    assertStatusOK(crowded.checkAndPerformDelete(admin));
  }
}
