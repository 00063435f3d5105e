/*
 * Form handler for editing a single portlet, identified by the portlet id it carries.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.handler.JcmsFormHandler;

import java.io.IOException;

public class JPortalEditPorletHandler extends JcmsFormHandler {

  private String portletId;

  @Override
  public String getFormStepHiddenFields() {
    // Writes portletId back as a hidden field so the id set on this handler is posted again with
    // each form step.
    StringBuilder hiddenFields = new StringBuilder();
    hiddenFields.append(getHiddenField("portletId", this.portletId));
    return hiddenFields.toString();
  }

  @Override
  protected boolean validateFinish() throws IOException {
    if (this.opFinish) {
    }
    return false;
  }

  public String getPortletId() {
    return portletId;
  }

  public void setPortletId(String portletId) {
    this.portletId = portletId;
  }

}
