/*
 * Copies a readable JPortal into the workspace chosen by the form, with the logged member as
 * author. It then applies the submitted title and description to the copy, saves it, and stores it
 * for later retrieval through getDuplicateJPortal.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.workspace.WizardContext;

import generated.EditJPortalHandler;

import java.io.IOException;

public class JPortalDuplicateHandler extends EditJPortalHandler {

  private boolean opDuplicateJPortal;
  private AbstractJPortal duplicateJPortal;

  public boolean isOpDuplicateJPortal() {
    return opDuplicateJPortal;
  }

  public void setOpDuplicateJPortal(boolean opDuplicateJPortal) {
    this.opDuplicateJPortal = opDuplicateJPortal;
  }

  @Override
  public boolean processAction() throws IOException {
    boolean ok = super.processAction();
    // When a duplication is requested, a failed result from the parent's processing does not stop
    // the copy from being made.
    if (!ok && isOpDuplicateJPortal()) {
      ok = true;
    }
    if (ok) {
      AbstractJPortal originJPortal = (AbstractJPortal) getPublication();
      if (originJPortal == null || !originJPortal.canBeReadBy(loggedMember)) {
        return false;
      }
      WizardContext context = new WizardContext();
      context.setWorkspace(getAvailableWorkspace());
      context.setAuthor(loggedMember);
      AbstractJPortal portal = (AbstractJPortal) originJPortal.duplicate(context, true);
      if (portal == null) {
        return false;
      }
      // The title and description are set on the update instance and saved by performUpdate as the
      // logged member, not on the freshly duplicated object.
      AbstractJPortal duplicate = (AbstractJPortal) portal.getUpdateInstance();
      duplicate.setDescription(getAvailableDescription());
      duplicate.setTitle(getAvailableTitle());
      duplicate.performUpdate(loggedMember);
      setDuplicateJPortal(duplicate);
    }
    return ok;
  }

  public AbstractJPortal getDuplicateJPortal() {
    return duplicateJPortal;
  }

  public void setDuplicateJPortal(AbstractJPortal duplicateJPortal) {
    this.duplicateJPortal = duplicateJPortal;
  }
}
