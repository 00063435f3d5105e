package com.daldator.jcms.workspace;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Form handler that creates a workspace by duplicating a model workspace.
 */
public class WorkspaceWizardHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 74813 $";

  private static final Logger logger = Logger.getLogger(WorkspaceWizardHandler.class);

  protected boolean op;
  protected boolean opCreate;
  protected boolean opCancel;
  protected boolean opRefresh;

  @Override
  public boolean processAction() throws IOException {

    getLoggedMember();

    // Rights are checked before the op flag, so an unauthorized member gets a forbidden response
    // even on a plain display.
    if (!validateMember()) {
      sendForbidden();
      return false;
    }

    // None of the setOp* setters was called, so the form is only displayed.
    if (!op) {
      return false;
    }

    // When several ops are set, create wins over cancel, and cancel wins over refresh.
    if (validateCreate()) {
      return performCreate();
    } else if (validateCancel()) {
      return performCancel();
    } else if (validateRefresh()) {
      return performRefresh();
    }

    return false;
  }

  protected boolean validateMember() {

    boolean checkAccess = checkAccess("admin/work/workspace");

    // A logged member passes with global admin rights, with the admin/work/workspace access right,
    // or as admin of the parent workspace named in the request.
    if (loggedMember == null || !(isAdmin || checkAccess
        || (getParentWs() != null && (checkAccess || loggedMember.isAdmin(getParentWs()))))) {
      // User has no access to workspace creation
      return false;
    }

    // The member must also be allowed to create a workspace from the selected model.
    if (loggedMember != null && loggedMember.canCreateWorkspace(getWorkspace())) {
      return true;
    }

    return false;
  }

  /**
   * Perform checks before actually creating the new workspace. Test if refusing, and if error.
   * Refusing if no workspace model is given or found, or if the workspace limit is reached.
   * Error if no title is filled (main lang), no prefix is given and no administrator is selected
   */
  public boolean validateCreate() throws IOException {
    // Checks run in order and stop at the first failure, so only one warning is shown. The
    // workspace limit sends forbidden rather than a form warning.
    if (!opCreate) {
      return false;
    }

    // if no workspace model -- refuse
    if (Util.isEmpty(getAvailableId()) || channel.getWorkspace(getAvailableId()) == null) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.com.lbl.workspacemodel")));
      return false;
    }

    // check limit access
    if (!channel.getLimitController().checkWorkspaceLimit(true).isOK()) {
      sendForbidden();
      return false;
    }

    // if no title
    if (Util.isEmpty(getAvailableTitle())) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.com.lbl.title")));
      return false;
    }

    // if no prefix
    if (Util.isEmpty(getAvailablePrefix())) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.wrkspc-edit.lbl.prefix")));
      return false;
    }

    // if no admin
    if (getAvailableAdministrator() == null) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.wrkspc-edit.lbl.admin")));
      return false;
    }

    return true;
  }

  /**
   * Create the new workspace by duplicating the workspace model.
   */
  public boolean performCreate() throws IOException {

    try {
      // Any value not typed in the form falls back to the model through the getAvailable* methods.
      wwc = WorkspaceManager.deepDuplicate(getWorkspace(), getAvailableAdministrator(),
          getAvailablePrefix(), getAvailableTitle(), getAvailableTitleML(), null, null,
          getAvailableTypes(), getAvailableCidsNames(), getAvailableGroups(), getAvailablePortals(),
          getParentWs(), false);

      if (wwc == null) {
        return false;
      }

      if (wwc.hasFailed()) {
        ControllerStatus failStatus = wwc.getFailStatus();
        // The fail status may be null. In that case the form is redisplayed with no message.
        if (failStatus != null) {
          setWarningMsg(failStatus.getMessage(userLang));
        }
        return false;
      }
    } catch (ClassNotFoundException ex) {
      logger.warn("Workspace Wizard: " + ex.getMessage(), ex);
      setWarningMsg(glp("msg.edit.exception", ex.getMessage()));
      return false;
    }

    // Redirects to the workspace list only after a successful creation.
    sendRedirect(getRedirect());
    return true;
  }

  private String    parentWsId = null;
  private Workspace parentWs   = null;

  private Workspace getParentWs() {
    // The parent is read from the request once and cached by its id. If the parameter is absent,
    // the id stays empty and the lookup repeats on every call.
    if (Util.isEmpty(parentWsId)) {
      parentWs = HttpUtil.getWorkspaceParameter(request, Workspace.PARENT_WORKSPACE_PARAMNAME);
      parentWsId = parentWs != null ? parentWs.getId() : null;
    }
    return parentWs;
  }

  /**
   * Validate the current operation as a jcms.action. (Form cancelation)
   */
  public boolean validateCancel() {
    if (!opCancel) {
      return false;
    }
    return true;
  }

  /**
   * Perform the cancelation and redirect The workspace to be populated will not be saved
   */
  public boolean performCancel() throws IOException {
    sendRedirect(redirect);
    return true;
  }

  /**
   * Validate the current operation as a jcms.action : form refreshment
   */
  public boolean validateRefresh() {
    if (!opRefresh) {
      return false;
    }
    return true;
  }

  /**
   * Perform the refreshment : stay on the current page
   */
  public boolean performRefresh() throws IOException {
    // stay on the current page
    return false;
  }

  /**
   * Workspace data types.
   */
  public Set<Class<?>> typeSet = new HashSet<>();

  /**
   * Names are resolved to classes and added to the existing set, so repeated calls accumulate. An
   * unknown name throws ClassNotFoundException. A null array changes nothing.
   */
  public void setTypes(String[] typeNames) throws ClassNotFoundException {

    if (typeNames == null) {
      return;
    }

    for (int i = 0; i < typeNames.length; i++) {
      typeSet.add(channel.getClass(typeNames[i]));
    }
  }

  /**
   * @return the <code>typeSet</code> if given, or the type set of the workspace model.
   * @jsptaglib.hidden
   */
  public Collection<Class<?>> getAvailableTypes() {
    // Without a model id, only the given types are used. Otherwise, given types win, then the
    // model's types, and finally the empty given set.
    if (id == null) {
      return typeSet;
    }
    if (Util.notEmpty(typeSet)) {
      return typeSet;
    }
    if (workspace != null && Util.notEmpty(workspace.getTypeSet())) {
      return workspace.getTypeSet();
    } else {
      return typeSet;
    }
  }

  /**
   * Workspace data selection criterion on groups
   */
  protected List<Group> groupList = null;

  public void setGroups(String[] grpIds) {
    groupList = channel.getDataList(grpIds, true, Group.class);
  }

  /**
   * @return the <code>groupList</code> if given, or the selection criterion defined in the model
   *         workspace.
   * @jsptaglib.hidden
   */
  public Collection<Group> getAvailableGroups() {
    if (id == null) {
      return groupList;
    }
    // Any set groupList, even an empty one, overrides the model's groups. A null groupList means
    // none were given.
    if (groupList != null) {
      return groupList;
    }
    if (Util.notEmpty(workspace.getGroupSet())) {
      return workspace.getGroupSet();
    }
    return groupList;
  }

  /**
   * Workspace's home portals
   */
  protected List<Publication> portalList = new ArrayList<>();

  public void setPortals(String[] pubIds) {
    portalList = channel.getDataList(pubIds, true, Publication.class);
  }

  /**
   * @return the given portals if given, or the portals of the workspace model.
   * @jsptaglib.hidden
   */
  public Collection<Publication> getAvailablePortals() throws ClassNotFoundException {
    if (id == null) {
      return portalList;
    }
    // An empty portal list falls back to the model's publications of type PortalInterface.
    if (Util.notEmpty(portalList)) {
      return portalList;
    }
    Set pset = getWorkspace().getPublicationSet(PortalInterface.class);
    if (Util.notEmpty(pset)) {
      return pset;
    }
    return portalList;
  }

  /**
   * Selection criterion with categories which attach needed publications to the tree
   */
  protected List<Category> catList = new ArrayList<>();

  public void setCidsNames(String[] cidNames) {
    catList = channel.getDataList(cidNames, true, Category.class);
  }

  /**
   * @return the given categories if given, or the categories of the workspace model.
   * @jsptaglib.hidden
   */
  public Collection<Category> getAvailableCidsNames() {
    if (id == null) {
      return catList;
    }
    // An empty category list falls back to the model's categories.
    if (Util.notEmpty(catList)) {
      return catList;
    }
    HashSet catSet = getWorkspace().getCatSet();
    if (Util.notEmpty(catSet)) {
      return catSet;
    }
    return catList;
  }

  /**
   * Workspace title.
   */
  protected String              title   = "";
  protected HashMap<String, String> titleML = new HashMap<>();

  public void setTitle(String[] titles) {
    // The main-language title and the multilingual map are taken from the same array.
    title = getMainLangValue(titles, true, true);
    titleML = getMLMap(titles, true, true);
  }

  public String getAvailableTitle() {
    return getAvailableTitle(channel.getLanguage());
  }

  /**
   * @return the workspace's title.
   * @jsptaglib.hidden
   */
  public String getAvailableTitle(String lang) {
    // The channel language returns the title field. Any other language returns its map entry, or
    // "" when that entry is missing or empty.
    if (lang.equals(channel.getLanguage())) {
      return title;
    } else if (titleML != null && Util.notEmpty(titleML.get(lang))) {
      return titleML.get(lang);
    } else {
      return "";
    }
  }

  /*
   * Get multi language title
   */
  public Map<String, String> getAvailableTitleML() {
    return titleML;
  }

  public Map<String, String> getAllAvailableTitleML() {
    HashMap<String, String> hmap = Util.getHashMap(getAvailableTitleML());
    // The main-language title is added under the channel language key.
    hmap.put(channel.getLanguage(), getAvailableTitle(channel.getLanguage()));
    return hmap;
  }

  /**
   * Workspace administrator.
   */
  protected Member administrator;

  public void setAdministrator(String login) {
    administrator = channel.getMember(login);
  }

  /**
   * @return the workspace's administrator if given, or the logged member.
   * @jsptaglib.hidden
   */
  public Member getAvailableAdministrator() {
    // The logged member is used only when the administrator field was absent from the form. A
    // login that matches no member yields null, which validateCreate reports as a missing
    // administrator.
    if (administrator == null && isFieldMissing("administrator")) {
      return getLoggedMember();
    } else {
      return administrator;
    }
  }

  /**
   * Workspace ID and prefix.
   */
  protected String prefix = "";
  protected String id;

  public void setPrefix(String idPrefix) {
    prefix = idPrefix;
  }

  /**
   * @return the current prefix if given, or empty string if none is given.
   * @jsptaglib.hidden
   */
  public String getAvailablePrefix() {
    return prefix;
  }

  /**
   * @return the current workspace's id.
   * @jsptaglib.hidden
   */
  public String getAvailableId() {
    return id;
  }

  public void setId(String id) {
    // Setting the id also loads the model workspace. An unknown id leaves the workspace null,
    // which validateCreate rejects.
    this.id = id;
    this.setWorkspace(channel.getWorkspace(this.id));
  }

  private WorkspaceWizardContext wwc = null;

  public WorkspaceWizardContext getWorkspaceWizardContext() {
    return wwc;
  }

  @Override
  public String getRedirect() {
    // Creation always goes to the workspace list, whereas performCancel uses the redirect field.
    return ResourceHelper.getWorkspacesList();
  }

  public void setOpCreate(String v) {
    // The parameter value is ignored. Its presence alone selects the operation.
    op = true;
    opCreate = true;
  }

  public void setOpCancel(String v) {
    op = true;
    opCancel = true;
  }

  public void setOpRefresh(String v) {
    op = true;
    opRefresh = true;
  }

}
