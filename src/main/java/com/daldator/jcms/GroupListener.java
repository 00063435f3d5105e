/*
 * Keeps group-dependent state in step whenever a Group is created, updated or deleted. Each
 * handler casts the storable to Group, then updates the owning workspace's group set, the
 * hierarchy indexes held by the GroupIndexManager singleton, member and workspace caches, the LDAP
 * DN lookup map and access control list group sets. The two static counters are bumped so cached
 * member data can be seen as stale, and the manager indexes are wiped whole when a declared
 * manager or the parent set may have changed. Deletion first commits a parent-set update on every
 * other group that still lists the deleted group as a parent.
 */
package com.daldator.jcms;

import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Listener for Group management. <br>
 * The main goal is to keep Group ancestors/child sets consistent.
 * 
 */
public class GroupListener extends BasicStoreListener implements JcmsConstants {

  public static final String REVISION = "$Revision: 134962 $";

  private static final Logger      logger   = Logger.getLogger( GroupListener.class );
  /**
   * Shared singleton, so the handlers here and any other caller of GroupIndexManager see and
   * change the same index maps.
   */
  private static GroupIndexManager indexMgr = GroupIndexManager.getInstance();

  /**
   * Incremented by refreshMemberGroups and refreshWorkspacesMembers; each bump tells holders of
   * cached group or workspace data that it may be out of date.
   */
  public static long  groupsInvalidationCounter      = 0;
  public static long  workspaceInvalidationCounter      = 0;

  private static boolean LDAP_CASE_SENSITIVE= false;

  public GroupListener() {
    // The flag is static, so each new listener overwrites it from the channel property, defaulting
    // to false. It decides whether DN keys are stored as given or lower-cased, so it must be set
    // before any DN is added or looked up, or keys and lookups may differ in case.
    LDAP_CASE_SENSITIVE = Util.toBoolean(Channel.getChannel().getProperty("ldap.server.case-sensitive"), false);
  }

  @Override
  public void handleCreate( Storable storable, boolean loading ) {
    Group group = (Group) storable;
    
    updateWorkspaces( group, true );

    // The creation index reads each parent's ancestor set, so parents are expected to be created
    // and indexed before their children.
    indexMgr.refreshIndexForCreation(group);
    
    addGroupInDnToGroupMap( group.getLdapDN(), group );

    if (group.getAccessControlList() != null) {
      group.getAccessControlList().updateGroupSet(group, true);
    }

    // <HierarchyObsolete>
    clearMemberIsWorkerCache();
    
    // Manager can be add, we clear managerIndex
    String managerId = Util.getString(JcmsUtil.getId(group.getDeclaredManager(false)), group.getDeclaredManagerDBID());
    // The manager id is built from the declared manager's id or its DB id; when one is present the
    // whole manager and managed-member indexes are cleared rather than patched.
    if (Util.notEmpty(managerId)) {
      GroupIndexManager.getInstance().clearManagerIndex();
      MemberIndexManager.getInstance().clearManagedMemberIndex();
      MemberIndexManager.getInstance().clearManagedMemberIndex_NoDBMember();
    }
    // addExplicitelyManagedGroup returns without effect when managerId is null, so a group with no
    // manager needs no extra check here.
    indexMgr.addExplicitelyManagedGroup(managerId, group);
    // </HierarchyObsolete>
  }

  @Override
  public void handleCommitUpdate( Storable storable, Storable oldData, boolean loading ) {

    Group newGroup = (Group) storable;
    Group oldGroup = (Group) oldData;
    
    // Update member set right away for new group
    updateMembers(newGroup);
    
    // Runs before the workspace and member refreshes below; it rebuilds children, ancestor and
    // descendant indexes from both the old and the new parent sets.
    indexMgr.refreshIndexForUpdate(oldGroup, newGroup);

    // Update Workspaces
    updateWorkspaces(oldGroup, false);
    // The old group is removed from its workspace before the new one is added, so a workspace
    // change moves the group, and an unchanged workspace ends with the group still present.
    updateWorkspaces(newGroup, true);

    boolean hasWsChanged = !JcmsUtil.isSameId( newGroup.getWorkspace(), oldGroup.getWorkspace() );
    boolean hasParentsChanged = !Util.isSameContent(newGroup.getParentSet(), oldGroup.getParentSet());

    // Check member/groups consistency: Refresh all members below
    if( hasParentsChanged ) {
      // Only a change of parents can move members into or out of ancestor groups, so the costly
      // full member refresh is skipped otherwise.
      refreshMemberGroups( newGroup, oldGroup );
    }

    // Check Workspace/Members consistency
    refreshWorkspacesMembers(newGroup);
    
    if (hasParentsChanged || hasWsChanged) {
      // Every workspace is invalidated, not just the old and new ones, because a parent change can
      // affect members seen through any workspace.
      Collection<Workspace> wsCol = Channel.getChannel().getDataSet(Workspace.class);
      for (Workspace workspace : wsCol) {
        workspace.invalidateHasDBMember();
      }
    }
    
    updateDnToGroupMap(oldGroup, newGroup);

    // ACL group sets are swapped only when the ACL id differs; the old ACL drops newGroup, which
    // shares the old group's id.
    if (!JcmsUtil.isSameId(newGroup.getAccessControlList(), oldGroup.getAccessControlList())) {
      if (oldGroup.getAccessControlList() != null) {
        oldGroup.getAccessControlList().updateGroupSet(newGroup, false);
      }
      if (newGroup.getAccessControlList() != null) {
        newGroup.getAccessControlList().updateGroupSet(newGroup, true);
      }
    }

    // <HierarchyObsolete>
    // Manager can be updated, we clear managerIndex if so
    String oldManagerId = Util.getString(JcmsUtil.getId(oldGroup.getDeclaredManager(false)), oldGroup.getDeclaredManagerDBID());
    String newManagerId = Util.getString(JcmsUtil.getId(newGroup.getDeclaredManager(false)), newGroup.getDeclaredManagerDBID());
    boolean hasManagerChanged = !Util.isSameContent(oldManagerId, newManagerId);
    if (hasParentsChanged || hasManagerChanged) {
      GroupIndexManager.getInstance().clearManagerIndex();
      MemberIndexManager.getInstance().clearManagedMemberIndex();
      MemberIndexManager.getInstance().clearManagedMemberIndex_NoDBMember();
    }
    // Remove then add: with an unchanged manager the group is dropped and re-added to the same
    // set, and a null id on either side is ignored.
    indexMgr.removeExplicitelyManagedGroup(oldManagerId, newGroup);
    indexMgr.addExplicitelyManagedGroup(newManagerId, newGroup);

    clearMemberIsWorkerCache();
    // </HierarchyObsolete>
  }

  /**
   * First every group above the old position loses this group's members without parent scanning,
   * then every member recomputes its groups, and finally each group those members now belong to
   * gets them back with parent scanning. Example: G under P under R; P and R drop G's members,
   * then regain them only if the new hierarchy still reaches them.
   */
  private void refreshMemberGroups( Group group, Group oldGroup ) {
    // Compute all groups below oldGroup to update members set
    Set<Group> allGroups = getGroupAncestors( oldGroup, null );
    Set<Member> allMembers = new TreeSet( group.getMemberSet() );
    for( Group current : allGroups ) {
      current.updateMemberSet( allMembers, false );
    }

    // Re-Compute all groups below newGroup and update member groups
    Set<Member> memberSet = Channel.getChannel().getDataSet(Member.class);
    for( Member member : memberSet ) {
      member.refreshGroups();
    }

    // Increment counter in order to invalidate cached data in Member
    groupsInvalidationCounter += 1;

    updateMemberSet( allMembers, true );
  }

  /**
   * Collects parents recursively into one shared set; the starting group itself is not included,
   * and a parent reachable by two paths is walked once per path.
   */
  private  Set<Group> getGroupAncestors( Group group, Set<Group> result ) {
    if( result == null ) {
      result = new HashSet<Group>();
    }

    if( group.getParentSet() == null ) {
      return result;
    }

    for( Group parent : group.getParentSet() ) {
      result.add( parent );
      getGroupAncestors( parent, result );
    }

    return result;
  }
  
  /**
   * Inverts member to groups into group to members, keeping encounter order and skipping null
   * group lists and null groups, so each group gets one updateMemberSet call with all its affected
   * members.
   */
  private void updateMemberSet( Set<Member> members, boolean scanParent ) {
    Map<Group, Set<Member>> groupsMap = new LinkedHashMap<Group, Set<Member>>();
    
    // Clean current data
    for( Member member : members ) {
      if( member.getGroups() == null ) {
        continue;
      }
      for( Group group : member.getGroups() ) {
        if( group == null ) {
          continue;
        }
        Set<Member> groupMemberSet = groupsMap.get( group );
        if( groupMemberSet == null ) {
          groupMemberSet = new LinkedHashSet<Member>();
          groupsMap.put( group, groupMemberSet );
        }
        groupMemberSet.add( member );
      }
    }
    
    for( Map.Entry<Group, Set<Member>> entry : groupsMap.entrySet() ) {
      Group group = entry.getKey();
      Set<Member> memberSet = entry.getValue();
      if( memberSet == null ) {
        continue;
      }
      
      group.updateMemberSet( memberSet, scanParent );
    }
  }

  @Override
  public void handleDelete( Storable storable, boolean loading ) {

    Group group = (Group) storable;

    // Check if the group is referenced in some other group ParentSet. If so, and update should be commited.
    Set groupSet = Channel.getChannel().getDataSet(Group.class);
    for( Object obj : groupSet ) {
      Group otherGroup = (Group) obj;
      if (otherGroup.getParentSet() != null && otherGroup.getParentSet().contains(group)) {
        if (logger.isDebugEnabled()) {
          logger.debug(JcmsUtil.dataToString(otherGroup) + " reference the deleted group " + JcmsUtil.dataToString(group) + " in its parentSet. Cleanup.");
        }
        // The parent set is replaced by a new copy before removeParent, so the removal acts on a
        // fresh set rather than the one read before; the update handler then runs at once for that
        // group.
        Group oldGroup = (Group) otherGroup.getUpdateInstance();
        otherGroup.setParentSet(new HashSet<Group>(otherGroup.getParentSet()));
        otherGroup.removeParent(group);
        // Call commit Update
        handleCommitUpdate(otherGroup, oldGroup, loading);  
      }
    }

    // Clean current data
    updateMembers(group);
    
    indexMgr.refreshIndexForDelete(group);

    // Check Workspace consistency
    updateWorkspaces(group, false);
    
    // Old and new are the same deleted group, so its ancestors lose its members and every member
    // recomputes its groups.
    refreshMemberGroups( group, group );
    refreshWorkspacesMembers(group);

    removeGroupFromDnToGroupMap(group.getLdapDN());

    // Remove group from any acl
    if (group.getAccessControlList() != null) {
      group.getAccessControlList().updateGroupSet(group, false);
    }

    // <HierarchyObsolete>
    // Manager can be deleted, we clear managerIndex if so
    String managerId = Util.getString(JcmsUtil.getId(group.getDeclaredManager(false)), group.getDeclaredManagerDBID());
    if (Util.notEmpty(managerId)) {
      GroupIndexManager.getInstance().clearManagerIndex();
      MemberIndexManager.getInstance().clearManagedMemberIndex();
      MemberIndexManager.getInstance().clearManagedMemberIndex_NoDBMember();
    }
    indexMgr.removeExplicitelyManagedGroup(managerId, group);

    clearMemberIsWorkerCache();
    // </HierarchyObsolete>
  }

  protected void updateMembers(Group group) {
    // Only the cached canManageContent flag is invalidated; membership itself is not changed here.
    for(Member member : group.getMemberSet()) {
      member.invalidateCanManageContent();
    }
  }
  
  protected void updateWorkspaces(Group group, boolean add) {
    // A null group or a group with no workspace leaves every workspace unchanged.
    if (group == null) {
      return;
    }
    
    Workspace ws = group.getWorkspace();
    if (ws == null) {
      return;
    }
    
    ws.updateGroupSet(group, add);
    ws.invalidateHasDBMember();
  }
  
  // Refreshes the workspaces of the group members and increments the workspaceInvalidationCounter
  protected void refreshWorkspacesMembers(Group group) {
    Set<Member> memberSet = group.getMemberSet();
    for (Member member : memberSet) {
      member.refreshWorkspaceSet();
    }
    workspaceInvalidationCounter += 1;
  }
  
  /**
   * Keys are DNs, lower-cased unless LDAP_CASE_SENSITIVE is set; the map is synchronized, but a
   * read followed by a write is not one atomic step.
   */
  protected static final Map<String, Group> dn2GroupMap = Collections.synchronizedMap(new HashMap<String, Group>());

  public static void addGroupInDnToGroupMap( String ldapDN, Group group ) {
    if ( Util.notEmpty( ldapDN ) ) {
      if (LDAP_CASE_SENSITIVE) {
        dn2GroupMap.put( ldapDN, group );
      } else {
        dn2GroupMap.put( ldapDN.toLowerCase(), group );
      }
    }
  }
  
  public static void updateDnToGroupMap( Group oldGroup, Group newGroup ){
    String oldLdapDN = oldGroup.getLdapDN();
    String newLdapDN = newGroup.getLdapDN();

    // Example: A owns "cn=x" and B changes its DN to "cn=x"; B is not indexed under it, a warning
    // is logged, and B's old DN is removed unless it also maps to A.
    Group groupFromDN = getGroupFromDN(newLdapDN);
    // When another group already owns the new DN, only the old DN is removed (unless it is the
    // owner's key) and the owner keeps the mapping.
    if (groupFromDN != null && !groupFromDN.getId().equals(newGroup.getId())) {
      logger.warn("Group '" + groupFromDN.getName() + "' (" + groupFromDN.getId() + ") is already referenced with LDAP DN '" + newLdapDN + "' in the ldap DN to Group index. Index will NOT be updated to reference Group '" + newGroup.getName() + "' (" + newGroup.getId() + ").");
      // Compared by reference, so the old DN is kept only when it maps to the very instance that
      // owns the new DN.
      if (getGroupFromDN(oldLdapDN) != groupFromDN) {
        removeGroupFromDnToGroupMap(oldLdapDN);
      }
    } else {
      removeGroupFromDnToGroupMap(oldLdapDN);
      // The group is read back from the channel by id, so the map holds whichever instance the
      // channel currently has rather than newGroup.
      addGroupInDnToGroupMap(newLdapDN, Channel.getChannel().getGroup(oldGroup.getId()));
    }
  }

  public static void removeGroupFromDnToGroupMap( String ldapDN ) {
    if ( Util.notEmpty( ldapDN ) ) {
      if (LDAP_CASE_SENSITIVE) {
        dn2GroupMap.remove( ldapDN );
      } else {
        dn2GroupMap.remove( ldapDN.toLowerCase() );
      }
    }
  }

  public static Group getGroupFromDN( String ldapDN ) {
    // A null or empty DN is never a key, so it yields null without a lookup.
    if ( Util.isEmpty( ldapDN ) ) {
      return null;
    }
    if (LDAP_CASE_SENSITIVE) {
      return dn2GroupMap.get( ldapDN );
    } else {
      return dn2GroupMap.get( ldapDN.toLowerCase() );
    }
  }
  
  // <HierarchyObsolete>
  protected void clearMemberIsWorkerCache() {
    MemberIndexManager.getInstance().clearIsWorker(null);
  }
  // </HierarchyObsolete>
}
