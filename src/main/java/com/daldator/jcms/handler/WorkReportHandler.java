package com.daldator.jcms.handler;

import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Form;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.WFState;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Groups publications that are in a workflow state with negative pstatus. Two maps are built:
 * workflow, then state, then publications; and workflow, then role, then publications.
 */
public class WorkReportHandler extends JcmsFormHandler {

  public static final String   REVISION        = "$Revision: 118848 $";

  private static final Logger logger          = Logger.getLogger(WorkReportHandler.class);

  private boolean              workspaceFilter = true;
  private String               wfId;
  private String               classname;
  // Not a state view => a role view is displayed
  private boolean              isStateView;
  
  private boolean isPubCountAccurate = true; // Useful telling whether or not the pub count may be truncated
  
  /**
   * [0] is the state map and [1] is the role map, as consumed by isStateView.
   */
  public Map[] getPubMap() {
    return getPubMap(getSelectedWorkspace(), getWorkflow(), getClassFilter());
  }
  private Set<Publication> getDbPubSet(Workspace workspace, Workflow workflow, Class classFilter) {
    
    PublicationCriteria pubCriteria = new PublicationCriteria(classFilter)
        .setWorkspace(workspace);
    pubCriteria.setMember(channel.getCurrentLoggedMember());
    
    Criterion wsCrit = null;
    // Without a selected workflow, wsCrit stays null and only WFSelector limits the DB result.
    if (workflow != null) {
      // Because of setWorkspace, the criterion is computed for the specified class,
      // but we may also have some subclasses defining their own workflow
      List<Class> subs = channel.getSubTypeList(classFilter);
      // subs holds classFilter plus its subtypes, because a subtype may use its own workflow in a
      // workspace.
      subs.add(classFilter);
      // In order to get the corresponding data we need then to apply a criterion per workspace
      if (workspace == null) {
        for (Workspace currentWS : channel.getDataSet(Workspace.class)) {
          if(currentWS == null) {
            continue;
          }
          for (Class sub : subs) {
            if (workflow.equals(currentWS.getWorkflow(sub))) {
              // Valid data, store
              // NB: When accessing WS, we need to take into account possibly null workflowId 
              Criterion baseCrit = HibernateUtil.buildOrCriterion(Restrictions.isNull("workflowId"), 
                  Restrictions.eq("workflowId", workflow.getId()));
              wsCrit = HibernateUtil.buildOrCriterion(wsCrit, 
                  HibernateUtil.buildAndCriterion(Restrictions.eq("workspaceId", currentWS.getId()), baseCrit));
            }
          }
        }
      } else {
        for (Class sub : subs) {
          if (workflow.equals(workspace.getWorkflow(sub))) {
            Criterion baseCrit = HibernateUtil.buildOrCriterion(Restrictions.isNull("workflowId"), 
                Restrictions.eq("workflowId", workflow.getId()));
            wsCrit = HibernateUtil.buildOrCriterion(wsCrit, 
                HibernateUtil.buildAndCriterion(Restrictions.eq("workspaceId", workspace.getId()), baseCrit));
          }
        }
      }
      // Contribution via the workflow itself
      wsCrit = HibernateUtil.buildOrCriterion(wsCrit, Restrictions.eq("workflowId", workflow.getId()));
    }
    
    pubCriteria.setCustomCriterion(wsCrit);
    
    PageResult pr = channel.getNotVisibleDBPublicationList(pubCriteria);
    // Reflects only the latest DB query, so it is reset on each getPubMap call.
    isPubCountAccurate = pr.isTotalAccurate();
    List resultList = pr.getResultList();
    if (resultList == null)
      return Collections.emptySet();
    // The DB result is filtered again in memory and ordered by modification date.
    return channel.select(resultList, new WFSelector(workflow), Data.getMdateComparator());
  }
  
  
  private class WFSelector implements DataSelector {
    
    Workflow wf = null;
    
    public WFSelector(Workflow wf) {
      super();
      this.wf = wf;
    }

    @Override
    public boolean isSelected(Data data) {
      if(!(data instanceof Publication)) return false;
      String pubWF = ((Publication) data).getWorkflow().getId();
      // A publication with an empty workflow id is never selected.
      if(Util.isEmpty(pubWF)) return false;
      
      if(wf == null) {
        // No workflow selected: exclude the filedocument and default workflows
        if(pubWF.equals("filedocument")) return false;
        // With no workflow selected, the filedocument and default workflows are left out, as in
        // populateWFMaps.
        if(WorkflowManager.DEFAULT_WORKFLOW != null && WorkflowManager.DEFAULT_WORKFLOW.getId().equals(pubWF)) return false;
        return true;
      } else {
        return wf.getId().equals(pubWF);
      }
    }
  }

  private Map[] getPubMap(Workspace selectedWorkspace, Workflow workflow, Class classFilter) {
    
    TreeMap stateMap = new TreeMap(); // Sorted by WF + Sorted by WFState
    TreeMap roleMap = new TreeMap();  // Sorted by WF + Sorted by WFRole

    Class clazz = Publication.class;
    if (classFilter != null) {
      clazz = classFilter;
    }
    
    // DB pubs must be processed also only for main classes and associated dbData or pub classes
    // (forbid interfaces and contents' classes, which may have non content pubs mixed)
    boolean processDbPubs = clazz == Publication.class || clazz == Content.class || clazz == Form.class
        || DBData.class.isAssignableFrom(clazz);
    
    // Get classFilter specific pubs with or without workspace filter
    Set<Publication> filePubSet = (selectedWorkspace != null) ? selectedWorkspace.getPublicationSet(clazz) : channel.getDataSet(clazz);
    populateWFMaps(filePubSet, workflow, stateMap, roleMap);
    
    // DB pubs
    if (processDbPubs) {
      Set<Publication> dbPubSet = getDbPubSet(selectedWorkspace, workflow, clazz);
      populateWFMaps(dbPubSet, workflow, stateMap, roleMap);
    }
    
    return new Map[] { stateMap, roleMap };
  }
  
  private void populateWFMaps(Set<Publication> pubSet, Workflow workflow, Map stateMap, Map roleMap) {
    if (Util.isEmpty(pubSet)) {
      return;
    }
    
    for (Publication pub : pubSet) {
      Workflow pubWF = pub.getWorkflow();
      // workflow match if a workflow is selected
      // skip the default and filedocument workflows
      if ((workflow != null && pubWF != workflow) || pubWF == WorkflowManager.DEFAULT_WORKFLOW
          || pubWF.getId().equals("filedocument")) {
        continue;
      }
      // A null state passes this test, but both add methods ignore it. So only states with pstatus
      // below zero reach the maps.
      if (((pub.getWFState() == null) || ((pub.getWFState() != null) && (pub.getWFState().getPstatus() < 0)))) {
        addWFStateMap(stateMap, pubWF, pub.getWFState(), pub);
        addWFRoleMap(roleMap, pubWF, pub.getWFState(), pub);
      }

    }
  }

  private void addWFStateMap(Map wfMap, Workflow wf, WFState state, Publication pub) {
    if (state == null) {
      return;
    }
    Map stateMap = (Map) wfMap.get(wf);
    if (stateMap == null) {
      stateMap = new TreeMap();
      wfMap.put(wf, stateMap);
    }

    Set ps = (Set) stateMap.get(state);
    if (ps == null) {
      // TreeSet relies on the publications' natural order. A pub found by both the file and DB
      // passes is stored once if they compare equal.
      ps = new TreeSet();
      stateMap.put(state, ps);
    }
    ps.add(pub);
  }

  private void addWFRoleMap(Map wfMap, Workflow wf, WFState state, Publication pub) {
    if (state == null) {
      return;
    }
    Map roleMap = (Map) wfMap.get(wf);
    if (roleMap == null) {
      roleMap = new TreeMap();
      wfMap.put(wf, roleMap);
    }
    // A publication is listed under every role of its state.
    for (WFRole role : state.getRoleSet()) {
      Set ps = (Set) roleMap.get(role);
      if (ps == null) {
        ps = new TreeSet();
        roleMap.put(role, ps);
      }
      ps.add(pub);
    }
  }

  public Workspace getSelectedWorkspace() {
    // When the filter is off, every workspace is covered, even if a workspace is set.
    return (workspaceFilter) ? workspace : null;
  }
  
  public Workflow getWorkflow() {
    return Util.notEmpty(wfId) ? WorkflowManager.getInstance().getWorkflow(wfId) : null;
  }

  public Class getClassFilter() {
    try {
      // An unknown class name logs a warning and returns null, so the report falls back to
      // Publication.class.
      return Util.notEmpty(classname) ? channel.getClass(classname) : null;
    } catch (ClassNotFoundException ex) {
      logger.warn("Unknown class " + classname, ex);
    }
    return null;
  }

  public Set getWorkspaceTypeSet() {
    return getSelectedWorkspace() != null ? workspace.getTypeSet() : null;
  }

  // Workspace can be null, so we need to identify if we really want a workspace filter
  public void setWorkspaceFilter(boolean workspaceFilter) {
    this.workspaceFilter = workspaceFilter;
  }

  public boolean isWorkspaceFilter() {
    return workspaceFilter;
  }

  public void setWfId(String wfId) {
    this.wfId = wfId;
  }

  public String getWfId() {
    return wfId;
  }

  public void setClassname(String classname) {
    this.classname = classname;
  }

  public void setStateView(boolean isStateView) {
    this.isStateView = isStateView;
  }

  public boolean isStateView() {
    return isStateView;
  }
  
  public boolean isPubCountAccurate() {
    return isPubCountAccurate;
  }

}
