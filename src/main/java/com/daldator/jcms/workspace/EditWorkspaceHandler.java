/*
 * Combines a common-fields handler and a type-specific handler into one workspace form. setFields
 * lets each of them fill the workspace, and processAction runs the first of create, update,
 * delete, cancel or refresh whose validation passes. Both sub-handlers must be set before
 * setFields is called.
 */
package com.daldator.jcms.workspace;

import com.daldator.util.Util;

import java.io.IOException;

public class EditWorkspaceHandler extends AbstractEditWorkspaceHandler {

  public static final String REVISION = "$Revision: 67447 $";

  protected EditWorkspaceCommonHandler commonFormHandler;
  protected EditWorkspaceTypeHandler typeFormHandler;

  @Override
  public void setFields(Workspace ws) {
    commonFormHandler.setFields(ws);
    typeFormHandler.setFields(ws);
  }

  @Override
  protected void sendRedirect() throws IOException {
    // With no redirect requested, the user is sent back to the workspace list page.
    if (Util.isEmpty(redirect))
      redirect = "work/workspace/workspaceList.jsp";
    sendRedirect(redirect);
  }

  @Override
  public boolean processAction() throws IOException {
    if (!super.processAction())
      return false;

    // The checks run in this order, so only the first request type that validates is performed.
    if (validateCreate()) {
      return performCreate();
    }
    if (validateUpdate()) {
      return performUpdate();
    }
    if (validateDelete()) {
      return performDelete();
    }
    if (validateCancel()) {
      return performCancel();
    }

    if (validateRefresh()) {
      return performRefresh();
    }
    return false;
  }

  public void setCommonFormHandler(EditWorkspaceCommonHandler commonFormHandler) {
    this.commonFormHandler = commonFormHandler;
  }

  public void setTypeFormHandler(EditWorkspaceTypeHandler typeFormHandler) {
    this.typeFormHandler = typeFormHandler;
  }

}
