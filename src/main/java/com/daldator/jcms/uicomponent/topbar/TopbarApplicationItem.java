/*
 * Describes one application in the topbar, built either from a shortcut or from a JSP include path
 * plus an application id. Two items are equal, and hash alike, exactly when their application ids
 * match.
 */
package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.shortcut.AbstractShortcut;

public class TopbarApplicationItem {
  public static final String   REVISION = "$Revision: 101850 $";

  private AbstractShortcut shortcut;
  private String includeJsp;
  private String appId;
  
  public TopbarApplicationItem(String includeJsp, String appId) {
    this.includeJsp = includeJsp;
    this.appId = appId;
  }
  
  public TopbarApplicationItem(AbstractShortcut shortcut) {
    this.shortcut = shortcut;
    // The id is copied from the shortcut, so a null shortcut throws NullPointerException here.
    this.appId = shortcut.getId();
  }

  public AbstractShortcut getShortcut() {
    return shortcut;
  }

  public void setShortcut(AbstractShortcut shortcut) {
    this.shortcut = shortcut;
  }

  public String getIncludeJsp() {
    return includeJsp;
  }

  public void setIncludeJsp(String includeJsp) {
    this.includeJsp = includeJsp;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    // Changing the id changes hashCode, so do not change it while the item is held in a hash-based
    // set or map.
    this.appId = appId;
  }

  public String getLabel(){
    // The shortcut title is used when a shortcut is present; otherwise the application id serves
    // as the label.
    if (shortcut != null) {
      return shortcut.getTitle();
    } else {
      return getAppId();
    }
  }
  
  @Override
  public String toString() {
    return getAppId();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TopbarApplicationItem)) {
      return false;
    }
    // Only application ids are compared; the shortcut and JSP path are ignored.
    return ((TopbarApplicationItem)obj).getAppId().equals(this.appId);
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, in line with equals comparing ids alone.
    return appId == null ? 0 : appId.hashCode();
  }
}
