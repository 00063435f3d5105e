package com.daldator.jcms.handler;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.WorkspaceSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handler for the management of the duplicate of a publication.
 */
public class DuplicateModalHandler extends EditPublicationHandler {
  
  protected Set<Workspace> compliantWorkspaceSet;
  
  protected boolean opDuplicate;
  
  /** Target workspace of the publication to duplicate */
  protected Workspace selectedWorkspace;
  
  protected void init() {
    initCompliantWorkspaceSet();
  }
  
  private void initCompliantWorkspaceSet() {
    compliantWorkspaceSet = new TreeSet<Workspace>(Workspace.getNameComparator(userLang));
    Member loggedMember = getLoggedMember();
    Class<? extends Publication> publicationClass = getPublicationClass();
    Set<Workspace> memberWorkspaceSet = loggedMember.getWorkspaceSet();
    for (Workspace workspace : memberWorkspaceSet) {
      if (loggedMember.canPublish(publicationClass, workspace)) {
        compliantWorkspaceSet.add(workspace);
      }
    }
  }

  @Override
  public boolean processAction() throws IOException {
    if (publication == null) {
      sendForbidden();
      return true;
    }
    if (validateDuplicate()) {
      return performDuplicate();
    }
    return false;
  }
  
  protected boolean validateDuplicate() throws IOException {
    if (!opDuplicate) return false;
    
    return true;
  }
  
  /**
   * Call createCopy on the publication with a parameter containing the target workspace.
   * In case of error of the creation of the copy, set the warning message found in the session.<br/>
   * In case of success, prepare the modal to redirect the user to the requested page.
   * 
   * @return true if the copy is successful otherwise false.
   * 
   */
  protected boolean performDuplicate() throws IOException {
    Publication duplicate = getPublication().createCopy(loggedMember, Util.getHashMap("targetWorkspace", this.selectedWorkspace));
    if (duplicate == null) {
      String cancelMessage = (String) request.getSession().getAttribute("warningMsg");
      if (Util.notEmpty(cancelMessage)) {
        setWarningMsg(cancelMessage);
        return false;
      } else {
        return false;
      }
    }
    
    // Force commit transaction and begin a new one
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
    
    // The redirect differs depending if the duplicate is a PortalElement
    String redirect;
    if (duplicate instanceof PortalElement) {
      redirect = "edit.jsp?id=" + duplicate.getId();
    } else {
      redirect = duplicate.getDisplayUrl(userLocale);
    }
    
    request.setAttribute("modal.redirect", redirect);

    return true;
  }
  
  /**
   * @see com.daldator.jcms.handler.EditPublicationHandler#showLanguageChooser()
   */
  @Override
  public boolean showLanguageChooser() {
    return false;
  }
  
  public String getModalTitle() {
    return glp("ui.com.btn.duplicate");
  }
  
  @Override
  public ControlSettings getWorkspaceSettings() {
    return ((new WorkspaceSettings()
      .name("selectedWorkspace")
      .select(true))
      .enumValues(this.compliantWorkspaceSet))
      .value(publication.getWorkspace());
  }

  /***************************************
   * SETTERS
   ***************************************/
  public void setOpDuplicate(String value) {
    op = true;
    opDuplicate = true;
  }

  public void setSelectedWorkspace(String id) {
    selectedWorkspace = channel.getWorkspace(id);
  }

}
