/*
 * Keeps the set of workflows chosen for one content type while a workspace is edited, and lets
 * add-all, remove-all and sortable-list submissions change that set before the regular edit action
 * runs. Each of these requests and the preset setters works on the single selectedWorkflowSet
 * field, so the order in which they run decides the final selection. Groups are loaded separately
 * from ids and exposed as the available groups.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class EditWorkflowInstanceHandler extends EditDataHandler {

  private static Logger logger = Logger.getLogger(EditWorkflowInstanceHandler.class);

  /**
   * Content type whose workflows processCopyAll offers; stays null if setTypeName cannot resolve
   * the class name.
   */
  private Class type;
  private Set<Workflow> selectedWorkflowSet = new HashSet<Workflow>();

  private String wsId = null;

  public static String COPY_ALL_TEXT = ">>";
  public static String DELETE_ALL_TEXT = "<<";

  @Override
  public Class<? extends Data> getDataClass() {
    return Workspace.class;
  }

  @Override
  public boolean processAction() throws IOException {
    // Only the values "available" or "selected" are accepted; anything else yields null and no
    // list is processed.
    String sortable = HttpUtil.getStringEnumParameter(request, "sortable", null, "available", "selected");

    // The three list actions are checked in this order and each returns false straight away, so
    // the inherited edit action never runs on such a request.
    if (Util.notEmpty(HttpUtil.getStringParameter(request, "addAll", null, COPY_ALL_TEXT))) {
      processCopyAll();
      return false;
    } else if (Util.notEmpty(HttpUtil.getStringParameter(request, "deleteAll", null, DELETE_ALL_TEXT))) {
      processDeleteAll();
      return false;
    } else if (Util.notEmpty(sortable)) {
      processAddRemoveSelected(sortable);
      return false;
    }

    if (!super.processAction()) {
      return false;
    }
    // True is returned only when the inherited action succeeded and the inherited op flag is set.
    if (op) {
      return true;
    }
    return false;
  }

  private void processAddRemoveSelected(String sortable) {
    // The sortable value doubles as the name of the request parameter that holds the ids, and only
    // ids of letters, digits, underscore and hyphen are requested.
    String[] workflows = HttpUtil.getStringParameterValues(request, sortable, "^[0-9a-zA-Z_\\-]+$");

    // Mode selected
    if ("selected".equals(sortable)) {

      // Clear selected workflows
      processDeleteAll();

      // Set selected workflows (unknown ids are ignored)
      if (Util.notEmpty(workflows)) {
        // In "selected" mode the posted list replaces the selection, so an empty list leaves
        // nothing selected.
        selectedWorkflowSet.clear();
        for (String id : workflows) {
          Workflow workflow = getWorkflowValue(id);
          if (workflow != null) {
            selectedWorkflowSet.add(workflow);
          }
        }
      }
    } else if ("available".equals(sortable)) {

      // Select all workflows of the type
      processCopyAll();

      // Remove the ones left available
      if (Util.notEmpty(workflows)) {
        // In "available" mode the posted ids are the workflows left unselected, so they are taken
        // out of the full list. For example, if the type has workflows A, B and C and B is posted,
        // the selection becomes A and C.
        for (String id : workflows) {
          Workflow workflow = getWorkflowValue(id);
          if (workflow != null) {
            selectedWorkflowSet.remove(workflow);
          }
        }
      }
    }
  }

  private Workflow getWorkflowValue(String name) {
    // Returns null for an id that names no workflow; callers skip those ids.
    Workflow workflow = WorkflowManager.getInstance().getWorkflow(name);
    if (workflow == null) {
      return null;
    }
    return workflow;
  }

  private void processDeleteAll() {
    selectedWorkflowSet.clear();
  }

  private void processCopyAll() {
    // Adds to whatever is already selected rather than replacing it, and the default workflow is
    // always taken out afterwards.
    selectedWorkflowSet.addAll(WorkflowManager.getInstance().getWorkflowSet(getType()));
    selectedWorkflowSet.remove(WorkflowManager.DEFAULT_WORKFLOW);
  }

  @Override
  protected boolean performFinish() throws IOException {
    return true;
  }

  public Class getType() {
    return type;
  }

  public void setType(Class type) {
    this.type = type;
  }

  public void setTypeName(String s) {
    try {
      // On an unknown class name the error is logged at debug level and the previous type is kept.
      this.type = Channel.getChannel().getClass(s);
    } catch (ClassNotFoundException e) {
      logger.debug(e.getMessage(), e);
    }
  }

  public String getWsId() {
    return wsId;
  }

  public void setWsId(String wsId) {
    this.wsId = wsId;
  }
  
  protected Group[] groups = new Group[0];
  
  public void  setGroups(String[] ids) {
    if (Util.isEmpty(ids)) {
      this.groups = new Group[0];
    } else {
      // Entries that are not groups are dropped from the loaded list, so only Group instances
      // reach the array.
      List dataList = channel.getDataList(ids);
      
      Iterator it = dataList.iterator();
      while (it.hasNext()) {
        Data d = (Data) it.next();
        if( !(d instanceof Group) ) {
          it.remove();
        }
      }
      this.groups = (Group[]) dataList.toArray(new Group[dataList.size()]);
    }
  }
  
  public Group[] getAvailableGroups() {
    return groups;
  }
  
  /**
   * Sets the available groups from a comma separated list of group ids.
   * 
   * @param preselectedGroups groupId separate by comma
   */
  public void setPreselectedGroups(String preselectedGroups) {
    if (Util.isEmpty(preselectedGroups)) {
      setGroups(new String[0]);
    } else {
      setGroups(Util.split(preselectedGroups, ","));
    }
  }
  
  public Set<Workflow> getSelectedWorkflowSet() {
    return selectedWorkflowSet;
  }
  
  public void setSelectedWorkflowSet(Set<Workflow> selectedWorkflowSet) {
    // The given set is stored as is, so later clears and additions here also change the caller's
    // set.
    this.selectedWorkflowSet = selectedWorkflowSet;
  }
  
  /**
   * Replaces the selection and skips blank ids. Ids that name no workflow are skipped as well.
   */
  public void setSelectedWorkflows(String[] selectedWorkflows) {
    selectedWorkflowSet.clear();
    if(Util.notEmpty(selectedWorkflows)) {
      for (String id : selectedWorkflows) {
        if(Util.isEmpty(id)) {
          continue;
        }
        Workflow workflow = getWorkflowValue(id);
        if(workflow == null) {
          continue;
        }
        selectedWorkflowSet.add(workflow);
      }
    }
  }
  
  /**
   * Sets the selected workflows from a comma separated list of workflow ids.
   * 
   * @param presetSelectedWorkflows workflowId separate by comma
   */
  public void setPresetSelectedWorkflows(String presetSelectedWorkflows) {
    if (Util.isEmpty(presetSelectedWorkflows)) {
      setSelectedWorkflows(new String[0]);
    } else {
      setSelectedWorkflows(Util.split(presetSelectedWorkflows, ","));
    }
  }

}
