package com.daldator.jcms.alert;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.List;

public class AlertListHandler extends EditDataHandler {

  private static final String READ_MODE_READ     = "read";
  private static final String READ_MODE_NOT_READ = "not-read";
  private static final String READ_MODE_ALL      = "all";

  protected boolean opMarkAsRead;
  protected boolean opMarkAsNotRead;
  protected boolean opMarkAllAsRead;
  protected boolean opDeleteAll;
  protected boolean opCustomize;

  protected Alert        alert;
  protected Alert.Level  alertLevel;
  protected String       alertReadMode;
  /**
   * Defaults to false, the same value as "not-read", the first entry of readModes.
   */
  protected Boolean      readValue  = false;
  protected String[]     readModes  = new String[] {READ_MODE_NOT_READ, READ_MODE_READ, READ_MODE_ALL};
  protected boolean      isDirty    = false;


  @Override
  public boolean processAction() throws IOException {
    // A request with no logged member gets a forbidden response, and returning true stops
    // processing.
    if (loggedMember == null) {// Guard against unauthorized access (ie. non logged users)
      sendForbidden();
      return true;
    }

    // Only the first validated operation runs, so this order decides which wins when several op
    // flags are set.
    if (validateCancel()) {
      return performCancel();
    }
    else if (validateMarkAsRead()) { 
      return performMarkAsRead();
    }
    else if (validateMarkAsNotRead()) { 
      return performMarkAsNotRead();
    }
    else if (validateMarkAllAsRead()) {
      return performMarkAllAsRead();
    }
    else if (validateDelete()) {
      return performDelete(); 
    }
    else if (validateDeleteAll()) { 
      return performDeleteAll(); 
    }
    else if (validateCustomize()) {
      return performCustomize();
    }
    // No operation matched, so rendering goes on normally.
    return false;
  }
  
  @Override
  public boolean performCancel() throws IOException {
    return true;
  }

  // --==<Mark as read>==--
  
  public boolean validateMarkAsRead() throws IOException {
    if (!opMarkAsRead) {
      return false;
    }
    if (alert == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }
    return true;
  }

  public boolean performMarkAsRead() throws IOException {
    AlertManager.getInstance().markAsRead(alert, loggedMember);
    // Commit and reopen at once, so the change is persisted and the rest of the request still has
    // an open transaction.
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
    isDirty = true;
    // Returning false lets the list page render again, with isDirty set.
    return false;
  }
  
  // --==</Mark as read>==--
  
  // --==<Mark as not read>==--
  
  public boolean validateMarkAsNotRead() throws IOException {
    if (!opMarkAsNotRead) {
      return false;
    }
    if (alert == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }
    return true;
  }

  public boolean performMarkAsNotRead() throws IOException {
    AlertManager.getInstance().markAsUnread(alert, loggedMember);
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
    isDirty = true;
    return false;
  }
  
  // --==</Mark as not read>==--

  // --==<Mark all as read>==--
  
  public boolean validateMarkAllAsRead() throws IOException {
    if (!opMarkAllAsRead) {
      return false;
    }
    return true;
  }

  public boolean performMarkAllAsRead() throws IOException {
    // Only alerts matching the current level and read mode are marked, since getAlertList applies
    // both filters.
    for (Alert alert : getAlertList()) {
      AlertManager.getInstance().markAsRead(alert, loggedMember);
    }
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
    isDirty = true;
    return false;
  }

  // --==</Mark all as read>==--

  // --==<Delete>==--
  
  public boolean validateDelete() throws IOException {
    // opDelete is inherited from the parent handler.
    if (!opDelete) {
      return false;
    }
    if (alert == null) {
      setWarningMsg(glp("msg.edit.bad-id", id));
      return false;
    }
    return true;
  }

  public boolean performDelete() throws IOException {
    alert.performDelete(loggedMember);
    isDirty = true;
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();
    return false;
  }

  // --==</Delete>==--

  // --==<Delete all>==--
  
  public boolean validateDeleteAll() throws IOException {
    if (!opDeleteAll) {
      return false;
    }
    return true;
  }

  public boolean performDeleteAll() throws IOException {
    for (Alert alert : getAlertList()) {
      alert.performDelete(loggedMember);
    }
    isDirty = true;
    HibernateUtil.commitTransaction();
    HibernateUtil.beginTransaction();

    // Stop processing when no alert level is selected
    if (alertLevel == null) {
      return true;
    }
    return false;
  }

  // --==</Delete all>==--
  
  // --==<Customize>==--
  
  public boolean validateCustomize() throws IOException {
    if (!opCustomize) {
      return false;
    }
    return true;
  }

  public boolean performCustomize() throws IOException {
    // Customize only sets a modal redirect to the profile editor tab.
    request.setAttribute("modal.redirect", "plugins/ESNPlugin/jsp/form/editProfile.jsp?openTab=5");
    return true;
  }
  
  // --==</Customize>==--

  /**
   * Returns the list of alerts of the logged member for the selected level and read mode.
   */
  public List<Alert> getAlertList() {
    return loggedMember.getAlertList(alertLevel, readValue);
  }

  public List<Alert.Level> getAlertLevelList() {
    return AlertManager.getInstance().getAlertLevelList();
  }

  public String[] getReadModes() {
    return readModes;
  }
  
  @Override
  public Class<? extends Data> getDataClass() {
    return Alert.class;
  }

  /**
   * The value is ignored. The parameter's presence alone selects the operation.
   */
  public void setOpMarkAsRead(String value) {
    op = true;
    opMarkAsRead = true;
  }

  public void setOpMarkAsNotRead(String value) {
    op = true;
    opMarkAsNotRead = true;
  }

  public void setOpMarkAllAsRead(String value) {
    op = true;
    opMarkAllAsRead = true;
  }

  public void setOpDeleteAll(String value) {
    op = true;
    opDeleteAll = true;
  }

  public void setOpCustomize(String value) {
    op = true;
    opCustomize = true;
  }

  public void setAlert(String alertId) {
    this.id = alertId;
    this.alert = channel.getData(Alert.class, alertId);
  }

  public void setAlertLevel(String value) {
    // A non-numeric value becomes -1 before lookup.
    alertLevel = Alert.Level.getFromValue(Util.toInt(value, -1));
  }

  public Alert.Level getAvailableAlertLevel() {
    return alertLevel;
  }

  /**
   * "read" maps to true and "not-read" to false. Anything else, including "all" and null, maps to
   * null. The result is passed as-is to getAlertList.
   */
  public void setAlertReadMode(String alertReadMode) {
    this.alertReadMode = alertReadMode;
    if (READ_MODE_READ.equals(alertReadMode)) {
      readValue = true;
    }
    else if (READ_MODE_NOT_READ.equals(alertReadMode)) {
      readValue = false;
    }
    else {
      readValue = null;
    }
  }

  public String getAvailableAlertReadMode() {
    return alertReadMode;
  }

  public void setDirty(boolean isDirty) {
    this.isDirty = isDirty;
  }

  public boolean isDirty() {
    return isDirty;
  }

  public boolean showCustomize() {
    return PluginManager.getPluginManager().getPlugin("ESNPlugin") != null;
  }

  public boolean isReadMode() {
    return READ_MODE_READ.equals(getAvailableAlertReadMode());
  }
  
}
