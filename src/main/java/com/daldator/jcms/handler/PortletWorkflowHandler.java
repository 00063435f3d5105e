/*
 * Builds the publications listed by a workflow portlet. getWorkspaceSet picks the workspaces to
 * scan. getPublicationSet runs each search query through a QueryHandler for in-memory results, and
 * also issues one PublicationCriteria query per DB-backed class and workspace. It then filters the
 * merged candidates by work rights, hidden file documents and, optionally, a workflow/pstatus
 * rule, and sorts them. isResultSizeAccurate reports on the latest getPublicationSet call, so read
 * it only after that call.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.PortletWorkflow;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * A handler for the workflow directly accessible into the workspace
 *
 * To be SQL compatible, We don't use direct call but use the CMS handler 
 *
 */
@SuppressWarnings("serial")
public class PortletWorkflowHandler extends JcmsFormHandler {
    
    /**
     * Stays true until a getPublicationSet call has queried at least one DBData class through
     * criteria.
     */
    private boolean isResultSizeAccurate = true;
    
    public Set<Workspace> getWorkspaceSet() {
      PortletWorkflow p = (PortletWorkflow) getPortlet();
      // A missing portlet counts as "display"; in that case only the current workspace is scanned,
      // and only if it is a collaborative space.
      boolean display = p == null || p.getDisplayCSWorkspacePublication();
      display = display && workspace.isCollaborativeSpace();
      return display ? Util.getHashSet(workspace) : Workspace.getAllWorkspaceSet(loggedMember);
    }

    public Set<Publication> getPublicationSet(String[] searchQueryArr, final int maxResult, String order) {
      
      Set<Workspace> scanWorkspaceSet = getWorkspaceSet();
      
      // Returns early without touching isResultSizeAccurate.
      if (scanWorkspaceSet.isEmpty()) {
        return Collections.emptySet();
      }
      
      boolean isFileSearchNeeded = false;
      Set<Publication> candidateSet = new HashSet<Publication>();
      
      boolean isSqlCompatible = false;
      if (searchQueryArr != null) {
        for (String searchQuery : searchQueryArr) {
          
          if (Util.notEmpty(searchQuery)) {
                       
            QueryHandler qh = new QueryHandler(searchQuery);
           
            // Any pstatus in a query disables the extra workflow/pstatus selector built further
            // down.
            if (Util.notEmpty(qh.getPstatus())) {
              isFileSearchNeeded = true;
            }
            
            qh.setLoggedMember(loggedMember);
            qh.setCheckPstatus(false);
            // Restricts this handler to in-memory data; DB-stored publications are fetched
            // separately below through criteria.
            qh.setSearchInDB(false);
            
            if (workspace.isCollaborativeSpace()) {
              qh.setWorkspace(workspace);
            }

            candidateSet.addAll(qh.getResultSet());              
            Set<Class> classSet = new HashSet<Class>();
            for (Class c : qh.getClassSet()) {
              // Generic root types are expanded into their concrete subtypes so each DB-backed
              // type gets its own criteria query.
              if ((c == Publication.class) || (c == Content.class) || (c == UserContent.class) || (c == Form.class)) {
                classSet.addAll(channel.getSubTypeList(c));
              } else {
                classSet.add(c);
              }
            }
            
            for (Class c : classSet) {
              // Non-DBData classes are already covered by qh.getResultSet above.
              if (!DBData.class.isAssignableFrom(c)) {
                continue;
              }
              isSqlCompatible = true;
              // maxResult caps each per-workspace, per-class query rather than the merged set.
              // With 2 workspaces and maxResult 10, up to 20 DB rows for a class can be added, so
              // the result size is not reliable.
              for (Workspace ws : scanWorkspaceSet) {
                PublicationCriteria crit = new PublicationCriteria(c);
                crit.setWorkspace(ws);
                crit.setMember(loggedMember);
                
                
                if (Util.notEmpty(qh.getIntPstatus())) {
                  isFileSearchNeeded = true;
                  crit.setIncludePstatus(true);
                  crit.setPstatusArray(qh.getIntPstatus());
                } else {
                  // Without a query pstatus, the criteria is told not to filter on pstatus.
                  crit.setIncludePstatus(false);
                  crit.setPstatusArray(0);
                }
                
                crit.setOrder(order);
                crit.setAscendingOrder(false);
                if (maxResult > 0) {
                  crit.setMaxResults(maxResult);
                }
                candidateSet.addAll(
                    crit
                    .buildCriteria(false)
                    .list());
              }
            }

          }
        }
      }
      
      Comparator<? super Publication> pubComp = ComparatorManager.getComparator(Publication.class, order);
      
      DataSelector otherSelector = null;
      // When no query named a pstatus, only publications in a process workflow or with pstatus
      // below -10 are kept.
      if (!isFileSearchNeeded) {
        otherSelector = new DataSelector() {

          @Override
          public boolean isSelected(Data obj) {
            Publication pub = (Publication) obj;
            return pub.getWorkflow().isProcessWorkflow() || pub.getPstatus() < -10;
          }
        };
      }
         
      
      DataSelector selector = otherSelector == null
          ? new AndDataSelector(
              Publication.getCanWorkOnSelector(loggedMember),
              new ReverseDataSelector(FileDocument.getHiddenSelector())
              )
          : new AndDataSelector(
              Publication.getCanWorkOnSelector(loggedMember),
              otherSelector,
              new ReverseDataSelector(FileDocument.getHiddenSelector())
              );
    
      // Applies all selectors and sorts by the comparator chosen for order.
      Set<Publication> result = JcmsUtil.select(candidateSet, selector, pubComp);
      
      // False as soon as any DB class was queried, since per-query limits make the merged count
      // unreliable.
      isResultSizeAccurate = !isSqlCompatible;
      
      return result;
    }

    /**
     * Is the size returned by {@link #getPublicationSet(String[], int, String)} accurate or not 
     * 
     * It is not accurate when there are some DBData classes (instead of File Subclasse of Publication).
     * 
     * @return true if the size is accurate
     */
    public boolean isResultSizeAccurate() {
      return isResultSizeAccurate;
    }
}
