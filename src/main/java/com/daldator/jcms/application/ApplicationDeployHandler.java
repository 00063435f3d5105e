/*
 * A form handler that deploys an application shortcut to chosen groups and members in a named tab.
 * Setters turn submitted ids into channel objects. processAction deploys only when the opDeploy
 * flag is set; otherwise it defers to the parent handler.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsToastr;
import com.daldator.jcms.handler.JcmsFormHandler;

import generated.Shortcut;

import java.io.IOException;
import java.util.Set;

public class ApplicationDeployHandler extends JcmsFormHandler {

  protected boolean opDeploy;
  
  protected Set<Member> members;
  
  protected Set<Group> groups;
  
  protected Shortcut application;
  
  protected String tabName;
  
  @Override
  public boolean processAction() throws IOException {
    if (validateDeploy()) {
      return processDeploy();
    }
    return super.processAction();
  }

  private boolean processDeploy() {
    // The toast is queued before addApplication runs, so it is shown whatever status the call
    // returns.
    addToastrSession(new JcmsToastr(glp("appstore.js.toastr.deploying")));
    // The handler's result is whether the returned status is OK.
    return ApplicationManager.getInstance().addApplication(getLoggedMember(), getAvailableGroups(), getAvailableMembers(), getTabName(), getAvailableApplication()).isOK();
  }

  private boolean validateDeploy() {
    return isOpDeploy();
  }

  public boolean isOpDeploy() {
    return opDeploy;
  }
  
  public void setOpDeploy(boolean opDeploy) {
    this.opDeploy = opDeploy;
  }

  public Set<Group> getAvailableGroups() {
    return groups;
  }
  public void setGroups(String[] groupIds) {
    this.groups = (Set<Group>) channel.getDataSet(groupIds);
  }
  
  public Set<Member> getAvailableMembers() {
    return members;
  }

  public void setMembers(String[] memberIds) {
    this.members = (Set<Member>) channel.getDataSet(memberIds);
  }
  
  public Shortcut getAvailableApplication() {
    return this.application;
  }
  
  public void setApplication(String publicationId) {
    // A publication that is not a Shortcut makes this cast throw ClassCastException.
    this.application = (Shortcut) channel.getPublication(publicationId);

  }
  
  public String getTabName() {
    return tabName;
  }
  
  public void setTabName(String tabName) {
    this.tabName = tabName;
  }
}
