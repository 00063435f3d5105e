package com.daldator.jcms;

import com.daldator.jcms.workspace.WKRole;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Triggers workflow state actions and worker alerts after a publication is written.
 */
public class WFDataController extends BasicDataController {

  public static final String REVISION = "$Revision: 130585 $";

  @Override
  public void beforeWrite(Data d, int mode, Member m, Map params) {
    super.beforeWrite(d, mode, m, params);
  }

  @Override
  public void afterWrite(Data d, int mode, Member m, Map params) {
    // The cast assumes this controller is only attached to publications.
    Publication pub = (Publication)d;
    
    // Batch and silent writes skip every workflow action and alert.
    if (params != null &&
        (Util.toBoolean(params.get("isBatchOperation"), false) ||
         Util.toBoolean(params.get("isSilentWrite"), false))) {
      return;
    }

    // Perform Workflow State Action IN on creation (0) or import (4)
    if ((mode == OP_CREATE || mode == OP_DEEP_COPY)  &&
      pub.getWFState() != null) {
      pub.getWFState().performActionIn(pub,false);
    }
    
    // Perform Workflow actions on update (1) or commit update (5)
    if (mode == OP_UPDATE || mode == OP_MERGE) {
      processUpdate(pub, m, params);
    }
  }

  /**
   * Relies on the previous version stored under "Data.previous"; without it no action is
   * performed.
   */
  protected void processUpdate(Publication pub, Member m, Map params) {
    // Recall the former Publication
    Publication prevPub = params != null ? (Publication) params.get("Data.previous") : null; 

    if (prevPub == null) {
      return;
    }
    
    int prevPstatus = prevPub.getPstatus();
    
    Workflow wf = pub.getWorkflow();
    if (wf != null) {
      // Recall the former Workflow state
      WFState prevWFState = wf.getState(prevPstatus);
      // Current Workflow state
      WFState wfState = wf.getState(pub.getPstatus());

      // The out action of the old state runs before the in action of the new one. The stored note
      // is dropped afterwards so it does not carry into the new state.
      if (pub.getPstatus() != prevPstatus) {
        // Perform WF State Action Out and action In on different states
        if(prevWFState != null) {
          prevWFState.performActionOut(pub);
        }
        if (wfState != null) {
          wfState.performActionIn(pub, false);
        }
        
        // remove the existing wf note if its state has changed
        if ((WFNote)pub.getExtraInfo("publication.wfnote") != null) {
          pub.removeExtraInfo("publication.wfnote");
        }
      } else { // If no change, alert newly assigned workers
        // Status unchanged: only members newly assigned to roles on the current state's transitions
        // (those that leave it) are alerted.
        Set wfAlertDone = new HashSet(); // Avoid duplicates
        Set incoming = wfState != null ? wfState.getIncomingTransitionSet() : null;
        if (Util.notEmpty(incoming)) {
          Iterator it = incoming.iterator();
          while (it.hasNext()) {
            WFTransition wft = (WFTransition)it.next();
            for (WFRole wfRole : wft.getRoleSet()) {
              WKRole ws = pub.getWorkspace().getRole(wfRole);
              // Roles the workspace does not define are skipped.
              if (ws == null) {
                continue;
              }
              if (WKRole.isOpen(ws)) {
                Set workers = pub.getMemberSetAssignedToRole(wfRole.getId());
                TreeSet formerWorkers = prevPub.getMemberSetAssignedToRole(wfRole.getId());
                // If no former workers then get all, othewise get added members
                Set workersToAlert = formerWorkers == null ? workers : Util.subSet(workers, formerWorkers);
                // filter out workers that have no rights on the publication
                if (Util.notEmpty(workersToAlert)) {
                  // Members who cannot work on the publication are removed before any alert is
                  // sent.
                  Iterator it2 = workersToAlert.iterator();
                  while (it2.hasNext()) {
                    Member worker = (Member)it2.next();
                    if (!worker.canWorkOn(pub)) {
                      it2.remove();
                    }
                  }
                }
                // If the workersToAlert set is not empty an alert is done 
                if (Util.notEmpty(workersToAlert)) {
                  // A member reached through several roles or transitions is alerted once;
                  // wfAlertDone accumulates everyone already handled.
                  Set remainingWorkersToAlert  = Util.subSet(workersToAlert, wfAlertDone);
                  // a wf note stored with the publication
                  // is removed when an alert is sent
                  WFNote wfNote = (WFNote)pub.getExtraInfo("publication.wfnote");
                  // The note is removed once read, so only the first alert sent in this pass
                  // receives it.
                  if (wfNote != null) {
                    pub.removeExtraInfo("publication.wfnote");
                  }
                  (new UpdateAlertWorkersWFAction(wfState, remainingWorkersToAlert, wfNote)).perform(pub, false, "state-in");
                  wfAlertDone.addAll(remainingWorkersToAlert);
                }
              }
            }
          }
        }
      }
    }
  }

}
