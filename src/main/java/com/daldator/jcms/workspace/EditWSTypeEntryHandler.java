/*
 * Handles the form that creates, updates or deletes one workspace's settings for a single data
 * type. setTypeName resolves the type and loads its stored entry into wste. processAction then
 * builds workingWste from wste, overlays the submitted fields through setFields, and runs the
 * first create, update or delete pair whose validation passes. The show methods pick the tabs to
 * show from the type. Each getAvailable method returns the stored entry's value when its request
 * field is missing, otherwise the submitted value, so the form can redisplay either.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A controller handler used to edit the type entries of a workspace
 */
public class EditWSTypeEntryHandler extends EditDataHandler  {

  private static final Logger LOGGER = Logger.getLogger(EditWSTypeEntryHandler.class);

  public static final String REVISION = "$Revision: 124617 $";

  /**
   * Built by processAction from wste plus the submitted fields; every validate and perform step
   * works on it, not on wste.
   */
  protected WSTypeEntry  workingWste;
  protected WSTypeEntry  wste;
  protected String       typeName;
  /**
   * Set only by setTypeName; while it is null, processAction answers FORBIDDEN before doing
   * anything else.
   */
  protected Class<?>          type;
  /**
   * These flags stay null until their setter runs; setFields passes them to the entry as they are.
   */
  protected Boolean      isDebatable;
  protected Boolean      isCategoryTab;
  protected Boolean      isTemplateTab;
  protected Boolean      isReadRightTab;
  protected Boolean      isUpdateRightTab;
  protected Boolean      isWorkflowTab;
  protected Boolean      isAdvancedTab;
  protected String[]     categories;
  protected String[]     groups;
  protected HashMap<String,String>    labelMap;
  protected HashMap<String,String>    descriptionMap;
  /**
   * Both default to true, so unless the form clears them, setFields stores empty category and
   * group arrays rather than the submitted ids.
   */
  protected boolean      useDefaultGroups       = true;
  protected boolean      useDefaultCategories   = true;
  protected Workflow     workflow;
  protected Set<String>  templateSet;

  @Override
  public boolean processAction() throws IOException {

    // The type is still null if setTypeName was never called, the class lookup returned null, or
    // it threw before any type was set.
    if (type == null) {
      processStatus(ControllerStatus.FORBIDDEN);
      return false;
    }

    if (!super.processAction()) {
      return false;
    }
    if (!op) {
      return false;
    }

    // Cancel redirects before workingWste is built, so nothing is checked or stored.
    if (opCancel) {
      sendRedirect();
      return true;
    }

    workingWste = new WSTypeEntry(this.wste);
    setFields(workingWste);

    // Each validate returns false unless its own op flag is set, and a failed check records its
    // status through processStatus. Create is tried first, then update, then delete. When none
    // passes, the result is false and no redirect is sent.
    if (validateCreate()) {
      return performCreate();
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    if (validateDelete()) {
      return performDelete();
    }

    return false;
  }


  /**
   * True for Content and any of its subclasses.
   */
  public boolean showFullDisplayProperties() {
    return Content.class.isAssignableFrom(this.type);
  }

  public boolean showTabCategories() {
    return TypeEntry.supportsCategories(this.type);
  }

  public boolean showTabReadRights() {
    return TypeEntry.supportsReadRights(this.type);
  }

  public boolean showTabUpdateRights() {
    return TypeEntry.supportsUpdateRights(this.type);
  }

  public boolean showTabTemplates() {
    return TypeEntry.supportsTemplateTab(type);
  }

  public boolean showDefaultCategories() {
    return TypeEntry.supportsCategories(type);
  }

  /**
   * True for every type, unlike the category default, which depends on type support.
   */
  public boolean showDefaultReadRights() {
    return true;
  }

  public Class<? extends Data> getDataClass() {
    return WSTypeEntry.class;
  }

  protected void setFields(WSTypeEntry wste) {
    super.setFields(wste);

    wste.setDebatable(isDebatable);
    wste.setCategoryTab(isCategoryTab);
    wste.setTemplateTab(isTemplateTab);
    wste.setReadRightTab(isReadRightTab);
    wste.setUpdateRightTab(isUpdateRightTab);
    wste.setWorkflowTab(isWorkflowTab);
    wste.setAdvancedTab(isAdvancedTab);
    // With the default flag on, the submitted ids are dropped and an empty array is stored. The
    // flag itself is also stored further down, so the entry records which mode was chosen.
    if (this.useDefaultCategories) {
      wste.setCategories(new String[] {});
    }
    else {
      wste.setCategories(this.categories);
    }
    if (this.useDefaultGroups) {
      wste.setGroups(new String[] {});
    }
    else {
      wste.setGroups(this.groups);
    }
    wste.setLabelMap(this.labelMap);
    wste.setDescriptionMap(this.descriptionMap);
    // A null id is stored only when workflow is still null, since setWorkflowId falls back to the
    // default workflow on an empty id.
    wste.setWorkflowId(this.workflow != null ? this.workflow.getId() : null);
    // The TreeSet holds the templates sorted and without duplicates, so the stored array follows
    // that order. Null means no non-empty template list was ever submitted.
    wste.setTemplates(this.templateSet != null ? this.templateSet.toArray(new String[] {})
        : null);

    wste.setUseDefaultCategories(this.useDefaultCategories);
    wste.setUseDefaultGroups(this.useDefaultGroups);
  }

  /**
   * With no redirect given, the user goes back to the type edit page.
   */
  protected void sendRedirect() throws IOException {
    if (Util.isEmpty(redirect)) {
      redirect = "work/workspace/editWorkspaceType.jsp";
    }
    sendRedirect(redirect);
  }

  protected boolean validateCreate() throws IOException {
    if (!opCreate) {
      return false;
    }

    if (!processStatus(this.workingWste.checkCreate(loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }

  protected boolean validateUpdate() throws IOException {
    if (!opUpdate) {
      return false;
    }
    if (!processStatus(this.workingWste.checkUpdate(loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }

  protected boolean validateDelete() throws IOException {
    if (!opDelete) {
      return false;
    }
    if (!processStatus(this.workingWste.checkDelete(loggedMember, getControllerContext()))) {
      return false;
    }
    return true;
  }

  protected boolean performCreate() throws IOException {

    // A Workspace is built from the current one so the type's workflow can be changed and checked
    // on it.
    Workspace workspace = new Workspace(getWorkspace());
    // If the entry differs from the shared properties, it is stored as a record of its own. It is
    // checked again here with the one-argument checkCreate, with the logged member as author.
    // Otherwise no entry is created, and only a workflow change is applied to the workspace.
    if (!workingWste.isSameProperties()) {
      workingWste.setAuthor(getLoggedMember());
      ControllerStatus status = workingWste.checkCreate(getLoggedMember());
      if (status.hasFailed()) {
        setWarningMsg(status.getMessage(this.getUserLang()));
        return false;
      }
      workingWste.performCreate(getLoggedMember());
    } else {
      // Workflow has changed, update workspace
      if (workspace.getWorkflow(type, false) != this.workflow) {
        // The new workflow comes from getAvailableWorkflowId. When the workflowId field is missing
        // and wste exists, that is wste's workflow rather than this.workflow.
        workspace.setTypeWorkflow(type, WorkflowManager.getInstance().getWorkflow(getAvailableWorkflowId()));
        // If the workspace check fails, a warning is set and the operation reports failure.
        ControllerStatus wsStatus = workspace.checkUpdate(getLoggedMember());
        if (wsStatus.hasFailed()) {
          setWarningMsg(wsStatus.getMessage(this.getUserLang()));
          return false;
        }
        workspace.performUpdate(getLoggedMember());
      }

    }
    // Set even when the workflow was unchanged and nothing was written.
    resultOpCreate = true;
    sendRedirect();

    return true;
  }

  protected boolean performUpdate() throws IOException {
    // An update that leaves the entry matching the shared properties deletes the stored entry
    // instead of saving it.
    if (workingWste.isSameProperties()) {
      workingWste.performDelete(getLoggedMember());
    } else {
      workingWste.performUpdate(getLoggedMember());
    }
    resultOpUpdate = true;
    sendRedirect();
    return true;
  }

  protected boolean performDelete() throws IOException {
    workingWste.performDelete(getLoggedMember());
    resultOpDelete = true;
    sendRedirect();
    return true;
  }

  public void setCids(String[] categories) {
    this.categories = categories;
  }

  public void setGids(String[] groupIds) {
    // The group ids are passed through Util.cleanStringArray before being kept.
    this.groups = (String[]) Util.cleanStringArray(groupIds);
  }

  public void setLabel(String[] labels) {
    // The per-language label strings are turned into a map; the description setter below passes an
    // extra true to the same helper.
    this.labelMap = (HashMap) JcmsUtil.getLanguageMap(labels);
  }

  public void setDescription(String[] descriptions) {
    this.descriptionMap = (HashMap) JcmsUtil.getLanguageMap(descriptions, true);
  }

  public void setAdvancedTab(boolean advancedTab) {
    this.isAdvancedTab = Boolean.valueOf(advancedTab);
  }

  public void setCategoryTab(boolean categoryTab) {
    this.isCategoryTab = Boolean.valueOf(categoryTab);
  }

  public void setDebatable(boolean debatable) {
    this.isDebatable = Boolean.valueOf(debatable);
  }

  public void setReadRightTab(boolean readRightTab) {
    this.isReadRightTab = Boolean.valueOf(readRightTab);
  }

  public void setTemplateTab(boolean templateTab) {
    this.isTemplateTab = Boolean.valueOf(templateTab);
  }

  public void setUpdateRightTab(boolean updateRightTab) {
    this.isUpdateRightTab = Boolean.valueOf(updateRightTab);
  }

  public void setWorkflowTab(boolean workflowTab) {
    this.isWorkflowTab = Boolean.valueOf(workflowTab);
  }

  public void setUseDefaultGroups(boolean useDefaultGroups) {
    this.useDefaultGroups = useDefaultGroups;
  }

  public void setUseDefaultCategories(boolean useDefaultCategories) {
    this.useDefaultCategories = useDefaultCategories;
  }

  /**
   * A null or empty id falls back to the default workflow.
   */
  public void setWorkflowId(String workflowId) {
    if (Util.notEmpty(workflowId)) {
      workflow = WorkflowManager.getInstance().getWorkflow(workflowId);
    }
    else {
      workflow = WorkflowManager.DEFAULT_WORKFLOW;
    }
  }

  /**
   * Reads the workspace field, so the workspace must already be set when this runs. If the lookup
   * returns null, it returns early and typeName is left unchanged. If it throws
   * ClassNotFoundException, the error is only logged, type keeps its previous value and typeName
   * is still stored.
   */
  public void setTypeName(String typeName) {
    try {
      type = channel.getClass(typeName);
      if(type == null) {
        return;
      }
      wste = workspace.getWSTypeEntry(type);
    } catch (ClassNotFoundException cnfe) {
      LOGGER.warn(cnfe);
    }
    this.typeName = typeName;
  }

  public Class<?> getType() {
    return type;
  }

  /**
   * A null or empty array is ignored, so templateSet keeps its previous value, null by default.
   */
  public void setTemplates(String[] templates) {
    if (Util.isEmpty(templates)) {
      return;
    }
    templateSet = new TreeSet<>(Arrays.asList(templates));
  }

  /**
   * Both branches fall back to the default workflow's id, so the result is never taken from a null
   * workflow.
   */
  public String getAvailableWorkflowId() {
    if (this.wste != null && isFieldMissing("workflowId")) {
      Workflow workflow = this.wste.getWorkflow(false);
      return workflow == null ? WorkflowManager.DEFAULT_WORKFLOW.getId() : workflow.getId();
    }

    return this.workflow == null ? WorkflowManager.DEFAULT_WORKFLOW.getId() : this.workflow.getId();
  }

  public String[] getAvailableCategories() {
    if (this.wste != null && isFieldMissing("cids")) {
      return this.wste.getAvailableCategories();
    }
    return this.categories;
  }

  public String[] getAvailableGroups() {
    if (this.wste != null && isFieldMissing("gids")) {
      return this.wste.getAvailableGroups();
    }
    return this.groups;
  }

  public Map<String,String> getAvailableDescriptionMap() {
    if (this.wste != null && isFieldMissing("description")) {
      return this.wste.getDescriptionMap();
    }
    return this.descriptionMap;
  }

  public boolean getAvailableAdvancedTab() {
    if (this.wste != null && isFieldMissing("advancedTab")) {
      return this.wste.isAdvancedTab();
    }
    return this.isAdvancedTab;
  }

  public boolean getAvailableCategoryTab() {
    if (this.wste != null && isFieldMissing("categoryTab")) {
      return this.wste.isCategoryTab();
    }
    return this.isCategoryTab;
  }

  public boolean getAvailableDebatable() {
    if (this.wste != null && isFieldMissing("debatable")) {
      return this.wste.isDebatable();
    }
    return this.isDebatable;
  }

  public boolean getAvailableReadRightTab() {
    if (this.wste != null && isFieldMissing("readRightTab")) {
      return this.wste.isReadRightTab();
    }
    return this.isReadRightTab;
  }

  public boolean getAvailableTemplateTab() {
    if (this.wste != null && isFieldMissing("templateTab")) {
      return this.wste.isTemplateTab();
    }
    return this.isTemplateTab;
  }

  public boolean getAvailableUpdateRightTab() {
    if (this.wste != null && isFieldMissing("updateRightTab")) {
      return this.wste.isUpdateRightTab();
    }
    return this.isUpdateRightTab;
  }

  public boolean getAvailableWorkflowTab() {
    if (this.wste != null && isFieldMissing("workflowTab")) {
      return this.wste.isWorkflowTab();
    }
    return this.isWorkflowTab;
  }

  public Map<String, String> getAvailableLabelMap() {
    if (this.wste != null && isFieldMissing("label")) {
      return this.wste.getLabelMap();
    }
    return this.labelMap;
  }

  public boolean getAvailableUseDefaultCategories() {
    if (this.wste != null && isFieldMissing("useDefaultCategories")) {
      return this.wste.getUseDefaultCategories();
    }
    return this.useDefaultCategories;
  }

  public boolean getAvailableUseDefaultGroups() {
    if (this.wste != null && isFieldMissing("useDefaultGroups")) {
      return this.wste.getUseDefaultGroups();
    }
    return this.useDefaultGroups;
  }

  /**
   * Uses the stored entry when the templates field was not submitted. Otherwise it checks the
   * submitted set, and answers false when no templates were sent.
   */
  public boolean hasTemplate(String templateName) {
    if (this.wste != null && isFieldMissing("templates")) {
      return this.wste.hasTemplate(templateName, false);
    }
    if (Util.isEmpty(this.templateSet)) {
      return false;
    }
    return this.templateSet.contains(templateName);
  }

  /**
   * Returns the given flag unchanged.
   */
  protected boolean restValidation(boolean ok) throws IOException {
    return ok;
  }

}
