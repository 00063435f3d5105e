/*
 * Updates the custom title of a stored portal structure. setJportalStructureId resolves the
 * structure when the id is set, and processAction performs the update only when opUpdate is set
 * and the structure was found, returning whether the resulting status is OK.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.handler.JcmsFormHandler;

import java.io.IOException;

/**
 * Class in charge of managing and exposing JPortal history data.
 * 
 */
public class JPortalHistoryHandler extends JcmsFormHandler {
  
  private boolean           opUpdate;
  
  private String            jportalStructureId;
  private JPortalStructure  jportalStructure;
  private String            customTitle;

  @Override
  public boolean processAction() throws IOException {
    if (opUpdate && jportalStructure != null) {
      return performUpdate().isOK();
    }

    return super.processAction();
  }
  
  /**
   * The title is set before checkAndPerformUpdate, so the checked update includes it.
   */
  public ControllerStatus performUpdate() {
    // param is mapped from the form
    jportalStructure.setCustomTitle(customTitle);
    return jportalStructure.checkAndPerformUpdate(getLoggedMember());
  }

  public void setJportalStructureId(String jportalStructureId) {
    this.jportalStructure = JPortalManager.getInstance().getJPortalStructure(jportalStructureId);
    this.jportalStructureId = jportalStructureId;
  }
  
  public JPortalStructure getJportalStructure() {
    return jportalStructure;
  }
  
  public boolean isOpUpdate() {
    return opUpdate;
  }

  public void setOpUpdate(boolean opUpdate) {
    this.opUpdate = opUpdate;
  }
  
  public String getCustomTitle() {
    return customTitle;
  }
  
  public void setCustomTitle(String customTitle) {
    this.customTitle = customTitle;
  }
}
