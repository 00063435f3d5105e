/*
 * Base edit handler for portal elements. It adds an abilities field, a check on update against
 * recursive inclusion, an optional deep copy action, and a switch to bypass workspace validation.
 * processAction lets the inherited action run first and tries the deep copy only when that action
 * did not handle the request. Abilities come from the submitted form through setAbilities, or from
 * the edited publication when the form did not send that field. Deep copy is enabled by
 * setOpDeepCopy, checked by validateDeepCopy, and carried out by performDeepCopy.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The Class EditPortalElementHandler.
 */
public abstract class EditPortalElementHandler extends EditPublicationHandler {
  
  public static final String REVISION = "$Revision: 136289 $";
  
  /**
   * Turned on by setOpDeepCopy; while false, validateDeepCopy returns false and processAction
   * never copies.
   */
  protected boolean opDeepCopy       = false;
  /**
   * Passed as the prefix argument to duplicate during a deep copy.
   */
  protected String  prefixCopy       = "";
  
  /**
   * When true, validateWorkspace succeeds without calling the inherited check.
   */
  private boolean skipValidateWorkspace = false;

  //
  // Fields accessors
  //

  public abstract String getAvailableDescription();
  public abstract String getAvailableDescription(String lang);
  public abstract HashMap getAllAvailableDescriptionML();

  public abstract String getAvailableCacheType();
  public abstract String getAvailableCacheSensibility();
  public abstract long getAvailableInvalidTime();
  public abstract String[] getAvailableInvalidClass();
  public abstract int getInvalidClassCount();
  public abstract String getAvailableBehaviorCopy();
  
  public abstract String getAvailableCssId();

  @Override
  public boolean processAction() throws IOException {
    // A true result from the inherited action ends processing, so a deep copy is attempted only
    // when that action did not handle the request.
    if (super.processAction()) {
      return true;
    }
    if (validateDeepCopy()) {
      return performDeepCopy();
    }
    return false;
  }
  
  
  @Override
  public boolean validateUpdate() throws IOException {
    if (!super.validateUpdate()) {
      return false;
    }
    // Checks the children the publication holds now: any child that is the publication itself, or
    // whose isChildTreeNode reports the publication, is refused as a recursive include.
    if (Util.notEmpty(((PortalElement)getPublication()).getTreeChildren())) {
      for (PortalElement pe : (Collection<PortalElement>)((TreeNode)getPublication()).getTreeChildren()) {
        if  (pe != null && (pe.isChildTreeNode(getPublication()) || pe.equals(getPublication()))) {
          setWarningMsg(glp("msg.edit.recursive-include"));
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public void setFields(Publication newPublication) {
    // After the inherited fields are set, the abilities chosen by getAvailableAbilities are copied
    // onto the new publication.
    super.setFields(newPublication);
    ( (PortalElement) newPublication).setAbilities(getAvailableAbilities());
  }

  /**
   * Sets the abilities as specified by the user (trimmed, HTML escaped, empty ones skipped).
   * It might not be the same as the saved values
   */
  public void setAbilities(String[] tmpAbilities) {
    List abilitiesList = new ArrayList();
    // Both the array and each entry must be non-null, since length and trim are used on them; for
    // example {" a ", "  "} becomes {"a"}.
    for (int i = 0; i < tmpAbilities.length; i++) {
      String curAbility = tmpAbilities[i].trim();
      if (!Util.isEmpty(curAbility)) {
        abilitiesList.add(JcmsUtil.escapeHtml(curAbility));
      }
    }
    // Replaces the whole abilities field with the filtered values.
    abilities = (String[]) abilitiesList.toArray(new String[abilitiesList.size()]);
  }

  /**
   * this is a new list of new abilities, the one submita by the form. it might not be the same as
   * the getter list, which loads from the pub if not set
   */
  protected String[] abilities = new String[] {};
  /**
   * When a publication exists and the form did not submit abilities, it returns the publication's
   * own abilities, or this field (empty by default) if those are null; otherwise it returns the
   * submitted values.
   */
  public String[] getAvailableAbilities() {
    
    PortalElement pub = (PortalElement)getPublication();
    if (pub != null && isFieldMissing("abilities")) {
      return pub.getAbilities() == null ? abilities : pub.getAbilities();
    } else {
      return abilities ;
    }
  }

  /**
   * Requires publish rights on the edited publication's class and on the class of every element in
   * its full subtree; the first refused class is named in the warning.
   */
  public boolean validateDeepCopy() {
    if (!this.opDeepCopy) {
      return false;
    }

    if (!this.loggedMember.canPublish(getPublicationClass(), this.workspace)) {
      setWarningMsg(glp("msg.edit.portal.publish", Util.getClassShortName(getPublicationClass())));
      return false;
    }

    for (PortalElement elem : ((PortalElement) this.getPublication()).getAllTreeChildren()) {
      if (!(elem == null) && !this.loggedMember.canPublish(elem.getClass(), this.workspace)) {
        setWarningMsg(glp("msg.edit.portal.publish", Util.getClassShortName(elem.getClass())));
        return false;
      }
    }

    return true;
  }

  /**
   * Duplicates the whole tree with the copy prefix into the handler's workspace, makes that
   * workspace the session's current one, redirects, and unlocks the original. Returning true tells
   * processAction that the request was handled.
   */
  public boolean performDeepCopy() throws IOException {
    ((PortalElement) getPublication()).duplicate(this.prefixCopy, loggedMember, true, workspace, null, null);
    
    Workspace.setSessionWorkspace(request.getSession(), workspace);
    sendRedirect(this.redirect);
    publication.unlock(getLoggedMember());
    
    return true;
  }

  /**
   * The value is ignored, so any call turns the deep copy on.
   */
  public void setOpDeepCopy(String value) {
    this.opDeepCopy = true;
  }
  
  public void setPrefixCopy(String prefixCopy) {
    this.prefixCopy = prefixCopy;
  }

  @Override
  public String getDefaultTemplateUsage() {
    return "box";
  }
  
  /**
   * Skips the workspace validation when skipValidateWorkspace is set.
   */
  @Override
  public boolean validateWorkspace() throws IOException {
    // The bypass is set through setSkipValidateWorkspace.
    if (skipValidateWorkspace) {
      return true;
    }
    return super.validateWorkspace();
  }
  
  public boolean isSkipValidateWorkspace() {
    return skipValidateWorkspace;
  }
  public void setSkipValidateWorkspace(boolean skip) {
    this.skipValidateWorkspace = skip;
  }
  
  
}
