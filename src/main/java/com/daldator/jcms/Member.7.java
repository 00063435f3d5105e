package com.daldator.jcms;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.calendar.AbstractCalendarEvent;
import com.daldator.jcms.calendar.CalendarEventInterface;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.member.MemberDeleteManager;
import com.daldator.jcms.member.MemberSecurityEnforcer;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.LangProperty;
import com.daldator.util.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.log4j.Logger;

/**
 * CMS User Account.
 */
public class Member extends Data implements EditableData {

    protected boolean             isAdmin      = false;
    protected Notification        notification;

    /**
     * Check the license limit matching the kind of this account (guest, DB member or member).
     */
    private ControllerStatus checkLimit() {
        ControllerStatus status = ControllerStatus.OK;
        // Only active accounts (account and not disabled) count against a limit. Any other member
        // returns OK.
        if (isAccount() && !isDisabled()) {
            String msgProp;
            // Guest is tested first, so a guest that is also DB data is counted against the guest
            // limit.
            if (isGuest()) {
                status = channel.getLimitController().checkGuestLimit(true);
                msgProp = "msg.limit.guest";
            } else if (isDBData()) {
                status = channel.getLimitController().checkDBMemberLimit(true);
                msgProp = "msg.limit.dbmbr";
            } else {
                status = channel.getLimitController().checkMemberLimit(true);
                msgProp = "msg.limit.mbr";
            }
            if (status.hasFailed()) {
                // The limit controller's own status is replaced, so the message names the account
                // kind and the version instead.
                status = new ControllerStatus(3);
                status.setProp(msgProp, channel.getJcmsInfo().getVersion());
            }
        }
        return status;
    }

    /**
     * Return an error status if a field mapped from LDAP differs between the given member and this member.
     */
    private ControllerStatus forbidLDAPFieldsUpdate(Member member) {
        // A field is locked when its ldap.mapping property is non-empty. Null values compare as
        // empty, so null and "" count as unchanged.
        if (Util.notEmpty(channel.getProperty("ldap.mapping.organization", ""))
                && !Util.isSameContent(Util.getString(member.getOrganization(), ""), Util.getString(getOrganization(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.organization"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.mail", ""))
                && !Util.isSameContent(Util.getString(member.getEmail(), ""), Util.getString(getEmail(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.mail"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.address", ""))
                && !Util.isSameContent(Util.getString(member.getAddress(), ""), Util.getString(getAddress(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.addr"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.locality", ""))
                && !Util.isSameContent(Util.getString(member.getLocality(), ""), Util.getString(getLocality(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.locality"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.f-name", ""))
                && !Util.isSameContent(Util.getString(member.getFirstName(), ""), Util.getString(getFirstName(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.f-name"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.postalCode", ""))
                && !Util.isSameContent(Util.getString(member.getPostalCode(), ""), Util.getString(getPostalCode(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.postalCode"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.info", ""))
                && !Util.isSameContent(Util.getString(member.getInfo(), ""), Util.getString(getInfo(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.info"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.salut", ""))
                && !Util.isSameContent(Util.getString(member.getSalutation(), ""), Util.getString(getSalutation(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.salut"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.job", ""))
                && !Util.isSameContent(Util.getString(member.getJobTitle(), ""), Util.getString(getJobTitle(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.job"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.mobile", ""))
                && !Util.isSameContent(Util.getString(member.getMobile(), ""), Util.getString(getMobile(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.mobile"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.name", ""))
                && !Util.isSameContent(Util.getString(member.getName(), ""), Util.getString(getName(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.name"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.department", ""))
                && !Util.isSameContent(Util.getString(member.getDepartment(), ""), Util.getString(getDepartment(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.department"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.phone", ""))
                && !Util.isSameContent(Util.getString(member.getPhone(), ""), Util.getString(getPhone(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.phone"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.postOfficeBox", ""))
                && !Util.isSameContent(Util.getString(member.getPoBox(), ""), Util.getString(getPoBox(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.poBox"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.street", ""))
                && !Util.isSameContent(Util.getString(member.getStreet(), ""), Util.getString(getStreet(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.street"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.region", ""))
                && !Util.isSameContent(Util.getString(member.getRegion(), ""), Util.getString(getRegion(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.adm.mbr-edit.lbl.region"));
            return cs;
        }
        if (Util.notEmpty(channel.getProperty("ldap.mapping.country", ""))
                && !Util.isSameContent(Util.getString(member.getCountry(), ""), Util.getString(getCountry(), ""))) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.ldap-field", new LangProperty("ui.com.lbl.country"));
            return cs;
        }
        // Only the first changed locked field is reported, in the order checked here.
        return ControllerStatus.OK;
    }

    //=================================================
    //
    // Static Methods
    //
    //=================================================

    /**
     * Return {@code ControllerStatus#OK} if current member
     * can reference this group into the member rights definition. Check
     * current member accessibility to that group or if current member has
     * the ACL on ws/group workspace. Otherwise, return an errors status.
     *
     * @param member the current member
     * @param group  the group to test
     * @param model  the member model
     * @param checkConflict enable the conflict check
     */
    public static ControllerStatus checkMemberGroupModification(Member member,
                                                                Group group,
                                                                Member model,
                                                                boolean checkConflict) {
        // Public callers always require the group itself to be readable by the member.
        return checkMemberGroupModification(member, group, true, model, checkConflict);
    }

    /**
     * Return {@code ControllerStatus#OK} if current member
     * can reference this group into the member rights definition. Check
     * current member accessibility to that group. If current member is global
     * admin then allow. If current member is in workgroup admin then allow too.
     * Otherwise, return an errors status.
     *
     * @param member       the current member
     * @param group        the group to test
     * @param mustReadable the group must be readable by the member
     * @param model  the member model
     * @param checkConflict enable the conflict check
     */
    private static ControllerStatus checkMemberGroupModification(Member member,
                                                                Group group,
                                                                boolean mustReadable,
                                                                Member model,
                                                                boolean checkConflict) {
        // A null member is refused. Past the admin check, group must not be null.
        if (member == null) {
            return ControllerStatus.FORBIDDEN;
        }
        // global admin has right on anything
        if (member.isAdmin()) {
            return ControllerStatus.OK;
        }

        // Check if the member has access to this group
        if (mustReadable && !group.canBeReadBy(member)) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.group-read");
            return cs;
        }

        Map<String, Object> context = AccessControlUtil.getContext(null, "data", model);
        boolean hasUserEditRight = member.checkAccess("admin/users/member", context);
        boolean hasDbmbrEditRight = member.checkAccess("admin/users/dbmember", context);
        // Despite its name, this flag means "has user-edit rights on the model". The dbmember
        // right counts only when the model is a DBMember.
        boolean isGlobalAdmin = hasUserEditRight || (hasDbmbrEditRight && (model instanceof DBMember));

        // Check group acl ? Cannot handle group that exist out of workgroup or which are external (acl only)
        if (isGlobalAdmin && group.getWorkspace() == null && group.getAccessControlList() != null && group.getAccessControlList().isAdminOnly()) {
            ControllerStatus cs = new ControllerStatus(3);
            cs.setProp("ui.adm.mbr-edit.msg.field-op.group-acl", group.getName(member.getLanguage()));
            return cs;
        }

        // If current member is not global admin, check for admin-ws/member-edit or admin-ws/users/member
        // on workspace or workspace acl
        // Do not allow to manage group that are not part of a workspace (external acl...)

        if (!isGlobalAdmin) {
            if (group.getWorkspace() != null) {
                context = AccessControlUtil.getContext(group.getWorkspace());
                boolean hasWorksaceMemberAdmin = member.isAdmin(group.getWorkspace()) || member.checkAccess("admin-ws/member-edit", context) || member.checkAccess("admin-ws/users/member", context);

                // Check group acl ?
                if (group.getAccessControlList() != null) {
                    // With or without a group ACL, a member lacking workspace member rights is
                    // refused. Only the message differs.
                    if (!hasWorksaceMemberAdmin) {
                        ControllerStatus cs = new ControllerStatus(3);
                        cs.setProp("ui.adm.mbr-edit.msg.field-op.group-acl", group.getName(member.getLanguage()));
                        return cs;
                    }
                } else if (!hasWorksaceMemberAdmin) {
                    // Cannot reference a group of a workspace we do not have admin rights
                    ControllerStatus cs = new ControllerStatus(3);
                    cs.setProp("ui.adm.mbr-edit.msg.field-op.group-ws", group.getName(member.getLanguage()), group.getWorkspace().getTitle(member.getLanguage()));
                    return cs;
                }
            } else {
                // Check to allow member having only member-edit without being global admin to reference global group is allowed by preference member.rights.allow-global-group-wsadmin

                if (!channel.getBooleanProperty("member.rights.allow-global-group-wsadmin", true)) {
                    ControllerStatus cs = new ControllerStatus(3);
                    cs.setProp("ui.adm.mbr-edit.msg.field-op.group-global", group.getName(member.getLanguage()));
                    return cs;
                } else if (group.getAccessControlList() != null && group.getAccessControlList().isAdminOnly()) {
                    ControllerStatus cs = new ControllerStatus(3);
                    cs.setProp("ui.adm.mbr-edit.msg.field-op.group-acl", group.getName(member.getLanguage()));
                    return cs;
                } else if (mustReadable && !JcmsUtil.isSameId(channel.getGuestGroup(), group)) {
                    // Only the guest group may be referenced directly as a global group
                    ControllerStatus cs = new ControllerStatus(3);
                    cs.setProp("ui.adm.mbr-edit.msg.field-op.group-global", group.getName(member.getLanguage()));
                    return cs;
                } else {
                    // Check here if current member admin at least on one workspace
                    boolean hasAnyMemberEdit = member.isWorkAdmin();
                    if (!hasAnyMemberEdit) {
                        Iterator<Workspace> itWS = member.getWorkspaceSet().iterator();
                        while (itWS.hasNext()) {
                            Workspace ws = itWS.next();
                            context = AccessControlUtil.getContext(ws);
                            if (member.checkAccess("admin-ws/member-edit", context) || member.checkAccess("admin-ws/users/member", context)) {
                                hasAnyMemberEdit = true;
                                break;
                            }
                        }
                    }
                    if (!hasAnyMemberEdit) {
                        ControllerStatus cs = new ControllerStatus(3);
                        cs.setProp("ui.adm.mbr-edit.msg.field-op.group-global", group.getName(member.getLanguage()));
                        return cs;
                    }
                }

            }
        }

        if (checkConflict) {
            // Also check ancestors

            // Only check new created group and not already existing group
            Set<Group> setAncestorToCheck = new TreeSet<Group>();
            Set<Group> setAncestor = group.getAncestorSet(false);

            // A member with no model or no id has no existing groups yet, so every ancestor is new
            // to it and must be checked.
            if (model == null || model.getId() == null) {
                // new member: all ancestors must be checked
                setAncestorToCheck.addAll(setAncestor);
            } else {
                // Check model group
                // Check if model has the group in rights or if the
                // group is already an ancestor
                if (Util.arrayContains(model.getDeclaredGroups(), group)) {
                    // Need to compare old group declared and new group declared

                    Member clone = (model instanceof DBMember) ? new DBMember(model) : new Member(model);
                    clone.removeGroup(group);
                    clone.getGroupSet(); // Init temporaire pour faire le get note sur le set
                    // The clone is a temporary copy and is evicted so the session does not keep
                    // it. Its group set is read before eviction.
                    HibernateUtil.evict(clone);

                    Set<Group> subSet = Util.subSet(model.getGroupSet(), clone.getGroupSet());
                    // A null result adds nothing, which leaves no ancestor to check.
                    if (subSet != null) {
                        setAncestorToCheck.addAll(subSet);
                    }
                } else {
                    // If model does not have a rights on the workspace, in
                    // must check with the ancestor that model may have
                    // already
                    Set<Group> subSet = Util.subSet(setAncestor, model.getGroupSet());
                    if (subSet != null) {
                        setAncestorToCheck.addAll(subSet);
                    }
                }
            }

            Iterator<Group> itAnc = setAncestorToCheck.iterator();
            while (itAnc.hasNext()) {
                Group anc = itAnc.next();
                // Ancestors are checked with mustReadable false and checkConflict false. An
                // ancestor is not required to be readable, and this check does not recurse into
                // the ancestor's own ancestors.
                ControllerStatus cs = checkMemberGroupModification(member, anc, false, model, false);
                if (cs.hasFailed()) {
                    // Return the first failure
                    return cs;
                }
            }
        }

        return ControllerStatus.OK;
    }

    /**
     * The signature is the same whatever the HashMap iteration order, because entries are sorted.
     * For example, {b=R2, a=R1} gives "a: R1, b: R2", using each value's toString. A null map
     * gives "", and each value must be non-null.
     */
    static String getRightsSignature(HashMap<String, DataRight> h) {
        String sign;
        if (h == null) {
            sign = "";
        } else {
            Set<String> set = new TreeSet<String>();
            for (Map.Entry<String, DataRight> entry : h.entrySet()) {
                set.add(entry.getKey() + ": " + entry.getValue().toString());
            }
            sign = Util.join(set, ", ");
        }
        return sign;
    }

    @Override
    protected void performBeforeWrite(int code, Member author, Map params) {
        super.performBeforeWrite(code, author, params);
        // For write codes 0 and 1, a contact never keeps a declared manager.
        if ((code == 0 || code == 1) && isContact() && getDeclaredManager() != null) {
            setDeclaredManager(null);
        }

        // A "*" password is replaced by a generated external password only when the enforcer
        // allows it. Otherwise "*" is written as is.
        if ("*".equals(getPassword()) && MemberSecurityEnforcer.canGenerateExternalPassword()) {
            setPassword(MemberSecurityEnforcer.newRandomExternalPassword());
        }

    }

    @Override
    public void performUpdate(Member author, Map params) {
        // The initials color is reset before the update is written.
        MemberInitialsManager.getInstance().resetInitialsColor(this);
        super.performUpdate(author, params);
    }

    /**
     * Delete this member. If the {@link MemberDeleteManager#isAsyncDeleteEnabled()
     * asynchronous delete of member data is enabled}, the deletion is requested from the
     * {@link MemberDeleteManager}. Otherwise it is deleted synchronously.
     */
    public CompletableFuture<Void> performDeleteAsync(Member author, Map<String, ?> params) {
        if (MemberDeleteManager.getInstance().isAsyncDeleteEnabled()) {
            // In this branch performDelete is never called here. The manager decides how the
            // deletion runs, and the returned future completes on its schedule.
            return MemberDeleteManager.getInstance().requestMemberDeletion(author, this, params);
        }
        // synchronous delete
        performDelete(author, params);
        // The delete has already finished by this point, so callers get a future that is already
        // complete. Any exception from performDelete reaches the caller directly rather than
        // through the future.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * This uses the MemberDeleteManager logger category, so enabling that category also shows
     * these wait messages.
     */
    private static final Logger MBR_DELETE_MGR_LOGGER = Logger.getLogger(MemberDeleteManager.class);

    /**
     * If {@link MemberDeleteManager#isAsyncDeleteEnabled()}, the Member is deleted asynchronously,
     * so we have to wait for completion of the delete.
     */
    private void performDeleteAsyncAndWait(Member writer, Map params) {
        CompletableFuture<Void> deleteFuture = performDeleteAsync(writer, params);

        long awaitDeletionMaxTimeoutMillis = MemberDeleteManager.getInstance().getAsyncDeleteMaxTimeout();

        try {
            // A timeout of zero or less means wait without limit. For example, a timeout of 5000
            // waits at most five seconds.
            if (awaitDeletionMaxTimeoutMillis <= 0) {
                if (MBR_DELETE_MGR_LOGGER.isTraceEnabled()) {
                    MBR_DELETE_MGR_LOGGER.trace("Wait indefinitely for completion of asynchronous delete of Member " + JcmsUtil.dataToString(this) + " requested by " + JcmsUtil.dataToString(writer));
                }
                deleteFuture.get();
            } else {
                if (MBR_DELETE_MGR_LOGGER.isTraceEnabled()) {
                    MBR_DELETE_MGR_LOGGER.trace("Wait " + awaitDeletionMaxTimeoutMillis + "ms for completion of asynchronous delete of Member " + JcmsUtil.dataToString(this) + " requested by " + JcmsUtil.dataToString(writer));
                }
                deleteFuture.get(awaitDeletionMaxTimeoutMillis, TimeUnit.MILLISECONDS);
            }
            if (MBR_DELETE_MGR_LOGGER.isTraceEnabled()) {
                MBR_DELETE_MGR_LOGGER.trace("Wait is over. Member " + JcmsUtil.dataToString(this) + " was deleted following request of " + JcmsUtil.dataToString(writer));
            }
        } catch (TimeoutException | CancellationException | ExecutionException | InterruptedException e) {
            MBR_DELETE_MGR_LOGGER.debug("Exception occured while waiting for result of asynchronous delete of Member " + JcmsUtil.dataToString(this) + " requested by " + JcmsUtil.dataToString(writer), e);
        }
    }

    public static final String EXTRADBDATA_LAST_LOGIN_TIME = "jcms.last-login-time";

    @Override
    public void performDelete(Member author, Map params) {
        // The "Member.ASYNC_DELETE" parameter can only turn asynchronous delete off. It is ignored
        // when the manager has async delete disabled, and it falls back to the manager's setting
        // when it is absent or when params is null.
        if (MemberDeleteManager.getInstance().isAsyncDeleteEnabled()
                && (params != null ? Util.toBoolean(params.get("Member.ASYNC_DELETE"), MemberDeleteManager.getInstance().isAsyncDeleteEnabled()) : MemberDeleteManager.getInstance().isAsyncDeleteEnabled())) {
            // asynchronously delete of member
            performDeleteAsyncAndWait(author, params);
            return;
        }

        // else: synchronously delete member

        // delete reader tracks and preferences associated with this member
        deleteMemberData(author, params);
        // Each cleanup step is committed and its session closed before the next one begins. A
        // failure in a later step therefore cannot roll back earlier steps, and the member record
        // is only removed after every reference to it has been handled.
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // Remove attendee from all attended calendar events
        removeMemberAttendeeCalendarEvent(author, params);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        JcmsSessionTracker.removeMemberFromSessionTracker(this);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // remove user content of this member

        handleDeleteMemberUserContent(getId());

        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // reassign publications of this member
        reassignMemberPubs(author, params);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // Update rights referencing this member
        updateRights(author, params);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // Delete photo of the member
        removeAllPhotos(true);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        removeFromAllDelegation(author, params);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.beginTransaction();

        // The member record itself is deleted last, after all references to it have been cleaned.
        super.performDelete(author, params);
    }

    /**
     * Remove this member from all calendar event where this member is attendee.
     */
    protected void removeMemberAttendeeCalendarEvent(Member writer, Map params) {
        // Only events where this member is an attendee are selected.
        Iterator it = channel.select(channel.getAllDataSet(CalendarEventInterface.class), AbstractCalendarEvent.getCalendarEventAttendeeSelector(this, false), null).iterator();
        while (it.hasNext()) {
            CalendarEventInterface ce = (CalendarEventInterface) it.next();
            CalendarEventInterface ceUpd = (CalendarEventInterface) ((Data) ce).getUpdateInstance();
            // An event with no update instance is skipped and keeps this member as attendee.
            if (ceUpd != null) {
                ceUpd.removeAttendee(this);
                ((Data) ceUpd).performUpdate(writer, params);
            }
        }
    }

    /**
     * Clean up the data associated with this member.
     */
    protected void deleteMemberData(Member writer, Map params) {
        // Delete reader tracker of this member
        ReaderTrackerManager.getInstance().removeAllReaderTracker(this, true);

        // Delete member Preferences
        MemberPreferenceManager.getInstance().removeAllPreferences(this);

        // Remove Subscription of this member
        if (notification != null) {
            // A member with no notification has no subscription to delete.
            notification.performDelete(writer, params);
        }
    }

}
