package com.daldator.jcms.application.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.daldator.jcms.Member;

import java.util.ArrayList;
import java.util.List;

/**
 * A member's launcher made of ordered tabs. owner is excluded from JSON, so it must be set again
 * after reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationLauncher {

  @JsonIgnore
  public Member                     owner;

  private List<ApplicationLauncherTab> tabs = new ArrayList<>();

  /**
   * Gets the tabs.
   * 
   * @return tabs
   */
  public List<ApplicationLauncherTab> getTabs() {
    return tabs;
  }

  /**
   * @param tabs the tabs to set
   */
  public void setTabs(final List<ApplicationLauncherTab> tabs) {
    // Stores the list as given, null included.
    this.tabs = tabs;
  }

  /**
   * @return the owner
   */
  public Member getOwner() {
    return owner;
  }

  /**
   * @param owner
   *          the owner to set
   */
  public void setOwner(Member owner) {
    this.owner = owner;
  }

}
