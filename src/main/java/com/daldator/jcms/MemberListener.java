/*
 * Keeps member-derived structures in step as members are created, updated or deleted, through two
 * paths. Store callbacks handle every Member; Hibernate post-insert, post-update and post-delete
 * callbacks handle DBMember rows. The store path maintains group member sets, workspace sets, the
 * login index, delegation holder sets and worker flags. Both paths end in updateManagers with an
 * operation code (0 create, 1 update, 2 delete), which refreshes the manager indexes in
 * MemberIndexManager and GroupIndexManager. On delete, members and groups whose declared manager
 * is the deleted member are updated in batch to drop that manager.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;

/**
 * {@link MemberListener} is intended to handle member API and Class Member specific callback when receiving Member
 * creation, deletion or update events.
 */
public class MemberListener extends BasicDBListenerStoreListener implements JcmsConstants {

    public static final String REVISION = "$Revision: 134984 $";

    private static final Logger LOGGER = Logger.getLogger(MemberListener.class);

    /**
     * Shared index singletons. This listener only adds, removes or clears entries in them.
     */
    private final MemberIndexManager MBR_INDEX_MGR = MemberIndexManager.getInstance();

    private final GroupIndexManager GRP_INDEX_MGR = GroupIndexManager.getInstance();

    @Override
    public void handleCreate(Storable obj, boolean loading) {
        Member mbr = (Member) obj;
        // Adds the member to each of its groups and their workspaces before refreshWorkspaceSet
        // runs.
        updateGroups(mbr, true);
        Member.indexLogin(mbr);
        updateDelegates(mbr, true);
        mbr.refreshWorkspaceSet();

        // A new member has no previous manager or group set, so null is passed for both old
        // values.
        updateManagers(mbr, null, mbr.getDeclaredManagerId(), null, mbr.getDeclaredGroupSet(), 0);
    }

    @Override
    public void handleCommitUpdate(Storable obj, Storable oldobj, boolean loading) {
        Member mbr = (Member) obj;
        Member oldMbr = (Member) oldobj;

        // The arrays are compared by reference. When they differ, the member is first removed from
        // every old group and then added to every new one, so a group in both arrays ends with the
        // member added.
        if (mbr.getGroups() != oldMbr.getGroups()) {
            updateGroups(oldMbr, false);
            updateGroups(mbr, true);
        }
        mbr.invalidateCanManageContent();

        // The old login entry is removed before the new one is added, and only when the login
        // changed, so the old login stops resolving to this member.
        if (!mbr.getLogin().equals(oldMbr.getLogin())) {
            Member.unindexLogin(oldMbr);
            Member.indexLogin(mbr);
        }

        // A difference in either delegate collection, the store members or the database ids,
        // triggers a full removal using the old member followed by an addition using the new one.
        if (!Util.isSameContent(mbr.getDelegateMemberSet(false), oldMbr.getDelegateMemberSet(false))
                || !Util.isSameContent(mbr.getDelegateMemberSetDBID(), oldMbr.getDelegateMemberSetDBID())) {
            updateDelegates(oldMbr, false);
            updateDelegates(mbr, true);
        }
        // Clears both the old and the new state, so a cached worker flag survives under neither
        // version.
        clearMemberIsWorker(oldMbr);
        clearMemberIsWorker(mbr);

        updateManagers(mbr, oldMbr.getDeclaredManagerId(), mbr.getDeclaredManagerId(), oldMbr.getDeclaredGroupSet(),
                mbr.getDeclaredGroupSet(), 1);
    }

    @Override
    public void handleDelete(Storable obj, boolean loading) {
        Member mbr = (Member) obj;

        // Undoes what handleCreate set up and also unassigns the member from every publication in
        // the channel.
        updateGroups(mbr, false);
        Member.unindexLogin(mbr);
        removeMemberFromPubRoleMap(mbr);
        updateDelegates(mbr, false);
        clearMemberIsWorker(mbr);

        // The current manager id is passed as the new value so that operation 2 removes the member
        // from that manager's index entry.
        updateManagers(mbr, null, mbr.getDeclaredManagerId(), null, mbr.getDeclaredGroupSet(), 2);
    }

    @Override
    public void onPostInsert(DBData obj, PostInsertEvent pit, boolean fromJSync) {
        if (obj instanceof DBMember) {
            DBMember mbr = (DBMember) obj;
            // Database members reach the manager indexes through this callback, with the same
            // create code the store path uses.
            updateManagers(mbr, null, mbr.getDeclaredManagerId(), null, mbr.getDeclaredGroupSet(), 0);
        }
    }

    @Override
    public void onPostUpdate(DBData obj, PostUpdateEvent put, boolean fromJSync) {
        if (obj instanceof DBMember) {
            DBMember mbr = (DBMember) obj;
            clearMemberIsWorker(mbr);

            // Previous declared manager id and declared groups, read from the old persisted state
            String oldManagerId = (String) put.getOldState()[27];
            // The old group ids arrive as one comma-separated string. It is split and resolved to
            // Group objects so it can be compared with the current declared groups.
            Set<Group> oldGroupSet = JcmsUtil.idCollectionToDataSet(
                    Util.splitToList((String) put.getOldState()[19], ","),
                    Group.class);
            // The old values are read from the event's old state because the entity already
            // carries the new ones.
            updateManagers(mbr, oldManagerId, mbr.getDeclaredManagerId(), oldGroupSet, mbr.getDeclaredGroupSet(), 1);
        }
    }

    @Override
    public void onPostDelete(DBData obj, PostDeleteEvent pdt, boolean fromJSync) {
        if (obj instanceof DBMember) {
            DBMember mbr = (DBMember) obj;
            clearMemberIsWorker(mbr);
            updateManagers(mbr, null, mbr.getDeclaredManagerId(), null, mbr.getDeclaredGroupSet(), 2);
        }
    }

    protected void removeMemberFromPubRoleMap(Member mbr) {
        Channel channel = Channel.getChannel();
        Set<Publication> pubSet = channel.getDataSet(Publication.class);
        for (Publication pub : pubSet) {
            pub.unassignMember(mbr);
        }
    }

    /**
     * With add true the member joins each group's member set and that group's workspace; with
     * false it leaves both. Null array entries are skipped, and a workspace where the member is
     * admin is not changed in the member's workspace set.
     */
    protected void updateGroups(Member mbr, boolean add) {
        Group[] groups = mbr.getGroups();
        if (Util.isEmpty(groups)) {
            return;
        }
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != null) {
                groups[i].updateMemberSet(mbr, add);
                Workspace ws = groups[i].getWorkspace();
                if (ws != null && !ws.isAdmin(mbr)) {
                    mbr.updateWorkspaceSet(ws, add);
                }
            }
        }
    }

    /**
     * Updates the delegation-holder set of every delegate, calling loaded store delegates
     * directly.
     */
    protected void updateDelegates(Member mbr, boolean add) {
        TreeSet<Member> s1 = mbr.getDelegateMemberSet(false);
        if (Util.notEmpty(s1)) {
            Iterator<Member> it = s1.iterator();
            while (it.hasNext()) {
                Member delegate = it.next();
                delegate.updateDelegationHolderSet(mbr, add);
            }
        }
        HashSet<String> s2 = mbr.getDelegateMemberSetDBID();
        if (Util.notEmpty(s2)) {
            Iterator<String> it2 = s2.iterator();
            while (it2.hasNext()) {
                String dbid = it2.next();
                // No need for BasicDBListener introspection since only ID are needed.
                DBMember delegate = new DBMember();
                // A database delegate is not loaded. A transient DBMember carries only the row id
                // parsed from the id string, and its id is cleared once updateDelegationHolderSet
                // returns.
                delegate.setRowId(HibernateUtil.getRowId(dbid));
                delegate.updateDelegationHolderSet(mbr, add);
                delegate.clearId();
            }
        }
    }

    protected void clearMemberIsWorker(Member mbr) {
        MBR_INDEX_MGR.clearIsWorker(mbr);
    }

    /**
     * <p>
     * {@link #updateManagers(Member, String, String, Set, Set, int)} is called when an action on a member occured.
     * <p>
     * Then, it updates the indexes that handle the manager relation: indexes which allow to know which data is managed
     * by a member and other way round.
     * <p>
     * Operations: 0 create, 1 update, 2 and 3 delete.
     */
    private void updateManagers(Member mbr, String oldManagerId, String newManagerId, Set<Group> oldGroupSet,
            Set<Group> newGroupSet, int operation) {

        // Managed members and groups only lose their manager while the Channel is available
        if ((operation == 2 || operation == 3)
                && Channel.getChannel().isAvailable()) {
            // Runs before the index entries below are cleared. While the channel is unavailable
            // this step is skipped, and members and groups keep the deleted member as their
            // declared manager.
            handleManagedMembersOnDelete(mbr);
            handleManagedGroupsOnDelete(mbr);
        }
        switch (operation) {
            case 0:
                // Only valid accounts are indexed under their declared manager. Database members
                // and store members go to separate indexes.
                if (mbr.isValidAccount()) {
                    if (mbr instanceof DBMember) {
                        MBR_INDEX_MGR.addExplicitelyManagedDBMember(mbr.getDeclaredManagerId(), mbr);
                    } else {
                        MBR_INDEX_MGR.addExplicitelyManagedMember(mbr.getDeclaredManagerId(), mbr);
                    }
                }
                break;
            case 1:
                if (mbr instanceof DBMember) {
                    // The member is removed under the old manager id and re-added under the new
                    // one only if it is still a valid account, so a member that stops being valid
                    // drops out of the index.
                    MBR_INDEX_MGR.removeExplicitelyManagedDBMember(oldManagerId, mbr);
                } else {
                    MBR_INDEX_MGR.removeExplicitelyManagedMember(oldManagerId, mbr);
                }
                if (mbr.isValidAccount()) {
                    if (mbr instanceof DBMember) {
                        MBR_INDEX_MGR.addExplicitelyManagedDBMember(newManagerId, mbr);
                    } else {
                        MBR_INDEX_MGR.addExplicitelyManagedMember(newManagerId, mbr);
                    }
                }
                break;
            case 2:
            case 3:
                // Removes the member from its manager's entry and then empties the entries it
                // holds as a manager, in both the database and store indexes.
                if (mbr instanceof DBMember) {
                    MBR_INDEX_MGR.removeExplicitelyManagedDBMember(newManagerId, mbr);
                } else {
                    MBR_INDEX_MGR.removeExplicitelyManagedMember(newManagerId, mbr);
                }
                // We also clear the member managed data for this member
                MBR_INDEX_MGR.clearExplicitelyManagedDBMemberIdSet(mbr.getId());
                MBR_INDEX_MGR.clearExplicitelyManagedMemberSet(mbr.getId());
                break;
            default:
                // no definite operation, nothing done
                break;
        }

        // Group manager entries are cleared only for code 2, so code 3 leaves them in place.
        if (operation == 2) {
            GRP_INDEX_MGR.clearExplicitelyManagedGroupSet(mbr);
        }

        // A changed manager id or group set clears both managed-member indexes entirely instead of
        // patching them. On create and delete the old values passed are null.
        boolean newManagerIdDifferentFromOld = !Util.isSameContent(oldManagerId, newManagerId);
        boolean newGroupsListDifferent = !Util.isSameContent(oldGroupSet, newGroupSet);
        if (newManagerIdDifferentFromOld || newGroupsListDifferent) {
            MBR_INDEX_MGR.clearManagedMemberIndex();
            MBR_INDEX_MGR.clearManagedMemberIndex_NoDBMember();
        }
    }

    private static void handleManagedMembersOnDelete(Member mbr) {
        // Get managed members. They lose their manager.
        Set<Member> managedSet = mbr.getManagedMemberSet();
        if (Util.isEmpty(managedSet)) {
            return;
        }

        // Keeps only the members whose declared manager has the same id as the deleted member.
        Set<Member> deletedMbrSet = managedSet.stream()
                .filter(mgdMbr -> JcmsUtil.isSameId(mgdMbr.getDeclaredManager(), mbr)).collect(Collectors.toSet());
        handleManagedData(mbr, deletedMbrSet);
    }

    private static void handleManagedGroupsOnDelete(Member mbr) {
        // Scans every group in the channel, so the cost grows with the number of groups.
        Set<Group> allGroupSet = Channel.getChannel().getDataSet(Group.class);
        Set<Group> managedGroupSet = allGroupSet.stream()
                .filter(grp -> JcmsUtil.isSameId(grp.getDeclaredManager(), mbr)).collect(Collectors.toSet());
        handleManagedData(mbr, managedGroupSet);
    }

    private static void handleManagedData(Member deletedMbr, Set<? extends Data> dataSet) {
        if (Util.isEmpty(dataSet)) {
            return;
        }

        // Updates are flagged as a batch operation
        Map<String, Object> dataOptions = Util.getHashMap("isBatchOperation", true);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(MessageFormat.format(
                    "Remove declaredManager {0} on {1} datas (Members or Groups) (which then need an update).",
                    JcmsUtil.dataToString(deletedMbr), Util.getSize(dataSet)));
        }
        // Entries that are neither Member nor Group are skipped, and each update works on
        // getUpdateInstance() instead of the stored object. For a member, the extra data map is
        // replaced by a copy before the flowchart-manager key is removed, so the map returned by
        // getExtraDataMap is left as it was.
        dataSet.forEach(dt -> {
            if (!(dt instanceof Member) && !(dt instanceof Group)) {
                return;
            }

            // Define the Data to update as being this one
            Data dataToUpdate = dt.getUpdateInstance();
            // Clear the manager
            if (dt instanceof Member) {
                ((Member) dataToUpdate).setExtraDataMap(
                        ((Member) dataToUpdate).getExtraDataMap() != null
                                ? new HashMap<>(((Member) dataToUpdate).getExtraDataMap())
                                : new HashMap<>());
                ((Member) dataToUpdate).removeExtraData("extra.Member.flowchart.manager");
                ((Member) dataToUpdate).setDeclaredManager(null);
                ((Member) dataToUpdate).setDeclaredManagerDBID(null);
            } else if (dt instanceof Group) {
                ((Group) dataToUpdate).setDeclaredManager(null);
                ((Group) dataToUpdate).setDeclaredManagerDBID(null);
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(MessageFormat.format("Remove declaredManager {0} on {1}", JcmsUtil.getId(deletedMbr),
                        JcmsUtil.dataToString(dt)));
            }

            // Perform the update with the batch operation option
            dataToUpdate.performUpdate(null, dataOptions);
        });
    }

}
