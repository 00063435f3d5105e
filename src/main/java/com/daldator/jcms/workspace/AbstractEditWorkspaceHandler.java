package com.daldator.jcms.workspace;

import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A controller handler extended by different handler classes used in two modes :
 * <ul>
 * <li>edition mode : for updating and deleting existing workspaces</li>
 * <li>creation mode : for creating workspaces</li>
 * </ul>
 */
public abstract class AbstractEditWorkspaceHandler extends EditDataHandler {

  public static final String REVISION = "$Revision: 119295 $";

  private static final Logger LOGGER = Logger.getLogger(
      AbstractEditWorkspaceHandler.class);

  /**
   * Predefined id that indicates the tab opened was the previous one
   */
  public static final int PREVIOUS_TAB = -1;

  /**
   * Predefined id that indicates the tab to be opened is the general tab
   */
  public static final int GENERAL_TAB = 0;

  /**
   * The Workspace working object
   */
  protected Workspace workingWS;

  @Override
  @SuppressWarnings("unchecked")
  public Class getDataClass() {
    return Workspace.class;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.handler.EditDataHandler#setFields(com.daldator.jcms.Data)
   */
  public void setFields(Workspace workspace) {
    super.setFields(workspace);
    // The use-default-quota flag is always applied. Quota and alert threshold are applied only
    // when a unit is known; otherwise the workspace keeps its current values.
    workspace.setUseDefaultQuota(getAvailableUseDefaultQuota());
    String availableQuotaUnit = getAvailableQuotaUnit();
    if (Util.notEmpty(availableQuotaUnit)) {
      // Value and unit are combined into one size, for example "1" with "GB".
      long workingQuota = Util.convertFileSizeWidgetElt(getAvailableQuotaValue(),
          availableQuotaUnit);
      workspace.setQuota(workingQuota);
      workspace.setAlertThreshold(getAvailableAlertThreshold());
    }
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.handler.Handler#sendRedirect()
   */
  @Override
  protected void sendRedirect() throws IOException {
    if (Util.isEmpty(redirect)) {
      redirect = "work/workspace/adminWorkspace.jsp";
    }
    sendRedirect(redirect);
  }

  @Override
  public boolean processAction() throws IOException {
    // If we are here then use force the workspace
    workspaceForced = true;
    // workspaceForced is set before delegating. Cancel is only considered once the parent
    // succeeded and an operation was requested.
    if (!super.processAction()) {
      return false;
    }
    if (!op) {
      return false;
    }
    if (validateCancel()) {
      return performCancel();
    }
    else {
      return true;
    }
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.handler.Handler#getControllerContext()
   */
  @Override
  protected HashMap getControllerContext() {
    HashMap controllerContext = super.getControllerContext();
    if (isDeleteForced) {
      controllerContext.put("isDeleteForced", Boolean.TRUE);
    }
    return controllerContext;
  }

  @Override
  public Workspace getWorkspace() {
    if (this.workspace == null && !workspaceForced) {
      return (request == null) ? this.workspace : this.workspace;
    }

    return workspace;
  }

  // Validate Edit Fields
  // ---------------------

  /**
   * @return <code>true</code> if the controller and the optional storeExtension checks are OK, else <code>false</code>.
   * @throws IOException failed to redirect to the calling page in case of cancel
   */
  public boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }

    // The workspace is built from the form only; nothing is stored until performCreate.
    // performCreate relies on workingWS being set here.
    workingWS = new Workspace();
    setFields(workingWS);

    if (!processStatus(workingWS.checkCreate(loggedMember, getControllerContext()))) {
      return false;
    }
    if (!validateCreateExtension(workingWS)) {
      return false;
    }
    return true;
  }

  /**
   * @return <code>true</code> if the controller has performed creating the form, else <code>false</code>.
   * @throws IOException Failed to redirect to the calling page
   */
  public boolean performCreate() throws IOException {
    workingWS.setExtension(performCreateExtension());
    workingWS.performCreate(loggedMember, getControllerContext());
    resultOpCreate = true;
    id = workingWS.getId();
    sendRedirect();
    return true;
  }

  // Validate Modify Fields
  // -----------------------

  /**
   * @return <code>true</code> if the controller and the optional storeExtension checks are OK, else <code>false</code>.
   * @throws IOException failed to redirect to the calling page in case of cancel
   */
  public boolean validateUpdate() throws IOException {
    if (!opUpdate) {
      return false;
    }
    if (workspace == null) {
      return false;
    }
    // Updates are allowed to workspace administrators or to members with either of the two access
    // rights.
    boolean admin = workspace.isAdmin(loggedMember);
    boolean checkAccess = checkAccess("admin/work/workspace");
    boolean checkWsAccess = checkAccess("admin-ws/conf/ws");
    if (!(admin || checkAccess || checkWsAccess)) {
      return false;
    }
    workingWS = (Workspace) workspace.clone();
    setFields(workingWS);
    // When the edit would drop the logged member from the administrators, only the new
    // administrator list is kept. The working copy is cloned again from the stored workspace, so
    // all other changes are discarded. Only integrity is checked, and the redirect goes to
    // index.jsp because the member no longer administers this workspace.
    if (workspace.isAdmin(loggedMember) && !workingWS.isAdmin(loggedMember)) {
      ArrayList administrators = workingWS.getAdministrators();
      workingWS = (Workspace) workspace.clone();
      workingWS.setAdministrators(administrators);
      if (!processStatus(workingWS.checkIntegrity(getControllerContext()))) {
        return false;
      }
      setRedirect("index.jsp");
      return true;
    }
    if (!processStatus(workingWS.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }
    if (!validateUpdateExtension(workspace.getExtension(), workingWS)) {
      return false;
    }
    // The alert threshold must be a percentage from 1 to 100.
    if (!validatePercentValues(workingWS.getAlertThreshold(), glp("ui.wrkspc-edit.alert-threshold"))) {
      return false;
    }
    return true;
  }


  public boolean validatePercentValues(int percent, String label) {
    // For example, 0 and 101 are rejected and 100 is accepted.
    if (percent <= 0 || percent > 100) {
      setWarningMsg(glp("ui.adm.prop.integrity.percentfield", label, percent));
      return false;
    }
    return true;
  }
  /**
   * @return <code>true</code> if the controller has performed updating the workspace, else <code>false</code>.
   * @throws IOException Failed to redirect to the calling page
   */
  public boolean performUpdate() throws IOException {
    // The stored workspace is read again, so quota and alert changes are judged against stored
    // values before the update is written.
    Workspace workspace = channel.getWorkspace(id);
    boolean quotaChanged = workspace.getQuota() != workingWS.getQuota() || workspace.getQuotaAlert() != workingWS.getQuotaAlert();

    // Save each WorkspaceTypeEntry
    Iterator<Map.Entry<Class<?>, Object>> it = workspace.getTypeMap().entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Class<?>, Object> entry = it.next();
      Class<?> key = entry.getKey();
      Object value = entry.getValue();
      try {
        // Only entries whose object differs by identity in the working copy are handled. A null
        // means the entry was removed; a String is a new workflow id.
        if (key != null && value != null && value instanceof WSTypeEntry) {
          Object o = workingWS.getTypeMap().get(key);
          if (o != value) {
            WSTypeEntry wste = (WSTypeEntry) value;
            // Entries that were never persisted have nothing to delete or update.
            if (!wste.isPersisted()) {
              continue;
            }
            if (o == null) { // Deleted
              wste.workspace = null;
              wste.performDelete(getLoggedMember());
            } else if (o instanceof String) {
              WSTypeEntry updateWSTE = (WSTypeEntry)wste.getUpdateInstance();
              updateWSTE.setWorkflowId((String)o);
              Boolean isInstanceEnabled = workingWS.getWfByInstanceMap().get(key);
              updateWSTE.setInstanceWorkflowEnabled(isInstanceEnabled == null ? false : isInstanceEnabled.booleanValue());
              updateWSTE.performUpdate(getLoggedMember());
              // The String placeholder is replaced by the entry, so the working map holds
              // WSTypeEntry objects again before the workspace is saved.
              workingWS.getTypeMap().put(key, wste);
            }
          }
        }
      } catch(Exception e) {
        // A failure on one type is logged, and the loop goes on with the remaining types.
        LOGGER.warn("An exception occured while updating WSTE for class " + key + " (value: " + value + "): ", e);
      }
    }

    workingWS.setExtension(performUpdateExtension(workingWS.getExtension()));
    workingWS.performUpdate(loggedMember, getControllerContext());
    resultOpUpdate = true;
    // The redirect is sent before the quota refresh, but the refresh still runs afterwards.
    sendRedirect();

    // Refresh the quota when it has changed
    if(quotaChanged) {
      QuotaManager.getInstance().updateQuota(workingWS);
    }
    return true;
  }


  // Validate Delete
  // ----------------------

  /**
   * @return <code>true</code> if the controller checks are OK, else <code>false</code>.
   * @throws IOException Failed to redirect to the calling page in case of cancel
   */
  public boolean validateDelete() throws IOException {
    if (!opDelete) {
      return false;
    }
    if (workspace == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }
    if (!processStatus(workspace.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }

  /**
   * @return <code>true</code> if the controller has performed deleting the form, else <code>false</code>.
   * @throws IOException Failed to redirect to the calling page
   */
  public boolean performDelete() throws IOException {

    workspace.performDelete(loggedMember, getControllerContext());
    resultOpDelete = true;
    sendRedirect();
    return true;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.handler.EditDataHandler#performRefresh()
   */
  @Override
  public boolean performRefresh() throws IOException {
    // A refresh reopens the tab shown before and returns false, so nothing is performed.
    setOpenTab(PREVIOUS_TAB);
    return false;
  }

  // ID is always available
  /**
   * @return the Workspace ID
   */
  public String getAvailableId() {
    return id;
  }

  @Override
  public void setId(String id) {
    super.setId(id);
    // The workspace is resolved from the id at once. validateDelete reports a bad id when none was
    // found.
    setWorkspace(channel.getWorkspace(id));
  }

  // Tab opened
  protected int openTab = GENERAL_TAB;

  /**
   * Open the Tab m
   * @param m the tab to open
   */
  public void setOpenTab(int m) {
    openTab = m;
  }

  /**
   * @return The opened tab numero
   */
  public int getOpenTab() {
    return openTab;
  }

  /**
   * @return <code>true</code> if a tab switch was requested
   */
  public boolean isTabForced() {
    // PREVIOUS_TAB (-1) means no tab switch was requested.
    return openTab != PREVIOUS_TAB;
  }

  // Quotas field management
  protected String quotaValue = "1";
  protected String quotaUnit = "GB";
  // Set to false when the alert threshold could not be parsed
  protected boolean isAlertThresholdValidated = true;
  protected int alertThreshold = 80;
  // Whether the workspace uses the default quota
  protected boolean useDefaultQuota = false;

  /**
   * When the field was not submitted, the value comes from the stored workspace quota: index 0 of
   * the widget split is the value, index 1 the unit.
   */
  public String getAvailableQuotaValue() {
    if (this.workspace != null && isFieldMissing("quotaValue")) {
      return Util.getFileSizeWidgetElt(this.workspace.getQuota())[0];
    }
    return this.quotaValue;
  }

  public void setQuotaValue(String quotaValue) {
    this.quotaValue = quotaValue;
  }

  public String getAvailableQuotaUnit() {
    if (this.workspace != null && isFieldMissing("quotaUnit")) {
      return Util.getFileSizeWidgetElt(this.workspace.getQuota())[1];
    }
    return this.quotaUnit;
  }

  public void setQuotaUnit(String quotaUnit) {
    this.quotaUnit = quotaUnit;
  }

  /**
   * @return The available quota alert threshold
   */
  public int getAvailableAlertThreshold() {
    if (this.workspace != null && isFieldMissing("alertThreshold")) {
      return this.workspace.getAlertThreshold();
    }
    return this.alertThreshold;
  }

  /**
   * @param alertThreshold
   */
  public void setAlertThreshold(String alertThreshold) {
    // On a parse failure the previous threshold (80 by default) is kept, and the flag records the
    // failure.
    try {
      this.alertThreshold = Integer.parseInt(alertThreshold);
    }
    catch (NumberFormatException e) {
      this.isAlertThresholdValidated = false;
    }
  }

  /**
   * @return The availble <i>use default quota</i> flag
   */
  public boolean getAvailableUseDefaultQuota() {
    if (this.workspace != null && isFieldMissing("useDefaultQuota")) {
      // This getter also overwrites the field with the stored value.
      this.useDefaultQuota = this.workspace.getUseDefaultQuota();
    }
    return this.useDefaultQuota;
  }

  /**
   * @param useDefaultQuota
   */
  public void setUseDefaultQuota(boolean useDefaultQuota) {
    this.useDefaultQuota = useDefaultQuota;
  }

}
