package com.daldator.jcms;

import java.util.Set;

/**
 * Alerts a given set of members about a publication.
 */ 
class UpdateAlertWorkersWFAction extends AlertWorkersWFAction {
  private Set<Member> mbrSet;
  private WFNote note;

  /**
   * The set is stored as given, so later changes to it change who is alerted.
   */
  public UpdateAlertWorkersWFAction(WFState fromState, Set<Member> mbrSet, WFNote note) {
    super(fromState);
    this.mbrSet = mbrSet;
    this.note = note;
  } 

  public void perform(Publication pub, boolean isReminder, String event) {
    // Alert the members given at construction
    sendAlert(pub,getRecipientSet(pub),isReminder,event, note);
  }

  protected Set<Member> getRecipientSet(Publication pub) {
    return mbrSet; 
  }

}
