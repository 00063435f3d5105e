package com.daldator.jcms.handler;

import com.daldator.jcms.Content;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.workspace.WKRole;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Specific {@link EditPublicationHandler} used to display the update
 * instance of a {@link Publication} without performing any update
 * unless the update operation is requested.
 */
public class ValidateStateChangePublicationHandler extends EditPublicationHandler {

  @Override
  public boolean processAction() throws IOException {
    // Without an update request, the form is only shown: a working instance is built (a new one of
    // getPublicationClass(), which needs a no-arg constructor, or the publication's update
    // instance), filled from the fields, and nothing is stored.
    if (!opUpdate) {
      try {
        workingPub = publication == null ? (Publication) getPublicationClass().getDeclaredConstructor().newInstance() : (Publication) publication.getUpdateInstance();
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
          | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      }
      if (workingPub != null) {
        setFields(workingPub);
        releaseDBWorkingPub();
      }
      // false keeps the page displayed.
      return false;
    }
    return super.processAction();
  }

  /**
   * Can be customized to override the edit-pub to use for the validate-state-change-pub page
   */
  Class<? extends Publication> internalClass      = Content.class;

  public void  setInternalClass(Class<? extends Publication> internalClass) { this.internalClass = internalClass; }
  public Class<? extends Publication> getInternalClass()                    { return internalClass; }

  @Override
  public Class<? extends Publication> getPublicationClass() { return internalClass; }

  @Override
  public boolean showWFRole() {
    // Beyond the parent's rule, a role is shown only if some role of the workflow maps to an open
    // role in the workspace.
    if (!super.showWFRole()) {
      return false;
    }
    for (WFRole current : wf.getRoleSet()) {
      WKRole role = workspace.getRole(current);
      if (role == null) {
        continue;
      }
      if (WKRole.isOpen(role)) {
        return true;
      }
    }
    return false;
  }
}
