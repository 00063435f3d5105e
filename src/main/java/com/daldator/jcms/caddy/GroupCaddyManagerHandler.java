/*
 * Bulk-edits or deletes the groups held in the member's caddy. processAction turns away anonymous
 * callers, copies the caddy's groups into workingGroupSet, then has compute() derive the values
 * all those groups share into the common* fields before calling the superclass. The setters record
 * form input in the matching non-common fields. The getAvailable* and can* getters return the
 * submitted value when there is one and otherwise fall back to the shared value. performUpdate
 * writes the submitted values onto an update instance of each group and keeps each group's own
 * differences where a shared value is replaced; performDelete works on the same set.
 */
package com.daldator.jcms.caddy;

import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * <b>@custo.target</b> classes<br>
 * <b>@custo.description</b> Caddy manager to update group of CaddyGroup<br>
 **/
public class GroupCaddyManagerHandler extends AbstractCaddyManagerHandler {
  public static final String REVISION = "$Revision: 129213 $";
  private static final Logger LOGGER = Logger.getLogger(GroupCaddyManagerHandler.class);

  //
  // Operations
  //
  protected boolean                reorder            = false;
  /**
   * Set by setOrder. performUpdate tests reorder first, so resetOrder only takes effect when
   * reorder is false.
   */
  protected boolean                resetOrder         = false;
  //
  // Cookie
  //
  protected int                    commonCookieMaxAge = 0;
  /**
   * Zero means no new age was submitted. compute also drops commonCookieMaxAge to zero when the
   * groups disagree, so zero doubles as "not shared".
   */
  protected int                    cookieMaxAge       = 0;
  /**
   * When true, performUpdate writes zero to every group, whatever cookieMaxAge holds.
   */
  protected boolean                cookieMaxAgeUseDefaultValue = false;
  //
  // Workspace
  //
  protected Workspace              commonWS;
  /**
   * newWS is null when no workspace was chosen. commonWS is null when the groups' workspaces
   * differ. noWorkspace wins over newWS in performUpdate.
   */
  protected Workspace              newWS;
  protected boolean                noWorkspace        = false;
  //
  // Visibility
  //
  protected int                    commonVisibility   = -1;
  /**
   * -1 marks "no value", both for an unsubmitted visibility and for groups whose visibilities
   * differ.
   */
  protected int                    newVisibility      = -1;
  //
  // ParentSet
  //
  protected HashSet                commonParentSet;
  /**
   * Replaced whole by setParentIds. commonParentSet holds the parents shared by every group, or
   * null when none are shared.
   */
  protected HashSet                parentSet          = new HashSet();
  protected boolean                noParentSet        = false;
  /**
   * Only feeds getParentIdsCount.
   */
  protected int                    parentIdsAddCount  = 0;
  //
  // Additional rights
  //
  public static final String    NOT_COMMON         = "_not_common_";
  //
  protected HashMap         commonPublishMap   = new HashMap();
  /**
   * Keyed by class short name. A key stays present only while every group holds a right for that
   * type and all agree on the flag, so an absent key means "not common".
   */
  protected HashMap         commonUpdateMap    = new HashMap();
  protected HashMap         commonDeleteMap    = new HashMap();
  //
  protected HashMap         publishMap         = new HashMap();
  /**
   * Filled by setCanPublish/Update/Delete. A key here overrides the group's own flag in
   * getAvailableRightFromClassMap.
   */
  protected HashMap         updateMap          = new HashMap();
  protected HashMap         deleteMap          = new HashMap();
  //
  // UseCategory
  //
  protected TreeSet                commonUseCategorySet      = new TreeSet();
  protected TreeSet                useCategorySet            = new TreeSet();
  /**
   * When true, compute skips collecting use categories and performUpdate empties every group's use
   * category set.
   */
  protected boolean                noUseCategory;
  protected boolean                noCommonUseCategory;
  //
  // EditCategory
  //
  protected TreeSet                commonEditCategorySet     = new TreeSet();
  protected TreeSet                editCategorySet           = new TreeSet();
  /**
   * When true, compute skips edit roots and performUpdate gives every group the no-category right.
   */
  protected boolean                noEditCategory;
  protected boolean                noCommonEditCategory;
  //
  protected boolean                noLdapDN                  = false;
  //
  // Ldap Sync
  //
  protected boolean                commonLdapSync            = false;
  /**
   * True after compute only if every group has the same LDAP sync flag; false before compute runs.
   */
  protected boolean                commonLdapSyncAvailable   = false;
  /**
   * Set only by setLdapSync, so the sync flag is written to groups only when the form supplied
   * one.
   */
  protected boolean                isLdapSyncProvided        = false;
  protected boolean                isLdapSync                = false;

  /**
   * Null until computeWorkingGroupSet runs. performUpdate and performDelete iterate it.
   */
  HashSet                   workingGroupSet            = null;

  // -------------------------------------------------------------------
  // Init methods
  // -------------------------------------------------------------------

  // Fill the workingGroupSet with the caddy's groupSet
  protected void computeWorkingGroupSet() {
    // A copy, so clearing the caddy's own groupSet does not empty the set being worked on.
    workingGroupSet = new HashSet(getCaddy().groupSet);
    // An empty caddy only sets an info message. compute then returns at once.
    if (Util.isEmpty(workingGroupSet)) {
      setInfoMsg(glp("msg.work.grp-caddy.empty"));
    }

  }

  // Fill the parameters with workingGroupSet data
  protected void compute() {
    // With no groups the common fields keep their initial values: 0, null, -1 and empty
    // collections.
    if (Util.isEmpty(workingGroupSet)) {
      return;
    }

    Iterator it = workingGroupSet.iterator();
    // The first group seeds every common value. Each later group can only narrow or clear it.
    Group group = (Group) it.next();

    // Init common data
    commonCookieMaxAge = group.getCookieMaxAge();
    commonWS = group.getWorkspace();
    commonParentSet = group.getParentSet();
    commonVisibility = group.getVisibility();

    List<Class<? extends Publication>> publicationTypeList = channel.getSubTypeList(Publication.class);
    for (Class publicationClass : publicationTypeList) {
      DataRight tmp = group.getRight(publicationClass);
      // Only types for which the first group holds a right get an entry, so a type the first group
      // lacks can never be common.
      if (tmp != null) {
        String classKey = Util.getClassShortName(publicationClass);
        commonPublishMap.put(classKey, new Boolean(tmp.canPublish(null)));
        commonUpdateMap.put(classKey, new Boolean(tmp.canUpdateOther(null)));
        commonDeleteMap.put(classKey, new Boolean(tmp.canDeleteOther(null)));
      }
    }

    // The category flags are read here, so they only shape the common sets if they were set before
    // processAction runs.
    if (!noUseCategory) {
      commonUseCategorySet.addAll(group.getUseCategorySet());
    }

    CategoryRight catRight = (CategoryRight) group.getRight(Category.class);
    if (!noEditCategory && catRight != null && catRight.getRoots() != null) {
      commonEditCategorySet.addAll(catRight.getRoots());
    }
    commonLdapSync = group.getLdapSync();
    // Marked available after the first group. It is cleared below at the first group that
    // disagrees.
    commonLdapSyncAvailable = true;

    // While there are remaining groups
    while (it.hasNext()) {
      Group tmpGroup = (Group) it.next();
      // /////////////////////
      // COOKIE Cases //
      // /////////////////////
      if (commonCookieMaxAge != tmpGroup.getCookieMaxAge()) {
        commonCookieMaxAge = 0;
      }
      // /////////////////////
      // WORKSPACE Cases //
      // /////////////////////
      if (commonWS != null && commonWS != tmpGroup.getWorkspace()) {
        commonWS = null;
      }
      // //////////////////
      // VISIBILITY Case //
      // //////////////////
      if (commonVisibility != tmpGroup.getVisibility()) {
        commonVisibility = -1;
      }
      // //////////////////////
      // PARENT_SET Cases //
      // //////////////////////
      if (commonParentSet != null) {
        // An empty intersection becomes null and stops further intersecting. A first group with no
        // parents leaves this null for the whole loop.
        commonParentSet = (HashSet) Util.interSet(commonParentSet, tmpGroup.getParentSet());
        if (Util.isEmpty(commonParentSet)) {
          commonParentSet = null;
        }
      }

      for (Class publicationClass : publicationTypeList) {
        DataRight tmp = tmpGroup.getRight(publicationClass);
        String classKey = Util.getClassShortName(publicationClass);
        // /////////////////////
        // RIGHTS Cases //
        // /////////////////////
        if (tmp != null) {
          Boolean publish = (Boolean) commonPublishMap.get(classKey);
          if (publish != null && publish.booleanValue() != tmp.canPublish(null)) {
            commonPublishMap.remove(classKey);
          }
          Boolean update = (Boolean) commonUpdateMap.get(classKey);
          if (update != null && update.booleanValue() != tmp.canUpdateOther(null)) {
            commonUpdateMap.remove(classKey);
          }
          Boolean del = (Boolean) commonDeleteMap.get(classKey);
          if (del != null && del.booleanValue() != tmp.canDeleteOther(null)) {
            commonDeleteMap.remove(classKey);
          }
        } else {
          commonPublishMap.remove(classKey);
          commonUpdateMap.remove(classKey);
          commonDeleteMap.remove(classKey);
        }
      }

      if (!noUseCategory) {
        commonUseCategorySet = (TreeSet) Util.interSet(commonUseCategorySet, tmpGroup.getUseCategorySet());
      }

      CategoryRight tmpCatRight = (CategoryRight) tmpGroup.getRight(Category.class);
      if (!noEditCategory) {
        // A group without a category right is intersected with null.
        commonEditCategorySet = (TreeSet) Util.interSet(commonEditCategorySet, tmpCatRight != null ? tmpCatRight.getRoots() : null);
      }

      // ldapSync
      if (commonLdapSyncAvailable && commonLdapSync != tmpGroup.getLdapSync()) {
        commonLdapSyncAvailable = false;
      }

    }

  }

  /**
   * Anonymous requests get a forbidden response and return true without building the working set.
   */
  @Override
  public boolean processAction() throws IOException {
    // Check AuthZ
    if (!isLogged) {
      sendForbidden();
      return true;
    }
    // workingGroupSet and the common fields are built before the superclass call. performUpdate
    // and performDelete read workingGroupSet.
    computeWorkingGroupSet();
    compute();
    return super.processAction();
  }

  @Override
  boolean performRedirectOnSuccess() throws IOException {
    return performRedirectOnSuccess("work/caddy/groupCaddyManager.jsp");

  }

  @Override
  public Class<? extends Data> getDataClass() {
    return Group.class;
  }

  @Override
  boolean validateUpdate() {
    // An update proceeds only when the update operation was requested and the search-and-replace
    // input validates.
    if (Util.isEmpty(opUpdate)) {
      return false;
    }

    if (!validateSearchAndReplace()) {
      return false;
    }

    return true;
  }

  @Override
  boolean performUpdate() throws IOException {
    // //////
    // Compute new ORDER (reorder)
    // //////
    HashMap index = new HashMap();
    if (reorder) {
      int i = 0;
      for (Group group : getCaddy().getGroupList()) {
        if (workingGroupSet.contains(group)) {
          index.put(group, new Integer(i++));
        }
      }
    }

    // useCats is the submitted use set unless either flag is set, in which case it is empty.
    Set<Category> useCats = (!noUseCategory && !noCommonUseCategory) ? useCategorySet : new TreeSet<Category>();
    // commonUseCats are the shared categories to strip from each group. Nothing is stripped if
    // noCommonUseCategory is false and useCats is empty. If noCommonUseCategory is true, every
    // shared category is stripped.
    Set<Category> commonUseCats = (!noCommonUseCategory && useCats.size() <= 0) ? new TreeSet<Category>() : Util.subSet(commonUseCategorySet, useCats);
    // Example: common {A,B} and submitted {B,C} with both flags false strip {A} and add {C}. A
    // group holding {A,B,D} ends with {B,C,D}.
    Set<Category> useCatsToAdd = Util.subSet(useCategorySet, commonUseCategorySet);

    // Edit roots follow the same three-set scheme as use categories, using the edit flags.
    Set<Category> editCats = (!noEditCategory && !noCommonEditCategory) ? editCategorySet : new TreeSet<Category>();
    Set<Category> commonEditCats = (!noCommonEditCategory && editCats.size() <= 0) ? new TreeSet<Category>() : Util.subSet(commonEditCategorySet, editCats);
    Set<Category> editCatsToAdd = Util.subSet(editCategorySet, commonEditCategorySet);

    // Parents are rewritten only when the submitted set differs from the shared one. An unchanged
    // form leaves each group's parents untouched.
    boolean isUpdateParentSet = !Util.isSameContent(commonParentSet, parentSet);
    // FLAG
    boolean warningError = false;
    // /////////////////////////
    // Update (Loop): STEP 1 //
    // /////////////////////////
    for (Group group : (HashSet<Group>) workingGroupSet) {
      // Changes go to an update instance. The stored group changes only through performUpdate,
      // after checkUpdate passes.
      Group updateInstance = (Group) group.getUpdateInstance();

      HashMap controllerContext = getControllerContext();

      // Search and replace in name
      if (doSearchAndReplace) {
        updateInstance.setName(searchAndReplace(updateInstance.getName()));
      }

      // ORDER (reorder)
      if (reorder) {
        // Every working group has an index entry when reorder is set, since the index was built
        // from the same set.
        updateInstance.setOrder((Integer) index.get(group));
      } else if (resetOrder) {
        updateInstance.setOrder(0);
      }

      // COOKIE
      if (cookieMaxAgeUseDefaultValue) {
        updateInstance.setCookieMaxAge(0);
      } else if (cookieMaxAge != 0) {
        updateInstance.setCookieMaxAge(cookieMaxAge);
      }

      // WS
      if (noWorkspace) {
        // With neither noWorkspace nor a new workspace, the group keeps its own workspace.
        updateInstance.setWorkspace(null);
      } else if (newWS != null) {
        updateInstance.setWorkspace(newWS);
      }

      // VISIBILITY
      if (newVisibility != -1) {
        updateInstance.setVisibility(newVisibility);
      }

      if (noParentSet) {
        updateInstance.setParentSet(null);
      } else if (isUpdateParentSet) {
        // Search set is parentSet as default
        HashSet tmpParentSet = parentSet;
        // Anyway if this reference is not empty we need to preserve the differences
        if (Util.notEmpty(group.getParentSet())) {
          // Example: shared {P}, group parents {P,Q} and submitted {R} give {R,Q}. Only the shared
          // parent is replaced and Q survives.
          tmpParentSet = (HashSet) Util.unionSet(tmpParentSet, Util.subSet(group.getParentSet(), commonParentSet));
        }
        updateInstance.setParentSet(tmpParentSet);
      }

      // The type rights are rebuilt from the submitted flags, falling back to the group's own.
      HashMap rightFromClassMap = getAvailableRightFromClassMap(group);
      updateInstance.setUseCategorySet(noUseCategory ? new TreeSet() : new TreeSet(Util.unionSet(Util.subSet(updateInstance.getUseCategorySet(), commonUseCats), useCatsToAdd)));
      
      // catRight comes from the group. A group with no category right, or noEditCategory set, gets
      // the no-category right even when edit roots were submitted.
      CategoryRight catRight = (CategoryRight) updateInstance.getRight(Category.class);
      if (catRight != null && !noEditCategory) {
        HashSet cats = new HashSet(Util.unionSet(Util.subSet(catRight.getRoots(), commonEditCats), editCatsToAdd));
        catRight = channel.getCategoryRight(cats, 0, true);
      }
      else {
        catRight = channel.getNoCategoryRight();
      }
      // The category right goes in under its full class name, and the finished map replaces the
      // instance's whole right map.
      rightFromClassMap.put(Category.class.getName(), catRight);
      updateInstance.setRightFromClassMap(rightFromClassMap);
      
      if (noLdapDN) {
        updateInstance.setLdapDN(null);
      }
      if (isLdapSyncProvided) {
        updateInstance.setLdapSync(isLdapSync);
      }
      
      // ////////////
      // Check //
      // ////////////
      if (processMultipleStatus(updateInstance, updateInstance.checkUpdate(loggedMember, controllerContext))) {
        updateInstance.performUpdate(loggedMember);
        // Delete data extension
        if (deleteDataExtension) {
          // Data extensions are deleted only for groups whose update went through.
          deleteDataExtension(updateInstance, controllerContext);
        }
      } else {
        warningError = true;
      }

    }
    if (warningError) {
      // The session warning set during the checks is kept and appended after the caddy-level
      // message.
      String msg = JcmsContext.getWarningMsgSession(request);
      setWarningMsgSession(glp("msg.work.grp-caddy.pb-update") + "<br>" + msg);
    }
    return performRedirectOnSuccess();
  }

  /**
   * Builds a fresh right map keyed by full class name for every publication type plus Publication,
   * Content, PortalElement and Form. For each of these, a flag in publishMap, updateMap or
   * deleteMap, looked up by short name, overrides the group's existing flag, and a missing
   * existing right counts as false. Entries in the group's map for other classes are not carried
   * over.
   */
  HashMap<String, DataRight> getAvailableRightFromClassMap(Group g) {
    HashMap rightFromClassMap = g.getRightFromClassMap();
    HashMap update = new HashMap();

    List<Class> rightClassList = new ArrayList(channel.getPublicationTypeList());
    rightClassList.add(Publication.class);
    rightClassList.add(Content.class);
    rightClassList.add(PortalElement.class);
    rightClassList.add(Form.class);
    for (Class dataClass : rightClassList) {
      String key = Util.getClassShortName(dataClass);
      String dataClassName = dataClass.getName();
      DataRight existingRight = rightFromClassMap != null ? (DataRight) rightFromClassMap.get(dataClassName) : null;

      boolean existingRightPublish = existingRight != null ? existingRight.getPublish() : false;
      boolean existingRightUpdate = existingRight != null ? existingRight.getUpdateOther() : false;
      boolean existingRightDelete = existingRight != null ? existingRight.getDeleteOther() : false;

      Boolean commonPublishValue = (Boolean) publishMap.get(key);
      Boolean commonUpdateValue = (Boolean) updateMap.get(key);
      Boolean commonDeleteValue = (Boolean) deleteMap.get(key);
      update.put(dataClassName, channel.getDataRight(commonPublishValue != null ? commonPublishValue.booleanValue() : existingRightPublish,
                                                     commonUpdateValue != null ? commonUpdateValue.booleanValue() : existingRightUpdate,
                                                     commonDeleteValue != null ? commonDeleteValue.booleanValue() : existingRightDelete,
                                                     true));
    }
    return update;
  }

  @Override
  boolean validateDelete() {
    if (Util.isEmpty(opDelete)) {
      return false;
    }
    return true;
  }

  @Override
  boolean performDelete() throws IOException {
    // FLAG
    boolean warningError = false;
    // //////////////////////////
    // Delete (Loop): STEP 1 //
    // //////////////////////////
    for (Group group : (HashSet<Group>) workingGroupSet) {
      HashMap controllerContext = getControllerContext();
      // Groups are deleted directly rather than through an update instance. A failed check only
      // flags a warning.
      if (processMultipleStatus(group, group.checkDelete(loggedMember, controllerContext))) {
        group.performDelete(loggedMember, controllerContext);
      } else {
        warningError = true;
      }
    }
    if (warningError) {
      String msg = JcmsContext.getWarningMsgSession(request);
      setWarningMsgSession(glp("msg.work.grp-caddy.pb-delete") + "<br>" + msg);
    }

    return performRedirectOnSuccess();
  }

  @Override
  boolean validateClearCaddy() {
    if (Util.isEmpty(opClearCaddy)) {
      return false;
    }
    return true;
  }

  @Override
  boolean performClearCaddy() throws IOException {
    // Only the caddy's groups are cleared; the groups themselves are untouched.
    getCaddy().clearGroups();
    return performRedirectOnSuccess();
  }

  @Override
  protected boolean getDefaultForceDelete() {
    return false;
  }

  // -------------------------------------------------------------------
  // Setters / Getters
  // -------------------------------------------------------------------

  // Order (reorder)
  public void setOrder(String orderValue) {
    // Other values change nothing. Because the flags are never reset, both can be true after two
    // calls.
    if ("CaddyOrder".equals(orderValue)) {
      reorder = true;
    } else if ("ResetOrder".equals(orderValue)) {
      resetOrder = true;
    }
  }

  // Cookie
  public void setCookieMaxAge(int m) {
    cookieMaxAge = m;
  }

  public int getAvailableCookieMaxAge() {
    // A submitted age wins. Otherwise the shared age is returned, which is zero when the groups
    // differ.
    return cookieMaxAge != 0 ? cookieMaxAge : commonCookieMaxAge;
  }
  
  public void setCookieMaxAgeUseDefaultValue(boolean m){
    cookieMaxAgeUseDefaultValue = m;
  }

  // Workspace
  public void setNewWSId(String id) {
    newWS = channel.getWorkspace(id);
  }

  public Workspace getAvailableWorkspace() {
    // A chosen workspace wins over the shared one.
    return Util.notEmpty(newWS) ? newWS : commonWS;
  }

  public void setNoWorkspace(boolean value) {
    noWorkspace = value;
  }

  // Visibility
  public void setVisibility(int v) {
    newVisibility = v;
  }

  public int getAvailableVisibility() {
    return newVisibility != -1 ? newVisibility : commonVisibility;
  }

  public String[] getVisibilityValues() {
    // Values pair index by index with the labels below, in the order 0, 2, 1.
    return new String[] { Integer.toString(0), Integer.toString(2), Integer.toString(1) };
  }

  public String[] getVisibilityLabels() {
    return new String[] { glp("ui.adm.grp-edit.lbl.visibility.0"), glp("ui.adm.grp-edit.lbl.visibility.2"), glp("ui.adm.grp-edit.lbl.visibility.1") };
  }

  // ParentSet
  
  public HashSet getAvailableParentSet() {
    // The submitted parents win when non-empty; otherwise the shared parents are returned, which
    // may be null.
    return Util.notEmpty(parentSet) ? parentSet : commonParentSet;
  }

  public void setParentIds(String[] ids) {
    // Each call replaces the set, and ids that resolve to no group are dropped.
    parentSet = new HashSet();
    for (int i = 0; i < ids.length; i++) {
      Group group = channel.getGroup(ids[i]);
      if (group != null) {
        parentSet.add(group);
      }
    }
  }

  public void setParentSetAddCount(int i) {
    parentIdsAddCount = i;
  }

  public int getParentIdsCount() {
    // Example: two available parents and an add count of 1 give 3 + 2 + 1 = 6.
    return 3 + (getAvailableParentSet() != null ? getAvailableParentSet().size() : 0) + parentIdsAddCount;
  }

  public void setNoParentSet(boolean v) {
    noParentSet = v;
  }

  // RightFromClassMap
  public List getAvailableTypeList() {
    // Keeps only the publication types in the available workspace's type set, by removing from l
    // every type outside it. With no workspace, every subtype is returned.
    List l = channel.getSubTypeList(Publication.class);
    if (getAvailableWorkspace() != null) {
      ArrayList copy = new ArrayList(l);
      copy.removeAll(getAvailableWorkspace().getTypeSet());
      l.removeAll(copy);
    }
    return l;
  }

  public boolean isPublishRightCommon(Class c) {
    // True only when compute found the publish flag equal across all groups.
    return commonPublishMap.get(Util.getClassShortName(c)) != null;
  }

  public boolean canPublish(Class c) {
    // Once any publish right was submitted, a type missing from the submission reads false instead
    // of falling back to the common value.
    if (Util.notEmpty(publishMap)) {
      return Boolean.TRUE.equals(publishMap.get(Util.getClassShortName(c)));
    }
    // else
    Boolean b = (Boolean) commonPublishMap.get(Util.getClassShortName(c));
    return b != null ? b.booleanValue() : false;
  }

  public void setCanPublish(String[] rights) {
    for (int i = 0; i < rights.length; i++) {
      addRightToMapFromString(publishMap, rights[i]);
    }
  }

  public boolean isUpdateRightCommon(Class c) {
    return commonUpdateMap.get(Util.getClassShortName(c)) != null;
  }

  public boolean canUpdate(Class c) {
    if (Util.notEmpty(updateMap)) {
      return Boolean.TRUE.equals(updateMap.get(Util.getClassShortName(c)));
    }
    // else
    Boolean b = (Boolean) commonUpdateMap.get(Util.getClassShortName(c));
    return b != null ? b.booleanValue() : false;
  }

  public void setCanUpdate(String[] rights) {
    for (int i = 0; i < rights.length; i++) {
      addRightToMapFromString(updateMap, rights[i]);
    }
  }

  public boolean isDeleteRightCommon(Class c) {
    return commonDeleteMap.get(Util.getClassShortName(c)) != null;
  }

  public boolean canDelete(Class c) {
    if (Util.notEmpty(deleteMap)) {
      return Boolean.TRUE.equals(deleteMap.get(Util.getClassShortName(c)));
    }
    // else
    Boolean b = (Boolean) commonDeleteMap.get(Util.getClassShortName(c));
    return b != null ? b.booleanValue() : false;
  }

  public void setCanDelete(String[] rights) {
    for (int i = 0; i < rights.length; i++) {
      addRightToMapFromString(deleteMap, rights[i]);
    }
  }

  /**
   * Parses values such as "Foo|true", splitting at the first '|'. An empty value, no separator, an
   * unknown class, or a right other than exactly "true" or "false" leaves the map unchanged.
   */
  public void addRightToMapFromString(HashMap map, String value) {
    if (Util.isEmpty(value)) {
      return;
    }
    int idx = value.indexOf('|');
    if (idx < 0) {
      return;
    }
    String key = value.substring(0, idx);
    String right = value.substring(idx + 1);

    // check the class exists
    try {
      channel.getClass(key);
    } catch (ClassNotFoundException e) {
      return;
    }

    if ("true".equals(right)) {
      map.put(key, new Boolean(true));
    } else if ("false".equals(right)) {
      map.put(key, new Boolean(false));
    }
  }

  // UseCategory
  public void setUseCids(String[] cids) {
    // Adds to the existing set rather than replacing it, unlike setParentIds. Unknown ids are
    // skipped.
    for (int i = 0; i < cids.length; i++) {
      Category category = channel.getCategory(cids[i]);
      if (category != null) {
        useCategorySet.add(category);
      }
    }
  }

  public Set getUseCategorySet() {
    // The submitted use categories win when non-empty; otherwise the shared set is returned.
    return Util.notEmpty(useCategorySet) ? useCategorySet : commonUseCategorySet;
  }

  public void setNoUseCategory(boolean noUseCategory) {
    this.noUseCategory = noUseCategory;
  }
  
  public void setNoCommonUseCategory(boolean noCommonUseCategory) {
    this.noCommonUseCategory = noCommonUseCategory;
  }

  // EditCategory
  public void setEditCids(String[] cids) {
    // Adds to the existing set, skipping unknown ids.
    for (int i = 0; i < cids.length; i++) {
      Category category = channel.getCategory(cids[i]);
      if (category != null) {
        editCategorySet.add(category);
      }
    }
  }

  public Set getEditCategorySet() {
    return Util.notEmpty(editCategorySet) ? editCategorySet : commonEditCategorySet;
  }

  public void setNoEditCategory(boolean noEditCategory) {
    this.noEditCategory = noEditCategory;
  }

  public void setNoCommonEditCategory(boolean noCommonEditCategory) {
    this.noCommonEditCategory = noCommonEditCategory;
  }

  public void setNoLdapDN(boolean noDN) {
    noLdapDN = noDN;
  }

  public void setLdapSync(boolean ldapSync) {
    // Marks the flag as supplied, so even a false value is written to every group.
    this.isLdapSync = ldapSync;
    isLdapSyncProvided = true;
  }

  public boolean isComputedLdapSyncAvailable() {
    // False before compute runs, or when the groups' LDAP sync flags differ.
    return commonLdapSyncAvailable;
  }
  
  public boolean getComputedLdapSync() {
    return commonLdapSync;
  }

}
