package com.daldator.jcms.application.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * When an application is removed, this class is used to keep associations between Members/Groups
 * and his apps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CleanedApplication {

  /**
   * Only the id is kept, since the shortcut itself no longer exists.
   */
  private String shortcutId;

  /**
   * @return the shortcutId
   */
  public String getShortcutId() {
    return shortcutId;
  }

  /**
   * @param shortcutId the shortcutId to set
   */
  public void setShortcutId(String shortcutId) {
    this.shortcutId = shortcutId;
  }

}
