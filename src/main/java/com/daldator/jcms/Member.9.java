package com.daldator.jcms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.DBMemberQueryUtil;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.TTCardManager;
import com.daldator.util.Util;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class Member extends Data implements EditableData {

    private static final MemberIndexManager         indexMgr = MemberIndexManager.getInstance();

    protected boolean                 isAdmin             = false;

    /**
     * Info: use getter and setter.
     */
    protected Member                  declaredManager;

    protected String                  declaredManagerDBID;

    public boolean                    isAssistedBy(Member memb) {
        if (memb == null) {
            return false;
        }
        // Identity comparison, so a different instance with the same id is not considered the
        // assistant.
        return memb == getAssistant();
    }

    /**
     * Returns the declared manager of this member. Equivalent to
     * <code>getDeclaredManager(true)</code>.
     * 
     * @see #getDeclaredManager(boolean)
     * @see #getManager()
     */
    public Member getDeclaredManager() {
        return getDeclaredManager(true);
    }
    
    /**
     * Precedence is the in-memory manager, then the DB id, then the legacy extra-data value.
     */
    public String getDeclaredManagerId() {
        if (declaredManager != null) {
            return declaredManager.getId();
        } else if (Util.notEmpty(declaredManagerDBID)) {
            return declaredManagerDBID;
        } else if (channel.supportFlowChartBackwardCompatibility()) {
            return getExtraData("extra.Member.flowchart.manager");
        } else {
            return null;
        }
    }

    /**
     * The declared manager is the manager explicitly declared with
     * {@link #setDeclaredManager(Member)} or
     * {@link #setDeclaredManagerDBID(String)}.<br>
     * It automatically opens the explicit manager
     * when there is a declaredManagerDBID set.<br>
     * <br>
     * You usually prefer to call {@link #getManager()} for getting the current
     * manager of the member, knowing that in JCMS, the manager can automatically
     * be computed based on member's group if the declared manager is not set.
     * 
     * @param isDBIDEnabled
     *            if true, it allows this getter to open and instantiate DBData
     *            manager object.
     * @return the {@link Member} object being the declared manager
     * @see #getDeclaredManager()
     * @see #getManager()
     */
    public Member getDeclaredManager(boolean isDBIDEnabled) {
        if (declaredManager != null) {
            return declaredManager;
        }

        // The legacy extra-data manager is read only when no DB id is set. A hit is stored through
        // setDeclaredManager, so later calls return early.
        if (channel.supportFlowChartBackwardCompatibility() && Util.isEmpty(declaredManagerDBID)) {
            Member manager = channel.getMember(getExtraData("extra.Member.flowchart.manager"));
            if (manager != null) {
                setDeclaredManager(manager);
                return manager;
            }
        }

        // With isDBIDEnabled false, a manager known only by DB id yields null.
        if (isDBIDEnabled && Util.notEmpty(declaredManagerDBID)) {
            return channel.getMember(declaredManagerDBID);
        }
        return null;
    }

    /**
     * A DB member is never held as an object, only by id. Setting a non-DB manager leaves any
     * stored DB id in place, but the object field is read first by the getters.
     */
    public void setDeclaredManager(Member manager) {
        if (manager == null) { // reset
            declaredManager = null;
            declaredManagerDBID = null;
        } else if (manager instanceof DBData) {
            // DB managers are kept by id only
            setDeclaredManagerDBID(manager.getId());
        } else {
            declaredManager = manager;
        }
    }

    public String getDeclaredManagerDBID() {
        return declaredManagerDBID;
    }

    public void setDeclaredManagerDBID(String declaredManagerDBID) {
        this.declaredManagerDBID = declaredManagerDBID;
        // An empty or null id leaves an existing in-memory manager untouched.
        if (Util.notEmpty(this.declaredManagerDBID)) {
            this.declaredManager = null;
        }
    }

    /**
     * Returns the current manager of this member, equivalent to
     * <code>getManager(null)</code>.
     * 
     * @see #getManager(DataSelector)
     * @see #getDeclaredManager()
     */
    public Member getManager() {
        return getManager(null);
    }

    /**
     * Returns the 1st manager found for a member, the 1st found using the
     * {@link #getDeclaredManager()} if not null, if not says the 1st found
     * manager returned by {@link Group#getDeclaredManager()} for the 1st group
     * which has a manager. To be more accurate, the 1st group found which has a
     * manager which is not the same member as this member.
     * 
     * @param selector
     *            a selector with a
     *            {@link DataSelector#isSelected(com.daldator.jcms.Data)} filter
     *            accepting managers. If not null the selector filter method
     *            will be called on each potential manager and the 1st one being
     *            selected will be returned (if any).
     */
    public Member getManager(DataSelector selector) {

        //
        // Check declared manager of that member
        //
        if (declaredManager != null || Util.notEmpty(declaredManagerDBID)) {
            // If the selector rejects the declared manager, the search continues through the
            // groups instead of returning null.
            Member manager = getDeclaredManager();
            if (selector == null || selector.isSelected(manager)) {
                return manager;
            }
        }

        //
        // Compute set of groups
        // This covers the use case where no explicit manager has been set to the
        // member.
        // From the declared groups: we go UP in organization to find the first
        // manager
        //
        HashSet<Group> setOfGroup = Util.getHashSet(getDeclaredGroups());

        Member result = findManager(channel.getOrganizationRootGroup(), setOfGroup, selector);

        return result;
    }

    /**
     * Tries to find the manager among the (declared) membership list. Recursive
     * algorithm to access all ancestor: if necessary finds a manager among all
     * ancestor set of other declared groups.
     */
    private Member findManager(Group groupRoot, Set<Group> setOfGroups, DataSelector selector) {
        if (groupRoot == null) {
            return null;
        }

        if (Util.isEmpty(setOfGroups)) {
            return null;
        }

        Set<Group> setOfParent = new HashSet<Group>();
        for (Group currentGroup : setOfGroups) {
            // Groups outside the organization subtree are neither checked nor climbed from.
            if (!currentGroup.isAncestor(groupRoot)) {
                // do not scan if not in sub-tree of groupRoot
                continue;
            }
            Member manager = currentGroup.getDeclaredManager();
            // A group whose manager is this member is skipped. A manager of their own group
            // therefore gets the manager of a parent group instead.
            if (manager != null && !JcmsUtil.isSameId(manager, this) && (selector == null || selector.isSelected(manager))) {
                return manager;
            }

            // Current group does not have the awaiting manager
            // Adds is parent(s) to the set of groups to scan later
            if (currentGroup.getParentSet() != null) {
                setOfParent.addAll(currentGroup.getParentSet());
            }
        }

        // Climbs one level per call, so managers of nearer ancestors win over farther ones.
        // Recursion stops when no parent is left to scan, which is the empty-set check above.
        Member mgr = findManager(groupRoot, setOfParent, selector);
        if (mgr != null) {
            return mgr;
        }

        // Manager not found
        return null;
    }

    /**
     * Checks if this member is an explicit manager of a group, of a member or
     * of a DB member.
     * 
     * @return true if it is a manager
     * @see #getManager()
     * @see #getDeclaredManager()
     * @see #getManagedMemberSet()
     */
    @JsonIgnore
    public boolean isAManager() {

        //
        // Filter standard "group" manager definition (to avoid instantiation of
        // other indexes)
        //
        if (GroupIndexManager.getInstance().isExplicitGroupManager(this)) {
            return true;
        }

        //
        // Filter for "member" manager which has been explicitly declared
        //
        if (indexMgr.isExplicitMemberManager(this)) {
            return true;
        }

        //
        // Filter for "dbMember" manager which has been explicitly declared
        //
        if (indexMgr.isExplicitDBMemberManager(this)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true when this member can be considered as a manager of a group.
     * 
     * @return false when the group is null or when this member is not a
     *         manager, otherwise returns the result of
     *         {@link Group#isManagedBy(Member)}
     * @see Group#isManagedBy(Member)
     */
    public boolean isManagerOf(Group group) {
        if (group == null) {
            return false;
        }
        // The index-based isAManager check runs before the group lookup and lets non-managers
        // return early.
        if (!isAManager()) {
            return false;
        }
        return group.isManagedBy(this);
    }

    /*************************************************************
     * Managed Members
     *************************************************************/
    static final Set<String> MANAGED_MEMBER_SET_EMPTY = Collections.unmodifiableSet(new HashSet<>());

    /**
     * Returns the list of accessible members through <b>this</b> manager. Those
     * member are active valid accounts.
     * 
     * @return if null it means the managed members set cannot be resolved since
     *         the organization group set is not defined. So a value of
     *         <code>null</code> cannot be considered as the same as an empty
     *         collection.
     */
    public Set<Member> getManagedMemberSet() {
        return getManagedMemberSet(true);
    }

    public Set<Member> getManagedMemberSet(boolean includeDBMember) {

        // Optimization: if the organization groups haven't been defined, it
        // makes no sense to look for managed members
        Group organizationRoot = channel.getOrganizationRootGroup();
        // Null signals an undefined organization and must not be treated as an empty set.
        if (organizationRoot == null) {
            return null;
        }

        //
        // Optimization: skip computation when the member is not a manager
        //
        if (!isAManager()) {
            // Non-managers get an empty set without reading or writing the managed-member cache.
            return Util.emptyTreeSet();
        }

        //
        // Check if managed member set is already defined
        //
        Set<String> managedIdMemberSet = includeDBMember ? indexMgr.getManagedMemberSet(this) : indexMgr
                .getManagedMemberSet_NoDBMember(this);
        // An empty result is cached as this exact shared instance, so it is compared by identity.
        // A null or other empty set means nothing is cached yet and falls through to a full
        // recomputation.
        if (managedIdMemberSet == MANAGED_MEMBER_SET_EMPTY) {
            return Util.emptyTreeSet();
        } else if (Util.notEmpty(managedIdMemberSet)) {
            return JcmsUtil.idCollectionToDataSet(managedIdMemberSet, Member.class);
        }

        // Sorted by name. Members that the comparator ranks as equal are kept only once.
        Set<Member> result = new TreeSet<Member>(getNameComparator());
        getManagedMemberSetVisitor(result, organizationRoot, includeDBMember);

        //
        // Adds explicit managed members
        //
        Set<Member> explicitMemberSet = indexMgr.getExplicitelyManagedMemberSet(this);
        if (explicitMemberSet != null) {
            result.addAll(explicitMemberSet);
        }

        if (includeDBMember) {
            // DB members whose declared manager id is this member are added regardless of their
            // groups.
            result.addAll(HibernateUtil.query(DBMember.class, "declaredManagerId", getId()));
        }

        // Self
        result.remove(this);

        // Results are cached separately with and without DB members. An empty result is stored as
        // MANAGED_MEMBER_SET_EMPTY, so a non-manager with nobody to manage is not recomputed on
        // the next call.
        Set<String> idResult = JcmsUtil.dataCollectionToIdSet(result);
        if (Util.notEmpty(idResult)) {
            if (includeDBMember) {
                indexMgr.setManagedMemberSet(this, idResult);
            } else {
                indexMgr.setManagedMemberSet_NoDBMember(this, idResult);
            }
        } else {
            if (includeDBMember) {
                indexMgr.setManagedMemberSet(this, MANAGED_MEMBER_SET_EMPTY);
            } else {
                indexMgr.setManagedMemberSet_NoDBMember(this, MANAGED_MEMBER_SET_EMPTY);
            }
        }

        return result;
    }

    private void getManagedMemberSetVisitor(Set<Member> managedMemberSet, Group group, boolean includeDBMember) {

        if (group == null) {
            return;
        }

        // A managed group contributes its valid declared members that have no declared manager or
        // have this member as manager. Members explicitly assigned to someone else are excluded.
        if (isManagerOf(group)) {
            //
            // Add the valid declared members of this group which have no
            // other declared manager
            //
            group.getDeclaredMemberSet().stream()
                    .filter(m -> m.isValidAccount())
                    .filter(m -> m.getDeclaredManager() == null || JcmsUtil.isSameId(m.getDeclaredManager(), this))
                    .forEach(m -> managedMemberSet.add(m));

            if (includeDBMember) {

                Criteria criteria = HibernateUtil.getSession().createCriteria(DBMember.class);

                criteria.add(DBMemberQueryUtil.getUsageCriterion(0));
                criteria.add(DBMemberQueryUtil.getEnabledCriterion(true));
                criteria.add(DBMemberQueryUtil.getGroupCriterion(Util.getHashSet(new Group[]{group}), false));
                // The DB-side equivalent of the member filter above: enabled DB members of this
                // group without a declared manager or managed by this member.
                criteria.add(Restrictions.or(DBMemberQueryUtil.getHasDeclaredManagerCriterion(false),
                        DBMemberQueryUtil.getDeclaredManagerCriterion(this)));

                managedMemberSet.addAll(criteria.list());
            }
        } else {
            //
            // Not managed by me: add explicit manager if it's directly managed
            // by this member
            //
            Member manager = group.getDeclaredManager();
            // From a group this member does not manage, only that group's manager is added, and
            // only when that manager's own resolved manager is this member.
            if (manager != null && JcmsUtil.isSameId(manager.getManager(), this)) {
                managedMemberSet.add(manager);
            }
        }

        Set<Group> children = group.getChildrenSet();
        if (children == null) {
            return;
        }

        for (Group child : children) {
            // Every descendant is visited. A group reachable through several parents is visited
            // again, and the set absorbs the duplicates.
            getManagedMemberSetVisitor(managedMemberSet, child, includeDBMember);
        }
    }

    /**
     * Null means the member has no groups. Without an organization root the result is an empty
     * set.
     */
    public Set<Group> getOrganizationGroupSet() {
        if (Util.isEmpty(getGroups())) {
            return null;
        }
        Group organizationRoot = channel.getOrganizationRootGroup();
        Set<Group> groupSet = new HashSet<Group>();
        if (organizationRoot != null) {
            Set<Group> descendantSet = organizationRoot.getDescendantSet();
            if (descendantSet != null) {
                groupSet.addAll(descendantSet);
            }
            // Don't forget organizationRoot group
            groupSet.add(organizationRoot);
        }

        // Only declared groups count, and only those inside the organization tree, root included.
        return Arrays.stream(getDeclaredGroups())
                     .filter(gr -> groupSet.contains(gr))
                     .collect(Collectors.toSet());
    }

    public String getPreference(String key) {
        return MemberPreferenceManager.getInstance().getPreference(this, key);
    }

    public String getPreference(String key, boolean returnSharedIfEmpty) {
        return MemberPreferenceManager.getInstance().getPreference(this, key, returnSharedIfEmpty);
    }

    public void savePreference(String key, String value) {
        MemberPreferenceManager.getInstance().savePreference(this, key, value);
    }

    /**
     * Checks run from cheapest to broadest. The right policy is consulted only when no earlier
     * rule grants reading.
     */
    @Override
    public boolean canBeReadBy(Member mb, boolean adminContext, RightInfo vr) {

        //
        // Every member is readable when MemberReadRightEnabled is disabled
        //
        if (!RightPolicyManager.getInstance().isMemberReadRightEnabled()) {
            // With member read rights disabled, every member is readable, even for a null reader.
            return true;
        }

        //
        // Member can read its own data
        //
        if (JcmsUtil.isSameId(this, mb)) {
            return true;
        }

        // Administrator can read every member
        if (mb != null && mb.isAdmin()) {
            return true;
        }

        //
        // A user with access to admin/users/member (or admin/users/dbmember
        // for a DBMember) can view this member
        //
        if (mb != null) {
            // Access rights are evaluated with this member as the data in context.
            final Map<String, Object> context = AccessControlUtil.getContext(null, "data", this);
            if (mb.checkAccess("admin/users/member", context)) {
                return true;
            }
            // A DB member can also be read through the separate DB-member admin right.
            if (this instanceof DBMember && mb.checkAccess("admin/users/dbmember", context)) {
                return true;
            }
        }

        // Reached for a null reader as well, since only the self check precedes it without a null
        // guard.
        return RightPolicyManager.getInstance().canBeReadBy(true, this, mb, vr);
    }

    @Override
    public StringBuilder updateDisplayLinkCss(StringBuilder css) {
        // The tooltip-card class is added only when the logged-in member may open this member's
        // card.
        if (TTCardManager.getInstance().canAccessTTCard(channel.getCurrentLoggedMember(), this)) {
            css.append(" ctxTooltipCard");
        }
        return super.updateDisplayLinkCss(css);
    }

    @Override
    public DataAttribute updateDisplayLinkDataAttribute(DataAttribute dataAttribute) {
        dataAttribute.addData("daldator-id", getId());
        return super.updateDisplayLinkDataAttribute(dataAttribute);
    }

    public String getInitials() {
        return MemberInitialsManager.getInstance().getInitials(this, getLocale());
    }

    public String getInitialsColor() {
        return MemberInitialsManager.getInstance().getInitialsColor(this);
    }
}
