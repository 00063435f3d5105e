/*
 * Adds a publish step to the generated jPortal edit handler. processAction runs the inherited
 * action, and if that succeeds or the publish flag is set, it asks JPortalManager to publish the
 * portal with the custom title and the handler's available fields. A failed publish adds a
 * warning, and a message property starting with the copy-of-forgotten key turns the title field
 * flag on. For portals that are collaborative spaces, the language chooser is hidden and the
 * redirect goes to the space chosen by id instead of to the portal.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.util.Util;

import generated.EditJPortalHandler;

import java.io.IOException;

public class JPortalPublishHandler extends EditJPortalHandler {

  private boolean             opPublishJPortal;
  private boolean             showJPortalTitleField;
  private String              customTitle;
  private PortletCollection   collaborativeSpace;

  public boolean isOpPublishJPortal() {
    return opPublishJPortal;
  }

  public void setOpPublishJPortal(boolean opPublishJPortal) {
    this.opPublishJPortal = opPublishJPortal;
  }

  @Override
  public boolean showLanguageChooser() {
    if (isCollaborativeSpaceJPortal()) {
      return false;
    }
    return super.showLanguageChooser();
  }

  @Override
  public boolean processAction() throws IOException {
    boolean processAction = super.processAction();
    // A false result from the parent still leads to publishing when the publish flag is set.
    if (!processAction && isOpPublishJPortal()) {
      processAction = true;
    }
    if (processAction) {
      ControllerStatus controllerStatus = JPortalManager.getInstance().publishJPortal((AbstractJPortal) getPublication(),
          customTitle, getLoggedMember(), getControllerContext(), getAvailablePstatus(), getAvailableCategories(),
          getAvailablePdate(), getAvailableTitle(), getAvailableTitleML());
      if (!controllerStatus.isOK()) {
        addMsg(new JcmsMessage(JcmsMessage.Level.WARN, controllerStatus.getMessage(getUserLang())));
        if (Util.notEmpty(controllerStatus.getProp())
            && controllerStatus.getProp().startsWith("ui.work.misc.copy-of-forgotten")) {
          setShowJPortalTitleField(true);
        }
      }
      // The publish outcome, not the parent's result, becomes the return value once publishing was
      // attempted.
      return controllerStatus.isOK();
    }
    return processAction;
  }

  public String getModalRedirect() {
    if (isCollaborativeSpaceJPortal()) {
      // setCollaborativeSpace must have been called first, because the space stays null until
      // then.
      return getAvailableCollaborativeSpace().getDisplayUrl(getUserLocale());
    }
    return getPublication().getDisplayUrl(userLocale);
  }

  public String getCustomTitle() {
    return customTitle;
  }

  public void setCustomTitle(String customTitle) {
    this.customTitle = customTitle;
  }

  public boolean isShowJPortalTitleField() {
    // The stored flag only applies to a visible publication with at least one available category.
    // Otherwise the field stays hidden.
    if (getPublication().isInVisibleState() && !Util.isEmpty(getAvailableCategories())) {
      return showJPortalTitleField;
    }
    return false;
  }

  public void setShowJPortalTitleField(boolean showJPortalTitleField) {
    this.showJPortalTitleField = showJPortalTitleField;
  }

  public boolean isCollaborativeSpaceJPortal() {
    return JPortalUtils.isCollaborativeSpaceJPortal((AbstractJPortal) getPublication());
  }

  public PortletCollection getAvailableCollaborativeSpace() {
    return collaborativeSpace;
  }

  public void setCollaborativeSpace(String collaborativeSpaceId) {
    // The looked-up publication is cast, so an id that names another publication type throws
    // ClassCastException.
    this.collaborativeSpace = (PortletCollection) channel.getPublication(collaborativeSpaceId);
  }
}
