/*
 * Handles bulk update, delete and clear on the workspaces held in the current member's caddy.
 * processAction refuses requests that are not logged in. It then copies the caddy workspaces into
 * workingWorkspaceSet, and compute() derives the administrators, categories and type-to-workflow
 * entries that all of them share, before the inherited processAction takes over. Request setters
 * fill administratorsSet, categorySet, typeMap and the order flags. performUpdate relies on
 * compute having run: it diffs those selections against the shared values and applies only the
 * differences to each workspace.
 */
package com.daldator.jcms.caddy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class WorkspaceCaddyManagerHandler extends AbstractCaddyManagerHandler {

  public static final String  REVISION      = "$Revision: 113215 $";

  private static final Logger logger        = Logger.getLogger(WorkspaceCaddyManagerHandler.class);

  /**
   * Set through setOrder; when both flags are true, reorder takes precedence in performUpdate.
   */
  protected boolean           reorder       = false;
  protected boolean           resetOrder    = false;
  /**
   * Stays null until setAdministratorsIds is called, so the getters fall back to the common set.
   */
  protected TreeSet<Member>   administratorsSet;
  /**
   * Null when compute returns early, and also when the first workspace has no administrators.
   */
  protected TreeSet<Member>   commonAdministratorsSet;
  /**
   * Extra rows added to the count returned by getAdministratorsSetCount.
   */
  protected int               administratorsSetAddCount = 0;

  protected boolean           noCommonCategory;
  protected TreeSet<Category> categorySet        = new TreeSet<Category>();
  protected TreeSet<Category> commonCategorySet  = new TreeSet<Category>();

  public static final String  DISABLED      = "disabled";
  /**
   * Marks a type whose workflow differs between workspaces or is missing from some of them;
   * performUpdate leaves such types untouched.
   */
  public static final String  NOT_COMMON    = "_not_common_";

  protected HashMap<Class<?>, String> typeMap       = new HashMap<Class<?>, String>();
  protected HashMap<Class<?>, String> commonTypeMap = new HashMap<Class<?>, String>();

  /**
   * Package-private and null until computeWorkingWorkspaceSet runs.
   */
  HashSet<Workspace>                  workingWorkspaceSet = null;
  
  protected void computeWorkingWorkspaceSet() {
    // A new HashSet is built here, so the loops below iterate this set rather than the caddy's own
    // set.
    workingWorkspaceSet = new HashSet<Workspace>(getCaddy().workspaceSet);
    
    if (Util.isEmpty(workingWorkspaceSet)) {  
        setInfoMsg(glp("msg.work.ws-caddy.empty"));
    }
  }

  protected void compute() {
    if (Util.isEmpty(workingWorkspaceSet)) {
      return;
    }
    
    Iterator<Workspace> it = workingWorkspaceSet.iterator();
    
    // The early return guarantees at least one element, and the first workspace seeds every common
    // value.
    Workspace ws = it.next();
    Set<Member> commonAdministratorsSet     = Util.notEmpty(ws.getAdministrators())  ? new HashSet<Member>(ws.getAdministrators()) : null;
    Set<Category> commonCategorySet   = new HashSet<Category>();
    if (Util.notEmpty(ws.getCatSet())) {
      commonCategorySet.addAll(ws.getCatSet());
    }
    HashMap<Class<?>, String> commonTypeMap = initializeCommonMap(ws.getTypeMap());
    
    while(it.hasNext()) {
      ws = it.next();
      // Workspaces with a null administrator list are skipped instead of emptying the
      // intersection.
      if (ws.getAdministrators() != null) {
        commonAdministratorsSet = Util.interSet(commonAdministratorsSet, new TreeSet<Member>(ws.getAdministrators()));
      }      
      // Workspaces without categories are skipped, so they do not empty the common category set.
      if (Util.notEmpty(ws.getCatSet())) {
        commonCategorySet = Util.interSet(commonCategorySet, ws.getCatSet());
      }
      commonTypeMap = updateCommonMap(commonTypeMap, ws.getTypeMap());
    }
    
    // The locals shadow the fields of the same names; the fields are only written here, after
    // every workspace has been intersected.
    this.commonAdministratorsSet = commonAdministratorsSet != null ? new TreeSet<Member>(commonAdministratorsSet) : null;
    this.commonCategorySet.addAll(commonCategorySet);
    this.commonTypeMap.putAll(commonTypeMap);
  }

  static HashMap<Class<?>, String> initializeCommonMap(Map<Class<?>, Object> typemap) {
    HashMap<Class<?>, String> commonTypeMap = new HashMap<Class<?>, String>();
    for (Map.Entry<Class<?>, Object> entry : typemap.entrySet()) {
      Class<?> type = entry.getKey();
      Object value = entry.getValue();

      // Values are either WSTypeEntry objects, reduced to their workflow id, or plain workflow id
      // strings.
      commonTypeMap.put(type, value instanceof WSTypeEntry ? ((WSTypeEntry) value).getWorkflowId()
          : (String) value);
    }
    return commonTypeMap;
  }

  static HashMap<Class<?>, String> updateCommonMap(Map<Class<?>, String> commonTypeMap, Map<Class<?>, Object> typemap) {
    HashMap<Class<?>, String> newCommonTypeMap = new HashMap<Class<?>, String>();
    for (Map.Entry<Class<?>, String> commonEntry : commonTypeMap.entrySet()) {
      Class<?> commonType = commonEntry.getKey();
      String commonValue = commonEntry.getValue();
      boolean containsType = typemap.containsKey(commonType);
      Object value = typemap.get(commonType);
      String wfId = value instanceof WSTypeEntry ? ((WSTypeEntry) value).getWorkflowId() : (String) value;
      // Example: common {A→"wf1"}. A workspace mapping A→"wf1" keeps it, while A→"wf2" or no A
      // gives NOT_COMMON. A null id survives only if the key is present with a null value.
      if ((commonValue == null && wfId == null && containsType)
          || (commonValue != null && commonValue.equals(wfId))) {
        newCommonTypeMap.put(commonType, commonValue);
        continue;
      }
      newCommonTypeMap.put(commonType, NOT_COMMON);
    }

    // types non traites
    for (Map.Entry<Class<?>, Object> entry : typemap.entrySet()) {
      Class<?> type = entry.getKey();
      // Types found only in this workspace cannot be common, because at least one earlier
      // workspace lacks them.
      if (!newCommonTypeMap.containsKey(type)) {
        newCommonTypeMap.put(type, NOT_COMMON);

      }
    }
    return newCommonTypeMap;
  }

  @Override
  public boolean processAction() throws IOException {
    // Unlogged requests get a forbidden response and return true without computing anything.
    if (!isLogged) {
      sendForbidden();
      return true;
    }
    computeWorkingWorkspaceSet();
    compute();
    return super.processAction();
  }

  @Override
  boolean performRedirectOnSuccess() throws IOException {
    return performRedirectOnSuccess("work/caddy/workspaceCaddyManager.jsp");
  }

  @Override
  public Class<? extends Data> getDataClass() {
    return Workspace.class;
  }

  @Override
  boolean validateUpdate() {
    if (Util.isEmpty(opUpdate)) {
      return false;
    }

    if (!validateSearchAndReplace())
      return false;

    return true;
  }

  @Override
  boolean performUpdate() throws IOException {
    // Numbers workspaces by their position in the caddy list, counting only those in the working
    // set. For a list W1,W2,W3 with W2 absent from the set, W1 gets 0 and W3 gets 1.
    HashMap<Workspace, Integer> orderMap = new HashMap<Workspace, Integer>();
    if (reorder) {
      int count = 0;
      for (Workspace wsp : getCaddy().getWorkspaceList()) {
        if (workingWorkspaceSet.contains(wsp)) {
          orderMap.put(wsp, count ++);
        }
      }
    }
    // Example: common {a,b} and selected {b,c} give removed {a} and added {c}, so a workspace
    // holding {a,b,d} ends with {b,c,d}. Administrators not shared by every workspace are never
    // removed.
    Set<Member> removedAdminSet = Util.subSet(commonAdministratorsSet,administratorsSet);
    Set<Member> addedAdminSet = Util.subSet(administratorsSet, commonAdministratorsSet);
    
    Set<Category> commonSet   = commonCategorySet; 
    Set<Category> selectedSet = noCommonCategory ? new TreeSet<Category>() : categorySet;
    // With nothing selected and noCommonCategory false, removedSet is empty, so the common
    // categories are kept. With noCommonCategory true, selectedSet is empty, so every common
    // category is removed.
    Set<Category> removedSet = (!noCommonCategory && selectedSet.size() <= 0) 
            ? new TreeSet<Category>() 
            : Util.subSet(commonSet, selectedSet);
    Set<Category> addedSet = Util.subSet(selectedSet, commonSet);
    if (logger.isDebugEnabled()) {
      logger.debug("commonSet: " + Util.join(commonSet, ","));
      logger.debug("selectedSet: " + Util.join(selectedSet, ","));
      logger.debug("removedSet: " + Util.join(removedSet, ","));
      logger.debug("addedSet: " + Util.join(addedSet, ","));
    }

    boolean pb = false;
    // TODO: optimiser l'update
    for (Workspace wsp : workingWorkspaceSet) {
      // Edits go to the update instance, while the administrator lookup and orderMap key use the
      // original wsp.
      Workspace updateInstance = (Workspace) wsp.getUpdateInstance();
      HashMap<String, Object> controller = getControllerContext();

      if (this.doSearchAndReplace) {
        if (replaceLangList.contains(channel.getLanguage())) {
          updateInstance.setTitle(searchAndReplace(updateInstance.getTitle()));
        }

        HashMap<String, String> updateInstanceTitleMLMap = Util.getHashMap(updateInstance.getTitleML());
        if (Util.notEmpty(updateInstanceTitleMLMap)) {
          for (Map.Entry<String, String> entry : updateInstanceTitleMLMap.entrySet()) {
            String lang = entry.getKey();
            if (replaceLangList.contains(lang)) {
              entry.setValue(searchAndReplace(entry.getValue()));
            }
          }
          updateInstance.setTitleML(updateInstanceTitleMLMap);
        }
      }

      if (reorder) {
        updateInstance.setOrder(orderMap.get(wsp));
      } else if(resetOrder) {
        updateInstance.setOrder(0);
      }
      
      // Starts from this workspace's own administrators, drops the removed common ones, then adds
      // the newly selected ones.
      Set<Member> set = Util.subSet(wsp.getAdministrators() != null ? new TreeSet<Member>(wsp.getAdministrators()) : new TreeSet<Member>(), removedAdminSet);
      set = Util.unionSet(set, addedAdminSet);
      if (set != null) {
        updateInstance.setAdministrators(new ArrayList<Member>(set));
      }
     
      HashSet<Category> wsCatSet = updateInstance.getCatSet();
      HashSet<Category> newCatSet = new HashSet<Category>(Util.unionSet(Util.subSet(wsCatSet, removedSet), addedSet));
      if (logger.isDebugEnabled()) {
        logger.debug("\twsCatSet: " + Util.join(wsCatSet, ","));
        logger.debug("\tnewCatSet: " + Util.join(newCatSet, ","));
        logger.debug("");
      }
      updateInstance.setCatSet(newCatSet);

      // A copy of the type map is installed on the update instance before it is modified below.
      HashMap<Class<?>, Object> wsTypeMap = Util.getHashMap(updateInstance.getTypeMap());
      updateInstance.setTypeMap(wsTypeMap);
      Set<WSTypeEntry> updSet = new HashSet<WSTypeEntry>();
      for (Map.Entry<Class<?>, String> entry : typeMap.entrySet()) {
        Class<?> type = entry.getKey();
        String wfId = entry.getValue();
        // Submitted DISABLED removes the type, and NOT_COMMON leaves it alone. Otherwise a
        // WSTypeEntry with a different workflow is copied into updSet, and a plain value is
        // replaced by the id string.
        if (DISABLED.equals(wfId)) {
          wsTypeMap.remove(type);
          continue;
        } else if (NOT_COMMON.equals(wfId)) {
          continue;
        } else {
          Object value = wsTypeMap.get(type);
          if (value instanceof WSTypeEntry) {
            if (!wfId.equals(((WSTypeEntry) value).getWorkflowId())) {
              // Change the workflow on a copy of the entry
              WSTypeEntry val = new WSTypeEntry((WSTypeEntry) value);
              val.setWorkflowId(wfId);
              updSet.add(val);
            }
            continue;
          } else {
            wsTypeMap.put(type, wfId);
          }
        }
      }

      // The workspace is saved only when its check passes. The collected WSTypeEntry copies are
      // saved after it, and a failure only sets pb and moves on to the next workspace.
      if (processMultipleStatus(updateInstance,updateInstance.checkUpdate(loggedMember, controller))) {
        updateInstance.performUpdate(loggedMember, controller);
        for (WSTypeEntry entry : updSet) {
          entry.performUpdate(loggedMember, controller);
        }

        if (deleteDataExtension) {
          deleteDataExtension(updateInstance, controller);
        }
      } else {
        pb = true;
      }
    }
    
    if (pb) {
      // The session warnings gathered for failed workspaces are appended after the generic problem
      // message.
      String errorReport = JcmsContext.getWarningMsgSession(request);
      setWarningMsgSession(glp("msg.work.ws-caddy.pb-update") + "<br>" + errorReport);
    }

    return performRedirectOnSuccess();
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
    boolean pb = false;

    // TODO: optimiser
    for (Workspace wsp : workingWorkspaceSet) { 
      HashMap<String, Object> controller = getControllerContext();
      // As in performUpdate, a failed check marks a problem but does not stop the remaining
      // deletions.
      if (processMultipleStatus(wsp, wsp.checkDelete(loggedMember, controller))) {
        wsp.performDelete(loggedMember, controller);
      } else {
        pb = true;
      }
    }    
    
    if (pb) {
      String errorReport = JcmsContext.getWarningMsgSession(request);
      setWarningMsgSession(glp("msg.work.ws-caddy.pb-delete") + "<br>" + errorReport);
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
    // Empties only the workspaces of the caddy; the workspaces themselves are not changed.
    getCaddy().clearWorkspaces();
    return performRedirectOnSuccess();
  }

  public void setOrder(String order) {
    if ("CaddyOrder".equals(order)) {
      reorder = true;
    } else if ("ResetOrder".equals(order)) {
      resetOrder = true;
    }
  }

  /*
   * Administrators
   */

  public void setAdministratorsIds(String[] ids) {
    // Replaces any earlier selection; ids that match no member are silently dropped.
    administratorsSet = new TreeSet<Member>();
    for (int cr = 0; cr < ids.length; cr++) {
      Member m = channel.getMember(ids[cr]);
      if (m != null) {
        administratorsSet.add(m);
      }
    }
  }

  /**
   * An empty or missing selection falls back to the administrators common to all workspaces.
   */
  public Set<Member> getAvailableAdministratorsSet() {
    if (Util.notEmpty(administratorsSet)) {
      return administratorsSet;
    } else {
      return commonAdministratorsSet;
    }
  }

  public void setAdministratorsSetAddCount(int administratorsSetAddCount) {
    this.administratorsSetAddCount = administratorsSetAddCount;
  }

  public int getAdministratorsSetCount() {
    // Example: 2 available administrators and administratorsSetAddCount 1 give 3 + 2 + 1 = 6.
    int computedCount = 3 + (getAvailableAdministratorsSet() != null ? getAvailableAdministratorsSet().size() : 0) + administratorsSetAddCount;
    return computedCount;
  }

  /*
   * categories
   */

  public void setNoCommonCategory(boolean noCommonCategory) {
    this.noCommonCategory = noCommonCategory;
  }

  public TreeSet<Category> getCategorySet() {
    if (Util.notEmpty(categorySet)) {
      return categorySet;
    } else {
      return commonCategorySet;
    }
  }

  public void setCids(String[] ids) {
    if (Util.isEmpty(ids)) {
      return;
    }
    // Adds to any categories already set rather than replacing them.
    categorySet.addAll(channel.getDataSet(ids, Category.class,true));
  }

  /*
   * Type map
   */
  // string should be formatted like "classname|wfId"
  public void setTypeMap(String[] typeArray) {
    for (int i = 0; i < typeArray.length; i++) {
      if (Util.isEmpty(typeArray[i]))
        continue;
      // Splits at the first '|', so the workflow id may itself contain '|'. Entries without '|',
      // or whose class cannot be resolved, are ignored.
      int pivot = typeArray[i].indexOf('|');
      if (pivot >= 0) {
        String typeName = typeArray[i].substring(0, pivot);
        String wfId = typeArray[i].substring(pivot + 1);
        Class<?> tClazz = null;
        try {
          tClazz = channel.getClass(typeName);
        } catch (ClassNotFoundException ex) {
          continue;
        }
        typeMap.put(tClazz, wfId);
      }
    }
  }

  /**
   * The submitted type map wins; when it is empty, the map computed from all workspaces is
   * returned.
   */
  public HashMap<Class<?>, String> getAvailableTypeMap() {
    if (Util.notEmpty(typeMap)) {
      return typeMap;
    } else {
      return commonTypeMap;
    }
  }

}
