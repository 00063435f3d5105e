/*
 * Handles launcher requests from a logged-in member. Request parameters set one operation flag
 * plus the tab index, shortcut id, search text or default preference fields, and processAction
 * runs the first operation whose flag is set. Load and search put JSON into jsonResponse, which
 * getJsonResponse returns, or "{}" when nothing was written. Add, remove and remove-on-all-tabs
 * delegate to ApplicationManager for the logged member. Saving the default launcher layout is
 * limited to members allowed to administer the launcher catalog.
 */
package com.daldator.jcms.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Group;
import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ApplicationLauncherActionsHandler extends JcmsFormHandler {

  private static final Logger LOGGER = Logger.getLogger(ApplicationLauncherActionsHandler.class);

  /**
   * Stays empty until load or a successful search writes to it.
   */
  private String jsonResponse = "";

  private boolean opLoad;
  private boolean opAddApplication;
  private boolean opRemoveApplication;
  private boolean opSearchApplication;
  private boolean opSaveDefaultPreference;
  private boolean opRemoveApplicationOnAllTabs;
  
  private String  defaultPreference;
  /**
   * Launcher tab targeted by add and remove; tab 0 is used when the request sends none.
   */
  private int     tabIndex                 = 0;
  private String  shortcutId;
  private String  text;
  private String  defaultPreferenceGroupId;

  /**
   * Returns false for anonymous users before any flag is read. The checks run in a fixed order, so
   * when several flags are set only the first match runs: load wins over add, add over remove, and
   * so on.
   */
  @Override
  public boolean processAction() throws IOException {
    if (!isLogged()) {
      return false;
    }

    if (validateLoad()) {
      return performLoad();
    }

    else if (validateAddApplication()) {
      return performAddApplication();
    }

    else if (validateRemoveApplication()) {
      return performRemoveApplication();
    }
    
    else if (validateSearchApplication()) {
      return performSearchApplication();
    }
    
    else if (validateSaveDefaultPreference()) {
      return performSaveDefaultPreference();
    }
    
    else if (validateRemoveApplicationOnAllTabs()) {
      return performRemoveApplicationOnAllTabs();
    }
    
    // Reached when no flag is set, or when the save preference check failed.
    return false;
  }

  private boolean validateRemoveApplicationOnAllTabs() {
    return opRemoveApplicationOnAllTabs;
  }

  private boolean validateSearchApplication() {
    return isOpSearchApplication();
  }
  
  /**
   * With a group id, the layout is saved as that group's default. Without one, it becomes the
   * member-preference default under the same key that the reset task removes.
   */
  private boolean performSaveDefaultPreference() {
    Group defaultPrefGroup = channel.getGroup(getDefaultPreferenceGroupId());
    if(Util.notEmpty(getDefaultPreferenceGroupId())) {
      ApplicationManager.getInstance().saveDefaultApplicationLauncher(defaultPrefGroup, getDefaultPreference());
    }
    else {
      MemberPreferenceManager.getInstance().saveDefaultPreference("core.application.launcher", getDefaultPreference());
    }
    return true;
  }

  private boolean validateSaveDefaultPreference() {
    if(getJsonResponse() == null) {
      return false;
    }

    // Only members allowed to administer the launcher catalog may save defaults; for others the
    // request falls through to the remaining check.
    if(!ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(getLoggedMember())) {
      return false;
    }

    return isOpSaveDefaultPreference();
  }

  private boolean validateRemoveApplication() {
    return isOpRemoveApplication();
  }

  private boolean performSearchApplication() {
    // Search always covers every shortcut, sorted by popularity, using the member's text but no
    // category filter.
    Collection<Application> applications = new ApplicationFetcher()
    .member(getLoggedMember())
    .mode(ApplicationFetcher.Mode.ALL)
    .sortMode(ApplicationFetcher.SortMode.POPULARITY)
    .text(getText())
    .cids(null)
    .getApplications();
    ObjectMapper mapper = new ObjectMapper();
    try {
      // The result list is serialized with Jackson. On failure the error is logged at debug level,
      // false is returned and jsonResponse is left unchanged.
      jsonResponse = mapper.writeValueAsString(applications);
      return true;
    } catch (JsonProcessingException e) {
      LOGGER.debug(e.getMessage());
    }
    return false;
  }

  private boolean performRemoveApplicationOnAllTabs() {
    // The manager's result is passed straight back as the action outcome.
    return ApplicationManager.getInstance().removeApplicationOnAllTabs(getLoggedMember(), getShortcutId());
  }
  
  private boolean performRemoveApplication() {
    return ApplicationManager.getInstance().removeApplication(getLoggedMember(), getTabIndex(), getShortcutId());
  }

  private boolean performAddApplication() {
    return ApplicationManager.getInstance().addApplication(getLoggedMember(), getTabIndex(), getShortcutId());
  }

  private boolean validateAddApplication() {
    return isOpAddApplication();
  }

  private boolean performLoad() {
    // Load always reports success; the launcher JSON comes from the manager.
    jsonResponse = ApplicationManager.getInstance().getApplicationLauncherAsJson(getLoggedMember());
    return true;
  }

  public String getJsonResponse() {
    // Never returns null or empty: an unset or empty response becomes "{}".
    if(Util.isEmpty(jsonResponse)) {
      return "{}";
    }
    return jsonResponse;
  }

  public boolean isOpLoad() {
    return opLoad;
  }

  public void setOpLoad(boolean opLoad) {
    this.opLoad = opLoad;
  }

  private boolean validateLoad() {
    return opLoad;
  }

  public boolean isOpAddApplication() {
    return opAddApplication;
  }

  
  public int getTabIndex() {
    return tabIndex;
  }

  public void setTabIndex(int tabIndex) {
    this.tabIndex = tabIndex;
  }

  public String getShortcutId() {
    return shortcutId;
  }

  public void setShortcutId(String shortcutId) {
    this.shortcutId = shortcutId;
  }

  public void setOpAddApplication(boolean opAddApplication) {
    this.opAddApplication = opAddApplication;
  }

  public boolean isOpRemoveApplication() {
    return opRemoveApplication;
  }

  public void setOpRemoveApplication(boolean opRemoveApplication) {
    this.opRemoveApplication = opRemoveApplication;
  }

  public boolean isOpSearchApplication() {
    return opSearchApplication;
  }

  public void setOpSearchApplication(boolean opSearchApplication) {
    this.opSearchApplication = opSearchApplication;
  }

  public boolean isOpRemoveApplicationOnAllTabs() {
    return opRemoveApplicationOnAllTabs;
  }

  public void setOpRemoveApplicationOnAllTabs(boolean opRemoveApplicationOnAllTabs) {
    this.opRemoveApplicationOnAllTabs = opRemoveApplicationOnAllTabs;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public boolean isOpSaveDefaultPreference() {
    return opSaveDefaultPreference;
  }

  public void setOpSaveDefaultPreference(boolean opSaveDefaultPreference) {
    this.opSaveDefaultPreference = opSaveDefaultPreference;
  }

  
  public String getDefaultPreference() {
    return defaultPreference;
  }

  public void setDefaultPreference(String defaultPreference) {
    this.defaultPreference = defaultPreference;
  }

  public String getDefaultPreferenceGroupId() {
    return defaultPreferenceGroupId;
  }

  public void setDefaultPreferenceGroupId(String defaultPreferenceGroupId) {
    this.defaultPreferenceGroupId = defaultPreferenceGroupId;
  }

}
