package com.daldator.jcms.application.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of a {@link CleanedApplicationLauncher}: its name and the shortcut ids of its applications.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CleanedApplicationLauncherTab {

  private String name;

  private List<CleanedApplication> applications = new ArrayList<>();

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the applications, never null
   */
  public List<CleanedApplication> getApplications() {
    return applications;
  }

  /**
   * @param applications the applications to set; null keeps an empty list
   */
  public void setApplications(List<CleanedApplication> applications) {
    this.applications = applications == null ? new ArrayList<CleanedApplication>() : applications;
  }

}
