/*
 * Workflow action that alerts the manager of the person behind the publication: the submitter of a
 * Form, otherwise the author. When that person or their manager is missing, no alert is sent.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

/**
 * This allows to alert the author/submit member's manager
 */
public class AlertManagerWFAction extends WFAction {

  @Override
  public String getType() {
    return "alertManager";
  }
  
  @Override
  public String toString() {
    return "Alert the manager";
  }
  
  @Override
  public String toString(String lang) {
    return JcmsUtil.glp(lang, "ui.adm.wf-edit.st.lbl.alert-manager");
  }
  
  @Override
  public void perform(Publication pub, boolean isReminder, String event) {
    Member manager = getManager(pub);
    if (manager == null) {
      return;
    }
    sendAlert(pub, Util.getHashSet(new Member[] { manager }), isReminder, event);
  }
  
  private Member getManager(Publication pub) {
    // A Form with no submitter does not fall back to the author.
    if (pub instanceof Form) {
      Member authorMember = ((Form) pub).getSubmitMember();
      if (authorMember == null) {
        return null;
      }
      return authorMember.getManager();
    }
    
    Member author = pub.getAuthor();
    if (author == null) {
      return null;
    }
    
    return author.getManager();
  }

}
