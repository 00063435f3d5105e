package com.daldator.jcms.application.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.daldator.jcms.Member;

import java.util.ArrayList;
import java.util.List;

/**
 * Application launcher stored as JSon, made of a list of tabs.
 * The owner is not serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CleanedApplicationLauncher {

  private List<CleanedApplicationLauncherTab> tabs = new ArrayList<>();

  /**
   * Excluded from JSON, so a launcher read from JSON has a null owner until setOwner is called.
   */
  @JsonIgnore
  public Member owner;

  public List<CleanedApplicationLauncherTab> getTabs() {
    return tabs;
  }

  public void setTabs(List<CleanedApplicationLauncherTab> tabs) {
    this.tabs = tabs;
  }

  public Member getOwner() {
    return owner;
  }

  public void setOwner(Member owner) {
    this.owner = owner;
  }

}
