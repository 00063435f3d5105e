/*
 * Runs a three-step form (criteria, types, document kinds) that creates, edits or deletes one
 * NotificationCriteria held by the notification of a member or group. Request parameters fill the
 * handler fields through the setters. Each getAvailable* getter returns the stored criteria's
 * value when its request field is missing, so an edit keeps values the user did not post.
 * processAction checks access rights first. The overridden validateFinish then builds a working
 * criteria that performFinish persists, and a delete request instead detaches the criteria from
 * its notification and deletes it. Values of steps not on screen travel between requests as hidden
 * fields, and the filters end up stored as one QueryHandler query string.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Notification;
import com.daldator.jcms.NotificationCriteria;
import com.daldator.jcms.NotificationManager;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class EditNotificationCriteriaHandler extends EditDataHandler {
  public static final String REVISION = "$Revision: 130856 $";

  /**
   * The criteria being edited, loaded by setId; null means the handler is creating a new criteria.
   */
  protected NotificationCriteria notificationCriteria;

  /**
   * The member or group whose notification receives the criteria, set by setNotifiedData, which
   * also fills notification from it.
   */
  protected Data                 notifiedData;

  protected Notification         notification;

  protected int                  periodType;

  /**
   * Posted mutation type, used when the request carries one or when no stored criteria exists.
   */
  protected int                  mutationType = 2;

  protected Set<Category>        categorySet;
  protected String               catMode      = "";
  protected boolean              exactCat     = false;

  protected String               text;
  protected String               textMode     = "all";

  /**
   * Starts empty, so a request without types makes getQueryString fall back to the Content and
   * UserContent types.
   */
  protected Set<Class<? extends Publication>> classSet = new HashSet<Class<? extends Publication>>();

  protected String[]             documentKinds;

  protected Workspace refineWS;

  /**
   * Built by validateFinish, either a new criteria or the stored one's update instance;
   * performFinish persists it, so validateFinish must run first.
   */
  protected NotificationCriteria workingData;

  protected boolean              isCreate;

  protected String               openTab      = "";

  @Override
  public boolean processAction() throws IOException {
    // Without a requested operation there is nothing to process.
    if (!op) {
      return false;
    }

    if (!validateMember()) {
      return false;
    }

    if (!super.processAction()) {
      return false;
    }

    // The delete path runs only after the base processing has succeeded.
    if (validateDelete()) {
      return performDelete();
    }

    return true;
  }

  public boolean validateMember() {
    if (loggedMember == null) {
      return false;
    }

    if (!canEditNotificationCriteria()) {
      return false;
    }

    return true;
  }

  /**
   * Grants access in this order: logged admin, holder of a member-administration right, then (for
   * a new criteria) the notified-data rule, the criteria's author, the member whose own
   * notification holds it, and finally the administrator of the workspace of a group whose
   * notification holds it.
   */
  private boolean canEditNotificationCriteria() {
    if (!isLogged()) {
      return false;
    }

    if (isAdmin) {
      return true;
    }

    // The workspace-level right is checked against the current workspace's access context.
    if (loggedMember.checkAccess("admin/users", null) || loggedMember.checkAccess("admin/users/member", null) || (loggedMember.checkAccess("admin-ws/member-edit", AccessControlUtil.getContext(getWorkspace())))) {
      return true;
    }

    // A criteria being created has no author or owning notification yet, so the decision rests on
    // the data it will be attached to.
    if (notificationCriteria == null) {
      return canEditNotifiedData();
    }

    if (JcmsUtil.isSameId(loggedMember, notificationCriteria.getAuthor())) {
      return true;
    }

    // test criteria belongs to a notification of the logged member
    boolean belongToMemberNotification = loggedMember.getNotification()!=null && Util.arrayContains(loggedMember.getNotification().getCriteria(), notificationCriteria);
    if (belongToMemberNotification) {
      return true;
    }

    // test criteria belongs to a notification of a group that belongs to a workspace administrated by logged member
    Set<Group> groupSet = channel.getDataSet(Group.class);

    // Only the first group found whose notification holds the criteria is tested against the
    // workspace-admin rule.
    Optional<Group> wsGroup = groupSet == null ? Optional.empty() : groupSet.stream().filter(group -> group.getNotification()!=null && Util.arrayContains(group.getNotification().getCriteria(), notificationCriteria)).findFirst();
    if (wsGroup.isPresent() && wsGroup.get().getWorkspace()  != null && wsGroup.get().getWorkspace().isAdmin(getLoggedMember())) {
      return true;
    }
    return false;
  }

  private boolean canEditNotifiedData() {
    // No notified data is allowed here; validateFinish then refuses a creation that has no
    // notified data.
    if (notifiedData == null) {
      return true;
    }
    if (notifiedData instanceof Member) {
      return JcmsUtil.isSameId(loggedMember, (Member) notifiedData);
    }
    if (notifiedData instanceof Group) {
      Workspace groupWS = ((Group) notifiedData).getWorkspace();
      return groupWS != null && groupWS.isAdmin(getLoggedMember());
    }
    // Any data other than a member or group is refused.
    return false;
  }

  @Override
  protected boolean validateNext() throws IOException {
    // Hook to do more validation
    if (!super.validateNext()) return false;
    return true;
  }

  @Override
  protected boolean validateFinish() throws IOException {
    // Hook to do more validation
    if (!super.validateFinish()) return false;

    // Editing versus creating is fixed here and reused by performFinish.
    isCreate = notificationCriteria == null;
    if (isCreate && notifiedData == null) {
      return false;
    }

    if (isCreate) {
      workingData = new NotificationCriteria();
      workingData.setAuthor(loggedMember);
    } else {
      // Changes go to the update instance, which performFinish commits with performUpdate.
      workingData = (NotificationCriteria) notificationCriteria.getUpdateInstance();
    }

    setFields(workingData);

    ControllerStatus status = null;
    if (isCreate) {
      // The check result decides the outcome: on failure its message, in the user's language,
      // becomes the warning and the finish is refused.
      status = workingData.checkCreate(loggedMember);
    } else {
      status = workingData.checkUpdate(loggedMember);
    }

    if (status.hasFailed()) {
      setWarningMsg(status.getMessage(userLang));
      return false;
    }

    return true;
  }

  @Override
  protected boolean performFinish() throws IOException {
    // Relies on isCreate and workingData set by validateFinish in the same request.
    if (isCreate) {
      addCriteria();
    } else {
      workingData.performUpdate(loggedMember);
    }

    return true;
  }

  @Override
  public boolean isFormStepClickable() {
    // Steps can be jumped to only when editing an existing criteria.
    return notificationCriteria != null;
  }

  /**
   * If the target already has a notification, the criteria is created first and then added to that
   * notification's update instance. Otherwise a new notification is built holding it and linked to
   * the member or group.
   */
  private void addCriteria() {
    if (notification != null) {
      workingData.performCreate(loggedMember);
      Notification notif = (Notification) notification.getUpdateInstance();
      notif.addCriteria(workingData);
      notif.performUpdate(loggedMember);
      return;
    }

    notification = new Notification();
    notification.setAuthor(loggedMember);
    notification.addCriteria(workingData);

    // A new notification creates its criteria with itself
    notification.performCreate(loggedMember);

    // The new notification is linked to its owner through the owner's update instance.
    if (notifiedData instanceof Member) {
      Member m = (Member) ((Member) notifiedData).getUpdateInstance();
      m.setNotification(notification);
      m.performUpdate(loggedMember);
    }
    else if (notifiedData instanceof Group) {
      Group g = (Group) ((Group) notifiedData).getUpdateInstance();
      g.setNotification(notification);
      g.performUpdate(loggedMember);
    }
  }

  /**
   * Delete needs an explicit delete operation, an existing criteria and the notified data, whose
   * notification setNotifiedData has loaded.
   */
  protected boolean validateDelete() throws IOException {
    if (!opDelete) {
      return false;
    }
    if (notificationCriteria == null) {
      return false;
    }

    if (notifiedData == null) {
      return false;
    }

    return true;
  }

  protected boolean performDelete() throws IOException {
    // Delete the criteria
    Notification updateInstance = (Notification) notification.getUpdateInstance();
    updateInstance.removeCriteria(notificationCriteria);
    updateInstance.performUpdate(loggedMember);
    notificationCriteria.performDelete(loggedMember);
    return true;
  }

  @Override
  public void setFields(Data obj) {
    NotificationCriteria criteria = (NotificationCriteria) obj;
    criteria.setPeriodType(getAvailablePeriodType());
    criteria.setMutationType(getAvailableMutationType());
    criteria.setQuery(getQueryString());
  }

  /**
   * Copies categories, category mode, text, text mode, class names, document kinds and an optional
   * workspace into a QueryHandler and returns its query string. For example, with no type chosen
   * the types become the class names of Content and UserContent.
   */
  protected String getQueryString() {
    QueryHandler qh = new QueryHandler();

    qh.setCids(JcmsUtil.dataCollectionToIdSet(getAvailableCategorySet()).toArray(new String[0]));
    qh.setCatMode(getAvailableCatMode());
    qh.setText(getAvailableText());
    qh.setMode(getAvailableTextMode());

    Set<String> typesSet = new HashSet<>();
    Set<Class<? extends Publication>> set = getAvailableClassSet();
    if (Util.isEmpty(set)) {
      set.add(Content.class);
      set.add(UserContent.class);
    }
    for (Class<?> type : set) {
      typesSet.add(type.getName());
    }
    qh.setTypes(typesSet.toArray(new String[0]));

    qh.setDocumentKinds(documentKinds);

    // The query is limited to a workspace only when one was posted through setRefineWS.
    if (refineWS != null) {
      qh.setWorkspace(refineWS);
    }

    return qh.getQueryString();
  }

  @Override
  public int getFormStepCount() {
    return STEP_COUNT;
  }

  @Override
  public String getFormStepPrefixProp() {
    return "ui.work.notification.edit-criteria.steps.";
  }

  @Override
  public boolean showNextButton() {
      // With STEP_COUNT 3, Next shows on steps 0 and 1 and is hidden on the last step, 2.
      return formStep < getFormStepCount() - 1;
  }

  @Override
  public boolean showFinishButton() {
    return true;
  }

  /**
   * The visible step posts its own fields, so only the values of the other steps are resent here;
   * without them a later post would lose those values or fall back to the stored ones.
   */
  @Override
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();

    sb.append(getHiddenField("id", getId()));
    sb.append(getHiddenField("openTab", getOpenTab()));
    sb.append(getHiddenField("redirect", getRedirect()));

    // Always resent so setNotifiedData can reload the member or group on each request.
    sb.append(getHiddenField("notifiedData", notifiedData));

    if (formStep != CRITERIA_STEP) {
      sb.append(getHiddenField("periodType", getAvailablePeriodType()));
      sb.append(getHiddenField("mutationType", getAvailableMutationType()));
      sb.append(getHiddenField("cids", getAvailableCategorySet()));
      sb.append(getHiddenField("catMode", getAvailableCatMode()));
      sb.append(getHiddenField("text", getAvailableText()));
      sb.append(getHiddenField("textMode", getAvailableTextMode()));
      Workspace ws = getAvailableRefineWS();
      sb.append(getHiddenField("refineWS", ws != null ? ws.getId() : ""));
    }

    if (formStep != TYPES_STEP) {
      sb.append(getHiddenField("types", "")); // undo set() cumulation
      // One hidden field per class name, so the types setter receives them as an array.
      for (Class<?> type : getAvailableClassSet()) {
        sb.append(getHiddenField("types", type.getName()));
      }
    }

    return sb.toString();
  }

  @Override
  public Class<? extends Data> getDataClass() {
    return NotificationCriteria.class;
  }

  @Override
  public void setId(String id) {
    super.setId(id);
    // Null when the id is not a NotificationCriteria, which puts the handler in create mode.
    notificationCriteria = channel.getData(NotificationCriteria.class, id);
  }

  /**
   * Data that is neither a member nor a group leaves notification null.
   */
  public void setNotifiedData(String id) {
    notifiedData = channel.getData(id);

    if (notifiedData instanceof Member) {
      notification = ((Member) notifiedData).getNotification();
    }
    else if (notifiedData instanceof Group) {
      notification = ((Group) notifiedData).getNotification();
    }
  }

  public boolean showCategoryOptions() {
    // Category options are offered only in "or" mode.
    return !isCatModeAnd();
  }

  public boolean showTextOptions() {
    String textMode = getAvailableTextMode();
    // Text options appear only for a non-empty mode other than "all".
    return Util.notEmpty(textMode) && !textMode.equals("all");
  }

  public void setOpenTab(String openTab) {
    this.openTab = openTab;
  }

  public String getOpenTab() {
    return openTab;
  }

  //
  // Data properties
  //

  // ----------------------------------------
  // Period type
  // ----------------------------------------

  public void setPeriodType(int val) {
    periodType = val;
  }

  /**
   * The stored value wins only while editing and only when the request lacks the field; for
   * example, a first request carrying just the id shows the stored period type.
   */
  public int getAvailablePeriodType() {
    if (notificationCriteria != null && isFieldMissing("periodType")) {
      return notificationCriteria.getPeriodType();
    }

    return periodType;
  }

  // ----------------------------------------
  // Mutation type
  // ----------------------------------------

  /**
   * @param val The type of mutations involved
   */
  public void setMutationType(int val) {
    mutationType = val;
  }

  /**
   * @return An integer describing the types of mutations which are interesting for the current {@link NotificationCriteria}.
   */
  public int getAvailableMutationType() {
    if (notificationCriteria != null && isFieldMissing("mutationType")) {
      return notificationCriteria.getMutationType();
    }

    return mutationType;
  }

  // ----------------------------------------
  // Categories
  // ----------------------------------------

  public void setCids(String[] val) {
    categorySet = channel.getDataSet(val, Category.class, true);
  }

  public Set<Category> getAvailableCategorySet() {
    if (notificationCriteria != null && isFieldMissing("cids")) {
      return notificationCriteria.getQueryHandler().getCategorySet(null);
    }

    return categorySet;
  }

  // ----------------------------------------
  // Text search
  // ----------------------------------------

  public void setText(String val) {
    text = val;
  }

  public String getAvailableText() {
    if (notificationCriteria != null && isFieldMissing("text")) {
      return notificationCriteria.getQueryHandler().getText();
    }

    return text;
  }

  public void setTextMode(String val) {
    textMode = val;
  }

  public String getAvailableTextMode() {
    if (notificationCriteria != null && isFieldMissing("textMode")) {
      return notificationCriteria.getQueryHandler().getMode();
    }

    return textMode;
  }

  // ----------------------------------------
  // Categories mode
  // ----------------------------------------

  public void setCatMode(String val) {
    catMode = val;
  }

  public String getAvailableCatMode() {
    if (notificationCriteria != null && isFieldMissing("catMode")) {
      return notificationCriteria.getQueryHandler().getCatMode();
    }

    return catMode;
  }

  public boolean isCatModeAnd() {
    // Any mode other than "or", including the empty default, counts as "and".
    return !"or".equals(getAvailableCatMode());
  }

  // ----------------------------------------
  // Exact category
  // ----------------------------------------

  public void setExactCat(String val) {
    // Unparsable or missing values give false.
    exactCat = Util.toBoolean(val, false);
  }

  public boolean getAvailableExactCat() {
    if (notificationCriteria != null && isFieldMissing("exactCat")) {
      return notificationCriteria.getQueryHandler().getExactCat();
    }

    return exactCat;
  }

  // ----------------------------------------
  // Class set
  // ----------------------------------------

  public void setTypes(String[] val) {
    // The set is rebuilt on each call; names the channel cannot resolve, or resolves to null, are
    // dropped.
    classSet = new HashSet<>();

    for (String classStr : val) {
      try {
        Class clazz = channel.getClass(classStr);
        if (clazz != null) {
          classSet.add(clazz);
        }
      } catch (ClassNotFoundException e) {
        // Ignore
      }
    }
  }

  public Set<Class<? extends Publication>> getAvailableClassSet() {
    // The formStep check makes a post from the types step with no types yield the empty classSet
    // rather than the stored classes; formStep defaults to -1 when absent.
    if (notificationCriteria != null && isFieldMissing("types") && HttpUtil.getIntParameter(request, "formStep", -1) != TYPES_STEP) {
      // Either classes where consumed from the queryHandle, or hidden field "type" was post
      return notificationCriteria.getQueryHandler().getClassSet();
    }

    return classSet;
  }

  // ------------------------------------
  // Get all class for select list

  public List getAllClassList() {
    // Narrows the followed-type list to the types of the refine workspace, removing entries in
    // place through the iterator.
    List<Class<Publication>> lst = NotificationManager.getFollowedTypeList(userLang);
    if(refineWS == null) {
      return lst;
    }

    Set<Class<? extends Publication>> typeSet = (Set) refineWS.getTypeSet();
    Iterator<Class<Publication>> itera = lst.iterator();
    while(itera.hasNext()) {
      if(!typeSet.contains(itera.next())) {
        itera.remove();
      }
    }

    return lst;
  }

  // ------------------------------------
  // Refine Workspace set

  public void setRefineWS(String val) {
    refineWS = channel.getData(Workspace.class, val);
  }

  /**
   * When the field is missing, an edit takes the first workspace of the stored query, and a
   * creation for a group takes that group's workspace.
   */
  public Workspace getAvailableRefineWS() {
    if (isFieldMissing("refineWS")) {
      if (notificationCriteria != null) {
        return Util.getFirst(notificationCriteria.getQueryHandler().getWorkspaceSet());
      } else if (notifiedData instanceof Group && ((Group) notifiedData).getWorkspace() != null) {
        return ((Group) notifiedData).getWorkspace();
      }
    }

    return refineWS;
  }

  // ------------------------------------
  // Document kinds
  // ------------------------------------

  public void setDocumentKinds(String[] kinds) {
    // Only kinds matching letters, digits, underscore or hyphen pass the pattern check.
    documentKinds = HttpUtil.validateStringValues(kinds, "^[0-9a-zA-Z_\\-]+$");
  }

  public String[] getAvailableDocumentKinds() {
    if (notificationCriteria != null && isFieldMissing("documentKinds")) {
      return notificationCriteria.getQueryHandler().getDocumentKinds();
    }

    return documentKinds;
  }

  public boolean showDocumentKinds() {
    return new ClassesExplanation(getAvailableClassSet()).showDocumentKinds();
  }

  private class ClassesExplanation {
    private Collection<Class<? extends Publication>> classes;

    ClassesExplanation(Collection<Class<? extends Publication>> classes) {
      this.classes = classes;
    }

    /**
     * True only when at least one non-null class is FileDocument or a subclass and no non-null
     * class falls outside it. For example, {FileDocument} gives true, any set mixing in another
     * class gives false, and an empty set gives false.
     */
    boolean showDocumentKinds() {
      if(Util.isEmpty(classes)) {
        return false;
      }

      boolean containsOnlyFileDocument = false;
      boolean containsOtherClass = false;
      boolean containsAllClasses = false;
      for (Class<?> iClass : classes) {
        // Null entries are skipped, so a set holding only nulls gives false.
        if (iClass == null) {
          continue;
        } else if (FileDocument.class.isAssignableFrom(iClass)) {
          containsOnlyFileDocument = true;
        } else {
          containsOtherClass = true;
        }
      }

      return containsOnlyFileDocument && !containsOtherClass;
    }
  }


  //
  // Constants.
  //

  public static final int CRITERIA_STEP = 0;
  public static final int TYPES_STEP    = 1;
  public static final int KINDS_STEP    = 2;

  /**
   * Three steps: 0, 1 and 2.
   */
  public static final int STEP_COUNT    = KINDS_STEP + 1;

}
