/*
 * A stored access control list that maps resource paths to explicit grant or deny values. The
 * effective results are derived from that map lazily and cached in transient fields. Each setter
 * of the explicit map clears the cache flag, and getAccessAuthorization and isWorker rebuild the
 * cache when they need it. checkIntegrity validates the name, the resources, the kind of the
 * groups using the list, and member-edit coherence. checkMember and checkDelete limit editing to
 * admins and block deletion while any group uses the list. Which groups use a list is held in the
 * AccessControlListIndexManager singleton, not in the object, and the file also adds selectors and
 * a name comparator.
 */
package com.daldator.jcms.accesscontrol;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.EditableData;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AccessControlList extends Data implements AccessControlConstants, EditableData {

  public static final String REVISION = "$Revision: 111954 $";

  /**
   * One shared index for all lists; see getGroupSet and updateGroupSet.
   */
  private static final AccessControlListIndexManager indexMgr = AccessControlListIndexManager.getInstance();

  // ************************************************************
  // Fields
  // ************************************************************

  protected String name;

  protected boolean isWorkspaceACL;

  /**
   * A new list starts as admin-only until the setter changes it.
   */
  protected boolean isAdminOnly = true;

  /**
   * The key is a resource path; TRUE grants access and FALSE denies it. The single-resource setter
   * never stores null, because a null value removes the key.
   */
  protected java.util.HashMap<String, Boolean> explicitResourceToAuthorizationMap = new java.util.HashMap<>();

  // ************************************************************
  // Transient Fields
  // ************************************************************

  private transient boolean cacheUpToDate = false;

  /**
   * Derived from the explicit map by computeActualAuthorizationMap. It is valid only while
   * cacheUpToDate is true.
   */
  private transient java.util.Map<String, Boolean> actualAuthorizationMap = null;

  /**
   * Like actualAuthorizationMap, this is set only when the cache is rebuilt.
   */
  private transient boolean isWorker = false;

  // ************************************************************
  // Constructors
  // ************************************************************

  public AccessControlList() {
    super();
  }

  /**
   * The explicit map is copied into a new HashMap, so later edits to the copy leave the source
   * untouched. isAdminOnly is not copied and keeps its default of true.
   */
  public AccessControlList(AccessControlList acl) {
    super(acl);
    this.name = acl.name;
    this.isWorkspaceACL = acl.isWorkspaceACL;
    this.explicitResourceToAuthorizationMap = new java.util.HashMap<>(acl.explicitResourceToAuthorizationMap);
  }

  // ************************************************************
  // Getters/Setters
  // ************************************************************

  public String getDataName(String lang) {
    // The language is ignored; every language gets the name, or "" when it is unset.
    return Util.getString(getName(), "");
  }

  public String getName() {
    // Never returns null.
    return name != null ? name : "";
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isWorkspaceACL() {
    return isWorkspaceACL;
  }

  public void setWorkspaceACL(boolean isWorkspaceACL) {
    this.isWorkspaceACL = isWorkspaceACL;
  }

  public boolean isAdminOnly() {
    return isAdminOnly;
  }

  public void setAdminOnly(boolean isUsedByJcmsAdmin) {
    this.isAdminOnly = isUsedByJcmsAdmin;
  }

  /**
   * Rebuilds the cache first if it is stale. Returns TRUE, FALSE, or null when the derived map has
   * no entry for this exact string, including the trailing-slash forms added for ancestors.
   */
  public Boolean getAccessAuthorization(String resource) {
    if (!cacheUpToDate) {
      computeActualAuthorizationMap();
    }
    return actualAuthorizationMap.get(resource);
  }

  public boolean isWorker() {
    if (!cacheUpToDate) {
      computeActualAuthorizationMap();
    }
    return isWorker;
  }

  /**
   * Reads only the explicit map: no ancestor entries and no cache involved.
   */
  public Boolean getExplicitAccessAuthorization(String resource) {
    return explicitResourceToAuthorizationMap.get(resource);
  }

  /**
   * A null authorization removes the resource. Either way the cache is marked stale.
   */
  public void setExplicitAccessAuthorization(String resource, Boolean authorization) {
    if (authorization == null) {
      explicitResourceToAuthorizationMap.remove(resource);
    } else {
      explicitResourceToAuthorizationMap.put(resource, authorization);
    }
    cacheUpToDate = false;
  }

  public void removeExplicitAccessAuthorization(String resource) {
    explicitResourceToAuthorizationMap.remove(resource);
    cacheUpToDate = false;
  }

  public void clearExplicitAccessAuthorization() {
    explicitResourceToAuthorizationMap.clear();
    cacheUpToDate = false;
  }

  public HashMap<String, Boolean> getExplicitResourceToAuthorizationMap() {
    return explicitResourceToAuthorizationMap;
  }

  /**
   * A null argument becomes an empty map, so the field is never null.
   */
  public void setExplicitResourceToAuthorizationMap(final java.util.HashMap<String, Boolean> explicitResourceToAuthorizationMap2) {
    this.explicitResourceToAuthorizationMap = explicitResourceToAuthorizationMap2 != null ? explicitResourceToAuthorizationMap2 : new java.util.HashMap<String, Boolean>();
    cacheUpToDate = false;
  }

  // ************************************************************
  // Lifecycle
  // ************************************************************

  public ControllerStatus checkIntegrity() {
    // Checks run in order and the first failure is returned. The parent class's own checks come
    // first.
    ControllerStatus status = super.checkIntegrity();
    if (status.hasFailed()) {
      return status;
    }

    // Name check
    if (Util.isEmpty(name)) {
      status = new ControllerStatus();
      status.setProp("acl.acl-edit.empty-name");
      return status;
    }

    // A list with no explicit resource at all is rejected.
    if (Util.isEmpty(explicitResourceToAuthorizationMap)) {
      status = new ControllerStatus();
      status.setProp("acl.acl-edit.empty-rsrc");
      return status;
    }

    // Names must be unique among stored lists, compared case-sensitively. The list itself is
    // skipped by comparing ids, so re-saving an existing list does not clash with itself.
    Set<AccessControlList> existingAcls = channel.getDataSet(AccessControlList.class);
    String aclName;
    if (existingAcls != null) {
      for (AccessControlList acl : existingAcls) {
        String currentId = this.getId();
        String aclId = acl.getId();
        if (aclId.equals(currentId)) {
          continue;
        }
        aclName = acl.getName();
        if ((aclName != null) && this.name.equals(aclName)) {
          status = new ControllerStatus();
          status.setProp("acl.acl-edit.name-used", this.name, acl.getId());
          return status;
        }
      }
    }

    // Sorts the explicit resources into workspace-administration and other resources, for the two
    // kind checks below.
    boolean hasAdminWsRsrc = false;
    boolean hasOtherRsrc = false;
    for (String resource : explicitResourceToAuthorizationMap.keySet()) {
      boolean isAdminRsrc = AccessControlUtil.isWorkspaceAdminResource(resource);
      hasAdminWsRsrc |= isAdminRsrc;
      hasOtherRsrc |= !isAdminRsrc;
    }

    // Workspace ACL only contains workspace administration resources
    if (isWorkspaceACL && hasOtherRsrc) {
      status = new ControllerStatus();
      status.setProp("acl.acl-edit.ws-acl-has-invalid-rsrc");
      return status;
    }

    // Non workspace ACL only contains General administration resources
    if (!isWorkspaceACL && hasAdminWsRsrc) {
      status = new ControllerStatus();
      status.setProp("acl.acl-edit.nonws-acl-has-invalid-rsrc");
      return status;
    }

    // Checks that only ACL of proper workspace are used
    boolean usedByWsGrp = false;
    // A group counts as a workspace group when getWorkspace is non-null.
    boolean usedByGlGrp = false;
    for (Group grp : this.getGroupSet()) {
      boolean isGrpWs = grp.getWorkspace() != null;
      usedByWsGrp |= isGrpWs;
      usedByGlGrp |= !isGrpWs;
    }

    if (isWorkspaceACL && usedByGlGrp) {
      status = new ControllerStatus();
      status.setProp("acl.acl-edit.ws-acl-used-by-gl-group");
      return status;
    }

    if (!isWorkspaceACL && usedByWsGrp) {
      status = new ControllerStatus();
      status.setProp("acl.acl-edit.nonws-acl-used-by-ws-group");
      return status;
    }

    // Checks that member edit is coherent
    boolean hasMbrEditAuthor = Util.toBoolean(this.getAccessAuthorization(WSMBR_EDIT_RESOURCE), false);
    // Member editing needs member listing through any one of three resources, read from the
    // derived map; a null result counts as false. For example, an explicit map holding only
    // "admin-ws/member-edit" = true fails with ws-mbr-edit-without-list.
    boolean hasMbrListAuthor = (Util.toBoolean(this.getAccessAuthorization("admin-ws/users/member"), false) ||
                                Util.toBoolean(this.getAccessAuthorization("admin-ws/users"), false) || Util.toBoolean(this.getAccessAuthorization(WORKSPACE_ADMIN_RESOURCE), false));
    if (hasMbrEditAuthor && !hasMbrListAuthor) {
      status = new ControllerStatus();
      status.setProp("acl.acl-edit.ws-mbr-edit-without-list");
      return status;
    }

    return ControllerStatus.OK;
  }

  public ControllerStatus checkMember(int action, Member memb, Map params) {
    ControllerStatus status = super.checkMember(action, memb, params);

    if (status.hasFailed()) { // Error
      return status;
    }

    // After the parent's checks pass, every non-admin member is refused.
    if (!memb.isAdmin()) { // Only admins
      return ControllerStatus.FORBIDDEN;
    }

    return ControllerStatus.OK;
  }

  public ControllerStatus checkDelete(Member memb, Map params) {
    ControllerStatus status = super.checkDelete(memb, params);
    if (status.hasFailed()) {
      return status;
    }

    // A list still used by any group cannot be deleted. The message names the first group the
    // index set yields.
    Group grp = (Group) Util.getFirst(getGroupSet());
    if (grp != null) {
      status = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      status.setProp("acl.acl-edit.used-by-grp", name, grp.getId(), grp.getName());
      return status;
    }

    return ControllerStatus.OK;
  }

  // ************************************************************
  // Methods
  // ************************************************************

  private void computeActualAuthorizationMap() {
    // An empty explicit map gives an immutable empty map and no worker status.
    if (Util.isEmpty(this.explicitResourceToAuthorizationMap)) {
      this.actualAuthorizationMap = Collections.emptyMap();
      this.isWorker = false;
      this.cacheUpToDate = true;
      return;
    }

    java.util.HashMap<String, Boolean> map = new java.util.HashMap<>();
    isWorker = false;

    // Step 1 : POSITIVE
    for (java.util.Map.Entry<String, Boolean> entry : this.explicitResourceToAuthorizationMap.entrySet()) {
      // Grants are applied in a first pass and denials in a second. This makes every explicit
      // FALSE final, even over a trailing-slash entry a grant added, whatever order the HashMap
      // yields entries in.
      String resource = entry.getKey();
      Boolean authorization = entry.getValue();
      // Null keys, null values and denials are skipped in this pass.
      if (resource == null || authorization == null || !authorization) {
        continue;
      }
      map.put(resource, Boolean.TRUE);

      // Adding all parent access with a positive value
      String parent = resource;
      // Walks from the resource itself up through AccessControlUtil.getParentResource until it
      // returns null. Each step stores the path with a trailing "/" as TRUE, so a granted "x" also
      // gives "x/" = TRUE.
      while (parent != null) {
        map.put(parent + "/", Boolean.TRUE);
        parent = AccessControlUtil.getParentResource(parent);
      }

      // Only a granted resource strictly under "admin/" or "admin-ws/" makes the list a worker.
      // For example, "admin-ws/users/group" does, but "admin" alone does not, because it lacks the
      // slash; denied resources never count.
      if (resource.startsWith(ADMIN_RESOURCE + '/') || resource.startsWith(WORKSPACE_ADMIN_RESOURCE + '/')) {
        isWorker = true;
      }
    }

    // Step 2 : NEGATIVE
    for (java.util.Map.Entry<String, Boolean> entry : this.explicitResourceToAuthorizationMap.entrySet()) {
      String resource = entry.getKey();
      Boolean authorization = entry.getValue();
      if (resource == null || authorization == null) {
        continue;
      }

      // Only the exact denied key is set to FALSE; its ancestors keep any grant from the first
      // pass.
      if (!authorization) {
        map.put(resource, Boolean.FALSE);
      }
    }

    // The new map replaces the old one whole, then the cache is marked valid.
    this.actualAuthorizationMap = map;
    this.cacheUpToDate = true;
  }

  /**
   * Group links are kept only in the shared index, not in a field of this object.
   */
  public void updateGroupSet(Group grp, boolean add) {
    if (add) {
      indexMgr.addGroup(this, grp);
    } else {
      indexMgr.removeGroup(this, grp);
    }
  }

  public Set<Group> getGroupSet() {
    return indexMgr.getGroupSet(this);
  }

  // ************************************************************
  // Exports
  // ************************************************************

  public void exportXmlField(StringBuffer xml, int level) {
    // Each explicit entry is exported as a field named "acl." followed by the resource path.
    super.exportXmlField(xml, level);

    xml.append(ExportUtil.exportField(level, "name", getName())).append(ExportUtil.exportField(level, "isWorkspaceACL", isWorkspaceACL()));

    for (java.util.Map.Entry<String, Boolean> entry : this.explicitResourceToAuthorizationMap.entrySet()) {
      xml.append(ExportUtil.exportField(level, "acl." + entry.getKey(), entry.getValue().booleanValue()));
    }
  }

  // ************************************************************
  // Selectors
  // ************************************************************

  public static class NameSelector implements DataSelector {

    /**
     * Null means the filter was empty, and in that case no entry is selected.
     */
    protected String text = null;

    public NameSelector(String filter) {
      if (Util.isEmpty(filter)) {
        text = null;
      } else {
        // The filter is lowercased and passed through Util.unaccentuate once; each name gets the
        // same treatment in isSelected.
        text = Util.unaccentuate(filter.toLowerCase());
      }
    }

    @Override
    public boolean isSelected(Data collectionEntry) {
      if (text == null) {
        return false;
      }
      if (!(collectionEntry instanceof AccessControlList)) {
        return false;
      }

      String aclName = ((AccessControlList) collectionEntry).getName();
      if (aclName == null) {
        return false;
      }

      // A substring match; for example, the filter "Edit" selects a list named "Web editors".
      return Util.unaccentuate(aclName.toLowerCase()).indexOf(text) != -1;
    }
  }

  public static WorkspaceAclSelector getWorkspaceAclSelector() {
    return new WorkspaceAclSelector();
  }

  /**
   * Selects workspace lists only; every other Data type is rejected.
   */
  public static class WorkspaceAclSelector implements DataSelector {

    @Override
    public boolean isSelected(Data collectionEntry) {
      if (!(collectionEntry instanceof AccessControlList)) {
        return false;
      }

      return ((AccessControlList) collectionEntry).isWorkspaceACL();
    }
  }

  // ************************************************************
  // Comparators
  // ************************************************************

  static public <T extends AccessControlList> java.util.Comparator<T> getNameComparator() {
    return new NameComparator<>();
  }

  static public class NameComparator<T extends AccessControlList> extends BasicStorable.CdateComparator<T> {
    /**
     * Nulls sort first and names compare ignoring case. Equal names fall back to the inherited
     * comparison.
     */
    public int compare(T a1, T a2) {
      String n1 = a1.getName();
      String n2 = a2.getName();

      if (n1 == null) {
        if (n2 == null) {
          return 0;
        }
        return -1;
      }
      if (n2 == null) {
        return 1;
      }
      int ret = n1.compareToIgnoreCase(n2);
      return (ret != 0) ? ret : super.compare(a1, a2);
    }
  }
}
