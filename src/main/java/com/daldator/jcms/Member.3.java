package com.daldator.jcms;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.log4j.Logger;

public class Member extends Data implements EditableData {

  private static final Logger logger = Logger.getLogger(Member.class);
  private static final MemberIndexManager indexMgr = MemberIndexManager.getInstance();

  protected String password;
  protected Group[] declaredGroups;
  protected boolean isAdmin = false;
  protected boolean ldapSync = true;
  protected HashMap<String, DataRight> rightFromClassMap;
  protected int useCategoryMode = 0;
  protected boolean webdavAccess;
  /**
   * Transient cache of the declared groups plus their ancestors, filled lazily by getGroups.
   */
  protected transient Group[] groups;

  /**
   * The default comes from the channel property when a channel exists, otherwise emails are
   * visible.
   */
  protected boolean isEmailVisible = (channel != null) ? channel.getBooleanProperty("member.email.visible", true)
      : true;

  /**
   * A right declared on the member itself wins outright; group rights are consulted only when the
   * member has none for that class, and are never merged with it.
   */
  public DataRight getRight(Class<?> underClass, boolean searchInGroupsIfNeeded, Workspace workspace) {
    if (rightFromClassMap != null) {
      DataRight dr = rightFromClassMap.get(underClass.getName());
      if (dr != null) {
        return dr;
      }
    }

    if (searchInGroupsIfNeeded) {
      DataRight dr = this.getRightSearchInGroups(underClass, workspace);
      if (dr != null) {
        return dr;
      }
    }
    return null;
  }

  private DataRight getRightSearchInGroups(Class<?> underClass, Workspace workspace) {
    Group[] gtb = getGroups();
    if (gtb != null) {
      // Rights are gathered in a TreeSet, so rights that compare equal count once. A single right
      // is returned as is; several are merged by unionRightSet.
      TreeSet<DataRight> ts = new TreeSet<>();
      for (int i = 0; i < gtb.length; i++) {
        Group g = gtb[i];
        // Only groups bound to no workspace, or to this very workspace instance, contribute;
        // groups of other workspaces are ignored.
        if (g.getWorkspace() == null || workspace == g.getWorkspace()) {
          DataRight g_dr = g.getRight(underClass);
          if (g_dr != null) {
            ts.add(g_dr);
          }
        }
      }

      if (ts.isEmpty()) {
        return null;
      }

      if (ts.size() == 1) {
        return ts.first();
      }

      return DataRight.unionRightSet(ts);
    }
    return null;
  }

  /**
   * Return <code>true</code> if the current member could create or update or
   * delete on the given publication.
   *
   * @param pub the publication to be checked.
   * @return <code>true</code> or <code>false</code>
   */
  public boolean canWorkOn(Publication pub) {
    // The explanation of a refusal is discarded here; use the two-argument form to read it.
    return canWorkOn(pub, new RightInfo());
  }

  /**
   * Return <code>true</code> if the current member could create or update or
   * delete on the given publication. If <code>false</code> is returned, the
   * given RightInfo holds the explanation.
   *
   * @param pub the publication to be checked.
   * @param info the RightInfo of the operation.
   * @return <code>true</code> or <code>false</code>
   */
  public boolean canWorkOn(Publication pub, RightInfo info) {
    boolean canWorkOn = internalCanWorkOn(pub, info);
    // The right policy manager gets the final say and may overturn the computed result in either
    // direction.
    return RightPolicyManager.getInstance().canWorkOn(canWorkOn, pub, this, info);
  }

  /**
   * The order of checks decides which explanation is reported. Every early return leaves canWorkOn
   * false, so the finally block logs exactly the refusals. The workspace of the publication must
   * not be null.
   */
  boolean internalCanWorkOn(Publication pub, RightInfo info) {
    boolean canWorkOn = false;

    // PRE TEST
    if (pub == null) {
      info.setExplanation(RightInfo.Explanation.NO_DATA);
      return canWorkOn;
    }

    try {

      if (!channel.isDataWriteEnabled()) {
        info.setExplanation(RightInfo.Explanation.DATA_WRITES_DISABLED);
        return canWorkOn;
      }

      Workspace w = pub.getWorkspace();
      // A closed workspace blocks everyone but its own administrators, including global
      // administrators, and the check runs before the disabled-account test.
      if (!w.isAdmin(this) && w.isClosed()) {
        info.setExplanation(RightInfo.Explanation.WORKSPACE_CLOSED);
        return canWorkOn;
      }

      // Disabled account
      if (isDisabled()) {
        info.setExplanation(RightInfo.Explanation.ACCOUNT_DISABLED);
        return canWorkOn;
      }

      // Administrators can always work on the publication
      if (this.isAdmin() || w.isAdmin(this)) {
        canWorkOn = true;
        return canWorkOn;
      }

      // Check update/delete data by other user
      if (!canUpdateOther(pub, info)) {
        // Keep any finer explanation already set by canUpdateOther; fall back to the generic one
        // only when none was given.
        if (info.getExplanation() == null) {
          info.setExplanation(RightInfo.Explanation.CANNOT_UPDATE_OTHER);
        }
        return canWorkOn;
      }

      // Check StrongLock
      if (!pub.checkStrongLockMember(this)) {
        info.setExplanation(RightInfo.Explanation.PUBLICATION_LOCKED);
        return canWorkOn;
      }

      // Workflow test
      Workflow workflow = pub.getWorkflow();
      if (workflow == null || workflow.isEmpty()) {
        canWorkOn = true;
        return canWorkOn;
      }

      // A status with no matching state in the workflow is not restricted, so the member is
      // allowed.
      WFState stateObj = workflow.getState(pub.getPstatus());
      if (stateObj != null) {
        // Member has the right if the state is undefined
        if (!workflow.canWorkInState(pub, this, stateObj)) {
          info.setExplanation(RightInfo.Explanation.CANNOT_WORK_IN_STATE);
          return canWorkOn;
        }
      }

      // Well done
      canWorkOn = true;
      return canWorkOn;
    } finally {
      if (!canWorkOn) {
        // Trace info
        JcmsUtil.logRightInfo("internalCanWorkOn", pub, this, info, logger);
      }
    }
  }

  /**
   * Return <code>true</code> if the member has any kind of administration
   * rights: data edition rights, workspace administration rights, etc ...
   */
  public boolean isWorker() {
    // The raw result is cached per member with a null workspace key. The policy is applied after
    // the cache on every call, so its answer is never cached.
    Boolean isWorker = indexMgr.getIsWorker(this, null);

    boolean ret;
    if (isWorker == null) {
      ret = internalIsWorker();
      indexMgr.putIsWorker(this, null, ret);
    } else {
      ret = isWorker.booleanValue();
    }

    return RightPolicyManager.getInstance().isWorker(ret, this, null);
  }

  /**
   * Return <code>true</code> if the member has any kind of administration
   * rights: datas edition rights, workspace administration rights, etc ...
   */
  protected boolean internalIsWorker() {
    // Administrators are always workers
    if (isAdmin) {
      return true;
    }

    if (isWorkAdmin()) {
      return true;
    }

    // Try to find if the member belongs to a group having
    // explicit right for work admin
    Group[] groups = this.getGroups();
    for (Group group : groups) {
      AccessControlList acl = group.getAccessControlList();

      if (acl != null && acl.isWorker()) {
        return true;
      }
    }

    if (canPublishContent()) {
      return true;
    }

    if (canUpdateDeleteContent()) {
      return true;
    }

    if (canEditCategories()) {
      return true;
    }

    return false;
  }

  /**
   * Return <code>true</code> if the member has any kind of administration
   * rights on a given workspace: datas edition rights, workspace administration
   * rights, etc ...
   */
  public boolean isWorker(Workspace w) {
    Boolean isWorker = indexMgr.getIsWorker(this, w);

    boolean ret;
    if (isWorker == null) {
      ret = internalIsWorker(w);
      indexMgr.putIsWorker(this, w, ret);
    } else {
      ret = isWorker.booleanValue();
    }

    return RightPolicyManager.getInstance().isWorker(ret, this, w);
  }

  protected boolean internalIsWorker(Workspace w) {

    // Workspace is null, call the official isWorker method
    if (w == null) {
      // A null workspace delegates to the global check, which already applies the cache and the
      // policy.
      return isWorker();
    }

    // Administrators are always workers
    if (isAdmin(w)) {
      return true;
    }

    // User does not belongs to the given workspace
    if (!belongsToWorkspace(w)) {
      return false;
    }

    // Try to find if the member belongs to a group having
    // explicit right for work admin
    Group[] groups = this.getGroups();
    for (Group group : groups) {
      // Group ACLs count here only for groups whose workspace has the same id as the given one.
      if (JcmsUtil.isSameId(group.getWorkspace(), w)) {
        AccessControlList acl = group.getAccessControlList();
        if (acl != null && acl.isWorker()) {
          return true;
        }
      }
    }

    if (w.isAdmin(this)) {
      return true;
    }

    if (canPublishContent(w)) {
      return true;
    }

    if (canUpdateDeleteContent(w)) {
      return true;
    }

    if (canEditCategories(w)) {
      return true;
    }

    return false;
  }

  /**
   * Falls back to mode 2 when the member declares no category right. The entry for Category is
   * assumed to be a CategoryRight.
   */
  public int getEditCategoryMode() {
    if (rightFromClassMap != null) {
      CategoryRight cr = (CategoryRight) rightFromClassMap.get(Category.class.getName());

      if (cr != null) {
        return cr.getMode();
      }
    }

    return 2;
  }

  public boolean isAdmin(Workspace w) {
    if (w == null) {
      return this.isAdmin();
    }

    // An unstored workspace never grants administration, not even to a global administrator.
    if (!w.isStored()) {
      return false;
    }

    return w.isAdmin(this);
  }

  /**
   * Return <code>true</code> if the member has explicit rights on data (either
   * to access categories or to get the workflow rights).
   * <ul>
   * <li> Administrators and work administrators [true].</li>
   * <li> Used categories declared for the member [true].</li>
   * <li> A category right, not restricted to groups, with roots and a publish,
   * update or delete right [true].</li>
   * <li> Any other right on a concrete data class [true].</li>
   * <li> [false]</li>
   * </ul>
   */
  public boolean hasExplicitRights() {

    if (this.isAdmin()) {
      return true;
    }

    if (this.isWorkAdmin()) {
      return true;
    }

    // A use category set counts only when the mode is not 2.
    if (this.useCategoryMode != 2 && !Util.isEmpty(useCategorySet)) {
      return true;
    }

    if (Util.isEmpty(this.getRightFromClassMap())) {
      return false;
    }

    // Check category explicit rights. Don't care if the member can see the
    // data.
    DataRight dr = this.getRightFromClassMap().get(Category.class.getName());
    if (dr instanceof CategoryRight) {
      CategoryRight cr = (CategoryRight) dr;

      // A category right grants explicit rights only when it is not group-only, has roots, and
      // allows publish, update-other or delete-other.
      if (!cr.isGroupOnly() && !Util.isEmpty(cr.getRoots())) {
        if (cr.getPublish() || cr.getUpdateOther() || cr.getDeleteOther()) {
          return true;
        }
      }
    }

    // Search now if the right map contains other rights on data.
    HashMap<String, DataRight> rightMap = Util.getHashMap(this.getRightFromClassMap());
    Iterator<Map.Entry<String, DataRight>> it = rightMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, DataRight> e = it.next();

      String dataClassName = e.getKey();

      dr = e.getValue();
      // Category rights were judged above and are dropped here. The remaining entries are also
      // dropped when their class cannot be resolved or is abstract, and any survivor proves an
      // explicit data right.
      if (dr instanceof CategoryRight) {
        it.remove();
      }

      // No data rights can exist on abstract classes. Just ignore it.
      try {
        Class<?> dataClass = channel.getClass(dataClassName);
        if (dataClass == null || Modifier.isAbstract(dataClass.getModifiers())) {
          it.remove();
        }
      } catch (ClassNotFoundException ex) {
        it.remove();
      }
    }

    if (!Util.isEmpty(rightMap)) {
      return true;
    }

    return false;
  }

  public boolean hasWebdavAccess() {
    // WebDAV switched off on the channel refuses everyone, administrators included. Otherwise the
    // member flag is checked first, then any of its groups.
    if (!channel.isWebdavEnabled()) {
      return false;
    }

    if (this.isAdmin()) {
      return true;
    }

    // Member rights 
    if (webdavAccess) {
      return true;
    }

    // Group rights
    Group[] gtb = this.getGroups();
    if (Util.isEmpty(gtb)) {
      return false;
    }

    for (int i = 0; i < gtb.length; i++) {
      Group g = gtb[i];
      if (g != null && g.getWebdavAccess()) {
        return true;
      }
    }

    return false;
  }

  public boolean canUseCaddy() {
    return checkAccessIfAclExists("feature/caddy", null);
  }

  /**
   * Only accounts can be disabled; the marker value is the one written by disable.
   */
  public boolean isDisabled() {
    return this.isAccount() && "x".equals(this.password);
  }

  public void disable() {
    this.password = "x";
  }

  public boolean isLdapAccount() {
    return lastLdapSynchro != null;
  }

  /**
   * Only accounts can be guests; without a configured guest group nobody is.
   */
  public boolean isGuest() {
    if (!isAccount()) {
      return false;
    }
    Group guestGroup = channel.getGuestGroup();
    if (guestGroup == null) {
      return false;
    }
    return this.belongsToGroup(guestGroup);
  }

  // --------------------------------------------------------------------
  // GETTER/SETTER
  // --------------------------------------------------------------------
  protected Date lastLdapSynchro;

  public Date getLastLdapSynchro() {
    return this.lastLdapSynchro;
  }

  public void setLastLdapSynchro(Date lastLdapSynchro) {
    this.lastLdapSynchro = lastLdapSynchro;
  }

  /**
   * If true, this member is synchronized with LDAP.
   */
  public boolean getLdapSync() {
    return this.ldapSync;
  }

  public void setLdapSync(boolean ldapSync) {
    this.ldapSync = ldapSync;
  }

  public boolean getWebdavAccess() {
    return this.webdavAccess;
  }

  public void setWebdavAccess(boolean webdavAccess) {
    this.webdavAccess = webdavAccess;
  }

  public boolean isEmailVisible() {
    return this.isEmailVisible;
  }

  public void setEmailVisible(boolean isEmailVisible) {
    this.isEmailVisible = isEmailVisible;
  }

  public boolean belongsToGroup(Group group) {
    if (group == null) {
      return false;
    }
    // The write-in-progress flag, an unstored member or a copy that is not the instance held by
    // the channel all make the test use the declared groups and their parents, recomputed now.
    // Only the stored, current instance relies on the group's own member set.
    final boolean hasNoExtraInfo = !Util.toBoolean(getExtraInfo("com.daldator.jcms.data.WRITE_IN_PROGRESS_EXTRA_INFO"), false);

    if (!hasNoExtraInfo || !isStored() || channel.getData(id) != this) {
      return getGroupSet().contains(group);
    }

    // Reached only for the stored, current instance. With no resolved groups it answers false
    // without asking the group.
    if (getGroups() == null || getGroups().length == 0) {
      return false;
    }

    return group.getMemberSet().contains(this);
  }

  /**
   * Indicates whether this member belongs to one of the groups.
   */
  public boolean belongsToGroup(Group[] gtb) {
    if (gtb == null) {
      return false;
    }

    for (int i = 0; i < gtb.length; i++) {
      Group g = gtb[i];
      if (belongsToGroup(g)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Return the shortest time before the cookie expiration date. return 0 if
   * never expired
   * 
   * @return int
   */
  public int getCookieMaxAge() {
    Group[] gtb = getGroups();
    if (Util.isEmpty(gtb)) {
      return 0;
    }
    int res = Integer.MAX_VALUE;
    for (int j = 0; j < gtb.length; j++) {
      Group g = gtb[j];
      if (g != null && g.getCookieMaxAge() != 0) {
        res = Math.min(res, g.getCookieMaxAge());
      }
    }
    // Groups with 0 have no limit and are skipped; the smallest other value wins. For example
    // 3600, 0 and 600 give 600. If all are 0, MAX_VALUE is mapped back to 0.
    return res == Integer.MAX_VALUE ? 0 : res;
  }

  /**
   * The resolved groups are cached in the transient field until refreshGroups clears it. No
   * declared groups caches an empty array, never null.
   */
  public Group[] getGroups() {
    if (this.groups != null) {
      return this.groups;
    }
    if (declaredGroups == null) {
      groups = new Group[0];
      return groups;
    }

    // Collect the declared groups together with their ancestors
    HashSet<Group> set = new HashSet<>();
    for (int i = 0; i < declaredGroups.length; i++) {
      Group g = declaredGroups[i];
      if (g != null) {
        set.addAll(g.getAncestorSet(true));
      }
    }

    groups = set.toArray(new Group[set.size()]);
    return groups;
  }

  /**
   * Unlike getGroups, this is rebuilt on every call and never cached, so it reflects the declared
   * groups as they are now.
   */
  private Set<Group> getGroupSet() {
    long t0 = 0;
    if (logger.isTraceEnabled()) {
      t0 = System.currentTimeMillis();
      logger.trace(MessageFormat.format("getGroupSet({0}): start", JcmsUtil.dataToString(this)));
    }

    Set<Group> groupSet = new HashSet<>();

    if (getDeclaredGroups() != null) {
      for (Group g : getDeclaredGroups()) {
        // add the declared group and its parent groups
        if (g != null) {
          groupSet.add(g);
          fillParentGroups(groupSet, g);
        }
      }
    }

    if (logger.isTraceEnabled()) {
      long t1 = System.currentTimeMillis();
      String timeDiff = t1 - t0 > 1000 ? DateUtil.formatDuration(t1 - t0) : (t1 - t0) + "ms";
      logger.trace(MessageFormat.format("getGroupSet({0}): end (took {1})", JcmsUtil.dataToString(this), timeDiff));
    }
    return groupSet;
  }

  /**
   * Recursion adds the ancestors of each parent before the direct parents themselves; a null group
   * or parent set stops the walk.
   */
  private static void fillParentGroups(Set<Group> allGroup, Group g) {
    if (g != null && g.parentSet != null) {
      for (Group g2 : g.parentSet) {
        fillParentGroups(allGroup, g2);
      }
      // add parent group after children groups in allGroup set
      allGroup.addAll(g.parentSet);
    }
  }

  public Set<Group> getGroupSet(Workspace workspace) {
    if (workspace == null) {
      return null;
    }
    return Util.interSet(Util.getHashSet(this.getGroups()), workspace.getGroupSet());
  }

  public boolean isDeclaredGroup(Group desiredGroup) {
    if (desiredGroup == null || declaredGroups == null) {
      return false;
    }
    for (int i = 0; i < declaredGroups.length; i++) {
      if (desiredGroup == declaredGroups[i]) {
        return true;
      }
    }
    return false;
  }

  public void refreshGroups() {
    this.groups = null;
    this.isWorkspaceSetUpToDate = false;
  }

  public Group[] getDeclaredGroups() {
    return declaredGroups;
  }

  public Set<Group> getDeclaredGroupSet() {
    return this.getDeclaredGroupSet(null);
  }

  /**
   * Return the set of declared groups sorted using the given comparator.
   * 
   * @return a TreeSet containing the member's declared groups sorted
   *         accordingly to the comparator
   */
  public Set<Group> getDeclaredGroupSet(Comparator<Group> comparator) {
    // With no declared groups an empty set is returned and must not be modified. The TreeSet keeps
    // only one of several groups that compare equal, such as groups with the same name under the
    // default comparator.
    Set<Group> declaredGroupSet = Collections.emptySet();
    Group[] groupArray = this.getDeclaredGroups();
    if (Util.notEmpty(groupArray)) {
      Comparator<Group> groupComparator;
      if (comparator != null) {
        groupComparator = comparator;
      } else {
        groupComparator = (Comparator<Group>) ComparatorManager.getComparator(Group.class, "name");
      }

      declaredGroupSet = new TreeSet<>(groupComparator);
      Util.addAll(groupArray, declaredGroupSet);
    }

    return declaredGroupSet;
  }

  public void setDeclaredGroups(Group[] groups) {
    // refreshGroups must follow any change of declared groups so the cached resolved groups and
    // the workspace set are rebuilt.
    this.declaredGroups = (Group[]) Util.cleanObjectArray(groups);
    this.refreshGroups();
  }

  public void addGroup(Group g) {
    if (g == null) {
      return;
    }

    if (Util.isEmpty(this.declaredGroups)) {
      this.declaredGroups = new Group[1];
      this.declaredGroups[0] = g;
      this.refreshGroups();
      return;
    }

    List<Group> al = new ArrayList<>(Arrays.asList(this.declaredGroups));
    // A group already declared, by equals, is not added twice. A new array replaces the old one,
    // so arrays already handed out by getDeclaredGroups stay unchanged.
    if (al.contains(g)) {
      return;
    }

    al.add(g);
    this.declaredGroups = al.toArray(new Group[al.size()]);
    this.refreshGroups();
  }

  public void removeGroup(Group g) {
    if (g == null || this.declaredGroups == null) {
      return;
    }

    // A single remaining group is matched by id and clears the array to null; in other cases the
    // group is matched by equals.
    if (this.declaredGroups.length == 1 && JcmsUtil.isSameId(this.declaredGroups[0], g)) {
      this.declaredGroups = null;
      this.refreshGroups();
      return;
    }

    List<Group> al = new ArrayList<>(Arrays.asList(this.declaredGroups));
    if (al.remove(g)) {
      this.declaredGroups = al.toArray(new Group[al.size()]);
    }
    this.refreshGroups();
  }

  public boolean hasRead(Publication pub) {
    return pub.hasBeenReadBy(this);
  }

  protected Notification notification;

  public Notification getNotification() {
    return notification;
  }

  public void setNotification(Notification notification) {
    this.notification = notification;
  }

  protected TreeSet<Category> useCategorySet;

  protected transient boolean canPublishContent = false;
  protected transient boolean canUpdateDeleteContent = false;
  protected transient boolean canEditCategories = false;
  protected transient boolean canManageContentStaled = true;
  protected transient boolean isWorkspaceSetUpToDate;

  public boolean canEditCategories() {
    // The cached flags are recomputed only when marked stale; the default of true forces a refresh
    // on first use.
    if (canManageContentStaled) {
      refreshCanManageContent();
    }
    if (this.canEditCategories) {
      return true;
    }
    // Being a declared category manager, directly or through a group, is enough even without an
    // edition right.
    return this.canManageCategories();
  }

  /**
   * Indicates whether a member has been declared category manager.
   * 
   * @see "CategoryManageRightsIndexManager"
   */
  private boolean canManageCategories() {
    CategoryManageRightsIndexManager catProtocol = CategoryManageRightsIndexManager.getInstance();
    TreeSet<Category> set = catProtocol.getCategorySet(this);
    if (Util.notEmpty(set)) {
      return true;
    }

    Group[] groups = getGroups();
    if (groups != null) {
      for (Group g : groups) {
        set = catProtocol.getCategorySet(g);
        if (Util.notEmpty(set)) {
          return true;
        }
      }
    }

    return false;
  }

  public boolean canEditCategories(Workspace w) {
    if (isAdmin || isAdmin(w)) {
      return true;
    }

    // The workspace must be non-null here unless the member is a global administrator. A category
    // counts when it equals, contains or lies under one of the member's roots in that workspace.
    Set<Category> catSet = w.getCatSet();
    for (Category cat : catSet) {
      for (Category refCat : this.getCategoryRootSet(w)) {
        if (cat == refCat) {
          return true;
        }

        if (cat.containsDescendant(refCat) || refCat.containsDescendant(cat)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Return the union of all the category branches in which this member is a
   * manager. These branches are computed from the declared categories: the
   * channel root categories, channel + workspace special categories, category
   * manage checkbox (+ category.addChild method => category is added to the
   * member right list), member right, group right.
   * <p>
   * This is an expansive operation: one should use it with care.
   * <p>
   * In certain case, you can instead evaluate directly if a category could be
   * browsed by the member (@see #CanManageCategory(Category))
   * 
   * @see #canManageCategory(Category)
   * @see #getCategoryRootSet(Workspace)
   * 
   * @return A hashset containing the declared category roots.
   */
  public Set<Category> getAllCategoryRootSet() {
    Set<Category> allSet = getCategoryRootSet();

    // evaluate also category manage checkbox
    for (Category cat : channel.getDataSet(Category.class)) {
      if (cat.isDeclaredManager(this, false)) {
        allSet.add(cat);
      }
    }

    return allSet;
  }

  /**
   * Return the union of all the category branches in which this member is a
   * manager. These brances are computed from the declared categories: the
   * channel root categories, workspaces if the member is an administrator,
   * member right, group right, special categories (channel, workspaces,
   * categories managers checkbox, etc....).
   * <p>
   * This is an expansive operation: one should use it with care. Only the
   * categories in the server cache (collection, datas) are collected. In
   * certain case, you may instead evaluate directly if a category could be
   * browsed (@see #CanManageCategory(Category))
   * 
   * <p>
   * This method does not consider special rights: category manages checkbox on
   * category, special right managers.
   * 
   * @see #canManageCategory(Category)
   * @see #getAllCategoryRootSet()
   * 
   * @return A hashset containing the declared category roots.
   */
  public Set<Category> getCategoryRootSet() {
    return getCategoryRootSet(null);
  }

  /**
   * Return the union of all the category branches in which this member is a
   * manager in the given workspace. These brances are computed from the
   * declared categories the channel root categories: the channel root
   * categories, workspaces if the member is an administrator, member right,
   * group right, special categories (channel, workspaces, categories managers
   * checkbox, etc....).
   * <p>
   * This is an expansive operation: one should use it with care. Only the
   * categories in the server cache (collection, data) are collected. In certain
   * case, you may instead evaluate directly if a category could be browsed (@see
   * #CanManageCategory(Category))
   * 
   * <p>
   * This method does not consider special rights: category manages checkbox on
   * category, special right managers.
   * 
   * @see #canManageCategory(Category)
   * @see #getAllCategoryRootSet()
   * 
   * @param w the workspace whose right considered. <code>null</code> to search
   *          also outside the workspace.
   * @return A hashset containing the declared category roots.
   */
  public Set<Category> getCategoryRootSet(Workspace w) {
    return getCategoryRootSet(w, true);
  }

  /**
   * Administrators and members with the workspace creation right get all root categories at once.
   * Otherwise the roots come from administered workspaces, the manager checkboxes of the member
   * and its groups, then the member and group category rights.
   */
  private Set<Category> getCategoryRootSet(Workspace w, boolean searchForGroups) {
    // Administrators manage all the root categories
    if (isAdmin) {
      return channel.getRootCategoryAsSet();
    }

    if (checkAccess("admin/work/workspace", null)) {
      return channel.getRootCategoryAsSet();
    }

    Set<Workspace> wkSet = getWorkspaceSet();
    TreeSet<Category> catRootSet = new TreeSet<>();

    // With a workspace given, only that workspace counts; with null, every workspace of the member
    // where it is administrator contributes.
    if (w != null) {
      if (w.isAdmin(this)) {
        catRootSet.addAll(w.getCatSet());
      }
    } else if (Util.notEmpty(wkSet)) {
      for (Workspace localW : wkSet) {
        if (localW.isAdmin(this)) {
          catRootSet.addAll(localW.getCatSet());
        }
      }
    }

    // manager on category checkbox himself
    CategoryManageRightsIndexManager catProtocol = CategoryManageRightsIndexManager.getInstance();
    catRootSet.addAll(catProtocol.getCategorySet(this));

    // manager on category checkbox though own group
    Group[] groups = getGroups();
    if (groups != null) {
      for (Group g : groups) {
        catRootSet.addAll(catProtocol.getCategorySet(g));
      }
    }

    // Member's right
    Set<Category> memberCatRootSet = Collections.emptySet();
    CategoryRight mcr = null;
    if (rightFromClassMap != null) {
      mcr = (CategoryRight) rightFromClassMap.get(Category.class.getName());
      if (mcr != null) {
        memberCatRootSet = mcr.getRoots();
      }
    }

    // A member-only right ignores group category rights entirely.
    if (mcr != null && mcr.isMemberOnly()) {
      TreeSet<Category> retSet = Category.getHighestLevelCategorySet((TreeSet<Category>) Util.unionSet(catRootSet,
          memberCatRootSet));
      return Category.getReadableCatSet(retSet, this);
    }

    // Group's rights
    Set<Category> grpCatRootSet = Collections.emptySet();
    if (searchForGroups && groups != null) {
      TreeSet<DataRight> ts = new TreeSet<>();
      for (int i = 0; i < groups.length; i++) {
        Group g = groups[i];
        // With a null workspace every group right counts; otherwise only global groups and groups
        // of that workspace.
        if (g.getWorkspace() == null || w == null || w == g.getWorkspace()) {
          DataRight g_dr = g.getRight(Category.class);

          if (g_dr != null) {
            ts.add(g_dr);
          }
        }
      }

      DataRight gcr = null;
      if (!ts.isEmpty()) {
        gcr = DataRight.unionRightSet(ts);
        if (gcr != null) {
          grpCatRootSet = ((CategoryRight) gcr).getRoots();
        }
      }
    }

    // A group-only right drops the member's own roots but keeps workspace and checkbox roots.
    if (mcr != null && mcr.isGroupOnly()) {
      TreeSet<Category> retSet = Category.getHighestLevelCategorySet((TreeSet<Category>) Util.unionSet(catRootSet,
          grpCatRootSet));
      return Category.getReadableCatSet(retSet, this);
    }

    // The union is reduced to its highest-level categories and then filtered to those the member
    // can read.
    TreeSet<Category> retSet = Category.getHighestLevelCategorySet((TreeSet<Category>) Util.unionSet(catRootSet,
        memberCatRootSet, grpCatRootSet));
    return Category.getReadableCatSet(retSet, this);
  }

  /**
   * Return <code>true</code> is the member is able to manage the given category
   * (either the member has the particular right to manage this category, or an
   * ascendant, or is manager checkbox is checked, etc ...)
   * <p>
   * The call <code>member.canManageCategory(cat)</code> is quicker than
   * <code>member.getAllCategoryRootSet().contains(cat)</code>
   */
  public boolean canManageCategory(Category cat) {
    return canManageCategory(cat, true, true);
  }

  /**
   * Return <code>true</code> is the member is able to manage the given category
   * (either the member has the particular right to manage this category, or an
   * ascendant, or is manager checkbox is checked, etc ...). The exploration
   * field is given by the two parameters: 'searchForGroups' and
   * 'searchForAncestor'.
   * <p>
   * The call <code>member.canManageCategory(cat)</code> is quicker than
   * <code>member.getAllCategoryRootSet().contains(cat)</code>
   * 
   * @param cat                 the category
   * @param searchForGroups     finds also in account groups
   * @param searchForAncestor   whether the exploration field should also
   *                            consider the ancestor categories (i.e the member
   *                            has the right to manage a category containing the
   *                            given
   *                            category).
   * @return true if the <code>cat</code> is managed by the member.
   */
  public boolean canManageCategory(Category cat, boolean searchForGroups, boolean searchForAncestor) {
    boolean canManageCategory = internalCanManageCategory(cat, searchForGroups, searchForAncestor);
    return RightPolicyManager.getInstance().canManageCategory(canManageCategory, this,  cat, searchForGroups, searchForAncestor);
  }

  protected boolean internalCanManageCategory(Category cat, boolean searchForGroups, boolean searchForAncestor) {
    if (cat == null) {
      return false;
    }

    if (isAdmin) {
      return true;
    }

    // Category must be readable for the member
    // (including interesection with channel, workspace as well)
    if (!canRead(cat, searchForGroups, searchForAncestor)) {
      return false;
    }

    // the category has declared managers
    if (cat.hasDeclaredManagers()) {
      return cat.isDeclaredManager(this);
    }

    // readable + no manager declared ==> try to find if declared managed categories
    // are the cat or one of its ancestor
    Set<Category> catSet = this.getCategoryRootSet(null, searchForGroups);
    for (Category testCat : catSet) {
      if (JcmsUtil.isSameId(cat, testCat)) {
        return true;
      }

      // Without the ancestor search, only an exact id match with a root grants management.
      if (searchForAncestor && cat.hasAncestor(testCat)) {
        return true;
      }
    }

    return false;
  }

  public boolean canCreateWorkspace() {
    return canCreateWorkspace(null);
  }

  public boolean canCreateWorkspace(Workspace w) {
    boolean canCreateWorkspace = internalCanCreateWorkspace(w);
    return RightPolicyManager.getInstance().canCreateWorkspace(canCreateWorkspace, this, w);
  }

  protected boolean internalCanCreateWorkspace(Workspace w) {
    return this.isAdmin() || this.checkAccess("admin/work/workspace", null);
  }

  public boolean canCreateContact() {
    // Contact creation is allowed by default; only the right policy can refuse it.
    return RightPolicyManager.getInstance().canCreateContact(true, this);
  }

  /**
   * Indifferent version of {@link #getExpandedUseCategorySet(boolean)} (
   * <code> searchInGroupsIfNeeded </code> set to <code>true</code>)
   */
  public TreeSet<Category> getExpandedUseCategorySet() {
    return getExpandedUseCategorySet(true);
  }

}
