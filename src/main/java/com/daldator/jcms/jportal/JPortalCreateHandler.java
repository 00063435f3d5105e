/*
 * Drives a two-step wizard that creates a JPortal: step 0 gathers title, description, categories
 * and workspace, and step 1 picks a template. The hidden fields re-send step-0 input on later
 * steps so it survives each request. When finishing, the chosen template's mapping is duplicated
 * and serialized into the structure and a redirect to the edition page is stored. A successful
 * performCreate then replaces that redirect with the new publication's display URL.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.workspace.WizardContext;
import com.daldator.util.Util;

import generated.EditJPortalHandler;

import java.io.IOException;
import java.util.List;

public class JPortalCreateHandler extends EditJPortalHandler {

  private static final String FORM_STEP_PREFIX_PROP = "jportal.create-modal.steps.";
  
  public static final int STEP_INFORMATION = 0;
  public static final int STEP_LAYOUT = 1;
  
  private String           template;

  public int getFormStepCount() {
    return 2;
  }
  
  
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();
    // Beyond the first step, the information fields are not on screen, so both their multilingual
    // and plain forms travel as hidden fields.
    if (getFormStep() != STEP_INFORMATION) {
      sb.append(getHiddenFieldML("title", getAvailableTitleML()));
      sb.append(getHiddenField("title", getAvailableTitle()));
      
      sb.append(getHiddenFieldML("description", getAvailableDescriptionML()));
      sb.append(getHiddenField("description", getAvailableDescription()));
      sb.append(getHiddenField("cids", getAvailableCategories()));
      
      sb.append(getHiddenField("ws", getAvailableWorkspace()));
    } else {
      // On the information step only the categories are carried as hidden.
      sb.append(getHiddenField("cids", getAvailableCategories()));
    }
    return sb.toString();
  }

  /**
   * Return the prefix property to be used to get full labels per step.
   */
  public String getFormStepPrefixProp() {
    return FORM_STEP_PREFIX_PROP;
  }
  
  protected boolean validateFinish() throws IOException {
    
    if (opFinish) {
      setOpCreate("true");
    
      JPortalTemplate jPortalTemplate = JPortalManager.getInstance().getJPortalTemplate(getTemplate());
      // With an unknown template, no structure is set, but the redirect is still stored.
      if (jPortalTemplate != null) {
        WizardContext context = new WizardContext();
        context.setAuthor(loggedMember);
        context.setWorkspace(getAvailableWorkspace());
        
        // Copied twice, first with false and then with true; the null check covers only the second
        // result.
        JPortalMapping jPortalMappingCopy = JPortalManager.getInstance().duplicateJPortalMapping(jPortalTemplate.getJPortalMapping(), false, context);
        jPortalMappingCopy = JPortalManager.getInstance().duplicateJPortalMapping(jPortalMappingCopy, true, context);
        
        if (jPortalMappingCopy == null) {
          return false;
        }
        
        // The structure is a one-element array holding the mapping as JSON.
        setStructure(new String[]{JPortalUtils.jPortalMappingToJson(jPortalMappingCopy)});
      }
      // Requires a workspace; a null workspace throws NullPointerException.
      request.setAttribute("modal.redirect", "jcore/jportal/edition/jportalEdition.jsp?jPortal=\\$ID\\$&amp;ws="+getAvailableWorkspace().getId());
    }

    // Always returns false; its effects are the create flag, the structure and the redirect
    // attribute.
    return false;
  }
  
  @Override
  public boolean performCreate() throws IOException {
    if (super.performCreate()) {
      request.setAttribute("modal.redirect", getPublication().getDisplayUrl(getUserLocale()));
      return true;
    }
    return false;
  }

  @Override
  protected boolean validateNext() throws IOException {
    if (!isLogged) {
      return false;
    }
    
    if (!super.validateNext()) {
      return false;
    }
    
    if (getFormStep() == STEP_INFORMATION) {
      
      // A title is mandatory: the step passes if either the multilingual or the plain title is
      // non-empty.
      if (Util.isEmpty(getAvailableTitleML()) && Util.isEmpty(getAvailableTitle())) {
        setWarningMsg(glp("jportal.create-modal.missing-title.message"));
        return false;
      }
      
    }

    return true;
  }

  public boolean showNextButton() {
    // Next and Finish are exclusive, so Next shows exactly when Finish does not.
    return !super.showFinishButton();
  }
  
  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public List<JPortalTemplate> getTemplateList() {
    return JPortalManager.getInstance().getJPortalTemplateList();
  }


}
