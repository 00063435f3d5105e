/*
 * Workflow action that alerts one member: the submitter for a Form, otherwise the author.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

/**
 * This allows to alert the publication's author
 */
public class AlertAuthorWFAction extends WFAction {

  @Override
  public String getType() {
    return "alertAuthor";
  }
  
  @Override
  public String toString() {
    return "Alert the author";
  }

  @Override
  public String toString(String lang) {
    return JcmsUtil.glp(lang, "ui.adm.wf-edit.st.lbl.alert-author");
  }

  @Override
  public void perform(Publication pub, boolean isReminder, String event) {
    Member author = pub.getAuthor();
    // For a Form the submitter replaces the author; a Form without a submitter sends no alert,
    // even when an author is set.
    if (pub instanceof Form) {
      author = ((Form) pub).getSubmitMember();
    }
    if (author == null) {
      return;
    }
    sendAlert(pub, Util.getHashSet(new Member[] { author }), isReminder, event);
  }
  
}
