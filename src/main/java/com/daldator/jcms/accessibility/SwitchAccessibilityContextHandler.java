/*
 * Switches the accessibility context stored in the user's session, or cancels the switch, from
 * form parameters. processAction runs the cancel path when opCancel is set, otherwise the switch
 * path when opSwitch is set. The switch path compares the requested id with the session's current
 * context, then asks the shared AccessibilityContextManager to store it and redirects on success.
 * Every failure leaves a warning message and returns false.
 */
package com.daldator.jcms.accessibility;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;

/**
 * This Form Handler manage the switch of Context, or the cancel of a switch
 */
public class SwitchAccessibilityContextHandler extends JcmsFormHandler {

  /**
   * Fetched once when the class loads and shared by every handler instance.
   */
  private static AccessibilityContextManager acm = AccessibilityContextManager.getInstance();

  private boolean opSwitch = false;
  private boolean opCancel = false;
  private String accessibilitycontext = null;

  @Override
  public boolean processAction() throws IOException {
    boolean ok = false;

    // Cancel wins when both flags are set; with neither flag set, the action does nothing and
    // returns false.
    if (opCancel) {
      ok = validateCancel();
    } else if (opSwitch) {
      ok = validateSwitch();
    }

    return ok;
  }

  /**
   * Cancel the context switch
   * 
   * @return true 
   */
  private boolean validateCancel() throws IOException{
    sendRedirect(redirect);
    return true;
  }
  
  /**
   * Process the accessibility context switch 
   * 
   * @return true if ok
   */
  private boolean validateSwitch() throws IOException {
    
    String currentId = null;
    currentId = acm.getCurrentAccessibilityContext(request) != null ? acm.getCurrentAccessibilityContext(request).getId() : null;

    // Requested context is already the current one
    if (Util.notEmpty(currentId) && currentId.equals(accessibilitycontext)) {
      setWarningMsg(glp("ui.accessibility.accessibilitycontext.warnmsg.iscurrentcontext", acm.getCurrentAccessibilityContext(request).getLabel(userLang)));
      return false;
    }
    
    if (Util.isEmpty(accessibilitycontext)) {
      setWarningMsg(glp("ui.accessibility.accessibilitycontext.warnmsg.nocontextset"));
      return false;
    }
    
    // Returns false when the id is not a registered context, which falls through to the error
    // warning.
    if (acm.setCurrentAccessibilityContext(request, accessibilitycontext)) {
      if (isPopupEdition()) {
        redirectOnClosePopup = true;
      }
      sendRedirect(redirect);
      return true;
    }
    
    setWarningMsg(glp("ui.accessibility.accessibilitycontext.warnmsg.errorwhilesettingaltcontext"));
    return false;
    
  }

  public void setOpSwitch(String opSwitch) {
    // Any non-empty value other than the literal "false" turns the flag on, and no later call
    // turns it back off.
    if (Util.notEmpty(opSwitch) && !"false".equals(opSwitch)) {
      this.opSwitch = true;
    }
  }

  public void setOpCancel(String opCancel) {
    if (Util.notEmpty(opCancel) && !"false".equals(opCancel)) {
      this.opCancel = true;
    }
  }

  public String getAccessibilitycontext() {
    return accessibilitycontext;
  }

  public void setAccessibilitycontext(String accessibilitycontext) {
    this.accessibilitycontext = accessibilitycontext;
  }

}
