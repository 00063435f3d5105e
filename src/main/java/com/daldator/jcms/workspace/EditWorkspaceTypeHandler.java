/*
 * Handles the workspace type configuration: which workflow each content type uses, and which types
 * allow per-instance workflows limited to given groups. setTypeMap and readWFByInstanceEnabled
 * fill four maps from the request. Each getAvailable* getter returns the posted map when it is
 * non-empty, falling back to the workspace's stored map. processAction checks access, runs the
 * base handler, then validates and updates. validateUpdate rejects any type whose effective
 * workflow is incompatible with it, and setFields copies the maps into the workspace being saved.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EditWorkspaceTypeHandler extends AbstractEditWorkspaceHandler {
  
  /**
   * Each of these three prefixes is followed by a content class name to form a per-type request
   * parameter: the enabled flag, the workflow id list and the group id list for that type.
   */
  public static final String WF_BY_INSTANCE_ENABLED = "WFByInstanceEnabled_";
  
  public static final String WF_BY_INSTANCE_LIST = "WFByInstanceList_";
  
  public static final String WF_BY_INSTANCE_GROUP_LIST = "WFByInstanceGroupList_";
  
  public static final String REVISION = "$Revision: 74179 $";
  
  private static final Logger logger = Logger.getLogger(EditWorkspaceTypeHandler.class);
  
  public static final String DISABLED = "disabled";

  @Override
  public boolean processAction() throws IOException {

    if (!checkAccess("admin-ws/conf/ws")) {
      sendForbidden();
      return false;
    }

    if (!super.processAction()) {
      return false;
    }

    if (validateUpdate()) {
      return performUpdate();
    }

    return false;
  }
  
  @Override
  public boolean validateUpdate() throws IOException {
    if (!super.validateUpdate()) {
      return false;
    }
    
    boolean isValid = true;
    
    // For each configured type, the effective workflow is its own mapped id, or, when that id is
    // empty, the workflow mapped to the publication root class containing it. Types with no
    // resolvable workflow are skipped. Each incompatible type calls setWarningMsg and the loop
    // goes on, so every type is checked.
    for (Map.Entry entry : (Set<Map.Entry>) getAvailableTypeMap().entrySet()) {
      Class<?> typeClass = (Class<?>) entry.getKey();
      String wfId = (String) entry.getValue();
      
      WorkflowManager manager = WorkflowManager.getInstance();
      Workflow standardWorkflow = manager.getWorkflow((String)getAvailableTypeMap().get(getRootClass(typeClass)));
      Workflow instanceWorkflow = (Util.notEmpty(wfId) ? manager.getWorkflow(wfId) : standardWorkflow);
      
      if (instanceWorkflow == null) {
        continue;
      }
      
      if (!manager.isCompatibleWorkflow(instanceWorkflow, typeClass)) {
        setWarningMsg(glp("msg.workspace-editor.bad-wf", typeClass.getName(), instanceWorkflow.getLabel(channel.getCurrentUserLang())));
        isValid = false;
      }
    }
    
    return isValid;
  }
  
  /**
   * Loop through all publication super types to find the root
   * that contains the given subtype
   * @param subType 
   * @return the root if found, or null otherwise
   */
  private Class getRootClass(Class subType) {
    for (Class rootClass : channel.getPublicationSuperTypes()) {
      if (channel.getSubTypeList(rootClass, userLang).contains(subType)) {
        return rootClass;
      }
    }
    
    return null;
  }

  /**
   * readWFByInstanceEnabled runs here so the per-instance maps reflect the current request before
   * they are copied into the workspace.
   */
  @Override
  public void setFields(Workspace ws) {
    super.setFields(ws);
    
    readWFByInstanceEnabled();
    
    ws.setTypeMap(getAvailableTypeMap());
    ws.setWfByInstanceMap(getAvailableWfByInstanceMap());
    ws.setInstanceWorkflowIdMap(getAvailableInstanceWorkflowIdMap());
    ws.setInstanceWorkflowGroupMap(getAvailableInstanceWorkflowGroupMap());
  }

  /*************************************************************
   * Types Tab *
   *************************************************************/

  // ----------------------
  // Workflow of each type
  // ----------------------
  protected HashMap typeMap = new HashMap();

  /**
   * Each entry has the form "type|workflowId" and is split at the first '|'; for example,
   * "Article|wf1" maps the Article class to "wf1". Entries without '|', with the value "disabled",
   * or whose class the channel cannot load are skipped. Later entries for the same class overwrite
   * earlier ones.
   */
  public void setTypeMap(String[] list_tmp) {
    for (int i = 0; i < list_tmp.length; i++) {
      if (!Util.isEmpty(list_tmp[i])) {

        int index = list_tmp[i].indexOf('|');

        if (index >= 0) {
          String type = list_tmp[i].substring(0, index);
          String workflowId = list_tmp[i].substring(index + 1);
          if (!DISABLED.equals(workflowId)) {
            Class<?> typeClass = null;
            try {
              typeClass = channel.getClass(type);
            } catch (ClassNotFoundException e) {
              continue;
            }
            typeMap.put(typeClass, workflowId);
          }

        }
      }
    }
  }

  /**
   * A non-empty posted map wins; otherwise the workspace's stored map is returned as-is, not
   * copied.
   */
  public HashMap getAvailableTypeMap() {
    if (workspace != null) {
      if (typeMap.size() > 0) {
        return typeMap;
      }

      if (workspace.getTypeMap() != null) {
        return workspace.getTypeMap();
      }
    }

    return typeMap;
  }
  
  //----------------------
  // Instance workflow approval
  //----------------------
  private HashMap<Class<?>, Boolean> wfByInstanceMap = new HashMap<Class<?>, Boolean>();
  
  private HashMap<Class<?>, Set<String>> instanceWorkflowIdMap = new HashMap<Class<?>, Set<String>>();
  
  private HashMap<Class<?>, Set<String>> instanceWorkflowGroupMap = new HashMap<Class<?>, Set<String>>();
  
  /**
   * Scans every request parameter for the enabled-flag prefix. Each match names a class, and for
   * that class the flag, the comma-separated workflow ids and the comma-separated group ids are
   * read. The flag map is cleared before the scan, and parameters whose class cannot be loaded are
   * ignored.
   */
  public void readWFByInstanceEnabled() {
    Enumeration en = request.getParameterNames();
    
    wfByInstanceMap.clear();
    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      if (!key.startsWith(WF_BY_INSTANCE_ENABLED)) {
        continue;
      }
      
      String className = key.substring(WF_BY_INSTANCE_ENABLED.length());
      Class<?> typeClass = null;
      try {
        typeClass = channel.getClass(className);
      } catch (ClassNotFoundException e) {
        continue;
      }
      
      // read flag
      Boolean isWfByInstance = HttpUtil.getBooleanParameter(request, key, false);
      // A false flag is stored as null, so the type still gets a key in the map.
      if (isWfByInstance == Boolean.FALSE) {
        isWfByInstance = null;
      }
      
      wfByInstanceMap.put(typeClass, isWfByInstance);
      
      // read workflow
      String instanceWorkflowIds  = WF_BY_INSTANCE_LIST  + className;
      // The pattern admits only letters, digits, commas, underscores and hyphens, with the empty
      // string as default. An empty list stores an empty set, and blank items are skipped.
      String instanceWorkflowIdsStr =  HttpUtil.getStringParameter(request, instanceWorkflowIds, "", "^[0-9a-zA-Z,_\\-]+$");
      
      if (Util.isEmpty(instanceWorkflowIdsStr)) {
        instanceWorkflowIdMap.put(typeClass, new HashSet<String>());
      } else {
        Set<String> workflowIdSet = new HashSet<String>();
        
        for (String workflowId : Util.split(instanceWorkflowIdsStr, ",")) {
          if (Util.isEmpty(workflowId)) {
            continue;
          }
          
          workflowIdSet.add(workflowId);
        }
        
        instanceWorkflowIdMap.put(typeClass, workflowIdSet);
      }
      
      // read groups
      String instanceWorkflowGroups  = WF_BY_INSTANCE_GROUP_LIST  + className;
      String instanceWorkflowGroupsStr =  HttpUtil.getStringParameter(request, instanceWorkflowGroups, "", "^[0-9a-zA-Z,_\\-]+$");
      
      if (Util.isEmpty(instanceWorkflowGroupsStr)) {
        instanceWorkflowGroupMap.put(typeClass, new HashSet<String>());
      } else {
        Set<String> groupIdSet = new HashSet<String>();
        
        for (String groupId : Util.split(instanceWorkflowGroupsStr, ",")) {
          if (Util.isEmpty(groupId)) {
            continue;
          }
          
          groupIdSet.add(groupId);
        }
        
        instanceWorkflowGroupMap.put(typeClass, groupIdSet);
      }      
    }
  }
  
  public HashMap getAvailableWfByInstanceMap() {
    if (workspace != null) {
      if (wfByInstanceMap.size() > 0) {
        return wfByInstanceMap;
      }
      
      if (workspace.getWfByInstanceMap() != null) {
        return workspace.getWfByInstanceMap();
      }
    }
    
    return wfByInstanceMap;
  }
  
  public HashMap getAvailableInstanceWorkflowIdMap() {
    if (workspace != null) {
      if (instanceWorkflowIdMap.size() > 0) {
        return instanceWorkflowIdMap;
      }
      
      if (workspace.getInstanceWorkflowIdMap() != null) {
        return workspace.getInstanceWorkflowIdMap();
      }
    }
    
    return instanceWorkflowIdMap;   
  }

  public HashMap getAvailableInstanceWorkflowGroupMap() {
    if (workspace != null) {
      if (instanceWorkflowGroupMap.size() > 0) {
        return instanceWorkflowGroupMap;
      }

      if (workspace.getInstanceWorkflowGroupMap() != null) {
        return workspace.getInstanceWorkflowGroupMap();
      }
    }

    return instanceWorkflowGroupMap;
  }
  // ---------------------------------
  // Publication Superclass Types List
  // ---------------------------------
  protected Class<?>[] rootClass = channel.getPublicationSuperTypes();

  public Class<?>[] getAvailableRootClass() {
    return rootClass;
  }

  /**
   * Class names are comma-separated. A name that fails to load is logged and leaves a null slot at
   * its position in the array.
   */
  public void setRootClass(String s) {
    String[] classNames = Util.split(s, ",");
    rootClass = new Class[classNames.length];
    for (int i = 0; i < classNames.length; i++) {
      try {
        rootClass[i] = channel.getClass(classNames[i]);
      } catch (Exception e) {
        logger.warn("getAvailableRootClass: ", e);
      }
    }
  }
}
