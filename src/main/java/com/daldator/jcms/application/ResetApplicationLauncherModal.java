/*
 * Admin form handler that resets the application launcher for a chosen set of members and groups.
 * processAction runs the reset only when the resetLauncher op is set and at least one member or
 * group was given. With an empty selection it shows a warning and falls through to the parent
 * handler's processing.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Set;

public class ResetApplicationLauncherModal extends JcmsFormHandler {

  protected boolean    opResetLauncher;

  protected Set<Group> groups;

  protected Set<Member> members;

  @Override
  public boolean processAction() throws IOException {

    if (validateResetLauncher()) {
      return processResetLauncher();
    }

    return super.processAction();
  }

  private boolean processResetLauncher() {
    ApplicationManager.getInstance().resetApplicationLauncher(getAvailableMembers(),
        getAvailableGroups());
    return true;
  }

  private boolean validateResetLauncher() {

    if (!isOpResetLauncher()) {
      return false;
    }

    // Only rejects the request when both selections are empty; one non-empty set is enough.
    if (Util.isEmpty(getAvailableMembers()) && Util.isEmpty(getAvailableGroups())) {
      setWarningMsg(glp("appstore.admin.reset-launcher.warning"));
      return false;
    }

    return true;
  }

  /**
   * Is op resetLauncher
   * 
   * @return boolean
   */
  public boolean isOpResetLauncher() {
    return opResetLauncher;
  }

  /**
   * @param opResetLauncher
   *          the opResetLauncher to set
   */
  public void setOpResetLauncher(boolean opResetLauncher) {
    this.opResetLauncher = opResetLauncher;
  }

  public Set<Group> getAvailableGroups() {
    return groups;
  }

  /**
   * @param IdGroups
   *          the ids of the groups to set
   */
  public void setGroups(String[] IdGroups) {
    // All ids are resolved in one getDataSet call, and the raw cast takes every returned item to
    // be a Group.
    this.groups = (Set) channel.getDataSet(IdGroups);
  }

  public Set<Member> getAvailableMembers() {
    return members;
  }

  /**
   * @param IdMembers
   *          the ids of the members to set
   */
  public void setMembers(String[] IdMembers) {
    this.members = (Set) channel.getDataSet(IdMembers);
  }

}
