/*
 * Alerts the members who can act on a publication from a given workflow state. For each role on
 * the state's transitions, perform looks up the workspace's matching role and collects its
 * workers. An open role with members assigned on the publication narrows the list to those
 * members. Only workers for whom canWorkOn holds are kept. The state is fixed at construction, and
 * recipients are recomputed on each perform.
 */
package com.daldator.jcms;

import com.daldator.jcms.workspace.WKRole;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * This allows to alert the publication's workers
 */
public class AlertWorkersWFAction extends WFAction {

  /**
   * State whose outgoing transitions define the roles to alert.
   */
  protected WFState state;
  
  public AlertWorkersWFAction(WFState state) {
    this.state = state;
  }
  
  @Override
  public String getType() {
    return "alertWorkers";
  }
  
  @Override
  public String toString() {
    return "Alert the workers";
  }
  
  @Override
  public String toString(String lang) {
    return JcmsUtil.glp(lang, "ui.adm.wf-edit.st.lbl.alert-workers");
  }
  
  @Override
  public void perform(Publication pub, boolean isReminder, String event) {
    Set<Member> recipientSet = getRecipientSet(pub);
    sendAlert(pub, recipientSet, isReminder, event);
  }

  /**
   * @return the recipient set (according to the transitions and the <b>currently assigned roles</b> of the
   *         specified state)
   */
  protected Set<Member> getRecipientSet(Publication pub) {
    // A set, so a member reached through several transitions or roles gets a single alert.
    Set<Member> recipientSet = new HashSet<Member>();
    
    for (WFTransition startTransition : state.getTransitionSet()) {
      Set<WFRole> roleSet = startTransition.getRoleSet();
      for (WFRole workerRole : roleSet) {
        WKRole currentRole = pub.getWorkspace().getRole(workerRole);
        // A workflow role with no counterpart in the publication's workspace is skipped.
        if (currentRole == null) {
          continue;
        }
        
        TreeSet<Member> assignedWorkerSet = null;
        // Only open roles consult per-publication assignment; an open role with workers {A, B, C}
        // and assignment {B} alerts only B, and with no assignment all three.
        if (WKRole.isOpen(currentRole)) {
          assignedWorkerSet = pub.getMemberSetAssignedToRole(workerRole.getId());
        }
        boolean isAssignedWorkerListSpecified = Util.notEmpty(assignedWorkerSet);
        Set<Member> workers = currentRole.getWorkerSet(pub, true, pub.getClass());
        for (Member worker : workers) {
          // Select only assigned recipients when some are assigned
          if (isAssignedWorkerListSpecified && assignedWorkerSet != null && !assignedWorkerSet.contains(worker)) {
            continue;
          }
          // Final filter: a worker must be allowed to work on the publication.
          if (worker.canWorkOn(pub)) {
            recipientSet.add(worker);
          }
        }
      }
    }
    
    return recipientSet;
  }
  
}
