package com.daldator.jcms.uicomponent.sidebar;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

public class SidebarHandler extends JcmsFormHandler {

  private String sidebarTab;

  public void setSidebarTab(String sidebarTab) {
    this.sidebarTab = sidebarTab;
  }

  public String getSidebarTab() {
    return sidebarTab;
  }

  /**
   * Determines if the tab is currently active. The active tab is either the one provided by {@link #getSidebarTab()}
   * if available or the first available sorted tab otherwise.
   * @param tab
   * @return
   */
  public boolean isActiveTab(MemberSidebarTab tab) {
    if (tab == null) {
      return false;
    }
    // When no tab was requested, the first sorted tab in the user's language is chosen and stored,
    // so later calls agree.
    if (getSidebarTab() == null) {
      MemberSidebarTab firstTab = Util.getFirst(MemberSidebarManager.getInstance().getSortedTabSet(getUserLang()));
      if (firstTab != null) {
        setSidebarTab(firstTab.getName());
      }
    }
    // Matches on the short name, not on the full property key.
    return tab.getName().equals(getSidebarTab());
  }

}
