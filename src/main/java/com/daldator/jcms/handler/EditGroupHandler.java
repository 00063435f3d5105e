/*
 * Turns posted form values into a group create, update or delete, and exposes the current values
 * to the editing page. Setters hold raw request values in fields. Each getAvailable method returns
 * the stored group's value when editing and the field was not posted, and the posted value
 * otherwise. processAction checks login, workspace and access, then tries create, update, delete
 * and cancel in that order. setId loads group; validateCreate and validateUpdate fill workingGroup
 * through setFields, and the matching perform method then persists it.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.CategoryRight;
import com.daldator.jcms.Content;
import com.daldator.jcms.DataRight;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Notification;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TitleTypeFieldEntry;
import com.daldator.jcms.accesscontrol.AccessControlList;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Handler dedicated to Group management (create/update/delete).
 */
public class EditGroupHandler extends EditDataHandler {

  public static final String REVISION = "$Revision: 136134 $";
  
  private static final Logger LOGGER = Logger.getLogger(EditGroupHandler.class);
  
  /**
   * Query parameter added to the redirect after a create, giving for example
   * "admin/groupList.jsp?sort=date".
   */
  private static final String SORT_PARAM = "sort";
  
  private static final String SORT_BY_DATE_PARAM_VALUE = "date";
  
  /**
   * Main-language name; setName fills it and nameML from the same posted array.
   */
  protected String name = "";
  protected HashMap<String, String> nameML;
  protected String description = "";
  protected int order = 0;
  protected int cookieMaxAge = 0;
  protected boolean webdavAccess = false;
  /**
   * Parent groups resolved from posted ids by setParentIds, which replaces the whole set on each
   * call.
   */
  protected HashSet parentSet = new HashSet();
  protected EditNotificationHandler notificationFormHandler;
  protected Workspace groupWorkspace;

  /**
   * Posted visibility; the page offers the values listed by getVisibilityValues.
   */
  protected int visibility = 0;

  protected static final String DEFAULT_REDIRECT = "admin/groupList.jsp";

  /**
   * {@link Group} to be edited, or the {@link Group} created by
   * {@link #performCreate()}.
   */
  protected Group group;
  
  /**
   * Working copy of the group for create/update operation.
   */
  protected Group workingGroup;
  /**
   * Set only by performUpdate, from the stored group's notification or a newly created one.
   */
  protected Notification notification;

  /**
   * These three sets hold posted short class names such as "Publication", checked against each
   * type in getAvailableRightFromClassMap.
   */
  protected HashSet publishSet = new HashSet();
  protected HashSet updateSet = new HashSet();
  protected HashSet deleteSet = new HashSet();
  /**
   * Category objects whose subtrees the group may edit; unknown ids are dropped by setCids.
   */
  protected HashSet editCategorySet = new HashSet();
  protected TreeSet useCategorySet = new TreeSet();
  /**
   * Set by any rights setter (publish, update, delete, cids); while false, an edited group keeps
   * its stored rights map unchanged.
   */
  protected boolean rightsProvided = false;

  /**
   * Extra amount added in getParentIdsCount.
   */
  protected int parentIdsAddCount = 0;
  protected String ldapDN = null;
  protected boolean ldapSync = true;
  protected Member declaredManager;
  /**
   * Single-assistant form; setAssistant also fills assistantSet with that one member.
   */
  @Deprecated protected Member assistant;
  protected TreeSet<Member> assistantSet;
  protected PortalInterface teamPortal;

  protected AccessControlList acl;

  // ----------------------------------------------------------
  @Override
  public boolean processAction() throws IOException {
    // ----------------------------------------------------------

    if(!super.processAction()) {
      // Stop when the base handler's own processing fails.
      return false;
    }
    if (loggedMember == null) {
      // Without a logged member nothing is checked; the later forbidden branch is reached only
      // after this one.
      return false;
    }

    //
    // Forms
    //
    if (notificationFormHandler != null && !notificationFormHandler.validate()) {
      return false;
    }

    //
    // Non admin editing a group of another workspace: switch the session
    // workspace and reload, or forbid if already in that workspace
    //
    if (group != null && !loggedMember.isAdmin() && group.getWorkspace() != null && group.getWorkspace() != getWorkspace()) {
      // Not yet in the group's workspace: store it in the session and reload the same URL so the
      // request runs again in that workspace. Already there but still mismatched: forbid.
      if (group.getWorkspace() != Workspace.getSessionWorkspace(request.getSession())) {
        Workspace.setSessionWorkspace(request.getSession(), group.getWorkspace());
        sendRedirect(ServletUtil.getUrl(request));
      } else {
        sendForbidden();
      }
      // A response has been sent in both branches, so no operation is tried.
      return true;
    }

    //
    // Forms
    //
    if (extFormHandler != null && extFormHandler.validateAdd()) {
      return false;
    }

    //
    // Process the normal behaviour.
    //
    if (!op) {
      // No operation flag was posted, so only the accessors are used.
      return false;
    }

    // 
    // must be logged in to proceed
    //
    if (loggedMember == null) {
      sendForbidden();
      return false;
    }
    
    //
    // Verify admin rights
    //
    Workspace availableGroupWorkspace = getAvailableGroupWorkspace();
    
    // Without a target workspace, global admin or the "admin/users/group" access is needed. With
    // one, its admins and holders of "admin/users/group" or "admin-ws/users/group" pass.
    if (availableGroupWorkspace == null && !loggedMember.isAdmin() && !checkAccess("admin/users/group")) {
      sendForbidden();
      return true;
    } else if (availableGroupWorkspace != null && !availableGroupWorkspace.isAdmin(loggedMember) && !checkAccess("admin/users/group") && !checkAccess("admin-ws/users/group")) {
      sendForbidden();
      return true;
    }

    //
    // Validate extension
    //
    if (extFormHandler != null && extFormHandler.validateAdd()) {
      return false;
    }

    //
    // Validate notification form
    //
    if (notificationFormHandler != null && !notificationFormHandler.validate()) {
      return false;
    }

    //
    // Dispatching:
    // - Create
    // - Update
    // - Delete
    // - Cancel
    //
    if (validateCreate()) {
      // Each validate method returns false unless its op flag is set, so at most one perform runs;
      // a failed validation falls through to the next check.
      return performCreate();
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    if (validateDelete()) {
      return performDelete();
    }
    if (validateCancel()) {
      return performCancel();
    }

    return false;
  }

  @Override
  public Class getDataClass() {
    // Tells the base data handler which data class this handler edits.
    return Group.class;
  }

  /**
   * Copies every available value into the given group. Create passes a new Group and update a
   * clone, so fields absent from the request keep their stored values through the getAvailable
   * fallbacks.
   */
  void setFields(Group group) {
    super.setFields(group);

    //
    // General
    //
    group.setName(getAvailableName());
    group.setNameML(getAvailableNameML());
    group.setDescription(getAvailableDescription());
    group.setOrder(getAvailableOrder());
    group.setCookieMaxAge(getAvailableCookieMaxAge());
    group.setParentSet(getAvailableParentSet());
    group.setRightFromClassMap(getAvailableRightFromClassMap());
    group.setUseCategorySet(getAvailableUseCategorySet());

    //
    // Admin Tools
    //
    group.setAuthor(loggedMember);
    group.setWorkspace(getAvailableGroupWorkspace());
    group.setDeclaredManager(getAvailableDeclaredManager());
    // When flowchart backward compatibility is enabled, the two legacy manager entries are removed
    // from extra data right after the declared manager is set.
    if (channel.supportFlowChartBackwardCompatibility()) {
      group.removeExtraData("extra.Group.flowchart.manager1");
      group.removeExtraData("extra.Group.flowchart.manager2");
    }
    group.setAssistant(getAvailableAssistant());
    // The set may be null for a new group when no assistants were posted.
    group.setAssistantSet((TreeSet) getAvailableAssistantSet());
    group.setTeamPortal(getAvailableTeamPortal());
    group.setWebdavAccess(getAvailableWebdavAccess());
    group.setLdapDN(getAvailableLdapDN());
    group.setLdapSync(getAvailableLdapSync());
    group.setAccessControlList(getAvailableAccessControlList());
    group.setVisibility(getAvailableVisibility());
  }

  /**
   * Builds the rights map from the posted sets, or reuses the edited group's map when no right
   * field was posted.
   */
  HashMap getAvailableRightFromClassMap() {
    // ----------------------------------------------------

    //
    // Adjust rights
    //
    if (group != null && !rightsProvided) {
      return group.getRightFromClassMap();
    }

    HashMap map = new HashMap();

    //
    // Publication Type
    //
    List list = new ArrayList(channel.getPublicationTypeList());
    // Every publication type plus these four base classes gets a DataRight, with the last flag
    // always true. For example, posting only "Content" to canUpdate gives Content an update right
    // and every other class no rights.
    list.add(Publication.class);
    list.add(Content.class);
    list.add(PortalElement.class);
    list.add(Form.class);

    for (Iterator it = list.iterator(); it.hasNext();) {
      Class cl = (Class) it.next();
      String className = Util.getClassShortName(cl);
      // Map keys are full class names, but the posted sets hold short names. For example,
      // Publication is looked up as "Publication" and stored under "com.daldator.jcms.Publication".
      map.put(cl.getName(), channel.getDataRight(publishSet.contains(className), updateSet.contains(className), deleteSet.contains(className), true));
    }

    // With no edit category posted, a right without any root is stored under the Category key;
    // otherwise the posted categories become the roots.
    if (editCategorySet.isEmpty()) {
      // ONLY view: CategoryRight with no root
      map.put(Category.class.getName(), channel.getNoCategoryRight());
    } else {
      map.put(Category.class.getName(), channel.getCategoryRight(editCategorySet, 0, true));
    }

    return map;
  }

  // ----------------------------------------------------
  boolean validateCreate() throws IOException {
    // ----------------------------------------------------

    if (!opCreate) {
      return false;
    }

    //
    // Case opCreate
    //
    workingGroup = new Group();
    // A fresh group is filled so checkCreate sees exactly what would be created; a failed status
    // is reported through processStatus.
    setFields(workingGroup);
    if (!processStatus(workingGroup.checkCreate(loggedMember, getControllerContext()))) {
      return false;
    }

    //
    // Extension
    //
    if (!validateCreateExtension(workingGroup)) {
      // The extension is validated only after the group itself passes.
      return false;
    }

    return true;
  }

  // ----------------------------------------------------
  boolean performCreate() throws IOException {
    // ----------------------------------------------------

    //
    // Extension
    //
    workingGroup.setExtension(performCreateExtension());

    //
    // Create notification
    //
    if (notificationFormHandler != null) {
      workingGroup.setNotification(notificationFormHandler.performCreate());
    }

    //
    // Create/persist group
    //
    workingGroup.performCreate(loggedMember, getControllerContext());

    //
    // Prepare redirect
    //
    id = workingGroup.getId();
    // From here getGroup and id refer to the created group.
    group = workingGroup;
    resultOpCreate = true;
    if (Util.isEmpty(redirect)) {
      redirect = DEFAULT_REDIRECT;
    }
    
    //
    // Force/ensure group creation date sorting in redirect  
    //
    boolean isSortParamPresent = redirect.contains(MessageFormat.format("?{0}=", SORT_PARAM)) || redirect.contains(MessageFormat.format("&{0}=", SORT_PARAM));
    if (!isSortParamPresent) {
      String separator = redirect.contains("?") ? "&" : "?";
      redirect = MessageFormat.format("{0}{1}{2}={3}", redirect, separator, SORT_PARAM, SORT_BY_DATE_PARAM_VALUE);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(MessageFormat.format("getRedirect: case opCreate: force ''date'' sort in redirect: {0}", redirect));
      }
    }

    sendRedirect(redirect, true);

    return true;
  }

  // ----------------------------------------------------
  boolean validateUpdate() throws IOException {
    // ----------------------------------------------------

    if (!opUpdate) {
      return false;
    }

    //
    // checking group existence
    //
    if (group == null) {
      // An id that matched no group leaves group null; a warning is shown and nothing is updated.
      setWarningMsg(glp("msg.group-editor.bad-group-id", id));
      return false;
    }

    //
    // Case opUpdate
    //
    workingGroup = (Group) group.clone();
    setFields(workingGroup);
    if (!processStatus(workingGroup.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }

    //
    // Extension
    //
    if (!validateUpdateExtension(group.getExtension(), workingGroup)) {
      return false;
    }

    //
    // OK
    //
    return true;
  }

  // ----------------------------------------------------
  boolean performUpdate() throws IOException {
    // ----------------------------------------------------

    //
    // Extension
    //
    workingGroup.setExtension(performUpdateExtension(group.getExtension()));

    //
    // Notification Management
    //
    notification = group.getNotification();
    if (notification == null && notificationFormHandler != null && channel.isNotificationEnabled()) {
      // Case create
      notification = notificationFormHandler.performCreate();
      workingGroup.setNotification(notification);
    } else if (notification != null && notificationFormHandler != null && channel.isNotificationEnabled()) {
      // Case update
      notificationFormHandler.performUpdate(notification);
      // If the notification is no longer registered after its update, the working group drops its
      // reference.
      if (!channel.isRegistered(notification)) {
        // Case delete
        workingGroup.setNotification(null);
      }
    }
    // Update/persist group
    workingGroup.performUpdate(loggedMember, getControllerContext());
    // The working copy is persisted only after its extension and notification are settled.
    resultOpUpdate = true;
    sendRedirect();
    return true;
  }

  // ----------------------------------------------------
  boolean validateDelete() throws IOException {
    // ----------------------------------------------------

    if (!opDelete) {
      return false;
    }

    //
    // checking group existence
    //
    if (group == null) {
      // Same missing-group case as in validateUpdate.
      setWarningMsg(glp("msg.group-editor.bad-group-id", id));
      return false;
    }

    //
    // Case opDelete
    //
    if (!processStatus(group.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }

    //
    // OK
    //
    return true;
  }

  // ----------------------------------------------------
  boolean performDelete() throws IOException {
    // ----------------------------------------------------

    group.performDelete(loggedMember, getControllerContext());

    //
    // Operation Delete is done
    //
    resultOpDelete = true;

    sendRedirect();

    //
    // OK
    //
    return true;
  }

  // ----------------------------------------------------
  // JSP Accessors
  // ----------------------------------------------------

  public Group getGroup() {
    return group;
  }

  /**
   * When editing and nothing was posted for publish, the stored right is read; otherwise the
   * posted short names decide. An empty posted set therefore shows the stored rights.
   */
  public boolean canPublish(Class cl) {
    if (group != null && publishSet.isEmpty()) {
      DataRight dr = group.getRight(cl);
      return dr != null && dr.canPublish(null);
    }
    return publishSet.contains(Util.getClassShortName(cl));
  }

  /**
   * Same fallback as canPublish, reading the update-other right.
   */
  public boolean canUpdate(Class cl) {
    if (group != null && updateSet.isEmpty()) {
      DataRight dr = group.getRight(cl);
      return dr != null && dr.canUpdateOther(null);
    }
    return updateSet.contains(Util.getClassShortName(cl));
  }

  /**
   * Same fallback as canPublish, reading the delete-other right.
   */
  public boolean canDelete(Class cl) {
    if (group != null && deleteSet.isEmpty()) {
      DataRight dr = group.getRight(cl);
      return dr != null && dr.canDeleteOther(null);
    }
    return deleteSet.contains(Util.getClassShortName(cl));
  }

  /**
   * "cids" gives the roots of the group's category right, "usecids" its use categories; any other
   * key, or a new group, gives Util.EMPTY_TREESET.
   */
  public Set getCategorySet(String cid) {
    if (group != null) {
      AbstractSet set = null;
      if (cid.equals("cids")) {
        CategoryRight cdr = (CategoryRight) group.getRight(Category.class);
        if (cdr != null) {
          set = cdr.getRoots();
        }
      } else if (cid.equals("usecids")) {
        set = group.getUseCategorySet();
      }
      return set == null ? Util.EMPTY_TREESET : set;
    }
    return Util.EMPTY_TREESET;
  }

  /**
   * True when the category contains one of the selected roots, so the tree opens down to each
   * selected category.
   */
  public boolean isExpanded(Category cat, String cid) {

    if (getCategorySet(cid) != null) {
      Iterator it = getCategorySet(cid).iterator();
      while (it.hasNext()) {
        Category root = (Category) it.next();
        if (cat.containsDescendant(root)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * False only for a group in a workspace when the member is its admin or holds
   * "admin-ws/users/group".
   */
  public boolean isAdminArea() {
    Workspace ws = getAvailableGroupWorkspace();
    if (ws == null) {
      return true;
    } else if (ws.isAdmin(loggedMember)) {
      return false;
    } else if (checkAccess("admin-ws/users/group")) {
      return false;
    }
    return true;
  }

  /**
   * Keeps only the publication types in the workspace's type set. Trace: list [A, B, C] and
   * workspace types {A, C} give tmp [B], leaving [A, C].
   */
  public List getAvailableTypeList() {
    List list = channel.getSubTypeList(Publication.class);
    if (getAvailableGroupWorkspace() != null) {
      List tmp = new ArrayList(list);
      tmp.removeAll(getAvailableGroupWorkspace().getTypeSet());
      list.removeAll(tmp);
    }
    return list;
  }

  // ----------------------------------------------------
  // Setters
  // ----------------------------------------------------
  public void setGroupWorkspace(String id) {
    // The workspace is resolved from its id when the parameter is set.
    groupWorkspace = channel.getWorkspace(id);
  }

  /**
   * Same fallback rule as every getAvailable method: the stored value when editing and the field
   * is absent from the request.
   */
  public Workspace getAvailableGroupWorkspace() {
    if (group != null && isFieldMissing("groupWorkspace")) {
      return group.getWorkspace();
    }

    return groupWorkspace;
  }

  /**
   * Without a workspace, only global admins or holders of "admin/users/group" get the root
   * category; everyone else gets an empty set.
   */
  public Set getAvailableRootEditCatSet() {
    if (getAvailableGroupWorkspace() != null) {
      return getAvailableGroupWorkspace().getCatSet();
    } else {
      Set set = new TreeSet();
      if (loggedMember.isAdmin() || checkAccess("admin/users/group")) {
        set.add(channel.getRootCategory());
      }
      return set;
    }
  }

  /**
   * Same roots as getAvailableRootEditCatSet.
   */
  public Set getAvailableRootUseCatSet() {
    if (getAvailableGroupWorkspace() != null) {
      return getAvailableGroupWorkspace().getCatSet();
    } else {
      Set set = new TreeSet();
      if (loggedMember.isAdmin() || checkAccess("admin/users/group")) {
        set.add(channel.getRootCategory());
      }
      return set;
    }

  }

  @Override
  public void setId(String id) {
    // Loads the edited group; an unknown id leaves group null, which validateUpdate and
    // validateDelete report.
    super.setId(id);
    group = channel.getGroup(id);
  }

  // ----------------------------------------------------------
  //
  // getAvailableXXX
  //
  // ----------------------------------------------------------

  public String getAvailableName() {
    if (group != null && isFieldMissing("name")) {
      return group.getName();
    }

    return name;
  }

  public HashMap<String, String> getAvailableNameML() {
    // Keyed on "name" as well, because setName fills both fields from one posted array.
    if (group != null && isFieldMissing("name")) {
      return group.getNameML();
    }

    return nameML;
  }

  /**
   * Copies the localized map and adds the main-language name. For example, {fr: "Équipe"} with
   * main language "en" and name "Team" gives {fr: "Équipe", en: "Team"}.
   */
  public HashMap<String, String> getAllAvailableNameML() {
    HashMap<String, String> nameML = Util.getHashMap(getAvailableNameML());
    String mname = getAvailableName(channel.getLanguage());
    nameML.put(channel.getLanguage(), mname);
    return nameML;
  }

  /**
   * When editing, a non-empty posted value wins, then the group's own name in that language, else
   * "". For a new group the posted value is returned or "".
   */
  public String getAvailableName(String lang) {
    if (group != null) {
      // Editing existing group

      // Look for localized name according to selected language
      if (lang.equals(channel.getLanguage())) {
        // Default: return user provided name if not empty
        if (!name.equals("")) {
          return name;
        }
      } else {
        // Look for localized
        if (nameML != null && Util.notEmpty(nameML.get(lang))) {
          return nameML.get(lang);
        }
      }

      // Default: no value found. Get group name in same language
      return Util.getString(group.getName(lang, false), "");
    }

    // New group
    if (lang.equals(channel.getLanguage())) {
      return name;
    }
    
    //
    // Empty return otherwise.
    //
    return nameML == null ? "" : Util.getString(nameML.get(lang), "");
  }

  public void setName(String[] value) {
    // The Group title field entry lets the shared helpers split the posted array into the main
    // value and a per-language map.
    TitleTypeFieldEntry name = new TitleTypeFieldEntry(Group.class);
    this.name = getMultilingualMainValue(name, value);
    nameML = getMultilingualMLMap(name, value);
  }

  public String getAvailableDescription() {
    if (group != null && isFieldMissing("description")) {
      return group.getDescription();
    }

    return description;
  }

  public void setDescription(String... value) {
    // The description has one value with no per-language map.
    this.description = getMonolingualValue(null, value);
  }

  public int getAvailableOrder() {
    if (group != null && isFieldMissing("order")) {
      return group.getOrder();
    }

    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }
  
  public int getAvailableVisibility() {
    if (group != null && isFieldMissing("visibility")) {
      return group.getVisibility();
    }
    return visibility;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }
  
  /**
   * Values are listed as 0, 2, 1, matching getVisibilityLabels index by index.
   */
  public String[] getVisibilityValues() {
    return new String[] { Integer.toString(0),
        Integer.toString(2),
        Integer.toString(1) };
  }
  
  public String[] getVisibilityLabels() {
    // Label keys follow the same order as the values.
    return new String[] {
        JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.visibility.0"),
        JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.visibility.2"),
        JcmsUtil.glp(userLang, "ui.adm.grp-edit.lbl.visibility.1") };
  }

  public boolean getAvailableWebdavAccess() {
    if (group != null && isFieldMissing("webdavAccess")) {
      return group.getWebdavAccess();
    }

    return webdavAccess;
  }

  public void setWebdavAccess(boolean webdavAccess) {
    this.webdavAccess = webdavAccess;
  }

  public int getAvailableCookieMaxAge() {
    if (group != null && isFieldMissing("cookieMaxAge")) {
      return group.getCookieMaxAge();
    }

    return cookieMaxAge;
  }

  public void setCookieMaxAge(int cookieMaxAge) {
    this.cookieMaxAge = cookieMaxAge;
  }

  /**
   * Values are added to what is already held, so repeated calls accumulate.
   */
  public void setCanPublish(String[] values) {
    rightsProvided = true;
    for (int i = 0; i < values.length; i++) {
      publishSet.add(values[i]);
    }
  }

  public void setCanUpdate(String[] values) {
    rightsProvided = true;
    for (int i = 0; i < values.length; i++) {
      updateSet.add(values[i]);
    }
  }

  public void setCanDelete(String[] values) {
    rightsProvided = true;
    for (int i = 0; i < values.length; i++) {
      deleteSet.add(values[i]);
    }
  }

  /**
   * Also flips rightsProvided, so posting only categories still rebuilds the whole rights map.
   */
  public void setCids(String[] values) {
    rightsProvided = true;
    for (int i = 0; i < values.length; i++) {
      Category cat = channel.getCategory(values[i]);
      if (cat != null) {
        editCategorySet.add(cat);
      }
    }
  }

  /**
   * Does not touch rightsProvided: use categories are stored apart from the rights map.
   */
  public void setUsecids(String[] values) {
    for (int i = 0; i < values.length; i++) {
      Category cat = channel.getCategory(values[i]);
      if (cat != null) {
        useCategorySet.add(cat);
      }
    }
  }

  public TreeSet getAvailableUseCategorySet() {
    if (group != null && isFieldMissing("usecids")) {
      return group.getUseCategorySet();
    }

    return useCategorySet;
  }

  /**
   * When editing with no "cids" posted, returns the roots of the stored category right, or an
   * empty set if the group has none.
   */
  public Set getAvailableEditCategorySet() {
    if (group != null && isFieldMissing("cids")) {
      CategoryRight right = (CategoryRight) group.getRight(Category.class);
      if (right != null) {
        return right.getRoots();
      }

      return Collections.emptySet();
    }

    return editCategorySet;
  }

  public HashSet getAvailableParentSet() {
    if (group != null && isFieldMissing("parentIds")) {
      return group.getParentSet();
    }

    return parentSet;
  }

  /**
   * Unknown group ids are dropped.
   */
  public void setParentIds(String[] values) {
    parentSet = new HashSet();
    for (int i = 0; i < Util.getSize(values); i++) {
      Group parent = channel.getGroup((values[i]));
      if (parent != null) {
        parentSet.add(parent);
      }
    }
  }

  public void setParentSetAddCount(int c) {
    this.parentIdsAddCount = c;
  }

  public int getParentIdsCount() {
    // Trace: a group with 2 parents and an add count of 1 gives 3 + 2 + 1 = 6.
    return 3 + (getAvailableParentSet() != null ? getAvailableParentSet().size() : 0) + parentIdsAddCount;
  }

  public void setNotificationFormHandler(EditNotificationHandler notificationFormHandler) {
    this.notificationFormHandler = notificationFormHandler;
  }

  public String getAvailableLdapDN() {
    if (group != null && isFieldMissing("ldapDN")) {
      return group.getLdapDN();
    }
    return ldapDN;
  }

  public void setLdapDN(String s) {
    ldapDN = s;
  }

  public boolean getAvailableLdapSync() {
    if (group != null && isFieldMissing("ldapSync")) {
      return group.getLdapSync();
    }
    return ldapSync;
  }

  public void setLdapSync(boolean b) {
    ldapSync = b;
  }

  public void setAclId(String id) {
    acl = channel.getData(AccessControlList.class, id);
  }

  public AccessControlList getAvailableAccessControlList() {
    if (group != null && isFieldMissing("aclId")) {
      return group.getAccessControlList();
    }

    return acl;
  }

  public Member getAvailableDeclaredManager() {
    if (group != null && isFieldMissing("declaredManager")) {
      return group.getDeclaredManager();
    }
    return declaredManager;
  }

  public void setDeclaredManager(String id) {
    declaredManager = channel.getMember(id);
  }

  /**
   * False when the channel has no organization root group; otherwise true when creating, when
   * editing that root, or when the edited group is under it.
   */
  public boolean showDeclaredManager() {
    Group orgaRoot = channel.getOrganizationRootGroup();
    if (orgaRoot == null) {
      return false;
    }
    // We are creating a group
    if (group == null) {
      return true;
    }
    // The edited group is the organization root
    if (group == orgaRoot) {
      return true;
    }
    // The organization root is an ancestor of the edited group
    if (orgaRoot.isDescendant(group)) {
      return true;
    }
    return false;
  }

  public Set<Member> getAvailableAssistantSet() {
    // Both field names must be absent, since setAssistant also fills assistantSet.
    if (group != null && isFieldMissing("assistants") && isFieldMissing("assistant")) {
      return group.getAssistantSet();
    }

    return assistantSet;
  }

  public void setAssistants(String[] ids) {
    // Ids are gathered into a TreeSet, then resolved to members.
    assistantSet = JcmsUtil.idCollectionToDataTreeSet(Util.getTreeSet(ids), Member.class);
  }

  @Deprecated
  public Member getAvailableAssistant() {
    if (group != null && isFieldMissing("assistant")) {
      return group.getAssistant();
    }

    return assistant;
  }

  @Deprecated
  public void setAssistant(String id) {
    // Also fills assistantSet with that single id, so both fields agree.
    assistant = channel.getMember(id);
    setAssistants(new String[] { id });
  }

  /**
   * Follows the same rules as showDeclaredManager.
   */
  public boolean showAssistant() {
    Group orgaRoot = channel.getOrganizationRootGroup();
    if (orgaRoot == null) {
      return false;
    }
    // We are creating a group
    if (group == null) {
      return true;
    }
    // The edited group is the organization root
    if (group == orgaRoot) {
      return true;
    }
    // The organization root is an ancestor of the edited group
    if (orgaRoot.isDescendant(group)) {
      return true;
    }
    return false;
  }

  public PortalInterface getAvailableTeamPortal() {
    if (group != null && isFieldMissing("teamPortal")) {
      return group.getTeamPortal();
    }
    return teamPortal;
  }

  public void setTeamPortal(String id) {
    // The id must name data that implements PortalInterface; anything else makes the cast throw
    // ClassCastException.
    teamPortal = (PortalInterface) channel.getData(id);
  }

}
