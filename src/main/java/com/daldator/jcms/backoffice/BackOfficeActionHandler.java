/*
 * Saves whether the back-office sidebar is opened as a member preference and reports the outcome
 * as JSON. processAction sends a forbidden response when the caller lacks access to "admin/".
 * handleAction then requires a logged member and, when the save flag is set, stores the
 * sidebarOpened value under the key shared with BackOfficeDisplayHandler. Every path through
 * handleAction builds an ActionResult and serializes it with Jackson.
 */
package com.daldator.jcms.backoffice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;

import java.io.IOException;

public class BackOfficeActionHandler extends JcmsFormHandler {

  protected boolean opSaveSidebarPreference;
  protected boolean sidebarOpened;

  @Override
  public boolean processAction() throws IOException {
    if (!checkAccess("admin/")) {
      sendForbidden(request, response);
      return true;
    }
    return false;
  }

  public String handleAction() {
    // Check if user is connected
    if (!isLogged()) {
      ActionResult result = new ActionResult();
      result.setActionStatus(ActionStatus.ERROR);
      result.setMessage(glp("User is not logged"));
      return actionToJSon(result);
    }

    // Saving the sidebar preference is the only action; any request without its flag falls through
    // to the error result below.
    if (validateSaveSidebarPreference()) {
      return performSaveSidebarPreference();
    }
    // No valid action ...
    ActionResult result = new ActionResult();
    result.setActionStatus(ActionStatus.ERROR);
    result.setMessage("No action has been performed");
    return actionToJSon(result);
  }

  /**
   * If Jackson throws JsonProcessingException, the exception is dropped and the empty string is
   * returned instead of JSON.
   */
  private String actionToJSon(ActionResult result) {
    ObjectMapper mapper = new ObjectMapper();
    String json = "";
    try {
      json = mapper.writeValueAsString(result);
    } catch (JsonProcessingException e) {
    }

    return json;
  }

  /**
   * A new result defaults to OK with a null message, which performSaveSidebarPreference relies on
   * for its success response; Jackson writes it through the getters as actionStatus and message.
   */
  public class ActionResult {
    private ActionStatus actionStatus = ActionStatus.OK;
    private String message;

    public ActionResult() {
    }

    public ActionResult(ActionStatus status) {
      setActionStatus(status);
    }

    public ActionResult(ActionStatus status, String message) {
      setActionStatus(status);
      this.message = message;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public ActionStatus getActionStatus() {
      return actionStatus;
    }

    public void setActionStatus(ActionStatus actionStatus) {
      this.actionStatus = actionStatus;
    }

  }// ActionResult

  /**
   * Each status carries an HTTP-style code: OK is 200 and ERROR is 500.
   */
  public enum ActionStatus {
    OK(200), ERROR(500);
    private int statusCode;

    private ActionStatus(int statusCode) {
      this.statusCode = statusCode;
    }

    public int getStatusCode() {
      return statusCode;
    }
  }

  private String performSaveSidebarPreference() {
    // The flag is stored as the text "true" or "false" from Boolean.toString, which
    // BackOfficeDisplayHandler later converts back with Util.toBoolean.
    MemberPreferenceManager.getInstance().savePreference(getLoggedMember(), BackOfficeConstants.SIDEBAR_OPENED_MEMBER_PREF_KEY, Boolean.toString(isSidebarOpened()));
    return actionToJSon(new ActionResult());
  }

  /**
   * Validation only tests the request flag; no other field is checked.
   */
  private boolean validateSaveSidebarPreference() {
    return isOpSaveSidebarPreference();
  }

  /**
   * @return the opSaveSidebarPreference
   */
  public boolean isOpSaveSidebarPreference() {
    return opSaveSidebarPreference;
  }

  /**
   * @param opSaveSidebarPreference the opSaveSidebarPreference to set
   */
  public void setOpSaveSidebarPreference(boolean opSaveSidebarPreference) {
    this.opSaveSidebarPreference = opSaveSidebarPreference;
  }

  /**
   * @return the sidebarOpened
   */
  public boolean isSidebarOpened() {
    return sidebarOpened;
  }

  /**
   * @param sidebarOpened the sidebarOpened to set
   */
  public void setSidebarOpened(boolean sidebarOpened) {
    this.sidebarOpened = sidebarOpened;
  }

}
