/*
 * Workflow action that sends the publication's alert to the administrators of its workspace.
 */
package com.daldator.jcms;

/**
 * This allows to alert the administrators
 */
public class AlertAdminsWFAction extends WFAction {

  @Override
  public String getType() {
    return "alertAdmins";
  }

  @Override
  public String toString() {
    return "Alert the admins";
  }

  @Override
  public String toString(String lang) {
    // Label taken from the language's property for the given language.
    return JcmsUtil.glp(lang, "ui.adm.wf-edit.st.lbl.alert-admins");
  }

  @Override
  public void perform(Publication pub, boolean isReminder, String event) {
    sendAlert(pub, pub.getWorkspace().getAdministrators(), isReminder, event);
  }

}
